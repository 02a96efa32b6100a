// Stand-in for WhirlyGlobe-Maply's SphericalMercatorCoordSystem: not the real library; the spherical Mercator formula.
package com.mousebird.maply;

public class SphericalMercatorCoordSystem extends CoordSystem {
  @Override public Point3d geographicToLocal(Point3d p) {
    return new Point3d(p.x, Math.log(Math.tan(Math.PI / 4 + p.y / 2)), p.z);
  }
}
