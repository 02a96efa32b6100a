/*
 * Thin static wrappers: d, i and e forward to android.util.Log with the same tag and message,
 * while c only writes "tag: msg" to the Crashlytics log, not to logcat.
 */
package net.bravidex.darksky.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** Log wrapper; c() also goes to the crash log. */
public class DLog {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    public static void c(String tag, String msg) { Crashlytics.log(tag + ": " + msg); }
}
