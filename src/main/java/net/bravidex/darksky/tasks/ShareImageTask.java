/*
 * Each share method fills its card view from the forecast and address, then share measures and
 * lays the view out without attaching it to any window and passes it to AppResources.shareViews.
 * Exceptions propagate to the caller, which can then call showShareErrorToast.
 */
package net.bravidex.darksky.tasks;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Collections;

import app.util.AppResources;

import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.ui.ShareCurrentAndNextHourView;
import net.bravidex.darksky.ui.ShareTimelineView;
import net.bravidex.darksky.ui.ShareWeekView;

/** Builds a share card off screen at the window's width and shares it as an image. */
public class ShareImageTask {
    public static void shareCurrentAndNextHourConditions(Activity activity, Context context, Forecast forecast, String address) throws Exception {
        ShareCurrentAndNextHourView view = new ShareCurrentAndNextHourView(context);
        // The card is also told whether precipitation is expected in the next hour.
        view.applyForecast(forecast, address, forecast.isNextHourPrecip());
        share(activity, view);
    }

    public static void shareTimeline(Activity activity, Context context, Forecast forecast, String address) throws Exception {
        ShareTimelineView view = new ShareTimelineView(context);
        view.applyForecast(forecast, address);
        share(activity, view);
    }

    public static void shareWeek(Activity activity, Context context, Forecast forecast, String address) throws Exception {
        ShareWeekView view = new ShareWeekView(context);
        view.applyForecast(forecast, address);
        share(activity, view);
    }

    public static void showShareErrorToast(Activity activity) {
        AppResources.showShareError(activity);
    }

    private static void share(Activity activity, View view) throws Exception {
        // Width is pinned to the decor view's width, so the activity must already be laid out,
        // since a zero width gives a zero-width card; height is unspecified, so the card takes
        // whatever height its content needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A detached view is never laid out by the system, so without this call it has no size to
        // draw at.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        AppResources.shareViews(activity, Collections.singletonList(view), null);
    }
}
