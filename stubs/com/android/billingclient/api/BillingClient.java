// Stand-in for Play Billing 1.x BillingClient: not the real library; no store, answers OK with no purchases/SKUs (unpaid); setTestPurchases is a test-only hook.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  public static final class SkuType {
    public static final String SUBS = "subs";
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    Builder(Context context) { if (context == null) throw new IllegalArgumentException("Please provide a valid Context."); }

    public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

    public BillingClient build() { return new BillingClient(listener); }
  }

  private static final List<Purchase> testPurchases = new ArrayList<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean ready;

  /**
   * The listener is ignored, so onPurchasesUpdated is never called here, unlike the real client,
   * which reports purchase flows to it.
   */
  BillingClient(PurchasesUpdatedListener listener) {}

  public static Builder newBuilder(Context context) { return new Builder(context); }

  /** Test-only: the purchases that queryPurchases returns from now on (none unless a test calls this). */
  public static void setTestPurchases(List<Purchase> purchases) {
    testPurchases.clear();
    if (purchases != null) testPurchases.addAll(purchases);
  }

  public boolean isReady() { return ready; }

  public void startConnection(BillingClientStateListener l) {
    ready = true;
    main.post(() -> l.onBillingSetupFinished(0));
  }

  public void endConnection() { ready = false; }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    if (!ready) return new Purchase.PurchasesResult(-1, null);
    return new Purchase.PurchasesResult(0, new ArrayList<>(testPurchases));
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
    int rc = ready ? 0 : -1;
    main.post(() -> l.onSkuDetailsResponse(rc, rc == 0 ? new ArrayList<>() : null));
  }
}
