// Stand-in for WhirlyGlobe-Maply's Point3d: not the real library; a plain 3D point.
package com.mousebird.maply;

public class Point3d {
  double x, y, z;

  public Point3d() {}

  public Point3d(double x, double y, double z) { setValue(x, y, z); }

  public void setValue(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

  public double getX() { return x; }

  public double getY() { return y; }

  public double getZ() { return z; }

  public Point2d toPoint2d() { return new Point2d(x, y); }

  @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
