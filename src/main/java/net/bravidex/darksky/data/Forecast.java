/*
 * Requests or parses a weather forecast JSON response and turns it into current conditions,
 * minutely, hourly and daily data points, and alerts. From these it derives display text,
 * temperatures, snow ranges and plot values. Both network constructors and the string constructor
 * reset fields through initialize before parseForecast fills them, so blocks missing from the
 * response stay empty. Parsing also pushes the response's units into the global Units setting,
 * which later conversions read. Most derived methods catch exceptions, log them to Crashlytics and
 * DLog, and return a default.
 */
package net.bravidex.darksky.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.Locale;

import app.data.forecast.DataPoint;
import app.util.AppResources;

import net.bravidex.darksky.SavedLocation;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forecast implements Parcelable {
	
	public static final Parcelable.Creator<Forecast> CREATOR = new Parcelable.Creator<Forecast>() {
		public Forecast createFromParcel(Parcel in) {
			return new Forecast(in);
		}

		public Forecast[] newArray(int size) {
			return new Forecast[size];
		}
	};
	
	public static final float MAX_INTENSITY = 45.f;
	
	public static final String TAG = "Forecast";
	/**
	 * 61 plotted minutes cover minute 0 through minute 60. The plot generators return all zeros
	 * unless at least this many minutely points exist.
	 */
	public static final int MINUTES = 61;
	public static final int MAX_HOURLY = 24;
	/**
	 * Minimum hourly and daily point counts that isValid and isHourlyValid require.
	 */
	private static final int MIN_HOURLY = 23;
	private static final int MIN_DAILY = 7;
	
	private double latitude;
	private double longitude;
	private double offset;
	private String timezone;
	
	/**
	 * Null when the response has no currently block; isValid checks for that.
	 */
	public DataPoint current;
	/**
	 * Each array is empty after initialize and is replaced by one DataPoint per entry of the
	 * matching block's data array.
	 */
	public DataPoint[] minutelyData;
	public DataPoint[] hourlyData;
	public DataPoint[] dailyData;
	private String dailySummary;
	private String hourlySummary;
	private String minutelySummary;

    // true when the response flags report Dark Sky data as unavailable
    private boolean isDarkSkyUnavailable;

    /**
     * Empty, not null, after parsing a response without alerts, since getImportantAlert iterates
     * it without a check.
     */
    private Alert alerts[];

	/**
	 * Passed to AppResources.requestForecast and carried across parcels.
	 */
	private String agentTag;

	/**
	 * Units string from the response flags; null when no flags block was parsed.
	 */
	private String forecastUnits;

	public interface ForecastListener {
        void onForecastChanged(Forecast newForecast);
        void onAddressChanged(String address);
    }

    /**
     * Constructor.
     * @param latitude Latitude for the forecast location.
     * @param longitude Longitude for the forecast location.
     * @param tag agent tag passed to the forecast request, or null if not used
     */
    public Forecast(double latitude, double longitude, String tag) {
        agentTag = tag;
        // A null time is sent to the request as 0, which asks for the forecast at the present
        // time.
        getForecast(latitude, longitude, null, null);
    }

    /**
     * Constructor.
     * @param latitude Latitude for the forecast location.
     * @param longitude Longitude for the forecast location.
     * @param time date/time of forecast
     * @param timezone timezone for forecast
     * @param tag agent tag passed to the forecast request, or null if not used
     */
    public Forecast(double latitude, double longitude, Date time, String timezone, String tag) {
        agentTag = tag;
        getForecast(latitude, longitude, time, timezone);
    }

    /**
     * Constructor.
     * @param jsonResponse JSON response from API
     */
    public Forecast(String jsonResponse) {
        // Resets first so that blocks absent from the JSON leave empty arrays rather than nulls.
        initialize();
        parseForecast(jsonResponse);
    }

    public Forecast(Parcel in) {
        // Reads in the same order writeToParcel writes. The boolean travels as an int, where
        // nonzero means true.
        current = in.readParcelable(DataPoint.class.getClassLoader());
        dailyData = in.createTypedArray(DataPoint.CREATOR);
        hourlyData = in.createTypedArray(DataPoint.CREATOR);
        minutelyData = in.createTypedArray(DataPoint.CREATOR);
        agentTag = in.readString();
        alerts = in.createTypedArray(Alert.CREATOR);
        latitude = in.readDouble();
        longitude = in.readDouble();
        offset = in.readDouble();
        timezone = in.readString();
        dailySummary = in.readString();
        hourlySummary = in.readString();
        minutelySummary = in.readString();
        forecastUnits = in.readString();
        isDarkSkyUnavailable = in.readInt() != 0;
    }

    private void initialize() {
        // All three arrays share one zero-length array, which has no elements that could be
        // changed.
        hourlyData = dailyData = minutelyData = new DataPoint[0];
        alerts = new Alert[0];
        offset = latitude = longitude = 0.;
        minutelySummary = hourlySummary = dailySummary = timezone = null;
    }

    private void getForecast(double latitude, double longitude, Date time, String timezone) {
        // set all the member variables to 0, null, etc.
        initialize();

        // Milliseconds are divided by 1000 for the request, so 1500000000123 becomes 1500000000. A
        // null reply leaves the defaults set by initialize.
        String json = AppResources.requestForecast(latitude, longitude, time == null ? 0 : time.getTime() / 1000, agentTag);
        if (json != null) {
            parseForecast(json);
        }
    }

	/**
	 * Parse the JSON forecast.
	 */
	private JSONObject parseForecast(String jsonText) {
		// Fills fields block by block. On any exception it logs and returns null, but fields set
		// before the failure keep their new values.
		JSONObject jsonResponse =  null;
		
		try {
			jsonResponse = new JSONObject(jsonText);
			latitude = jsonResponse.optDouble("latitude");
			longitude = jsonResponse.optDouble("longitude");
            offset = jsonResponse.optDouble("offset");
            timezone = jsonResponse.optString("timezone");
            if (jsonResponse.has("flags")) {
                JSONObject flags = jsonResponse.getJSONObject("flags");
                // Only the presence of the darksky-unavailable key matters; its value is not read.
                isDarkSkyUnavailable = flags.has("darksky-unavailable");
                forecastUnits = flags.optString("units");
                // Updates the global Units whenever the response reports different units, so later
                // unit conversions follow this response.
                if (!forecastUnits.equals(Units.units)) {
                    DLog.d(TAG, "setting units to " + forecastUnits);
                    Units.setUnits(forecastUnits);
                }
            }

            if (jsonResponse.has("currently")) {
				JSONObject c = jsonResponse.getJSONObject("currently");
				// Data points receive the response timezone, so timezone must be parsed before any
				// data block.
				current = new DataPoint(timezone, c);
			}

			if (jsonResponse.has("minutely")) {
				JSONObject m = jsonResponse.optJSONObject("minutely");
				minutelyData = getForecastDataPoints(m);
                minutelySummary = m.optString("summary");
			}

			if (jsonResponse.has("hourly")) {
                JSONObject h = jsonResponse.getJSONObject("hourly");
				hourlyData = getForecastDataPoints(h);
                hourlySummary = h.optString("summary");
			}
			
			if (jsonResponse.has("daily")) {
				JSONObject d = jsonResponse.getJSONObject("daily");
				dailyData = getForecastDataPoints(d);
                dailySummary = d.optString("summary");
			}

            if (jsonResponse.has("alerts")) {
                JSONArray a = jsonResponse.optJSONArray("alerts");
                if (a != null) {
                    int len = a.length();
                    // Allocates one Alert per array element; an element that is not an object
                    // throws and aborts the rest of the parse.
                    alerts = new Alert[len];

                    for (int i = 0; i < len; ++i) {
                        JSONObject o = a.getJSONObject(i);
                        alerts[i] = new Alert(o);
                    }
                }

            }

            if (alerts == null) {
                alerts = new Alert[0];
            }

		} catch (Exception e) {
            // Parse errors are reported, not thrown, so a malformed response yields a Forecast
            // holding partial or default data.
            Crashlytics.logException(e);
			DLog.e(TAG, "error parsing JSON response: ", e);
			jsonResponse = null;
		}
		
		return jsonResponse;
	}

    /**
     * Builds one DataPoint per element of the block's data array. A missing or malformed array is
     * logged and yields an empty array instead of null, so length checks never meet null.
     */
    private DataPoint[] getForecastDataPoints(JSONObject data) {
		DataPoint[] dps = null;
		
		try {
			JSONArray array = data.optJSONArray("data");
			dps = new DataPoint[array.length()];
			
			for (int i = 0; i < array.length(); ++i) {
				JSONObject dpo = array.getJSONObject(i);
				dps[i] = new DataPoint(timezone, dpo);
			}
		}
		catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e("Forecast", "getForecastDataPoints", e);
			dps = new DataPoint[0];
		}
		
		return dps;
	}

	public double latitude() {
		return latitude;
	}
	
	public double longitude() {
		return longitude;
	}
	
	public String timezone() {
		return timezone;
	}
	
	public double offset() {
		return offset;
	}

	public String hourlySummary() {
		return hourlySummary;
	}

    public boolean darkSkyUnavailable() {
        return isDarkSkyUnavailable;
    }

    public String units() {
        return forecastUnits;
    }

    /**
     * Check if enough forecast data is present.
     * @return true if has current, hourly and daily data
     */
    public boolean isValid() {
    	// Needs current conditions plus at least 23 hourly and 7 daily points. For example, 24
    	// hourly and 8 daily points pass, while 22 hourly points fail.
    	return current != null && hourlyData != null && dailyData != null &&
    		hourlyData.length >= MIN_HOURLY && dailyData.length >= MIN_DAILY;
    }

    /**
     * Check if hourly data is present.
     * @return true if has hourly data
     */
    public boolean isHourlyValid() {
        return hourlyData != null && hourlyData.length >= MIN_HOURLY;
    }

    /**
     * Compute milliseconds since forecast data was recorded.
     * @return Age of data in milliseconds.
     */
    public long age() {
        long now = System.currentTimeMillis();
        // With no current conditions the age is measured from time 0, so a missing forecast looks
        // extremely old.
        return now - (current == null ? 0 : current.time);
    }

    /**
     * Returns the first alert in response order whose severity is not advisory, or null when there
     * is none.
     */
    public Alert getImportantAlert() {
        for (int i = 0; i < alerts.length; ++i) {
            if (alerts[i].isImportant()) {
                return alerts[i];
            }
        }

        return null;
    }

    public double[] getHourlyValues(String key, int nHours, boolean showCurrent) {
        // Slot 0 comes from current conditions when showCurrent is set, otherwise from hour 0;
        // later slots come from hours 1 to nHours-1. A missing point or an nHours of 0 throws,
        // which is logged and makes the whole result null.
        double[] values = new double[nHours];

        try {
            values[0] = showCurrent ? current.getValue(key) : hourlyData[0].getValue(key);
            for (int i = 1; i < nHours; ++i) {
                values[i] = hourlyData[i].getValue(key);
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "getting hourly " + key + ": ", e);
            values = null;
        }

        return values;
    }

	public String nextHourText() {
        // A 0.5% hourly precipitation chance counts as possible rain when minutely data is
        // missing.
        final double THRESHOLD = 0.005;
        String s = "Detailed next hour forecast is unavailable.";

        try {
            // Fewer than 60 minutely points counts as missing. The first four hours are then
            // checked so the message can explain why the detail is absent.
            if (minutelyData == null || minutelyData.length < 60) {
                // minutely data is missing, but if hourly data predicts precipitation,
                // explain why the next hour forecast is unavailable
                boolean rain = false;
                for (int i = 0; i < 4; ++i) {
                    if (hourlyData[i].precipProbability >= THRESHOLD) {
                        rain = true;
                        break;
                    }
                }

                if (rain) {
                    if (isDarkSkyUnavailable) {
                        s = "Next hour forecast temporarily unavailable (radar station is down).";
                    } else {
                        s = "Detailed next hour forecast is unavailable due to lack of radar coverage.";
                    }

                    // If those four hours show no rain, execution falls through to the minutely
                    // summary, when one exists.
                    return s;
                }
            }

            if (minutelySummary != null) {
                s = minutelySummary;
                String precipType = hourlyData[0].precipType;
                // Without an hourly precip type, a word is guessed from the current temperature:
                // above 45°F gives rain, below 20°F gives snow, and anything between gives the
                // generic word. Both thresholds are converted to the active units.
                if (precipType == null || precipType.isEmpty()) {
                    double temperature = current.temperature;
                    if (temperature > Units.fromDegreesF(45)) {
                        precipType = "rain";
                    } else if (temperature < Units.fromDegreesF(20)) {
                        precipType = "snow";
                    } else {
                        precipType = "precip";
                    }

                }

                // A sentence is added only when no precipitation is expected in the next hour. The
                // checks run in order: dry area, nearby precipitation, a storm within 200 miles,
                // then plain no precipitation.
                if (!isNextHourPrecip()) {
                    // Counts as clear when both of the next two hours have zero chance and cloud
                    // cover is at most one half.
                    boolean noPrecipType = (hourlyData[0].precipProbability == 0 && hourlyData[1].precipProbability == 0 &&
                            current.cloudCover <= 0.5);

                    double stormDistance = current.nearestStormDistance;

                    if (noPrecipType) {
                        s += " No " + precipType + " anywhere in the area.";
                    } else if (isNearbyPrecip()) {
                        s += " No precipitation, but there might be some in the area.";
                    } else if (stormDistance > 0 && stormDistance < Units.fromMiles(200)) {
                        // The distance is rounded to a whole number, so 37.4 prints as 37.
                        s += String.format(Locale.US, " Nearest precip is %.0f %s to the %s.", stormDistance, Units.distanceUnits(), Units.directionTo(current.nearestStormBearing));
                    } else {
                        s+= " No precipitation.";
                    }
                }
            }
        }
        catch (Exception e) {
            // On error the method returns whatever s held, which is at least the default
            // unavailable message.
            Crashlytics.logException(e);
            DLog.e(TAG, "nextHourText: ", e);
        }

		return s;
	}

    public String temperatureFallRise() {
        String text = "steady";
        // A change of 0.5 degrees or less in either direction is steady; for example, 60.0 now and
        // 60.4 in an hour.
        final double THRESHOLD = 0.5;

        try {
            double currentTemperature = current.temperature;
            // Hourly entry 1 is treated as one hour after the current conditions.
            double oneHourTemperature = hourlyData[1].temperature;

            if (oneHourTemperature - currentTemperature > THRESHOLD) {
                text = "rising";
            } else if (currentTemperature - oneHourTemperature > THRESHOLD) {
                text = "falling";
            } else {
                text = "steady";
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "temperatureFallRise: ", e);
        }

        return text;
    }

    public double temperatureHigh(boolean preferApparentTemperature) {
    	return preferApparentTemperature ? dailyData[0].apparentTemperatureMax : dailyData[0].temperatureMax;
    }
	
	public double temperatureLow(boolean preferApparentTemperature) {
		double lowTemp;

		// Before today's sunset the day's minimum is used. Afterwards the low for tonight comes
		// from hourly data up to just past tomorrow's sunrise.
		if (beforeSunset()) {
			lowTemp = preferApparentTemperature ? dailyData[0].apparentTemperatureMin : dailyData[0].temperatureMin;
		}
		else {
			long nextSunrise = dailyData[1].sunriseTime;
			// after sunset, find the minimum up to the first hour past the next sunrise
			
			lowTemp = hourlyData[0].getTemperature(preferApparentTemperature);
			// Scans at most hours 0 to 23. The first hour past sunrise is still included before
			// the loop breaks, so a 6:30 sunrise includes the 7:00 reading.
			for (int i = 1; i < 24; ++i) {
				lowTemp = Math.min(lowTemp, hourlyData[i].getTemperature(preferApparentTemperature));
				if (hourlyData[i].time > nextSunrise) {
					break;
				}
			}
		}
		
		return lowTemp;
	}
	
	public double temperatureHigh() {
    	return temperatureHigh(false);
    }
	
	public double temperatureLow() {
		return temperatureLow(false);
	}
	
	public boolean beforeSunset() {
		// An equal time counts as before sunset.
		return current.time <= dailyData[0].sunsetTime;
	}

    /**
     * Check if precipitation is likely in the area.
     * @return true if a nearby storm and some chance of precipitation
     */
	public boolean isNearbyPrecip() {
        try {
            double distance = current.nearestStormDistance;
            double p1 = hourlyData[0].precipProbability;
            double p2 = hourlyData[1].precipProbability;

            // Needs a storm within 50 miles in the active units and at least an 8% chance in
            // either of the first two hours. A distance of 0 means no storm.
            return (
                    (distance > 0) && (distance <= Units.fromMiles(50)) &&
                    ((p1 >= 0.08) || (p2 >= 0.08))
            );
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "isNearbyPrecip: ", e);
        }

        return false;
    }

	public boolean isNextHourPrecip() {
        // The threshold of 0.0019 is in inches for us units and is converted to millimetres
        // otherwise.
        double THRESHOLD = 0.0019;

        if (!"us".equals(Units.units)) {
            THRESHOLD = Units.in2mm(THRESHOLD);
        }

        try {
            if (minutelyData.length > 0) {
                for (int i = 0; i < minutelyData.length; ++i) {
                    // Intensity is weighted by probability. For example, 0.01 at probability 0.25
                    // gives 0.0025, which exceeds the inch threshold.
                    double intensity = minutelyData[i].precipIntensity * minutelyData[i].precipProbability;
                    if (intensity > THRESHOLD) {
                        return true;
                    }
                }
            } else {
                // Without minutely data, a 40% chance in the first hour counts as precipitation.
                return hourlyData[0].precipProbability >= 0.4;
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            DLog.e(TAG, "isNextHourPrecip: ", e);
        }

		return false;
	}


    public double[] snowAccumulationRange(int nHours) {
        final double DEPTH_THRESHOLD_IN = 0.1;
        double depth = 0;
        double[] range = null;
        String units = Units.precipUnits();

        // Only positive accumulations are summed. nHours must not exceed hourlyData.length, since
        // this method has no catch.
        for (int j = 0; j < nHours; ++j) {
            if (hourlyData[j].precipAccumulation > 0) {
                depth += hourlyData[j].precipAccumulation;
            }
        }

        if (units.equals("cm")) {
            depth = Units.cm2in(depth);
        }

        if (depth >= DEPTH_THRESHOLD_IN) {
            // Escalation is clamped to the range 1 to 2: it stays 1 up to 10 inches and reaches 2
            // at 30 inches, so 20 inches gives 1.5.
            double escalation = 1 + (depth - 10.)/20.; // uncertainty grows with depth
            escalation = Math.max(1, escalation);
            escalation = Math.min(2, escalation);

            // The relative error falls from 0.55 at zero depth to 0.2 at 8 inches and beyond.
            double error = 0.55 - (0.04375 * Math.min(8, depth));
            double lowFactor = 2 - escalation;
            double highFactor = escalation;

            range = new double[2];
            if (units.equals("cm")) {
                depth = Units.in2cm(depth);
            }

            // For 20 inches, escalation 1.5 and error 0.2 give a range of 14 to 22. For 4 inches,
            // both factors are 1 and error 0.375 gives 2.5 to 5.5.
            range[0] = depth * (1 - (highFactor * error));
            range[1] = depth * (1 + (lowFactor * error));
        }

        // Null when under 0.1 inch is expected; otherwise low and high bounds in the active precip
        // units.
        return range;
    }

	public String dailyReport(int defaultTemp) {
		StringBuilder report = new StringBuilder();

        try {
            int currentHour = DarkSkyUtil.getCurrentHour(timezone);
            // From 18:00 local time the report switches to tomorrow's daily entry.
            boolean tonightSummary = (currentHour >= 18);

            // generate currently/tonight report and daily summary
            DataPoint daily = tonightSummary ? dailyData[1] : dailyData[0];

            report.append("Currently: ");
            // Shows the caller-supplied temperature as the current temperature, not the one in
            // current conditions.
            report.append(temperatureString(defaultTemp));
            report.append(", ");
            report.append(current.summary);
            report.append(". ");

            report.append(tonightSummary ? "Tomorrow" : "Today");
            report.append(": High ");
            report.append(temperatureString(daily.temperatureMax));
            report.append(", low ");
            report.append(temperatureString(daily.temperatureMin));
            report.append(". ");
            // add hourly summary
            report.append(" ").append(hourlySummary);
        }
        catch (Exception e) {
            // On error the partial report built so far is returned.
            Crashlytics.logException(e);
            DLog.e(TAG, "dailyReport: ", e);
        }

		return report.toString();
	}

    public String dailyReportIcon() {
        // Uses the same 18:00 switch as dailyReport but has no catch, so missing data throws to
        // the caller.
        boolean tonight = DarkSkyUtil.getCurrentHour(timezone) >= 18;
        // generate currently/today report and daily summary
        DataPoint daily = tonight ? dailyData[1] : dailyData[0];
        return daily.icon;
    }

    public static String temperatureString(double temperature) {
        // Values between -0.5 and 0 are forced to 0, because -0.3 would otherwise print as "-0°".
        if (temperature < 0 && temperature > -0.5) {
            temperature = 0;
        }

        return String.format(Locale.US, "%.0f\u00b0", temperature);
    }

    public double temperatureAtTime(long time, boolean preferApparent) {
        double temperature = 0;

        // Within 10 minutes either side of the current conditions, the current value is used.
        if (Math.abs(time - current.time) < 10 * 60 * 1000) {
            // if the time is within 10 minutes of current conditions, use the current temp
            temperature = current.getTemperature(preferApparent);
        } else if (hourlyData == null || hourlyData.length <= 0) {
            // no hourly data, report current temperature
            temperature = current.temperature;
        } else {
            boolean foundStartTime = false;
            int i;
            // Checks pairs from entries 0 and 1 up to entries length-3 and length-2, then
            // interpolates linearly inside the matching pair. For example, halfway between 50 and
            // 54 gives 52.
            for (i = 0; i < hourlyData.length - 2; ++i) {
                long time0 = hourlyData[i].time;
                long time1 = hourlyData[i + 1].time;
                if (time >= time0 && time < time1) {
                    // interpolate between hour i and i+1
                    double temp0 = hourlyData[i].getTemperature(preferApparent);
                    double temp1 = hourlyData[i+1].getTemperature(preferApparent);
                    double fraction = (time - time0) / (double) (time1 - time0);
                    temperature = temp0 + (temp1 - temp0) * fraction;
                    foundStartTime = true;

                    DLog.d(TAG, "temperatureAtTime " + current.getTemperature(preferApparent) + " " + temp0 + " "  + temp1 + " " + temperature);
                    break;
                }
            }

            // This fallback uses the actual temperature even when preferApparent is set.
            if (!foundStartTime) {
                // not between any hour entries, report current temperature
                temperature = current.temperature;
            }
        }

        return temperature;
    }

    public double temperatureAtTime(long time) {
        return temperatureAtTime(time, false);
    }

    /**
     * Picks the point nearest in time, trying current, then minutely, then hourly. Only a strictly
     * smaller delta replaces a candidate, so ties keep the earlier one.
     */
    public DataPoint timeDataPoint(long time) {
        DataPoint dp = current;
        long bestDelta = Math.abs(time - dp.time);

        DLog.d(TAG, "timeDataPoint current: " + bestDelta);

        for (DataPoint point : minutelyData) {
            long delta = Math.abs(time - point.time);
            if (delta < bestDelta) {
                bestDelta = delta;
                dp = point;
                DLog.d(TAG, "timeDataPoint minute: " + bestDelta);
            }
        }

        for (DataPoint point : hourlyData) {
            long delta = Math.abs(time - point.time);
            if (delta < bestDelta) {
                bestDelta = delta;
                dp = point;
                DLog.d(TAG, "timeDataPoint hour: " + bestDelta);
            }
        }

        DLog.d(TAG, "timeDataPoint return: " + bestDelta);

        return dp;
    }

    /**
     * Maps current conditions to an index from 0 to 12. 0–3 run from clear to overcast by cloud
     * cover, 4–7 are rain by intensity, 8 is sleet, and 9–12 are snow by intensity.
     */
    public int conditionIndex() {
        double hourIntensity = current.precipIntensity;
        double hourProb = current.precipProbability;
        double coverage = current.cloudCover;
        String icon = current.icon;
        String type = current.precipType;

        // convert intensity to inches, if necessary
        if (!"us".equals(Units.units)) {
            // The intensity thresholds below are in inches per hour.
            hourIntensity = Units.mm2in(hourIntensity);
        }

        // Counts as precipitation when the chance exceeds 25% or the icon is rain, snow or sleet.
        // An unknown precip type is treated as rain.
        boolean isPrecip = (hourProb > 0.25 || icon.equals("rain") || icon.equals("snow") || icon.equals("sleet"));
        if (type == null) {
            type = "rain";
        }

        int optionIndex;

        if (isPrecip) {
            if (type.equals("sleet")) {
                optionIndex = 8;
            } else if (type.equals("snow")) {
                if (hourIntensity < 0.02) {
                    optionIndex = 9;
                } else if (hourIntensity < 0.1) {
                    optionIndex = 10;
                } else if (hourIntensity < 0.3) {
                    optionIndex = 11;
                } else {
                    optionIndex = 12;
                }
            } else {
                // For example, rain at 0.05 in/h gives 5 and at 0.5 in/h gives 7.
                if (hourIntensity < 0.02) {
                    optionIndex = 4;
                } else if (hourIntensity < 0.1) {
                    optionIndex = 5;
                } else if (hourIntensity < 0.4) {
                    optionIndex = 6;
                } else {
                    optionIndex = 7;
                }
            }
        } else {
            // For example, cloud cover 0.5 gives 1 and 0.95 gives 3.
            if (coverage < 0.25) {
                optionIndex = 0;
            } else if (coverage < 0.59375) {
                optionIndex = 1;
            } else if (coverage < 0.9375) {
                optionIndex = 2;
            } else {
                optionIndex = 3;
            }
        }

        return optionIndex;
    }

    /**
     * Check if location change is significant enough to get new forecast data.
     * @param latitude New latitude
     * @param longitude New longitude
     * @return true if significant change
     */
    public boolean significantLocationChange(double latitude, double longitude) {
        // Compares against the parsed coordinates, which are 0 if nothing was parsed.
        return DarkSkyUtil.significantLocationChange(this.latitude, this.longitude, latitude, longitude);
    }

    /**
     * Check if location change is significant enough to get new forecast data.
     * @param location New location
     * @return true if significant change
     */
    public boolean significantLocationChange(SavedLocation location) {
        return DarkSkyUtil.significantLocationChange(this.latitude, this.longitude, location.latitude, location.longitude);
    }

    /**
     * Generate a range of values to display as the precipitation intensity plot.
     * @return Array of values.
     */
    public float[] generateMinutelyIntensities() {
        float[] values = new float[MINUTES];

        if ((minutelyData != null) && (minutelyData.length >= MINUTES)) {
            // The first hour's temperature goes to DarkSkyUtil.graphPrecipIntensity with each
            // minute's data.
            double temperature = hourlyData[0].temperature;
            for (int i = 0; i < MINUTES; ++i) {
                double oldIntensity = DarkSkyUtil.graphPrecipIntensity(minutelyData[i], temperature);
                double newIntensity = intensityPlotValue(oldIntensity);
                values[i] = (float) newIntensity;
            }
        }

        return values;
    }

    /**
     * Generate a set of error values to display as the precipitation intensity error bars.
     * @return Array of values.
     */
    public float[] generateMinutelyIntensityErrors() {
        float[] values = new float[MINUTES];

        if ((minutelyData != null) && (minutelyData.length >= MINUTES)) {
            for (int i = 0; i < MINUTES; ++i) {
                double intensity = minutelyData[i].precipIntensity;
                double error = minutelyData[i].precipIntensityError;

                // express error as a fraction of the intensity value
                values[i] = (float) ((intensity > 0 && error > 0) ? (error / intensity) : 0);
            }
        }

        return values;
    }

    /**
     * Piecewise-linear remap: below 3 maps to 0, 3–15 to 0–5, 15–27 to 5–20, and 27–45 to 20–40.
     * Above 45 it rises 35 per 30, so 21 gives 12.5 and 75 gives 75.
     */
    private static double intensityPlotValue(double intensity) {
        double value;

        if (intensity < 3) {
            value = 0;
        } else if (intensity < 15) {
            value = (intensity - 3) * 5 / 12.;
        } else if (intensity < 27) {
            value = 5 + (intensity - 15) * 15 / 12.;
        } else if (intensity < 45) {
            value = 20 + (intensity - 27) * 20 / 18.;
        } else {
            value = 40 + 35 * (intensity - 45) / 30.;
        }

        return value;
    }

    @Override
	public String toString() {
		return latitude + ", " + longitude;
	}


    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(current, flags);
		dest.writeTypedArray(dailyData, flags);
		dest.writeTypedArray(hourlyData, flags);
		dest.writeTypedArray(minutelyData, flags);
		dest.writeString(agentTag);
        dest.writeTypedArray(alerts, flags);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(offset);
        dest.writeString(timezone);

        dest.writeString(dailySummary);
        dest.writeString(hourlySummary);
        dest.writeString(minutelySummary);
        dest.writeString(forecastUnits);

        dest.writeInt(isDarkSkyUnavailable ? 1 : 0);
    }

}
