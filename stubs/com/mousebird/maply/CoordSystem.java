// Stand-in for WhirlyGlobe-Maply's CoordSystem: not the real library; geographic (radians) to local coordinates.
package com.mousebird.maply;

public class CoordSystem {
  public Point3d geographicToLocal(Point3d p) { return new Point3d(p.x, p.y, p.z); }
}
