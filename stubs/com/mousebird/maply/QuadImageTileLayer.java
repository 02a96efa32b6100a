// Stand-in for WhirlyGlobe-Maply's QuadImageTileLayer: not the real renderer; keeps source, settings, current frame and the frame status of fetched tiles; draws nothing.
package com.mousebird.maply;

import java.util.Arrays;

public class QuadImageTileLayer {
  public enum ImageFormat { MaplyImageUShort565, MaplyImageUShort4444 }

  public static class FrameStatus {
    public final boolean[] complete;
    public final int[] tilesLoaded;
    public final int currentFrame;

    FrameStatus(int[] loaded, int depth, float current) {
      tilesLoaded = Arrays.copyOf(loaded, depth);
      complete = new boolean[depth];
      for (int i = 0; i < depth; i++) complete[i] = tilesLoaded[i] > 0;
      currentFrame = (int) current;
    }

    @Override public boolean equals(Object o) {
      return o instanceof FrameStatus && currentFrame == ((FrameStatus) o).currentFrame
          && Arrays.equals(tilesLoaded, ((FrameStatus) o).tilesLoaded);
    }

    @Override public int hashCode() { return Arrays.hashCode(tilesLoaded) * 31 + currentFrame; }
  }

  final MaplyBaseController controller;
  final MultiplexTileSource multiplex;
  final RemoteTileSource remote;
  boolean enable = true;
  int imageDepth, drawPriority, color = 0xffffffff;
  float currentImage;
  String shaderName;
  ImageFormat imageFormat;

  public QuadImageTileLayer(MaplyBaseController controller, CoordSystem coordSys, MultiplexTileSource source) {
    this.controller = controller;
    multiplex = source;
    remote = null;
    imageDepth = source != null ? source.getDepth() : 1;
  }

  public QuadImageTileLayer(MaplyBaseController controller, CoordSystem coordSys, RemoteTileSource source) {
    this.controller = controller;
    multiplex = null;
    remote = source;
    imageDepth = 1;
  }

  /**
   * Ignored here, unlike the real layer, which caps the tiles it fetches at once.
   */
  public void setSimultaneousFetches(int n) {}

  /**
   * Ignored here; the real layer caps the poles when set.
   */
  public void setCoverPoles(boolean b) {}

  public void setHandleEdges(boolean b) {}

  public void setTextureAtlasSize(int size) {}

  public void setSingleLevelLoading(boolean b) {}

  public void setUseTargetZoomLevel(boolean b) {}

  public void setFlipY(boolean b) {}

  public void setAnimationWrap(boolean b) {}

  public void setImportanceScale(float f) {}

  public void setDrawPriority(int p) { drawPriority = p; }

  public void setImageFormat(ImageFormat f) { imageFormat = f; }

  public void setEnable(boolean b) { enable = b; }

  public void setColor(int c) { color = c; }

  public void setShaderName(String name) { shaderName = name; }

  public void setImageDepth(int depth) { imageDepth = depth; }

  public int getImageDepth() { return imageDepth; }

  /**
   * updateLowerLevels is ignored here; the real layer also moves lower levels to the new frame.
   */
  public void setCurrentImage(float image, boolean updateLowerLevels) {
    currentImage = image;
    TileLoader.load(controller, this);
  }

  public float getCurrentImage() { return currentImage; }

  public FrameStatus getFrameStatus() {
    return new FrameStatus(multiplex != null ? multiplex.loaded : new int[] {remote != null ? remote.loaded : 0}, imageDepth, currentImage);
  }
}
