// Stand-in for WhirlyGlobe-Maply's AttrDictionary: not the real library; a map of feature attributes.
package com.mousebird.maply;

import java.util.HashMap;
import java.util.Map;

public class AttrDictionary {
  final Map<String, Object> values = new HashMap<>();

  public int getInt(String key) { Object v = values.get(key); return v instanceof Number ? ((Number) v).intValue() : 0; }

  public String getString(String key) { Object v = values.get(key); return v != null ? v.toString() : null; }
}
