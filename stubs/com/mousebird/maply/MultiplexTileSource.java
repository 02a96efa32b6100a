// Stand-in for WhirlyGlobe-Maply's MultiplexTileSource: not the real library; a RemoteTileInfo per frame, fetches asked-for tiles caching to setCacheDir, counts them per frame.
package com.mousebird.maply;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiplexTileSource {
  public boolean debugOutput;
  final RemoteTileInfo[] tileInfos;
  final List<Mbr> boundingBoxes = new ArrayList<>();
  final int[] loaded;
  File cacheDir;

  public MultiplexTileSource(MaplyBaseController controller, RemoteTileInfo[] infos, CoordSystem coordSys) {
    tileInfos = infos;
    loaded = new int[infos.length];
  }

  public int getDepth() { return tileInfos.length; }

  public void setCacheDir(File dir) { cacheDir = dir; }

  public void addGeoBoundingBox(Mbr mbr) { boundingBoxes.add(mbr); }

  public byte[] fetchTile(MaplyTileID tile, int frame) throws IOException {
    byte[] data = tileInfos[frame] != null ? tileInfos[frame].fetchTile(tile, cacheDir) : null;
    if (data != null) loaded[frame]++;
    return data;
  }
}
