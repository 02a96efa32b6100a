// Stand-in for WhirlyGlobe-Maply's MarkerInfo: not the real library; no marker options are used.
package com.mousebird.maply;

public class MarkerInfo {}
