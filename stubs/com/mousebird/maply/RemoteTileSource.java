// Stand-in for WhirlyGlobe-Maply's RemoteTileSource: not the real library; fetches asked-for tiles of one RemoteTileInfo, caching to setCacheDir, and counts them.
package com.mousebird.maply;

import java.io.File;
import java.io.IOException;

public class RemoteTileSource {
  public boolean debugOutput;
  final RemoteTileInfo tileInfo;
  File cacheDir;
  int loaded;

  public RemoteTileSource(MaplyBaseController controller, RemoteTileInfo info) { this(info); }

  public RemoteTileSource(RemoteTileInfo info) { tileInfo = info; }

  public void setCacheDir(File dir) { cacheDir = dir; }

  public byte[] fetchTile(MaplyTileID tile) throws IOException {
    byte[] data = tileInfo != null ? tileInfo.fetchTile(tile, cacheDir) : null;
    if (data != null) loaded++;
    return data;
  }
}
