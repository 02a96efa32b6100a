// Stand-in for WhirlyGlobe-Maply's Mbr: not the real library; a plain bounding box (lower left ll, upper right ur).
package com.mousebird.maply;

/**
 * A box with null corners counts as empty: the first added point becomes both corners, expansion
 * does nothing and overlaps gives false.
 */
public class Mbr {
  public Point2d ll, ur;

  public Mbr() {}

  public Mbr(Point2d ll, Point2d ur) { this.ll = ll; this.ur = ur; }

  public void addPoint(Point2d p) {
    if (ll == null) { ll = new Point2d(p.x, p.y); ur = new Point2d(p.x, p.y); return; }
    ll = new Point2d(Math.min(ll.x, p.x), Math.min(ll.y, p.y));
    ur = new Point2d(Math.max(ur.x, p.x), Math.max(ur.y, p.y));
  }

  public void expandByFraction(double f) {
    if (ll == null) return;
    double dx = (ur.x - ll.x) * f, dy = (ur.y - ll.y) * f;
    ll = new Point2d(ll.x - dx, ll.y - dy);
    ur = new Point2d(ur.x + dx, ur.y + dy);
  }

  public boolean overlaps(Mbr o) {
    return ll != null && o != null && o.ll != null && ll.x <= o.ur.x && o.ll.x <= ur.x && ll.y <= o.ur.y && o.ll.y <= ur.y;
  }

  @Override public boolean equals(Object o) {
    return o instanceof Mbr && java.util.Objects.equals(ll, ((Mbr) o).ll) && java.util.Objects.equals(ur, ((Mbr) o).ur);
  }

  @Override public int hashCode() { return java.util.Objects.hash(ll, ur); }
}
