/*
 * Forwards each alarm broadcast to DarkSkyService by building an explicit service intent that
 * carries the same data URI.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.services.DarkSkyService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String TAG = "AlarmReceiver";

	public ArrayList<Intent> alarmIntents = new ArrayList<Intent>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentData = intent.getDataString();

		// Start DarkSkyService
		Intent dsIntent = new Intent(context, DarkSkyService.class);
		// Uri.parse throws a NullPointerException on a null string, so a broadcast without data
		// fails here and starts nothing.
		dsIntent.setData(Uri.parse(intentData));
		context.startService(dsIntent);
	}
}
