/*
 * Builds one globe tile layer for a chosen style. Tiles come from the app server, with the API key
 * in each URL, and are cached on disk. addLayer picks per-style JSON tile info, pixel format,
 * cache folder and drawing options. It wraps the parsed info in a RemoteTileSource and puts a
 * QuadImageTileLayer on the globe. removeLayer takes that layer off again, and the layer field is
 * the only state the two calls share.
 */
package app.map.tiles.basemap;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.RemoteTileInfo;
import com.mousebird.maply.RemoteTileSource;

import app.map.tiles.TileLayerControl;
import app.net.ForecastApi;
import app.util.AppResources;

import java.io.File;

public class BasemapLayer implements TileLayerControl
{
  public final TileInfoParser.MapStyle style;
  /**
   * Null until addLayer runs, and null again after removeLayer.
   */
  public QuadImageTileLayer layer;

  public BasemapLayer(TileInfoParser.MapStyle style)
  {
    this.style = style;
  }

  @Override
  public void addLayer(GlobeController globe, CoordSystem coordSystem)
  {
    String key = ForecastApi.decodeKey();
    File cacheDir = globe.getActivity().getCacheDir();

    // These defaults serve both basemap styles; only the overlay case changes the pole, edge and
    // order settings.
    RemoteTileInfo tileInfo = null;
    QuadImageTileLayer.ImageFormat format = null;
    String cacheDirName = null;
    boolean coverPoles = true;
    boolean handleEdges = true;
    int layerOrder = 0;

    // The three cases differ only in URL path, attribution, pixel format, cache folder and those
    // options. Each describes zoom 1 to 11 over all longitudes and over latitudes up to about
    // 85.05 degrees.
    switch(style)
    {
      case BASE:
        tileInfo = TileInfoParser.parseTileInfo(new StringBuilder()
            .append("{\"tiles\":[\"")
            .append(AppResources.getServerUrl())
            .append("/static/base/{z}/{x}/{y}.png?key=")
            .append(key)
            .append("\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],"
                    + "\"tilejson\": \"2.1.0\","
                    + "\"version\": \"1.0.0\","
                    + "\"attribution\": \"OSM contributors\"}")
            .toString());
        // 565 packs each pixel into 16 bits with no alpha channel.
        format = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;
        cacheDirName = "darksky_precip_basemap";
        break;
      case BASE_DARK:
        tileInfo = TileInfoParser.parseTileInfo(new StringBuilder()
            .append("{\"tiles\":[\"")
            .append(AppResources.getServerUrl())
            .append("/static/basedark/{z}/{x}/{y}.png?key=")
            .append(key)
            .append("\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],"
                + "\"tilejson\": \"2.1.0\","
                + "\"version\": \"1.0.0\","
                + "\"attribution\": \"OSM contributors\"}")
            .toString());
        format = QuadImageTileLayer.ImageFormat.MaplyImageUShort565;
        cacheDirName = "darksky_precip_basemap_dark";
        layerOrder = 0;
        break;
      case OVERLAY:
        tileInfo = TileInfoParser.parseTileInfo(new StringBuilder()
                .append("{\"tiles\":[\"")
                .append(AppResources.getServerUrl())
                .append("/static/overlay/{z}/{x}/{y}.png?key=")
                .append(key)
                .append("\"],\"minzoom\":1,\"maxzoom\":11,\"bounds\":[-180, -85.05112877980659, 180, 85.0511287798066],"
                  + "\"tilejson\": \"2.1.0\","
                  + "\"version\": \"1.0.0\","
                  + "\"attribution\": \"<a href='http://openstreetmap.org'>OSM contributors</a>\"}")
            .toString());
        // 4444 keeps a 4-bit alpha channel, so transparent parts of the overlay stay transparent.
        format = QuadImageTileLayer.ImageFormat.MaplyImageUShort4444;
        cacheDirName = "darksky_temp_basemap";
        coverPoles = false;
        handleEdges = false;
        // Drawn with priority 200, above the basemaps' 0.
        layerOrder = 200;
        break;
    }

    final RemoteTileSource ts = new RemoteTileSource(globe, tileInfo);
    ts.debugOutput = false;

    // Give it a cache
    File cacheInfo = new File(cacheDir, cacheDirName);
    // A folder that is already there is reused; mkdir then just returns false.
    cacheInfo.mkdir();
    ts.setCacheDir(cacheInfo);

    layer = new QuadImageTileLayer(globe, coordSystem, ts);
    // Up to 8 tile requests may run at once.
    layer.setSimultaneousFetches(8);
    layer.setCoverPoles(coverPoles);
    layer.setHandleEdges(handleEdges);
    layer.setImageFormat(format);
    layer.setDrawPriority(layerOrder);

    globe.addLayer(layer);
  }

  @Override
  public void removeLayer(GlobeController controller)
  {
    // The null check turns a second call, or a call before addLayer, into a no-op.
    if(layer != null)
    {
      controller.removeLayer(layer);
      layer = null;
    }
  }
}
