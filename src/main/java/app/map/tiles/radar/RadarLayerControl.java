/*
 * Adds frame animation to the layer contract: moving to a fractional frame, enabling, reading load
 * status and exposing the source builder.
 */
package app.map.tiles.radar;

import app.map.tiles.TileLayerControl;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageTileLayer;

public interface RadarLayerControl extends TileLayerControl
{
  QuadImageTileLayer.FrameStatus getFrameStatus();

  void setFrame(GlobeController globe, float frame, boolean preload);

  boolean isReady();

  void enable();

  RadarTileSourceBuilder getSourceBuilder();
}
