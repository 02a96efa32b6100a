// Stand-in for Play Billing 1.x SkuDetailsParams: not the real library; holds the SKU type and list.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
  private String type;
  private List<String> skus;

  public static Builder newBuilder() { return new Builder(); }

  public static class Builder {
    private final SkuDetailsParams p = new SkuDetailsParams();

    public Builder setSkusList(List<String> skus) { p.skus = new ArrayList<>(skus); return this; }

    public Builder setType(String type) { p.type = type; return this; }

    public SkuDetailsParams build() { return p; }
  }
}
