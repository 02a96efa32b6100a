// Stand-in for WhirlyGlobe-Maply's QuadImageOfflineLayer: not the real renderer; keeps source and settings, reports frame status; renders no images (delegate never called).
package com.mousebird.maply;

public class QuadImageOfflineLayer {
  public interface RenderedImageDelegate {
    void renderedImage(QuadImageOfflineLayer layer, MaplyTexture tex, int frame, int which, Point2d texSize, int num);
  }

  final MaplyBaseController controller;
  final MultiplexTileSource source;
  boolean enable = true;
  int imageDepth;
  RenderedImageDelegate imageDelegate;
  Mbr mbr;

  public QuadImageOfflineLayer(MaplyBaseController controller, CoordSystem coordSys, MultiplexTileSource source) {
    this.controller = controller;
    this.source = source;
    imageDepth = source != null ? source.getDepth() : 1;
  }

  public void setEnable(boolean b) {
    enable = b;
    TileLoader.load(controller, this);
  }

  public boolean getEnable() { return enable; }

  public void setUseTargetZoomLevel(boolean b) {}

  public void setSingleLevelLoading(boolean b) {}

  public void setFlipY(boolean b) {}

  /**
   * Ignored here; the real layer re-renders its image at this period.
   */
  public void setRenderPeriod(float seconds) {}

  public void setFrameLoadingPriority(int[] priorities) {}

  public void setMultiLevelLoads(int[] levels) {}

  public void setImportanceScale(float f) {}

  /**
   * Stored but never called here; the real layer hands each rendered image to it.
   */
  public void setImageDelegate(RenderedImageDelegate d) { imageDelegate = d; }

  public void setMbr(Mbr m) {
    mbr = m;
    TileLoader.load(controller, this);
  }

  public void setImageDepth(int depth) { imageDepth = depth; }

  public int getImageDepth() { return imageDepth; }

  public QuadImageTileLayer.FrameStatus getFrameStatus() {
    return new QuadImageTileLayer.FrameStatus(source != null ? source.loaded : new int[0], imageDepth, 0);
  }
}
