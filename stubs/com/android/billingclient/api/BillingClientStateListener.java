// Stand-in for Play Billing 1.x: not the real library; connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(int responseCode);

  void onBillingServiceDisconnected();
}
