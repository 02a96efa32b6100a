// Stand-in for WhirlyGlobe-Maply's VectorStyleInterface: not the real library; the style source the app implements.
package com.mousebird.maply;

public interface VectorStyleInterface {
  VectorStyle[] stylesForFeature(AttrDictionary attrs, MaplyTileID tileID, String layerName, MaplyBaseController controller);

  boolean layerShouldDisplay(String layerName, MaplyTileID tileID);

  VectorStyle styleForUUID(String uuid, MaplyBaseController controller);
}
