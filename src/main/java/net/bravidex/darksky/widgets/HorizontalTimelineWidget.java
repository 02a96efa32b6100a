/*
 * Builds a widget that shows a temperature graph for the coming hours, with optional text rows for
 * current conditions and the hourly summary. buildWidgetViews works out from the height whether
 * the text rows fit and how many summary lines they get. It then sizes a graph bitmap, switching
 * the renderer to compact text when the space is short. Finally it fills the address, the update
 * time, and a status line built from the current point and today's or tomorrow's daily point. A
 * failure in drawing or in building the status line still yields a widget, with the failed part
 * shown incomplete.
 */
package net.bravidex.darksky.widgets;

import app.cache.ForecastResult;
import app.forecast.model.WidgetConfig;
import app.ui.timeline.ForecastGraphRenderer;
import app.widget2.ForecastWidgetProvider;
import app.data.forecast.DataPoint;
import app.data.forecast.WeatherForecast;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class HorizontalTimelineWidget extends ForecastWidgetProvider {
    @Override
    public String getWidgetTag() {
        // Constant tag that separates this widget kind from the others in the package.
        return "timeline";
    }
    
    @Override
    public RemoteViews buildWidgetViews(Context context, PendingIntent separateClickIntent, int width, int height, ForecastResult result) {

        WidgetConfig config = result.widget;
        int alpha = config.textColor;
        String packageName = context.getPackageName();
        RemoteViews widgetView = new RemoteViews(packageName, R.layout.widget_horizontal_timeline_layout);
        widgetView.setOnClickPendingIntent(R.id.horizontal_timeline_widget, separateClickIntent);
        applyBackground(widgetView, config);

        widgetView.setInt(R.id.widget_horizontal_bar, "setBackgroundColor", getRefreshAlpha(alpha));
        applyRefreshButtons(context, widgetView, alpha, result, R.id.refresh_button_overlay);
        widgetView.setTextColor(R.id.widget_address, alpha);
        widgetView.setTextColor(R.id.currentcondition, alpha);
        widgetView.setTextColor(R.id.last_updated_time, getTextAlpha(alpha));
        widgetView.setTextColor(R.id.timeline_currently_text, alpha);
        widgetView.setTextColor(R.id.timeline_summary_text, alpha);
        widgetView.setInt(R.id.widget_current_location_icon, "setColorFilter", alpha);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean zooming = metrics.scaledDensity != metrics.density;
        // 130 dp is the height reached before any text rows fit. With font zoom it grows by the
        // gap between 12 sp converted to dp and 12.
        int baseHeight = 85 + 45;
        if (zooming) {
            baseHeight += AppResources.spToDp(metrics, 12) - 12;
        }
        boolean textForecast = height > baseHeight;
        if (textForecast) {
            widgetView.setViewVisibility(R.id.timeline_currently_text, View.VISIBLE);

            int singleLineAdditionalHeight = AppResources.spToDp(metrics, 15) + 1;
            // One step is reserved for the current-conditions line, and the rest sets the summary
            // lines. Example with a 16 dp step: 180 dp tall gives (180 - 130 - 16) / 16 = 2 lines.
            // At 140 dp tall the result is -6 / 16, which Java truncates to 0, so the summary is
            // hidden.
            int maxLines = (height - baseHeight - singleLineAdditionalHeight) / singleLineAdditionalHeight;
            if (maxLines <= 0) {
                widgetView.setViewVisibility(R.id.timeline_summary_text, View.GONE);
            }
            else {
                widgetView.setViewVisibility(R.id.timeline_summary_text, View.VISIBLE);
                widgetView.setInt(R.id.timeline_summary_text, "setMaxLines", maxLines);
            }
        }
        else {
            widgetView.setViewVisibility(R.id.timeline_currently_text, View.GONE);
            widgetView.setViewVisibility(R.id.timeline_summary_text, View.GONE);
        }

        // The graph box is the widget minus 16 dp in each direction, converted to pixels. Its
        // pixel height is then capped at the pixel size of 80 dp.
        int graphWidth = width - 16;
        int graphHeight = height - 16;
        // The compact graph mode is judged on the dp height before that cap, and only when no text
        // rows are shown.
        boolean smallHeight = graphHeight < 110 && !textForecast;
        int graphWidthPx = AppResources.scaleByDensity(metrics.density, graphWidth);
        int graphHeightPx = AppResources.scaleByDensity(metrics.density, graphHeight);

        Bitmap bitmap = null;
        try {
            graphHeightPx = Math.min(graphHeightPx, AppResources.dpToPx(context, 80));
            ForecastGraphRenderer renderer = new ForecastGraphRenderer(context);
            renderer.drawOutline = true;
            // The graph is drawn outlined and in one color, the widget's text color. It uses
            // apparent temperatures when the widget is set to feels-like.
            renderer.setColorized(false);

            renderer.useApparent = result.widget.usesFeelsLike();
            renderer.setSecondaryColor(alpha);
            renderer.setTextColor(alpha);
            renderer.setTimeColor(alpha);

            if (smallHeight) {
                // we have to calculate these heights ourselves, since this is a much smaller graph

                renderer.timePaint.setTextSize(AppResources.dpToPx(renderer.context, 11));
                renderer.timeTextHeight = Math.round(renderer.timePaint.descent() - renderer.timePaint.ascent());

                // The compact mode replaces the renderer defaults with fixed text sizes, 11 dp for
                // times and 12 dp for temperatures. It also zeroes the label spacing and the
                // temperature offset.
                final float heightRatio = 0.33f;
                renderer.heightRatio = heightRatio;
                renderer.tempPaint.setTextSize(AppResources.dpToPx(renderer.context, 12));
                renderer.tempTextHeight = (int) (renderer.tempPaint.descent() - renderer.tempPaint.ascent());
                renderer.labelSpacing = 0;
                renderer.tempOffset = 0;
            }

            bitmap = renderer.drawForecast(result.forecast, graphWidthPx, graphHeightPx);
        }
        catch (Exception exception) {
            // the widget is shown without a graph
        }

        // If rendering failed, the bitmap is still null here, and passing null clears the image.
        widgetView.setImageViewBitmap(R.id.timeline_image, bitmap);

        WeatherForecast forecast = result.forecast;
        String address = getLocationName(context, config, false);
        widgetView.setTextViewText(R.id.last_updated_time, AppResources.formatClockTime(forecast.currently.getDate()));
        widgetView.setTextViewText(R.id.widget_address, address);

        final boolean auto = config.usesFeelsLike();
        StringBuilder statusSb = new StringBuilder();
        try {
            // from 18:00 on, show tomorrow's high and low
            int targetDay = AppResources.currentHour(forecast.timezone) < 18 ? 0 : 1;
            DataPoint daily = forecast.daily[targetDay];
            DataPoint d = forecast.currently;
            // The current temperature and the chosen day's high and low are rounded before
            // formatting. The line reads as temperature, summary, then the H: and L: values.
            long temp = Math.round(auto ? d.apparentTemperature : d.temperature);
            statusSb.append(AppResources.formatTemperature(temp))
                .append(" ")
                .append(forecast.currently.summary)
                .append(", H:")
                .append(AppResources.formatTemperature(Math.round(auto ? daily.apparentTemperatureHigh : daily.temperatureHigh)))
                .append(" L:")
                .append(AppResources.formatTemperature(Math.round(auto ? daily.apparentTemperatureLow : daily.temperatureLow)));
        }
        catch (Exception exception) {
            // whatever was appended so far is shown
        }
        widgetView.setTextViewText(R.id.timeline_currently_text, statusSb.toString());
        // The hourly summary is set even when its view was hidden above.
        widgetView.setTextViewText(R.id.timeline_summary_text, forecast.hourlySummary);

        if (!result.followsCurrentLocation()) {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.GONE);
        }
        else {
            widgetView.setViewVisibility(R.id.widget_current_location_icon, View.VISIBLE);
        }

        return widgetView;
    }
}
