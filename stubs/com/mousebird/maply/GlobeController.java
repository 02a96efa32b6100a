// Stand-in for WhirlyGlobe-Maply's GlobeController: not the real renderer; keeps position and zoom limits, tells its gesture delegate of moves; draws nothing.
package com.mousebird.maply;

import android.app.Activity;

public class GlobeController extends MaplyBaseController {
  public static class Settings {
    public int clearColor;
  }

  public interface GestureDelegate {
    default void userDidSelect(GlobeController c, Object selObj, Point2d loc, Point2d screenLoc) {}

    default void userDidTap(GlobeController c, Point2d loc, Point2d screenLoc) {}

    default void userDidLongPress(GlobeController c, Object selObj, Point2d loc, Point2d screenLoc) {}

    default void globeDidStartMoving(GlobeController c, boolean userMotion) {}

    default void globeDidStopMoving(GlobeController c, Point3d[] corners, boolean userMotion) {}

    default void globeDidMove(GlobeController c, Point3d[] corners, boolean userMotion) {}
  }

  public GestureDelegate gestureDelegate;
  private final Point3d position = new Point3d(0, 0, 1.5);
  private double minHeight = 0, maxHeight = Double.MAX_VALUE;

  public GlobeController(Activity activity, Settings settings) {
    super(activity);
    contentView.setBackgroundColor(settings.clearColor);
  }

  public Point3d getPositionGeo() { return new Point3d(position.x, position.y, position.z); }

  public Point3d getPosition() { return getPositionGeo(); }

  public void setPositionGeo(double x, double y, double z) {
    position.setValue(x, y, Math.max(minHeight, Math.min(maxHeight, z)));
    for (Object layer : layers) TileLoader.load(this, layer);
  }

  public void animatePositionGeo(double x, double y, double z, double howLong) {
    GestureDelegate d = gestureDelegate;
    if (d != null) d.globeDidStartMoving(this, false);
    // Jumps at once and ignores howLong, and the stop callback follows on the next main-loop turn,
    // whereas the real controller animates over that many seconds.
    setPositionGeo(x, y, z);
    if (d != null) main.post(() -> { if (running) d.globeDidStopMoving(this, getVisibleCorners(), false); });
  }

  public void setZoomLimits(double min, double max) {
    minHeight = min;
    maxHeight = max;
  }

  // Corners of a square view centred on the position, half a height wide each way.
  public Point3d[] getVisibleCorners() {
    double d = position.z / 2, s = Math.max(-Math.PI / 2, position.y - d), n = Math.min(Math.PI / 2, position.y + d);
    return new Point3d[] {new Point3d(position.x - d, s, 0), new Point3d(position.x + d, s, 0),
        new Point3d(position.x + d, n, 0), new Point3d(position.x - d, n, 0)};
  }
}
