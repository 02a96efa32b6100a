// Stand-in for Places' AutocompleteFilter: not the real library; holds a place type filter.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
  final int typeFilter;

  AutocompleteFilter(int typeFilter) { this.typeFilter = typeFilter; }

  public static class Builder {
    private int typeFilter;

    public Builder setTypeFilter(int type) { typeFilter = type; return this; }

    public AutocompleteFilter build() { return new AutocompleteFilter(typeFilter); }
  }
}
