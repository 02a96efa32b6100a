/*
 * Home-screen widget provider that draws a row of daily forecast columns, up to eight, each with
 * an icon, a day name, max/min temperatures and a precipitation percentage. It reads the shared
 * forecast and location error held by DarkSkyService and never fetches data itself. Instead it
 * sends that service "widget:WeekWidget:…" action strings on update, enable and disable. The
 * widget's minimum width in dips is turned into a column count by getCellsForSize. getRemoteViews
 * uses that count to hide unused day groups, and applyForecast uses it to fill in only the visible
 * ones. The theme name from Settings picks the layout, the text colour and the icon set.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.services.DarkSkyService;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.List;

public class WeekWidget extends AppWidgetProvider
{
	public static final String WIDGET_NAME = "WeekWidget";
	
	public static int currentColumns = 1;
	
	private static Forecast forecast;
	
	/**
	 * Ids of the widgets seen in onUpdate, each stored once, and emptied in onDisabled.
	 */
	private static List<Integer> widgetIds = new LinkedList<Integer>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
	}
	
	/**
	 * Called when the widget is resized.
	 * This method is only deployed after API 15 (ICS) so we use it if available.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) 
	{
	    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	    
	    // The widget is redrawn on resize only when a forecast is already held; otherwise it keeps
	    // its current content until the next update.
	    if(DarkSkyService.forecast != null)
	    {
	    	applyForecast(context, DarkSkyService.forecast, appWidgetId);
	    }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// With neither a forecast nor a location error yet, no view is pushed and the service is
		// asked to act instead. If only an error is held, applyForecast receives a null forecast
		// and shows the error layout.
		if(DarkSkyService.forecast == null && DarkSkyService.locationError == null)
		{
			DarkSkyService.action(context, String.format("widget:%s:update", WIDGET_NAME));
		}
		else
		{
			for(int i = 0; i < appWidgetIds.length; i++)
			{
				int appWidgetId = appWidgetIds[i];
				
				// The int is autoboxed, so contains compares by value and a repeated id is not
				// added twice.
				if(!widgetIds.contains(appWidgetId))
				{
					widgetIds.add(new Integer(appWidgetId));
				}
				
		    	applyForecast(context, DarkSkyService.forecast, appWidgetId);
			}
		}
	}
	
	@Override
	public void onEnabled(Context context)
	{
		// The framework calls this when the first instance of the widget is placed, and the
		// service is told with "widget:WeekWidget:enable".
		DarkSkyService.action(context, String.format("widget:%s:enable", WIDGET_NAME));
		
		Analytics.initialize(context);
		Analytics.trackEvent(WIDGET_NAME, "Enable");
	}
	
	@Override
	public void onDisabled(Context context)
	{
		// The framework calls this when the last instance is removed, so the stored ids are
		// dropped before the service is told.
		widgetIds.clear();
		
		DarkSkyService.action(context, String.format("widget:%s:disable", WIDGET_NAME));
		
		Analytics.initialize(context);
		Analytics.trackEvent(WIDGET_NAME, "Disable");
	}
	
	private RemoteViews getRemoteViews(Context context, int width)
	{
		// This default layout is kept, with the layout's own colours, when the theme name matches
		// none of the four names below.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.week_widget);
		
		// The three arrays are index-aligned: position i holds the views of column i+1, which lets
		// one loop recolour all eight columns.
		int[] DAY_TEXT_IDS = { R.id.dayText1, R.id.dayText2, R.id.dayText3, R.id.dayText4, R.id.dayText5,
				R.id.dayText6, R.id.dayText7, R.id.dayText8 };
		int[] DAY_LABEL_IDS = { R.id.dayLabel1, R.id.dayLabel2, R.id.dayLabel3, R.id.dayLabel4, R.id.dayLabel5,
				R.id.dayLabel6, R.id.dayLabel7, R.id.dayLabel8 };
		int[] PRECIP_LABEL_IDS = { R.id.precipLabel1, R.id.precipLabel2, R.id.precipLabel3, R.id.precipLabel4, R.id.precipLabel5,
				R.id.precipLabel6, R.id.precipLabel7, R.id.precipLabel8 };
		
		// compareToIgnoreCase returning 0 means the names are equal regardless of case. Both
		// transparent themes share one layout and differ only in text colour.
		if(Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week_widget);
			
			for(int i = 0; i < 8; i++)
			{
				views.setTextColor(DAY_TEXT_IDS[i], Color.WHITE);
				views.setTextColor(DAY_LABEL_IDS[i], Color.WHITE);
				views.setTextColor(PRECIP_LABEL_IDS[i], Color.WHITE);
			}
		}
		else if(Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week_widget_light);
			
			for(int i = 0; i < 8; i++)
			{
				views.setTextColor(DAY_TEXT_IDS[i], Color.BLACK);
				views.setTextColor(DAY_LABEL_IDS[i], Color.BLACK);
				views.setTextColor(PRECIP_LABEL_IDS[i], Color.BLACK);
			}
		}
		else if(Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week_widget_transparent);
			
			for(int i = 0; i < 8; i++)
			{
				views.setTextColor(DAY_TEXT_IDS[i], Color.BLACK);
				views.setTextColor(DAY_LABEL_IDS[i], Color.BLACK);
				views.setTextColor(PRECIP_LABEL_IDS[i], Color.BLACK);
			}
		}
		else if(Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week_widget_transparent);
			
			for(int i = 0; i < 8; i++)
			{
				views.setTextColor(DAY_TEXT_IDS[i], Color.WHITE);
				views.setTextColor(DAY_LABEL_IDS[i], Color.WHITE);
				views.setTextColor(PRECIP_LABEL_IDS[i], Color.WHITE);
			}
		}
		
		// For example, a width of 200 dips gives round(180 / 48) = round(3.75) = 4, so groups 1 to
		// 4 are shown and 5 to 8 are gone. Any count above 8 simply shows all eight.
		int numColumns = getCellsForSize(width);
		views.setViewVisibility(R.id.day1group, (numColumns >= 1) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day2group, (numColumns >= 2) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day3group, (numColumns >= 3) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day4group, (numColumns >= 4) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day5group, (numColumns >= 5) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day6group, (numColumns >= 6) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.day7group, (numColumns >= 7) ? View.VISIBLE : View.GONE);
		// This has the same effect as numColumns >= 8, written the other way round.
		views.setViewVisibility(R.id.day8group, (numColumns < 8) ? View.GONE : View.VISIBLE);
		
		return views;
	}
	
	/**
	 * Updates the given week widget with the given forecast.
	 *
	 * @param context the context of the application
	 * @param forecast the forecast
	 * @param appWidgetId the id of the widget to update
	 *
	 */
	private void applyForecast(Context context, Forecast forecast, int appWidgetId)
	{

		try
		{
			Intent intent = new Intent(context, MainActivity.class);
			// Tapping the widget, or the error layout, opens MainActivity through this
			// PendingIntent (request code 0, no flags).
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The minimum width option is in dips and feeds both the column count here and the
			// visibility settings in getRemoteViews.
			int width = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		    
		    // Maximum of 8 columns.
		    int numColumns = Math.min(8, getCellsForSize(width));
			
		    RemoteViews views;
			// A null forecast switches to the error layout below instead of the week layout.
			if(forecast != null)
			{
				views = getRemoteViews(context, width);
				views.setOnClickPendingIntent(R.id.weekwidget, pendingIntent);
				
				// The icon loops read dailyData[0] up to dailyData[numColumns - 1]. If the
				// forecast holds fewer days, the index exception is caught at the end and the
				// widget is left unchanged.
				int[] DAY_ICON_IDS = { R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7, R.id.day8 };
				
				// The dark and white-transparent themes use white icons, while the light and
				// black-transparent themes use the regular icons. An unknown theme name sets no
				// icons at all.
				if(Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
				{
					for(int i = 0; i < numColumns; i++)
					{
						views.setImageViewResource(DAY_ICON_IDS[i], MainActivity.getWhiteIconResource(forecast.dailyData[i].icon()));
					}
				}
				else if(Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
				{
					for(int i = 0; i < numColumns; i++)
					{
						views.setImageViewResource(DAY_ICON_IDS[i], MainActivity.getIconResource(forecast.dailyData[i].icon()));
					}
				}
				else if(Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
				{
					for(int i = 0; i < numColumns; i++)
					{
						views.setImageViewResource(DAY_ICON_IDS[i], MainActivity.getIconResource(forecast.dailyData[i].icon()));
					}
				}
				else if(Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
				{
					for(int i = 0; i < numColumns; i++)
					{
						views.setImageViewResource(DAY_ICON_IDS[i], MainActivity.getWhiteIconResource(forecast.dailyData[i].icon()));
					}
				}
				
				if(numColumns >= 1)
				{
					views.setTextViewText(R.id.dayText1, forecast.dailyData[0].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel1, tempMinMaxString(forecast.dailyData[0]));
					// The probability is treated as a fraction and shown as a whole percent. For
					// example, 0.347 becomes 34.7, which rounds to 35 and displays as "35%".
					views.setTextViewText(R.id.precipLabel1, ((int)Math.round(100.0 * forecast.dailyData[0].precipProbability())) + "%");
				}
				
				if(numColumns >= 2)
				{
					views.setTextViewText(R.id.dayText2, forecast.dailyData[1].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel2, tempMinMaxString(forecast.dailyData[1]));
					views.setTextViewText(R.id.precipLabel2, ((int)Math.round(100.0 * forecast.dailyData[1].precipProbability())) + "%");
				}
				
				if(numColumns >= 3)
				{
					views.setTextViewText(R.id.dayText3, forecast.dailyData[2].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel3, tempMinMaxString(forecast.dailyData[2]));
					views.setTextViewText(R.id.precipLabel3, ((int)Math.round(100.0 * forecast.dailyData[2].precipProbability())) + "%");
				}
				
				if(numColumns >= 4)
				{
					views.setTextViewText(R.id.dayText4, forecast.dailyData[3].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel4, tempMinMaxString(forecast.dailyData[3]));
					views.setTextViewText(R.id.precipLabel4, ((int)Math.round(100.0 * forecast.dailyData[3].precipProbability())) + "%");
				}
			
				if(numColumns >= 5)
				{
					views.setTextViewText(R.id.dayText5, forecast.dailyData[4].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel5, tempMinMaxString(forecast.dailyData[4]));
					views.setTextViewText(R.id.precipLabel5, ((int)Math.round(100.0 * forecast.dailyData[4].precipProbability())) + "%");
				}
				
				if(numColumns >= 6)
				{
					views.setTextViewText(R.id.dayText6, forecast.dailyData[5].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel6, tempMinMaxString(forecast.dailyData[5]));
					views.setTextViewText(R.id.precipLabel6, ((int)Math.round(100.0 * forecast.dailyData[5].precipProbability())) + "%");
				}
				
				if(numColumns >= 7)
				{
					views.setTextViewText(R.id.dayText7, forecast.dailyData[6].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel7, tempMinMaxString(forecast.dailyData[6]));
					views.setTextViewText(R.id.precipLabel7, ((int)Math.round(100.0 * forecast.dailyData[6].precipProbability())) + "%");
				}
				
				if(numColumns >= 8)
				{
					views.setTextViewText(R.id.dayText8, forecast.dailyData[7].getDayOfWeekString());
					views.setTextViewText(R.id.dayLabel8, tempMinMaxString(forecast.dailyData[7]));
					views.setTextViewText(R.id.precipLabel8, ((int)Math.round(100.0 * forecast.dailyData[7].precipProbability())) + "%");
				}
			}
			else
			{
				views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
				views.setOnClickPendingIntent(R.id.widgetErrorLayout, pendingIntent);
				// A stored location error message takes priority over the generic text.
				views.setTextViewText(R.id.widgetError, DarkSkyService.locationError != null ? DarkSkyService.locationError : "Unable to get forecast.");
			}
			
			// This replaces the whole content of this one widget with the views built above.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		catch(Exception e)
		{
			// Any failure while building the views is only logged at debug level, and the widget
			// keeps whatever it last showed.
			Log.d(WIDGET_NAME, "applyForecast error: " + e.toString());
		}
	}
	
	/**
	 * Returns a formatted min/max temperature string for a data point.
	 *
	 * @param dp the data point
	 *
	 */
	private String tempMinMaxString(Forecast.DataPoint dp)
	{
		// The maximum comes first and the minimum second, joined by a slash, each formatted by
		// Forecast.temperatureString.
		return Forecast.temperatureString(dp.temperatureMax()) + "/" + Forecast.temperatureString(dp.temperatureMin());
	}
	
	/**
	 * Utility method to return the number of cells wide for a given widget width in dips.
	 *
	 * @param size the widget width in dips
	 * @return the number of cells wide
	 */
	private static int getCellsForSize(int size)
	{
		// Each cell is counted as 48 dips after 20 dips of padding, with a floor of one. For
		// example, 116 gives 96 / 48 = 2, 420 gives 8.33 which rounds to 8, and 0 gives a negative
		// value that is raised to 1.
		return Math.max((int) Math.round((size - 20.0) / 48.0), 1);
	}
}
