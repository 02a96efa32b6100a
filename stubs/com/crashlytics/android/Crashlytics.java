// Stand-in for Crashlytics: not the real library; writes to android.util.Log, reports nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
  private static final String TAG = "Crashlytics";

  public static void logException(Throwable t) { Log.w(TAG, "exception", t); }

  public static void log(String msg) { Log.i(TAG, msg); }

  public static void setUserIdentifier(String id) { Log.i(TAG, "user " + id); }
}
