// Stand-in for WhirlyGlobe-Maply's ScreenMarker: not the real library; plain marker data.
package com.mousebird.maply;

import android.graphics.Bitmap;

public class ScreenMarker {
  public Bitmap image;
  public Point2d loc, size;
}
