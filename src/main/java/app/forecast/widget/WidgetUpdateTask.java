/*
 * Refreshes every stored widget in default mode and reschedules the alarm; AsyncTask cancellation
 * stops the loader through CancelCheck.
 */
package app.forecast.widget;

import android.app.Application;
import android.os.AsyncTask;

public class WidgetUpdateTask extends AsyncTask<Void, Void, Void> implements WidgetForecastLoader.CancelCheck {
	public final Application context;

	public WidgetUpdateTask(Application context) {
		this.context = context;
	}

	public Void doInBackground(Void... params) {
		WidgetForecastLoader.forWidgets(context, this).refreshWidgets(true);
		return null;
	}
}
