// Stand-in for WhirlyGlobe-Maply's MaplyTexture: not the real library; holds the bitmap it was made from (none when made empty).
package com.mousebird.maply;

import android.graphics.Bitmap;

public class MaplyTexture {
  Bitmap image;

  public MaplyTexture() {}

  MaplyTexture(Bitmap image) { this.image = image; }
}
