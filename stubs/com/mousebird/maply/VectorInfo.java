// Stand-in for WhirlyGlobe-Maply's VectorInfo: not the real library; only the default priority is used.
package com.mousebird.maply;

public class VectorInfo {
  public static final int VectorPriorityDefault = 50000;
}
