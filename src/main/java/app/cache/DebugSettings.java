/*
 * Holds debug overrides for the forecast and map endpoints and for two storm values, loaded once
 * from the given SharedPreferences at construction. A null prefs gives empty URLs, a storm count
 * of 3 and 11 update minutes, and each setter then changes only its field. The getters return an
 * override only when debug mode is on and, for URLs, the override is non-empty; otherwise they
 * return fixed defaults. Debug mode is on only when the stored DebugMode int equals the constant
 * that Checker also accepts in string form.
 */
package app.cache;

import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DebugSettings {
    public final SharedPreferences prefs;
    public boolean debugMode;
    public String forecastDebugUrl;
    public String mapDebugUrl;
    public String mapMultiDebugUrl;
    public int stormCount;
    public int stormUpdateMinutes;

    public DebugSettings(SharedPreferences prefs) {
        this.prefs = prefs;
        // Any other stored int, or none at all, leaves debug mode off.
        debugMode = (this.prefs != null ? this.prefs.getInt("DebugMode", 0) : 0) == 724607666;
        String forecastUrl = this.prefs != null ? this.prefs.getString("DebugModeForecast", "") : null;
        // A null prefs maps to an empty string, so each URL field starts non-null.
        forecastDebugUrl = forecastUrl != null ? forecastUrl : "";
        String mapUrl = this.prefs != null ? this.prefs.getString("DebugModeMap", "") : null;
        mapDebugUrl = mapUrl != null ? mapUrl : "";
        String mapMultiUrl = this.prefs != null ? this.prefs.getString("DebugModeMapMulti", "") : null;
        mapMultiDebugUrl = mapMultiUrl != null ? mapMultiUrl : "";
        stormCount = this.prefs != null ? this.prefs.getInt("DebugModeStormCount", 3) : 3;
        stormUpdateMinutes = this.prefs != null ? this.prefs.getInt("DebugModeStormUpdate", 11) : 11;
    }

    /**
     * One shared Checker, while DebugSettings itself is built per prefs instance.
     */
    public static final DebugSettings.Checker instance = new DebugSettings.Checker((DefaultConstructorMarker)null);

    public final String getForecastUrl() {
        // Example: with debug mode on but an empty override, this still returns the built-in
        // address.
        return this.debugMode && this.forecastDebugUrl.length() != 0 ? this.forecastDebugUrl : "https://api.forecast.example";
    }

    public final void setForecastUrl(String value) {
        this.forecastDebugUrl = value;
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor stringEditor = editor.putString("DebugModeForecast", value);
                if (stringEditor != null) {
                    // apply writes in the background, unlike the commit used in AppPrefs; the
                    // field changes at once either way.
                    stringEditor.apply();
                }
            }
        }
    }

    public final String getMapUrl() {
        return this.debugMode && this.mapDebugUrl.length() != 0 ? this.mapDebugUrl : "https://maps-android.forecast.example";
    }

    public final void setMapUrl(String value) {
        this.mapDebugUrl = value;
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor stringEditor = editor.putString("DebugModeMap", value);
                if (stringEditor != null) {
                    stringEditor.apply();
                }
            }
        }
    }

    public final String getMapMultiUrl() {
        return this.debugMode && this.mapMultiDebugUrl.length() != 0 ? this.mapMultiDebugUrl : "https://maps-android-multi.forecast.example";
    }

    public final void setMapMultiUrl(String value) {
        this.mapMultiDebugUrl = value;
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor stringEditor = editor.putString("DebugModeMapMulti", value);
                if (stringEditor != null) {
                    stringEditor.apply();
                }
            }
        }
    }

    public final int getStormCount() {
        // Outside debug mode the stored count is ignored and the default 3 is returned.
        if (!this.debugMode) {
            return 3;
        }

        return this.stormCount;
    }

    public final int getStormUpdateMinutes() {
        if (!this.debugMode) {
            return 11;
        }

        return this.stormUpdateMinutes;
    }

    @Override
    public String toString() {
        return "";
    }

    public static final class Checker {
        public final boolean isEncryptedValueValid(String value) {
            // Compares against the string form of the constant the constructor checks, and null
            // gives false.
            return "724607666".equals(value);
        }

        public Checker(DefaultConstructorMarker marker) {}
    }
}
