// Stand-in for WhirlyGlobe-Maply's ComponentObject: not the real library; a handle to what was added and its on/off state.
package com.mousebird.maply;

public class ComponentObject {
  final Object contents;
  Object info;
  boolean enabled = true;

  ComponentObject(Object contents) { this.contents = contents; }
}
