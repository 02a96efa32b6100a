// Stand-in for WhirlyGlobe-Maply's ScreenLabel: not the real library; plain label data.
package com.mousebird.maply;

public class ScreenLabel {
  public String text;
  public Point2d loc;
}
