// Stand-in for WhirlyGlobe-Maply's StickerInfo: not the real library; keeps the sticker style values it is given.
package com.mousebird.maply;

import java.util.List;

public class StickerInfo {
  float minVis, maxVis;
  final float[] color = {1, 1, 1, 1};
  int drawPriority;
  boolean enable = true;
  List<MaplyTexture> images;
  String shaderName;

  public void setMinVis(float v) { minVis = v; }

  public void setMaxVis(float v) { maxVis = v; }

  public void setColor(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }

  public void setDrawPriority(int v) { drawPriority = v; }

  public void setEnable(boolean v) { enable = v; }

  public void setImages(List<MaplyTexture> v) { images = v; }

  public void setShaderName(MaplyBaseController controller, String name) { shaderName = name; }
}
