// Stand-in for Play Billing 1.x: not the real library; SKU details callback.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
