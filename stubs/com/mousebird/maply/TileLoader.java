// Stand-in part for WhirlyGlobe-Maply (not the real library): in place of the renderer's tile paging, fetches on the
// layer thread the tile under the view centre of each added layer (image layers: their current frames; offline layer: all frames).
package com.mousebird.maply;

final class TileLoader {
  static void load(MaplyBaseController c, Object layer) {
    if (c != null && c.running && c.layers.contains(layer)) c.layerThread.addTask(() -> fetch(c, layer));
  }

  static MaplyTileID centre(MaplyBaseController c, RemoteTileInfo info, int levelOffset) {
    Point3d p = c instanceof GlobeController ? ((GlobeController) c).getPositionGeo() : new Point3d(0, 0, 1.5);
    int z = (int) Math.round(Math.log(2 / Math.max(p.z, 1e-4)) / Math.log(2)) + 1 + levelOffset;
    z = Math.max(info.minZoom, Math.min(info.maxZoom, Math.max(0, z)));
    int n = 1 << z;
    double lat = Math.max(-1.48, Math.min(1.48, p.y));
    int x = (int) Math.floor((p.x + Math.PI) / (2 * Math.PI) * n);
    int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
    return new MaplyTileID(Math.floorMod(x, n), Math.max(0, Math.min(n - 1, y)), z);
  }

  static void fetch(MaplyBaseController c, Object layer) {
    try {
      if (layer instanceof QuadImageTileLayer) {
        QuadImageTileLayer l = (QuadImageTileLayer) layer;
        if (!l.enable) return;
        if (l.remote != null && l.remote.tileInfo != null) l.remote.fetchTile(centre(c, l.remote.tileInfo, 0));
        if (l.multiplex == null) return;
        int last = l.multiplex.getDepth() - 1, from = Math.max(0, Math.min(last, (int) Math.floor(l.currentImage)));
        for (int f = from; f <= Math.max(0, Math.min(last, (int) Math.ceil(l.currentImage))); f++)
          l.multiplex.fetchTile(centre(c, l.multiplex.tileInfos[f], 0), f);
      } else if (layer instanceof QuadImageOfflineLayer) {
        QuadImageOfflineLayer l = (QuadImageOfflineLayer) layer;
        if (l.enable && l.mbr != null && l.source != null)
          for (int f = 0; f < l.source.getDepth(); f++) l.source.fetchTile(centre(c, l.source.tileInfos[f], -2), f);
      } else if (layer instanceof QuadPagingLayer && ((QuadPagingLayer) layer).source != null) {
        MapboxVectorTileSource s = ((QuadPagingLayer) layer).source;
        s.fetchTile(centre(c, s.tileInfo, 0));
      }
    } catch (Exception e) {
      // an unreachable server leaves the tile unloaded, as in the renderer
    }
  }
}
