/*
 * Builds a dialog that shows one weather data point in detail, either the forecast's current
 * conditions or a single hourly entry chosen by the fragment arguments. All the work happens in
 * onCreateView: it finds each icon and text view, reads the forecast, type and hour index from the
 * arguments, and then fills the rows one after another. The rows cover temperature, wind, clouds,
 * visibility, humidity, pressure trend, precipitation, UV index, sun events and moon phase. Time
 * and date formats are switched to the forecast's time zone before any time is formatted.
 * onDestroyView drops every view reference once the view hierarchy is torn down.
 */
package app.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.forecast.AnimatableIcon;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;
import app.util.UnitConverter;
import app.util.WeatherMetric;
import app.cache.IntPair;

import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

public class CurrentConditionsFragment extends SafeDialogFragment {
    public TextView conditionHeader;

    public ImageView temperatureIcon;
    public DarkSkyTextView temperatureText;

    public ImageView windIcon;
    public DarkSkyTextView windText;

    public ImageView cloudCoverIcon;
    public DarkSkyTextView cloudCoverText;

    public ImageView visibilityIcon;
    public DarkSkyTextView visibilityText;

    public ImageView humidityIcon;
    public DarkSkyTextView humidityText;

    public ImageView pressureIcon;
    public DarkSkyTextView pressureText;

    public ImageView precipIcon;
    public DarkSkyTextView precipText;

    public ImageView uvIcon;
    public DarkSkyTextView uvText;

    public ImageView sunIcon;
    public DarkSkyTextView sunText;

    public ImageView moonIcon;
    public DarkSkyTextView moonText;

    /**
     * Clock format from AppResources; like dateFormat it is set to the forecast's time zone in
     * onCreateView before use.
     */
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat dateFormat;

    /**
     * Selects the data point: 0 means forecast.currently, and any other value means
     * forecast.hourly[hourIndex].
     */
    public int forecastType;

    /**
     * Index into forecast.hourly, read from the arguments and defaulting to 0; it is also used for
     * the pressure trend when forecastType is 0.
     */
    public int hourIndex;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // getWindow can return null, so the dialog animation style is applied only when a window
        // exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it goes here rather than in
        // onCreateDialog; STYLE_NO_TITLE removes the dialog title bar.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_conditions,
                container, false);

        // Header.
        conditionHeader = view.findViewById(R.id.condition_header_text);

        // Temperature.
        temperatureIcon = view.findViewById(R.id.current_temperature_icon);
        temperatureText = view.findViewById(R.id.current_temperature_text);

        // Wind.
        windIcon = view.findViewById(R.id.current_wind_icon);
        windText = view.findViewById(R.id.current_wind_text);

        // Clouds.
        cloudCoverIcon = view.findViewById(R.id.current_cloud_cover_icon);
        cloudCoverText = view.findViewById(R.id.current_cloud_cover_text);

        // Visibility.
        visibilityIcon = view.findViewById(R.id.current_visibility_icon);
        visibilityText = view.findViewById(R.id.current_visibility_text);

        // Humidity.
        humidityIcon = view.findViewById(R.id.current_humidity_icon);
        humidityText = view.findViewById(R.id.current_humidity_text);

        // Pressure.
        pressureIcon = view.findViewById(R.id.current_pressure_icon);
        pressureText = view.findViewById(R.id.current_pressure_text);

        // Precipitation.
        precipIcon = view.findViewById(R.id.current_precip_icon);
        precipText = view.findViewById(R.id.current_precip_text);

        // UV Index.
        uvIcon = view.findViewById(R.id.current_uv_index_icon);
        uvText = view.findViewById(R.id.current_uv_index_text);

        // Sun.
        sunIcon = view.findViewById(R.id.current_sun_icon);
        sunText = view.findViewById(R.id.current_sun_text);

        // Moon.
        moonIcon = view.findViewById(R.id.current_moon_icon);
        moonText = view.findViewById(R.id.current_moon_text);

        // Formats.
        timeFormat = AppResources.createClockFormat();
        // Fixed US locale, so weekday and month names in the hourly header are always English.
        dateFormat = new SimpleDateFormat("EE, MMMM d", Locale.US);

        // Arguments.
        Bundle bundle = getArguments();
        // Without a "forecast" key nothing is filled in and the views keep their layout defaults,
        // but the dismiss listener below is still installed.
        if(bundle != null && bundle.containsKey("forecast")) {
            forecastType = bundle.getInt("type", 0);
            hourIndex = bundle.getInt("hour_index", 0);
            WeatherForecast forecast = bundle.getParcelable("forecast");

            if(forecast != null) {
                boolean daytime = false;
                DataPoint point = null;

                // Both formats take the forecast's zone so that sunrise, sunset and header times
                // show as local time at the forecast location, not on the device.
                TimeZone timeZone = TimeZone.getTimeZone(forecast.timezone);
                timeFormat.setTimeZone(timeZone);
                dateFormat.setTimeZone(timeZone);

                if(forecastType == 0) {
                    point = forecast.currently;
                    daytime = forecast.isDaytime();
                    conditionHeader.setText(R.string.current_conditions_title_current);
                } else {
                    // hourIndex must be a valid index into hourly. Daytime here means the hour's
                    // time lies between day 0's sunrise and sunset, inclusive, and it only affects
                    // which cloud cover icon is chosen.
                    point = forecast.hourly[hourIndex];
                    daytime = forecast.hourly[hourIndex].time <= forecast.daily[0].sunsetTime &&
                            forecast.hourly[hourIndex].time >= forecast.daily[0].sunriseTime;
                    conditionHeader.setText(getString(R.string.current_conditions_title_hourly,
                            dateFormat.format(point.getDate()), timeFormat.format(point.getDate())));
                }

                // forecast.currently may be null, in which case every row is skipped.
                if(point != null) {
                    // Temperature
                    if(temperatureText != null && temperatureIcon != null) {
                        temperatureText.setText(getResources().getString(R.string
                                        .current_conditions_temperature,
                                AppResources.formatMetric(point, WeatherMetric.TEMPERATURE),
                                AppResources.formatMetric(point, WeatherMetric.FEELS_LIKE_TEMPERATURE)));

                        // The thresholds below are in Fahrenheit, so a non-Fahrenheit temperature
                        // is converted first. For example, 20 degrees Celsius becomes 68, which is
                        // neither under 36 nor over 78, so state stays 3.
                        double temp = point.temperature;
                        if(!UnitConverter.getTemperatureUnit(point.timezone).equals("F")) {
                            temp = UnitConverter.celsiusToFahrenheit(temp);
                        }

                        int state = 3;

                        // Cold checks run first and hot checks run from the top down: 30 gives 2,
                        // exactly 96 gives 4 because it is not above 96, and 100 gives 5.
                        if(temp < 18) {
                            state = 1;
                        } else if(temp < 36) {
                            state = 2;
                        } else if(temp > 96) {
                            state = 5;
                        } else if(temp > 78) {
                            state = 4;
                        }

                        new AnimatableIcon(AppResources.concat("vd_temperature_", state), false)
                                .showIn(temperatureIcon);
                    }

                    // Wind
                    if(windText != null && windIcon != null) {
                        // The wind string takes four values: speed, unit, bearing text built with
                        // the context, and gust.
                        windText.setText(getResources().getString(R.string.current_conditions_wind,
                                AppResources.formatMetric(point, WeatherMetric.WIND),
                                UnitConverter.getWindUnit(point.timezone),
                                AppResources.formatBearing(getContext(), point.windBearing),
                                AppResources.formatMetric(point, WeatherMetric.WIND_GUST)));

                        AppResources.windIcon(point, "")
                                .showIn(windIcon);
                    }

                    // Cloud cover
                    if(getContext() != null && cloudCoverText != null && cloudCoverIcon != null) {
                        cloudCoverText.setText(getResources().getString(R.string
                                        .current_conditions_cloud_cover,
                                        AppResources.formatMetric(point,
                                                WeatherMetric.CLOUD_COVER)));

                        // The daytime flag worked out above picks the day or night cloud icon.
                        AppResources.cloudCoverIcon(point, daytime, "")
                                .showIn(cloudCoverIcon);
                    }

                    // Visibility
                    if(getContext() != null && visibilityText != null && visibilityIcon != null) {
                        // The text uses the rounded value, so 9.6 becomes 10 and shows the "max"
                        // string; below 10 the number and distance unit are shown.
                        long visibility = Math.round(point.visibility);

                        if(visibility < 10) {
                            visibilityText.setText(getResources().getString(R.string
                                            .current_conditions_visibility, visibility,
                                    UnitConverter.getDistanceUnit(point.timezone)));
                        } else {
                            visibilityText.setText(getResources().getString(R.string
                                            .current_conditions_visibility_max,
                                    UnitConverter.getDistanceUnit(point.timezone)));
                        }

                        // The icon is driven by the raw visibility capped at 10 and scaled to the
                        // range 0 to 1, so 4.3 becomes 0.43 and anything of 10 or more becomes
                        // 1.0, before toStep with 5.
                        double vis = Math.min(10.0, point.visibility) / 10.0;
                        new AnimatableIcon(AppResources.startWith("vd_visibility_")
                                .append(AppResources.toStep(vis, 5)).toString(), false)
                                .showIn(visibilityIcon);
                    }

                    // Humidity & Dew Point
                    if(getContext() != null && humidityText != null && humidityIcon != null) {
                        humidityText.setText(getResources().getString(R.string
                                        .current_conditions_humidity,
                                        AppResources.formatMetric(point,
                                                WeatherMetric.HUMIDITY),
                                        AppResources.formatMetric(point,
                                                WeatherMetric.DEW_POINT)));

                        // The icon step comes straight from point.humidity with 5 steps, unlike
                        // visibility, which is scaled first.
                        new AnimatableIcon(AppResources.startWith("vd_humidity_").append(AppResources.toStep(point.humidity, 5)).toString(), false)
                                .showIn(humidityIcon);
                    }

                    // Pressure
                    double pressure = point.pressure;
                    // With fewer than hourIndex + 3 hourly entries, the trend stays 0 and the
                    // default string is used.
                    double diff = 0;
                    int stringId = R.string.current_conditions_pressure_default;

                    // The length check keeps hourIndex + 2 in bounds. For hourIndex 0, at least 3
                    // entries are needed, and the entry two places ahead is compared with this
                    // point.
                    if(forecast.hourly.length >= (hourIndex + 3)) {
                        diff = forecast.hourly[hourIndex + 2].pressure - pressure;

                        // A change of more than 0.5 either way counts as rising or falling;
                        // anything within plus or minus 0.5 is steady. For example, 1012.0 then
                        // 1012.8 gives a diff of 0.8 and means rising.
                        if(diff > 0.5) {
                            stringId = R.string.current_conditions_pressure_rising;
                        } else if(diff < -0.5) {
                            stringId = R.string.current_conditions_pressure_falling;
                        } else {
                            stringId = R.string.current_conditions_pressure_steady;
                        }
                    }

                    if(pressureText != null && pressureIcon != null) {
                        long p = Math.round(pressure);
                        // Each pressure string gets the rounded pressure, the unit from
                        // forecast.units, and p divided by 33.86 as a double.
                        pressureText.setText(getResources().getString(stringId,
                                p,
                                UnitConverter.getPressureUnit(forecast.units),
                                p / 33.86));

                        int state = 3;

                        // The icon state uses the unrounded pressure with the same ordering as
                        // temperature: under 990 gives 1, under 1005 gives 2, over 1040 gives 5,
                        // over 1025 gives 4, and everything else gives 3.
                        if(point.pressure < 990) {
                            state = 1;
                        } else if(point.pressure < 1005) {
                            state = 2;
                        } else if(point.pressure > 1040) {
                            state = 5;
                        } else if(point.pressure > 1025) {
                            state = 4;
                        }

                        new AnimatableIcon(AppResources.concat("vd_pressure_", state), false)
                                .showIn(pressureIcon);
                    }

                    // Precipitation
                    if(getContext() != null && precipText != null && precipIcon != null) {
                        boolean hasPrecip = AppResources
                                .hasPrecipitation(point.precipIntensity);
                        String probability = AppResources
                                .formatMetric(point, WeatherMetric.PRECIPITATION_PERCENTAGE);

                        String text;

                        // With no precipitation, only the probability is shown, next to a fixed
                        // drawable instead of an animated icon.
                        if(!hasPrecip) {
                            text = getResources().getString(R.string
                                            .current_conditions_precip,
                                    probability);
                            precipIcon.setImageResource(R.drawable.vd_precip_0);
                        } else {
                            double rate = AppResources.getMetricValue(point,
                                        WeatherMetric.PRECIPITATION_RATE);
                            String units = UnitConverter.getPrecipRateUnit(point.timezone);

                            // A rate that comes back as exactly 0.0 while precipitation is present
                            // uses the string without a numeric rate.
                            if(rate == 0.0) {
                                text = getResources().getString(R.string
                                                .current_conditions_precip_rate_small,
                                        probability, units);
                            } else {
                                text = getResources().getString(R.string
                                                .current_conditions_precip_rate,
                                        probability, rate, units);
                            }

                            // The constant goes on the left of equals so a null precipType does
                            // not throw; any type other than snow or sleet, null included, gets
                            // the rain icon.
                            if ("snow".equals(point.precipType)) {
                                AppResources.snowIcon(point, "").showIn(precipIcon);
                            } else if ("sleet".equals(point.precipType)) {
                                AppResources.sleetIcon("").showIn(precipIcon);
                            } else {
                                AppResources.rainIcon(point, false, "").showIn(precipIcon);
                            }
                        }

                        precipText.setText(text);
                    }

                    // UV index
                    if(uvText != null && uvIcon != null) {
                        uvText.setText(getResources().getString(R.string
                                        .current_conditions_uv_index,
                                AppResources.formatMetric(point, WeatherMetric.UV_INDEX)));

                        // Rounded UV index bands: 0 to 2 give 1, 3 to 5 give 2, 6 and 7 give 3, 8
                        // to 10 give 4, and 11 or more keep 5. For example, 7.6 rounds to 8 and
                        // gives state 4.
                        int state = 5;

                        long index = Math.round(point.uvIndex);

                        if(index < 3) {
                            state = 1;
                        } else if(index < 6) {
                            state = 2;
                        } else if(index < 8) {
                            state = 3;
                        } else if(index < 11) {
                            state = 4;
                        }

                        new AnimatableIcon(AppResources.concat("vd_uv_index_", state), false)
                                .showIn(uvIcon);
                    }

                    // Sun
                    long sunrise = forecast.daily[0].sunriseTime;
                    long sunset = forecast.daily[0].sunsetTime;

                    String sunString = null;
                    int sunIconId = R.drawable.vd_sunset;

                    if(forecastType == 0) {
                        long timeNow = System.currentTimeMillis();

                        long nextSunrise = -1;
                        // When there is no second day, nextSunrise stays -1.
                        if (forecast.daily.length > 1) {
                            nextSunrise = forecast.daily[1].sunriseTime;
                        }

                        if (sunset > 0 && sunrise > 0) {
                            int messageId = R.string.current_conditions_sunrise;
                            long nextEvent = nextSunrise;

                            // Each event stays on screen until one hour after it, which is why
                            // 3600000 ms is added: until sunrise plus an hour the sunrise is
                            // shown, then sunset until sunset plus an hour, then tomorrow's
                            // sunrise.
                            if (timeNow < (sunrise + 3600000)) {
                                messageId = R.string.current_conditions_sunrise;
                                nextEvent = sunrise;
                                sunIconId = R.drawable.vd_sunrise;
                            } else if (timeNow <= (sunset + 3600000)) {
                                messageId = R.string.current_conditions_sunset;
                                nextEvent = sunset;
                            } else {
                                messageId = R.string.current_conditions_sunrise;
                                nextEvent = nextSunrise;
                                sunIconId = R.drawable.vd_sunrise;
                            }

                            // Integer division truncates toward zero, so hours and minutes share
                            // the sign of delta. For example, 30 minutes after sunrise delta is
                            // -1800, hours is 0 and minutes is -30, which gives the "minutes ago"
                            // text with 30.
                            int delta = (int) ((nextEvent - timeNow) / 1000);
                            int hours = delta / 60 / 60;
                            int minutes = (delta / 60) % 60;

                            String interval;

                            // Cases by example: delta 7200 s gives hours 2 and minutes 0, so the
                            // plural hour string; 5400 s gives 1 and 30, so in_hour_minutes; 9000
                            // s gives 2 and 30, so in_hours_minutes.
                            if (hours == 0) {
                                if (minutes == 0) {
                                    interval = getResources().getString(R.string
                                            .minutes_ago_now);
                                } else if (minutes < 0) {
                                    interval = getResources().getString(R.string.minutes_ago, minutes * -1);
                                } else {
                                    interval = getResources().getString(R.string.in_minutes, minutes);
                                }
                            } else if (minutes == 0) {
                                interval = getResources().getQuantityString(R.plurals.in_hour, hours, hours);
                            } else if (hours == 1) {
                                interval = getResources().getString(R.string.in_hour_minutes, hours, minutes);
                            } else {
                                interval = getResources().getString(R.string.in_hours_minutes, hours, minutes);
                            }

                            // The message combines the event's clock time in the forecast zone
                            // with the relative interval.
                            sunString = getResources().getString(messageId, timeFormat.format(new Date(nextEvent)), interval);
                        } else {
                            // This is reached when today's sunrise or sunset is missing.
                            sunString = getResources().getString(R.string.current_conditions_sunset_na);
                        }
                    } else {
                        // Only type 1 switches to the second day's times, and only when the hour
                        // falls on or after that day's start time. Other non-zero types keep day
                        // 0.
                        if(forecastType == 1 && forecast.daily.length > 1
                                && point.time >= forecast.daily[1].time) {
                            sunrise = forecast.daily[1].sunriseTime;
                            sunset = forecast.daily[1].sunsetTime;
                        }

                        String sunriseString = "n/a";
                        String sunsetString = "n/a";

                        if (sunrise > 0) {
                            sunriseString = timeFormat.format(new Date(sunrise));
                        }

                        if (sunset > 0) {
                            sunsetString = timeFormat.format(new Date(sunset));
                        }

                        sunString = getResources().getString(R.string.current_conditions_sunrise_sunset, sunriseString, sunsetString);
                        // Hourly views always use the sunrise drawable, whatever the times are.
                        sunIconId = R.drawable.vd_sunrise;
                    }

                    if(sunText != null && sunIcon != null) {
                        sunIcon.setImageResource(sunIconId);
                        sunText.setText(sunString);
                    }

                    // Moon
                    if(getContext() != null && moonText != null && moonIcon != null) {
                        IntPair moonValues;

                        // The phase is read from day 0 for both current and hourly views, as a
                        // fraction of the lunar cycle.
                        double moonPhase = forecast.daily[0].moonPhase;

                        // Phase is split into ranges, and both ends wrap to new moon: below 0.025
                        // or above 0.975. For example, 0.1 is a waxing crescent using drawable 2,
                        // while 0.2 uses drawable 3.
                        if (moonPhase < 0.025) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_1, R.string.current_conditions_new_moon);
                        } else if (moonPhase < 0.225) {
                            int drawableId = R.drawable.vd_moon_phase_3;

                            if (moonPhase < 0.125) {
                                drawableId = R.drawable.vd_moon_phase_2;
                            }

                            moonValues = new IntPair(drawableId, R.string.current_conditions_waxing_crescent_moon);
                        } else if (moonPhase < 0.28) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_4, R.string.current_conditions_first_quarter_moon);
                        } else if (moonPhase < 0.48) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_5, R.string.current_conditions_waxing_gibbous_moon);
                        } else if (moonPhase <= 0.52) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_6, R.string.current_conditions_full_moon);
                        } else if (moonPhase <= 0.72) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_7, R.string.current_conditions_waning_gibbous_moon);
                        } else if (moonPhase <= 0.775) {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_8, R.string.current_conditions_third_quarter_moon);
                        } else if (moonPhase <= 0.975) {
                            int drawableId = R.drawable.vd_moon_phase_10;

                            if (moonPhase <= 0.875) {
                                drawableId = R.drawable.vd_moon_phase_9;
                            }

                            moonValues = new IntPair(drawableId, R.string.current_conditions_waning_crescent_moon);
                        } else {
                            moonValues = new IntPair(R.drawable.vd_moon_phase_1, R.string.current_conditions_new_moon);
                        }

                        // In the IntPair, first holds the drawable and second holds the string
                        // resource.
                        moonText.setText(moonValues.second);
                        moonIcon.setImageResource(moonValues.first);
                    }
                }
            }
        }

        // Tapping anywhere on the container closes the dialog. If dismiss throws
        // IllegalStateException, the tap is ignored and the app does not crash.
        view.findViewById(R.id.current_conditions_container)
                .setOnClickListener(view1 -> {
                    try {
                        dismiss();
                    } catch(IllegalStateException e) {
                        // Nothing.
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared so the fragment does not keep the destroyed views alive between
        // onDestroyView and a later onCreateView, which finds them all again.
        super.onDestroyView();

        conditionHeader = null;

        temperatureIcon = null;
        temperatureText = null;

        windIcon = null;
        windText = null;

        cloudCoverIcon = null;
        cloudCoverText = null;

        visibilityIcon = null;
        visibilityText = null;

        humidityIcon = null;
        humidityText = null;

        pressureIcon = null;
        pressureText = null;

        precipIcon = null;
        precipText = null;

        uvIcon = null;
        uvText = null;

        sunIcon = null;
        sunText = null;

        moonIcon = null;
        moonText = null;
    }
}
