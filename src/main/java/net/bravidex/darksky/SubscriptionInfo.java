/*
 * Wraps a SubscriptionManager so MainActivity can look up its subscription, release billing, and
 * read how long the app has been installed. The constructor creates and starts the manager at
 * once, so billing begins as soon as this object exists, and dispose must be called to destroy it
 * when the activity is done with it.
 */
package net.bravidex.darksky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;

import net.bravidex.darksky.billing.SubscriptionManager;

/** MainActivity's subscription: the app's SubscriptionManager checks the purchases (unpaid unless the store holds a verified one). */
public class SubscriptionInfo {
    private final SubscriptionManager manager;

    public SubscriptionInfo(Activity activity) {
        // The manager is built from the application, not the activity that was passed in, and
        // create() runs right away.
        manager = new SubscriptionManager(activity.getApplication());
        manager.create();
    }

    /** The store must list ITEM_SKU before it can be bought; the billing client here lists none. */
    public void purchase(final Activity activity) {
        manager.billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(MainActivity.ITEM_SKU))
                .setType(BillingClient.SkuType.SUBS).build(), (rc, details) -> {
            // A nonzero response code, a missing list or an empty list all count as failure and
            // show the toast.
            if (rc != 0 || details == null || details.isEmpty())
                Toast.makeText(activity, "Subscription unavailable", Toast.LENGTH_LONG).show();
        });
    }

    /** Purchases come back through the billing client's listener, never as an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        manager.destroy();
    }

    public static int getDaysSinceInstall(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // Whole days in milliseconds, truncated: 86400000 ms per day, so 36 hours after
            // install gives 1.
            return (int) ((System.currentTimeMillis() - installed) / 86400000L);
        } catch (Exception e) {
            // Any failure in the lookup counts as zero days, the same as a fresh install.
            return 0;
        }
    }
}
