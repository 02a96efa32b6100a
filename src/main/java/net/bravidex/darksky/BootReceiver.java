/*
 * Turns boot-complete, screen-off and screen-on broadcasts into a DarkSkyService start whose data
 * URI scheme names the event, holding a partial wake lock while it does so.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.services.DarkSkyService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.util.ArrayList;

public class BootReceiver extends BroadcastReceiver {
	public static final String TAG = "AlarmReceiver";

	public ArrayList<Intent> alarmIntents = new ArrayList<Intent>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Simple hack to keep us out of sleep
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		// Start DarkSkyService
		Intent dsIntent = new Intent(context, DarkSkyService.class);
		// Actions are compared case-insensitively, and getAction must not be null, or the
		// compareToIgnoreCase call throws.
		if(intent.getAction().compareToIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == 0) {
			dsIntent.setData(Uri.parse("boot:darksky"));
		} else if (intent.getAction().compareToIgnoreCase(Intent.ACTION_SCREEN_OFF) == 0) {
			dsIntent.setData(Uri.parse("screenoff:darksky"));
		} else if (intent.getAction().compareToIgnoreCase(Intent.ACTION_SCREEN_ON) == 0) {
			dsIntent.setData(Uri.parse("screenon:darksky"));
		} else {
			// Can't figure out anything else
			wl.release();
			// Any other action releases the lock and returns without starting the service.
			return;
		}

		context.startService(dsIntent);
		// startService only queues the request, so the lock covers just the dispatch and not the
		// service's own work.
		wl.release();
	}
}
