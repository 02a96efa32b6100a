/*
 * Turns a forecast into the title, short text and expanded text of a weather notification. The
 * shared factory's buildTexts chooses one of three temperature phrasings: the remaining overnight
 * low, today's low with tomorrow's high, or today's high and low. It can also shorten the hourly
 * summary, then packs the three strings into a NotificationText with final fields. It reads only
 * the forecast and the time passed in, so it keeps no state between calls.
 */
package app.notify;

import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import app.util.AppResources;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationTexts {

    /**
     * Single shared factory; its constructor ignores the marker argument, so null is passed.
     */
    public static final TextFactory factory = new TextFactory(null);

    /**
     * Holds the three strings; equals and hashCode compare all three, and a null matches a null in
     * the same field.
     */
    public static final class NotificationText {

        public final String title;
        public final String text;
        public final String bigText;

        public NotificationText(String title, String text, String bigText) {
            this.title = title;
            this.text = text;
            this.bigText = bigText;
        }

        @Override
        public boolean equals(Object other) {
            return this != other ? other instanceof NotificationTexts.NotificationText && Intrinsics.areEqual(this.title, ((NotificationTexts.NotificationText) other).title) && Intrinsics.areEqual(this.text, ((NotificationTexts.NotificationText) other).text) && Intrinsics.areEqual(this.bigText, ((NotificationTexts.NotificationText) other).bigText) : true;
        }

        @Override
        public int hashCode() {
            // Combines the field hashes as (title*31 + text)*31 + bigText, using 0 for a null
            // field, so objects that are equal under equals get equal hashes.
            String field = this.title;
            int result = (field != null ? field.hashCode() : 0) * 31;
            field = this.text;
            result = (result + (field != null ? field.hashCode() : 0)) * 31;
            field = this.bigText;
            return result + (field != null ? field.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static final class TextFactory {

        /**
         * Needs at least two daily points and one hourly point. When useLeadInNotificationText is
         * true, the temperature phrase goes into the title and the text is the lead plus the
         * summary. Otherwise the title holds only the current conditions and the phrase starts the
         * text. isBigText only controls whether the summary is shortened.
         */
        public final NotificationTexts.NotificationText buildTexts(WeatherForecast weather,
                                                                   String lead,
                                                                   boolean useLeadInNotificationText,
                                                                   final boolean isBigText,
                                                                   final long currentTime) {
            final DataPoint today = weather.daily[0];
            final DataPoint tomorrow = weather.daily[1];
            int index;
            // The remaining low starts at the first hourly temperature and drops only while the
            // scan before the cutoff runs.
            double lowTempForecast = weather.hourly[0].temperature;
            DataPoint currently = weather.currently;
            DataPoint first = weather.daily[0];
            // The cutoff is the later of today's sunrise and four hours, in milliseconds, after
            // the day's start. Example: the day starts 00:00 and sunrise is 06:40, so the cutoff
            // is 06:40; at 02:00, hourly points before 06:40 are scanned.
            final long stopOfDay = Math.max(first.sunriseTime, first.time + (1000 * 60 * 60 * 4));
            if (currently.time < stopOfDay) {
                // The loop reads each hour from hourly[1] onward while it is still before the
                // cutoff.
                for (index = 1; index < weather.hourly.length && weather.hourly[index].time < stopOfDay; ++index) {
                    lowTempForecast = Math.min(lowTempForecast, weather.hourly[index].temperature);
                }
            }

            final String lowTemperatureRemaining = AppResources.formatTemperature(lowTempForecast);
            final String todayHighTemp = AppResources.formatTemperature(today.temperatureHigh);
            final String todayLowTemp = AppResources.formatTemperature(today.temperatureLow);
            final String tomorrowHighTemp = AppResources.formatTemperature(tomorrow.temperatureHigh);
            // The current-conditions string is built from the temperature interpolated at
            // currentTime, rounded.
            final String _currently = AppResources.formatCurrently(weather, Math.round(weather.getTemperatureAt(currentTime, false)), false);
            String summaryNotificationText = null;
            if (isBigText) {
                String summary = weather.hourlySummary;
                if (summary != null) {
                    int andIndex = summary.indexOf(" and ");
                    int commaIndex = summary.indexOf(", ");
                    // An " and " at index 20 or later that comes before any ", " cuts the summary
                    // there and ends it with a period. Otherwise a comma that comes first cuts the
                    // summary at the comma. Example: "Clear, with fog later" has no " and ", so it
                    // becomes "Clear."
                    if (andIndex >= 20 && (commaIndex == -1 || andIndex < commaIndex)) {
                        index = andIndex;
                        summaryNotificationText = summary.substring(0, index) + ".";
                    } else if (commaIndex <= 0 || andIndex != -1 && commaIndex >= andIndex) {
                        // Reached with no comma past index 0, or with an " and " that sits before
                        // the comma but below index 20. Summaries shorter than 30 characters, or
                        // with no " and ", stay whole.
                        if (summary.length() >= 30 && andIndex > 0) {
                            // Join the parts split at " and " with " & "
                            summaryNotificationText = String.join(" & ", summary.split(" and ", -1));
                        } else {
                            summaryNotificationText = summary;
                        }
                    } else {
                        index = commaIndex;
                        summaryNotificationText = summary.substring(0, index) + ".";
                    }
                } else {
                    // In expanded mode a null summary becomes an empty string.
                    summaryNotificationText = "";
                }
            } else {
                // Without big text, the summary is used as is.
                summaryNotificationText = weather.hourlySummary;
            }

            // A period and space are added only to a non-empty lead, so the text never starts with
            // a stray ". ".
            final String leadText = lead == null || lead.length() == 0 ? "" : lead + ". ";
            // Once the current time is past today's high-temperature time, the texts switch to
            // today's low and tomorrow's high.
            boolean showLow = weather.currently.time > today.temperatureHighTime;
            NotificationText notificationText;
            if (showLow) {
                if (useLeadInNotificationText) {
                    notificationText = new NotificationText(_currently + " Low of " + todayLowTemp + '.',
                            leadText + summaryNotificationText,
                            _currently + " Low " + todayLowTemp + ", High " + tomorrowHighTemp + ".\n" +
                                    summaryNotificationText);
                } else {
                    notificationText = new NotificationText(_currently,
                            leadText + "Low of " + todayLowTemp + ". " + summaryNotificationText,
                            _currently + " Low " + todayLowTemp + ", High " + tomorrowHighTemp + ".\n" +
                                    summaryNotificationText);
                }
            } else if (Math.round(lowTempForecast) < Math.round(weather.hourly[0].temperature)) {
                // Chosen when the scanned low rounds below the first hourly temperature. Example:
                // 38.4 → 38 against 41.7 → 42 qualifies, but 41.6 against 42.4 both round to 42
                // and fall through to the high-and-low phrasing.
                if (useLeadInNotificationText) {
                    notificationText = new NotificationText(_currently + " Low of " + lowTemperatureRemaining + ".",
                            leadText + summaryNotificationText,
                            _currently + " Low " + lowTemperatureRemaining + ", High " + todayHighTemp + ".\n" +
                                    summaryNotificationText);
                } else {
                    notificationText = new NotificationText(_currently,
                            leadText + "Low of " + lowTemperatureRemaining + ". " + summaryNotificationText,
                            _currently + " Low " + lowTemperatureRemaining + ", High " + todayHighTemp + ".\n" +
                                    summaryNotificationText);
                }
            } else {
                // The default phrasing gives today's high first, then today's low.
                if (useLeadInNotificationText) {
                    notificationText = new NotificationText(_currently + " High of " + todayHighTemp + '.',
                            leadText + summaryNotificationText,
                            _currently + " High " + todayHighTemp + ", Low " + todayLowTemp + ".\n" +
                                    summaryNotificationText);
                } else {
                    notificationText = new NotificationText(_currently,
                            leadText + "High of " + todayHighTemp + ". " + summaryNotificationText,
                            _currently + " High " + todayHighTemp + ", Low " + todayLowTemp + ".\n" +
                                    summaryNotificationText);
                }
            }

            return notificationText;
        }
        /**
         * The marker parameter is unused.
         */
        public TextFactory(DefaultConstructorMarker constructorMarker) { }
    }
}
