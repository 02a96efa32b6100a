/*
 * Checks that SubscriptionManager clears a stored subscribed flag when billing reports no valid
 * purchase. Each test stores Subscribed as true, lets the manager observe a lifecycle driven to
 * RESUMED, drains the main looper and reads the flag back. The purchase list set through
 * BillingClient.setTestPurchases is static state shared between tests, so it is reset after every
 * test.
 */
package net.bravidex.darksky.billing;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.cache.AppPrefs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// SubscriptionManager against the billing stand-in, which never reports a store purchase.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionManagerTest {
  /**
   * Minimal lifecycle owner; moving its registry's state is what calls the observer's lifecycle
   * callbacks.
   */
  static class Owner implements LifecycleOwner {
    final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override public Lifecycle getLifecycle() { return registry; }
  }

  @After public void clearPurchases() { BillingClient.setTestPurchases(null); }

  // Starts the manager as BaseActivity does (lifecycle observer up to RESUMED) over a stored "subscribed" state.
  private static boolean subscribedAfterStart() {
    Application app = RuntimeEnvironment.getApplication();
    AppPrefs.initPrefs(app);
    AppPrefs.putBoolean("Subscribed", true);
    Owner owner = new Owner();
    owner.registry.addObserver(new SubscriptionManager(app));
    owner.registry.setCurrentState(Lifecycle.State.RESUMED);
    // Runs the callbacks posted to the main thread during start, so the flag is read only after
    // the manager has its answer.
    shadowOf(Looper.getMainLooper()).idle();
    return AppPrefs.isSubscribed();
  }

  @Test public void notSubscribedWithoutPurchase() { assertFalse(subscribedAfterStart()); }

  /**
   * A purchase of darkskypremium1 whose signature is the word unsigned must still leave the flag
   * cleared.
   */
  @Test public void purchaseWithUnverifiedSignatureIsNotSubscribed() throws Exception {
    BillingClient.setTestPurchases(Collections.singletonList(
        new Purchase("{\"productId\":\"darkskypremium1\",\"purchaseTime\":1}", "unsigned")));
    assertFalse(subscribedAfterStart());
  }
}
