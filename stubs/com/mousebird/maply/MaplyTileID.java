// Stand-in for WhirlyGlobe-Maply's MaplyTileID: not the real library; a tile's x, y and zoom level.
package com.mousebird.maply;

public class MaplyTileID {
  public final int x, y, level;

  public MaplyTileID(int x, int y, int level) { this.x = x; this.y = y; this.level = level; }
}
