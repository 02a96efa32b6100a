// Stand-in for Google Analytics' Tracker: not the real library; logs each hit with the screen name, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
  private String screenName;

  public void setScreenName(String name) { screenName = name; }

  public void send(Map<String, String> hit) { Log.d("Analytics", screenName + " " + hit); }
}
