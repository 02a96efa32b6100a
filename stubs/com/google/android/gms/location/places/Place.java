// Stand-in for Places' Place: not the real library; only the geocode type constant the callers pass.
package com.google.android.gms.location.places;

public interface Place {
  int TYPE_GEOCODE = 1007;
}
