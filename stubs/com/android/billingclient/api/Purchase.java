// Stand-in for Play Billing 1.x Purchase: not the real library; reads the purchase JSON it is given.
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives only the SKU, purchase time, JSON and signature; Play Billing's Purchase also offers the
 * order ID, purchase token and auto-renew state.
 */
public class Purchase {
  private final String json, signature;
  private final JSONObject parsed;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    json = jsonPurchaseInfo;
    this.signature = signature;
    parsed = new JSONObject(jsonPurchaseInfo);
  }

  public String getSku() { return parsed.optString("productId"); }

  public long getPurchaseTime() { return parsed.optLong("purchaseTime"); }

  public String getOriginalJson() { return json; }

  public String getSignature() { return signature; }

  public static class PurchasesResult {
    private final int code;
    private final List<Purchase> list;

    PurchasesResult(int code, List<Purchase> list) { this.code = code; this.list = list; }

    public int getResponseCode() { return code; }

    public List<Purchase> getPurchasesList() { return list; }
  }
}
