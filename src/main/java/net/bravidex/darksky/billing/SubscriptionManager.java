/*
 * Keeps the premium subscription state in step with Google Play Billing across the lifecycle it
 * observes. create opens the billing connection, setup loads the subscription price and owned
 * purchases, resume reconnects after a disconnect or refreshes purchases, and destroy closes the
 * connection; create must run first because the others use billingClient. Every purchase result,
 * fresh or queried, goes through handlePurchases, which checks the signature, turns off premium
 * features without a valid subscription, updates DarkSkyApp's static fields and stored flags, and
 * posts a SubscriptionUpdatedEvent.
 */
package net.bravidex.darksky.billing;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import app.alarm.AlarmScheduleStore;
import app.forecast.model.AlertSettings;
import app.core.main.events.PriceLoadedEvent;
import app.core.main.events.SubscriptionUpdatedEvent;
import app.notify.WeatherNotifier;
import app.cache.AppPrefs;
import app.forecast.NotificationRegisterTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import app.util.AppResources;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;
import net.bravidex.darksky.services.BackgroundJobService;
import net.bravidex.darksky.services.PeriodicWidgetJobService;
import net.bravidex.darksky.services.WidgetJobService;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionManager implements PurchasesUpdatedListener, BillingClientStateListener, LifecycleObserver {
  public final Application application;
  public BillingClient billingClient;
  /**
   * Time the last connection was started; resume measures its 60-second refresh gap from this, not
   * from the last purchase query.
   */
  public long lastConnectTime;
  /**
   * Set when the service disconnects; only then does resume open a new connection.
   */
  public boolean reconnectPending;
  
  public SubscriptionManager(Application app) {
    this.application = app;
  }
  
  @Override public void onBillingSetupFinished(int rc) {
    // Response code 0 is success; on any other code neither the price nor the purchases are
    // loaded.
    if (rc == 0) {
      billingClient.isReady();
      List<String> skuList = new ArrayList<>();
      skuList.add("darkskypremium1");
      ArrayList<String> skus = new ArrayList<>(skuList);
      // Stores the price of the first matching SKU in DarkSkyApp.priceString and posts
      // PriceLoadedEvent; later matches are ignored.
      SkuDetailsResponseListener listener = (responseCode, skuDetailsList) -> {
        if (responseCode == 0) {
          for (SkuDetails skuDetails : skuDetailsList) {
            if ("darkskypremium1".equals(skuDetails.getSku())) {
              DarkSkyApp.priceString = skuDetails.getPrice();
              EventBus.getDefault().post(new PriceLoadedEvent());
              break;
            }
          }
        }
      };
      // Query the details of the premium subscription
      billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
          .setType(BillingClient.SkuType.SUBS).build(), listener);
      queryPurchases();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
    Context context = application.getApplicationContext();
    billingClient = BillingClient.newBuilder(context).setListener(this).build();
    final boolean ready = billingClient.isReady();
    if (!ready) {
      lastConnectTime = System.currentTimeMillis();
      reconnectPending = false;
      billingClient.startConnection(this);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
    if (billingClient.isReady()) {
      reconnectPending = false;
      billingClient.endConnection();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void resume() {
    if (billingClient.isReady()) {
      // A resume 30 s after connecting skips the query, while one 90 s after runs it.
      if (System.currentTimeMillis() - lastConnectTime >= 60 * 1000) {
        queryPurchases();
      }
    } else {
      if (reconnectPending) {
        lastConnectTime = System.currentTimeMillis();
        reconnectPending = false;
        billingClient.startConnection(this);
      }
    }
  }

  @Override public void onBillingServiceDisconnected() {
    reconnectPending = true;
  }

  @Override public void onPurchasesUpdated(int rc, List<Purchase> purchases) {
    handlePurchases(rc, purchases, true);
  }

  public final void queryPurchases() {
    billingClient.isReady();
    // Query owned subscriptions
    int rc = -3;
    List<Purchase> purchases = null;
    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
    if (purchasesResult != null) {
      purchases = purchasesResult.getPurchasesList();
    }
    if (purchasesResult != null) {
      rc = purchasesResult.getResponseCode();
    }
    handlePurchases(rc, purchases, false);
  }

  /**
   * purchased is true only when called from onPurchasesUpdated, separating a new purchase from a
   * refresh. Any code other than 0 returns before any state, pref or event changes.
   */
  public final void handlePurchases(final int rc, List<Purchase> purchases, boolean purchased) {
    boolean subscribed;
    long subscriptionTime = 0;
    if (rc == 0) {
      Purchase purchase = null;
      if (purchases != null) {
        for (Purchase p : purchases) {
          if ("darkskypremium1".equals(p.getSku())) {
            purchase = p;
            break;
          }
        }
      }
      if (purchase != null) {
        final String mSignature = purchase.getSignature();
        final String originalJson = purchase.getOriginalJson();
        boolean verified = false;
        try {
          // A verification exception counts as unverified, so the user is treated as not
          // subscribed; subscriptionTime stays 0 unless verified.
          verified = AppResources.verifyPurchase("YOUR_LICENSE_PUBLIC_KEY", originalJson, mSignature);
        } catch (RuntimeException ignored) {
        }
        subscribed = verified;
        if (subscribed) {
          final long purchaseTime = purchase.getPurchaseTime();
          subscriptionTime = purchaseTime;
        }
      } else {
        subscribed = false;
      }

      // Not subscribed: turn off the premium features
      if (!subscribed) {
        // Each setting is written only if it is on, and registered records whether an alert type
        // was switched off, so the server registration is resent only then. Exceptions here are
        // swallowed, so the static fields and event below are still updated.
        try { 
          if (AppPrefs.isInitialized()) {
            if (AppPrefs.isDailySummary())
              AppPrefs.setDailySummary(false);
            boolean registered = false;
            if (AppPrefs.isNextHourAlerts()) {
              AppPrefs.putBoolean("NextHourAlerts", false);
              registered = true;
            }
            if (AppPrefs.isGovernmentAlerts()) {
              AppPrefs.putBoolean("GovernmentAlerts", false);
              registered = true;
            }
            if (AppPrefs.isDoNotDisturb())
              AppPrefs.setDoNotDisturb(false);
            if (AppPrefs.isStickyNotification())
              AppPrefs.setStickyNotification(false);
            if (AppPrefs.isMuteNotification())
              AppPrefs.setMuteNotification(false);
            if (application != null) {
              Context context = application.getApplicationContext();
              WeatherNotifier.cancelStickyNotification(context);
              WidgetJobService.cancelWidgetJob(context);
              PeriodicWidgetJobService.cancelWidgetJob(context);
              BackgroundJobService.scheduleForecastJob(context, false);
              // Database work runs on the background executor; alarms are cancelled and every
              // notify flag cleared only when settings exist.
              AppResources.backgroundExecutor().execute(() -> {
                AlarmScheduleStore store = AppDatabase.getInstance(context)
                    .customNotificationDao();
                List<AlertSettings> settings = store.getAllAlarmSettings();
                if (settings.size() > 0) {
                  AlarmReceiver.cancelAlarms(context, settings);
                  store.setAllNotifyOff();
                }
              });

              if (registered) {
                NotificationRegisterTask.sendSubscriptionAsync(application, AsyncTask.THREAD_POOL_EXECUTOR);
              }
            }
          }
        } catch (Exception ignored) {
        }
      }
    } else {
      return;
    }
    DarkSkyApp.subscribed = subscribed;
    DarkSkyApp.subscriptionTime = subscriptionTime;

    // Prefs are written only when the flag changes; a subscription first found by queryPurchases
    // sets Subscribed, HaveSubscribed and SubscriptionSplash but none of the alert setup below.
    if (subscribed != AppPrefs.isSubscribed()) {
      AppPrefs.putBoolean("Subscribed", subscribed);
      if (subscribed) {
        AppPrefs.putBoolean("HaveSubscribed", true);
        AppPrefs.putBoolean("SubscriptionSplash", true);
      }
      // Only a new purchase reported through onPurchasesUpdated turns on next-hour alerts, opens
      // the app on alerts, resets LastDsNotifyTime to 0 and schedules the forecast and widget
      // jobs.
      if (purchased && subscribed) {
        AppPrefs.putBoolean("NextHourAlerts", true);
        AppPrefs.setLaunchToAlerts(true);
        AppPrefs.putLong("LastDsNotifyTime", 0L);
        BackgroundJobService.scheduleForecastJob(application, true);
        AppResources.backgroundExecutor().execute(()
            -> PeriodicWidgetJobService.scheduleIfWidgetsExist(application));
      }
    }
    // Posted after every successful response, whether or not anything changed.
    EventBus.getDefault().post(new SubscriptionUpdatedEvent());
  }
}
