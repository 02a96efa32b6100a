// Stand-in for WhirlyGlobe-Maply's Point2d: not the real library; a plain 2D point (geographic points in radians).
package com.mousebird.maply;

public class Point2d {
  double x, y;

  public Point2d() {}

  public Point2d(double x, double y) { this.x = x; this.y = y; }

  public static Point2d FromDegrees(double lon, double lat) { return new Point2d(Math.toRadians(lon), Math.toRadians(lat)); }

  public double getX() { return x; }

  public double getY() { return y; }

  @Override public boolean equals(Object o) { return o instanceof Point2d && ((Point2d) o).x == x && ((Point2d) o).y == y; }

  @Override public int hashCode() { return Double.hashCode(x) * 31 + Double.hashCode(y); }

  @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
