// Stand-in for WhirlyGlobe-Maply's Sticker: not the real library; plain sticker data (corners, coordinate system, images).
package com.mousebird.maply;

import java.util.List;

public class Sticker {
  Point2d lowerLeft, upperRight;
  CoordSystem coordSys;
  List<MaplyTexture> images;

  /**
   * Ignored here; the real sticker uses it to set tessellation sampling.
   */
  public void setEpsilon(double epsilon, int minSampleX, int minSampleY, int maxSampleX, int maxSampleY) {}

  public void setLowerLeft(double x, double y) { lowerLeft = new Point2d(x, y); }

  public void setUpperRight(double x, double y) { upperRight = new Point2d(x, y); }

  public void setCoordSys(CoordSystem cs) { coordSys = cs; }

  public void setImages(List<MaplyTexture> images) { this.images = images; }
}
