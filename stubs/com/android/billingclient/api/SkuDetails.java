// Stand-in for Play Billing 1.x SkuDetails: not the real library; reads the SKU JSON it is given.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final JSONObject parsed;

  SkuDetails(String json) throws JSONException { parsed = new JSONObject(json); }

  public String getSku() { return parsed.optString("productId"); }

  public String getPrice() { return parsed.optString("price"); }
}
