/*
 * Works out from a weather layer and the current clock which time-stamped frames to request. It
 * fixes the period, frame count, first and last frame times, URL template, cache folder and two
 * integer settings. createSource turns these into one RemoteTileInfo per frame, one period apart
 * starting at startTime, and joins them in a MultiplexTileSource. All fields are set at
 * construction, so a builder reflects the moment it was made.
 */
package app.map.tiles.radar;

import app.map.WeatherLayer;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.RemoteTileInfo;

import app.util.AppResources;

import java.io.File;

public class RadarTileSourceBuilder
{
  /**
   * createSource fills in {unix} and {k}; the zoom and tile placeholders are left for the tile
   * source.
   */
  public static final String LOCAL_URL = AppResources.getTileServerUrl() + "/tiles/precip/local/{unix}/{z}/{x}/{y}.png?key={k}";
  public static final String WORLD_URL = AppResources.getTileServerUrl() + "/tiles/precip/world/{unix}/{z}/{x}/{y}.png?key={k}";
  public static final String TEMPERATURE_URL = AppResources.getTileServerUrl() + "/tiles/temperature/{unix}/{z}/{x}/{y}.png?key={k}";

  public final long period;
  public final int frameCount;
  public final int frameOffset;
  public final int loadMode;
  public final int cacheDepth;

  public final long baseTime;
  public final long startTime;
  public final long endTime;

  public final String urlTemplate;
  public final File cacheDir;

  public RadarTileSourceBuilder(WeatherLayer layerType, File externalCacheDir)
  {
    long currentTime = System.currentTimeMillis() / 1000;

    cacheDir = layerType.getCacheDirectory(externalCacheDir, false);

    period = layerType.getRefreshSeconds();

    // Ordinal 0 gives 15 frames, ordinal 2 gives 18, and any other ordinal gives 14.
    frameCount = layerType.ordinal() == 0 ? 15 : layerType.ordinal() == 2 ? 18 : 14;
    frameOffset = layerType.ordinal() != 2 ? 0 : 7;

    // Floor time to the previous period boundary
    baseTime = currentTime - (currentTime % period);

    final int offset;
    long oldTime;

    // Ordinal 2 ends on the current period. With period 600 and now 1,000,000, baseTime is 999,600
    // and oldTime is 989,800. That gives startTime 989,400 and endTime 999,600.
    switch(layerType.ordinal())
    {
      case 1:
        // Inside this case the ordinal is 1, so offset is always 3 days.
        offset = layerType.ordinal() == 0? 4: 3;
        urlTemplate = TEMPERATURE_URL;
        oldTime = currentTime - (offset * 60 * 60 * 24);
        startTime = oldTime - (oldTime % period);
        endTime = startTime + (period * (long)(frameCount - 1));
        loadMode = 0;
        cacheDepth = 2;
        break;
      case 2:
        urlTemplate = LOCAL_URL;
        oldTime = currentTime - (frameCount - 1) * period;
        startTime = oldTime - (oldTime % period);
        endTime = startTime + (period * (long)(frameCount - 1));
        loadMode = 2;
        cacheDepth = 7;
        break;
      default:
        // Ordinal 0 starts 4 days back and the other ordinals here start 3 days back, each floored
        // to a period boundary.
        offset = layerType.ordinal() == 0? 4: 3;
        urlTemplate = WORLD_URL;
        oldTime = currentTime - (offset * 60 * 60 * 24);
        startTime = oldTime - (oldTime % period);
        endTime = startTime + (period * (long)(frameCount - 1));
        loadMode = 0;
        cacheDepth = 2;
        break;
    }
  }

  public MultiplexTileSource createSource(MaplyBaseController controller, CoordSystem coordSystem, String apiKey)
  {
    long tileStart = startTime;

    RemoteTileInfo[] infos;

    infos = new RemoteTileInfo[frameCount];

    for(int ii = 0; ii < infos.length; ii++)
    {
      String frameTile =  String.valueOf(tileStart);

      String url = urlTemplate.replace("{unix}", frameTile);

      url = url.replace("{k}", apiKey);
      // A frame later than one day before baseTime gets "?baseTime" appended, so its key changes
      // each new period while older frames keep fixed keys. For example, 999000 with baseTime
      // 999600 gives 999000.png?999600.
      String timeKey = frameTile + ".png" + (tileStart > baseTime - 60*60*24 ? "?" + baseTime: "");
      RemoteTileInfo source = new RemoteTileInfo(url, null, loadMode, cacheDepth);
      source.setTimeKey(timeKey);
      infos[ii] = source;
      tileStart += period;
    }

    MultiplexTileSource tileSource = new MultiplexTileSource(controller, infos, coordSystem);
    tileSource.debugOutput = false;
    tileSource.setCacheDir(cacheDir);

    return tileSource;
  }
}
