/*
 * Deletes old entries from a set of cache directories on its own handler thread, then reports back
 * on the main thread. Call addCacheDir for each directory, then start; the cleanup job reads both
 * lists from the background thread. Each directory has its own age limit.
 */
package net.bravidex.darksky.map;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import net.bravidex.darksky.util.DLog;

public class CacheCleaner extends HandlerThread {
	public interface CacheCleanerFeedback
	{
		void cacheCleanerDone(CacheCleaner cleaner);
	}

	private CacheCleanerFeedback delegate = null;
	private ArrayList<File> cacheDirs = new ArrayList<File>();
	private ArrayList<Long> dates = new ArrayList<Long>();
	
    public CacheCleaner(String name, CacheCleanerFeedback inDelegate) {
		super(name);

		delegate = inDelegate;
	}

	/**
	 * The cutoff is fixed now, not when cleaning runs. For example, inMinutesOld 30 gives delta
	 * 1,800,000 ms, so entries modified more than 30 minutes before this call are deleted. Entries
	 * in cacheDirs and dates pair up by index.
	 */
	public void addCacheDir(File cacheDir,long inMinutesOld){
		cacheDirs.add(cacheDir);
        long now = GregorianCalendar.getInstance().getTimeInMillis();
		long delta = 60 * inMinutesOld * 1000;
		dates.add(now - delta);		
		
	}
		
	@Override 
	public void start() {
		super.start();
		
		// super.start has launched the thread, and getLooper waits until its looper exists, so
		// this handler runs the job on the cleaner thread.
		Handler handler = new Handler(getLooper()); 
		final CacheCleaner me = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Wait just a moment
				try {
					Thread.sleep(100);
				} catch (Exception e) {	}
				
				// See what's out there	
				int numDel = 0;
				for(int ii=0;ii<cacheDirs.size();ii++){

                    File cacheDir = cacheDirs.get(ii);
					File files[] = cacheDir.listFiles();
					// listFiles returns null when the directory is missing or unreadable, and such
					// a directory is skipped.
					if (files != null) {
						ArrayList<File> toRemove = new ArrayList<File>();
						long dateMs = dates.get(ii);
						for (File file : files) {
                            long time = file.lastModified();
							if (time < dateMs) {
								toRemove.add(file);
							}
						}

						// Remove expired files
						for (File file : toRemove) {
							file.delete();
							numDel++;
							try {
								Thread.sleep(10);
							} catch (Exception e) {
							}
						}
					}
				}

				DLog.d("Maply","Cache deleted " + numDel + " files");
				
				// Notify the main thread we're done
				Handler handler = new Handler(Looper.getMainLooper()); 
				handler.post(new Runnable() {					
					@Override
					public void run() {
						// This runs on the main looper, so the delegate is called on the UI
						// thread.
						delegate.cacheCleanerDone(me);					
					}
				});
			}
		});
	}
}
