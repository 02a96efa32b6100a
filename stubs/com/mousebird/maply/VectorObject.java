// Stand-in for WhirlyGlobe-Maply's VectorObject: not the real library; a feature's attributes and centroid.
package com.mousebird.maply;

public class VectorObject {
  final AttrDictionary attributes = new AttrDictionary();
  Point2d centroid;

  public Point2d centroid() { return centroid; }

  public AttrDictionary getAttributes() { return attributes; }
}
