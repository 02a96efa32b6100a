// Stand-in for Google Analytics' HitBuilders: not the real library; builds plain parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
  public static class ScreenViewBuilder {
    public Map<String, String> build() {
      Map<String, String> m = new HashMap<>();
      // Keys are plain words, not the library's "&"-prefixed parameter names such as "&t".
      m.put("type", "screenview");
      return m;
    }
  }

  public static class EventBuilder {
    private final Map<String, String> m = new HashMap<>();

    public EventBuilder() { m.put("type", "event"); }

    public EventBuilder setCategory(String s) { m.put("category", s); return this; }

    public EventBuilder setAction(String s) { m.put("action", s); return this; }

    public EventBuilder setLabel(String s) { m.put("label", s); return this; }

    public EventBuilder setValue(long v) { m.put("value", String.valueOf(v)); return this; }

    public Map<String, String> build() { return new HashMap<>(m); }
  }
}
