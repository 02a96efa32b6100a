// Stand-in for WhirlyGlobe-Maply's QuadPagingLayer: not the real renderer; keeps its vector tile source; draws nothing.
package com.mousebird.maply;

public class QuadPagingLayer {
  final MapboxVectorTileSource source;
  double importance;

  public QuadPagingLayer(MaplyBaseController controller, CoordSystem coordSys, MapboxVectorTileSource source) { this.source = source; }

  public void setImportance(double v) { importance = v; }

  public void setSingleLevelLoading(boolean b) {}
}
