// Stand-in for Play Billing 1.x: not the real library; purchase update callback.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
