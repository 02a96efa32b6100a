/*
 * Lets callers attach a map layer to a globe controller and later detach it.
 */
package app.map.tiles;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;

public interface TileLayerControl
{
  void addLayer(GlobeController globe, CoordSystem coordSystem);

  void removeLayer(GlobeController controller);
}
