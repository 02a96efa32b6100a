// Stand-in for WhirlyGlobe-Maply's VectorStyle: not the real library; a style the app implements.
package com.mousebird.maply;

import java.util.List;

public interface VectorStyle {
  String getUuid();

  boolean geomIsAdditive();

  ComponentObject[] buildObjects(List<VectorObject> objects, MaplyTileID tileID, MaplyBaseController controller);
}
