// Stand-in for Places' PlaceAutocomplete: not the real library; no Places service here, so build() throws GooglePlayServicesNotAvailableException.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;

public class PlaceAutocomplete {
  public static final int MODE_OVERLAY = 2;

  public static class IntentBuilder {
    /**
     * The mode is ignored, as is the filter below, because build never returns an intent.
     */
    public IntentBuilder(int mode) {}

    public IntentBuilder setFilter(AutocompleteFilter filter) { return this; }

    public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
      throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }
  }
}
