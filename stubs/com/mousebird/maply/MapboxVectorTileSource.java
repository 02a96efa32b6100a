// Stand-in for WhirlyGlobe-Maply's MapboxVectorTileSource: not the real library; fetches raw vector tiles and keeps the style source, decodes nothing.
package com.mousebird.maply;

import java.io.IOException;

public class MapboxVectorTileSource {
  public boolean debugOutput;
  final RemoteTileInfo tileInfo;
  final VectorStyleInterface styles;

  public MapboxVectorTileSource(MaplyBaseController controller, RemoteTileInfo info, VectorStyleInterface styles) {
    tileInfo = info;
    this.styles = styles;
  }

  public byte[] fetchTile(MaplyTileID tile) throws IOException { return tileInfo.fetchTile(tile, null); }
}
