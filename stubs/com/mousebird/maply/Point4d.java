// Stand-in for WhirlyGlobe-Maply's Point4d: not the real library; a plain 4D value (shader uniforms).
package com.mousebird.maply;

public class Point4d {
  final double x, y, z, w;

  public Point4d(double x, double y, double z, double w) { this.x = x; this.y = y; this.z = z; this.w = w; }
}
