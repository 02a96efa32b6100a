// Stand-in for WhirlyGlobe-Maply's ActiveObject: not the real library; the controller calls activeUpdate while hasChanges.
package com.mousebird.maply;

public interface ActiveObject {
  boolean hasChanges();

  void activeUpdate();
}
