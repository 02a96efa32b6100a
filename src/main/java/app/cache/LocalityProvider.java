/*
 * Lazy supplier that reads the stored last-location locality from AppPrefs.prefs, giving null when
 * none is stored; prefs must be initialized first.
 */
package app.cache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LocalityProvider extends Lambda<String> implements Function0<String> {
    public static final LocalityProvider INSTANCE = new LocalityProvider();
    public final String invoke() {
        return AppPrefs.prefs.getString("last_location_locality", null);
    }

    public LocalityProvider() {
        super(0);
    }
}
