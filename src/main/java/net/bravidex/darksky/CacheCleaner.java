/*
 * Deletes files older than a per-directory cutoff on its own background thread, then reports back
 * on the main thread through the delegate. Callers register directories with addCacheDir before
 * calling start, since the posted task walks the lists only once.
 */
package net.bravidex.darksky;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class CacheCleaner extends HandlerThread {
	public interface CacheCleanerFeedback {
		public void cacheCleanerDone(CacheCleaner cacheCleaner);
	}
	File dir = null;
	double minutesOld = 0;
	public CacheCleanerFeedback delegate = null;
	ArrayList<File> cacheDirs = new ArrayList<File>();
	ArrayList<Long> dates = new ArrayList<Long>();

	public CacheCleaner(String name, CacheCleanerFeedback inDelegate) {
		super(name);
		delegate = inDelegate;
	}

	public void addCacheDir(File dir,long inMinutesOld) {
		cacheDirs.add(dir);
		long now = GregorianCalendar.getInstance().getTimeInMillis();
		// The cutoff is fixed when the directory is added, not when cleaning runs; for example
		// 1440 minutes gives 60 × 1440 × 1000 = 86,400,000 ms, so files last changed more than a
		// day before the call are removed.
		long cutoffDate = now - (long)(60 * inMinutesOld * 1000);
		dates.add(cutoffDate);
	}

	@Override
	public void start() {
		super.start();
		// getLooper blocks until the started thread has prepared its looper, so the handler can
		// post to it at once.
		Handler handler = new Handler(getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
				// Run through the files
				int which = 0;
				int count = 0;
				for(File dir: cacheDirs) {
					long dateInMsec = dates.get(which);
					Date date = new Date(dateInMsec);
					ArrayList<File> toRemove = new ArrayList<File>();
					// listFiles() returns null for a missing or unreadable directory, so such a
					// directory is skipped.
					File[] files = dir.listFiles();
					if (files != null)
					for(File file: files) {
						long mod = file.lastModified();
						Date fileDate = new Date(mod);
						if (mod < dateInMsec)
							toRemove.add(file);
					}
					for(File file: toRemove) {
						file.delete();
						count++;
						try {
							Thread.sleep(10);
						} catch (Exception e) {}
					}

					which++;
				}
				Log.d("Maply","Cache deleted " + count + " files");
				// Tell the delegate we're finished
				Handler selfHandler = new Handler(Looper.getMainLooper());
				selfHandler.post(new Runnable() {
					@Override
					public void run() {
						delegate.cacheCleanerDone(CacheCleaner.this);
					}
				});
			}
		});
	}

}
