package net.bravidex.darksky.billing;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.alarm.AlarmScheduleStore;
import app.forecast.model.AlertSettings;
import app.core.main.events.PriceLoadedEvent;
import app.core.main.events.SubscriptionUpdatedEvent;
import app.notify.WeatherNotifier;
import app.cache.AppPrefs;
import app.forecast.NotificationRegisterTask;

import g.l.Lifecycle;
import g.l.LifecycleObserver;
import g.l.OnLifecycleEvent;
import g.u.y;

import h.a.a.a.b;
import h.a.a.a.c;
import h.a.a.a.d;
import h.a.a.a.g_2;
import h.a.a.a.i_2;
import h.a.a.a.j_2;
import h.a.a.a.k_2;
import h.a.a.a.l;
import h.a.a.a.m;
import h.a.a.b.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;
import net.bravidex.darksky.services.BackgroundJobService;
import net.bravidex.darksky.services.PeriodicWidgetJobService;
import net.bravidex.darksky.services.WidgetJobService;

public class SubscriptionManager implements k_2, i_2, LifecycleObserver {
  public final Application application;
  public b billingClient;
  public long lastConnectTime;
  public boolean reconnectPending;
  
  public SubscriptionManager(Application app) {
    this.application = app;
  }
  
  /**
   * Billing setup finished; only response code 0 loads the premium price and then queries existing
   * purchases.
   */
  @Override public void a(int rc) {
    if (rc == 0) {
      billingClient.b();
      List<String> skuList = new ArrayList<>();
      skuList.add("darkskypremium1");
      ArrayList<String> skus = new ArrayList<>(skuList);
      // Publishes the price of the first matching product and then stops looking.
      m listener = (responseCode, skuDetailsList) -> {
        if (responseCode == 0) {
          for (Object item : skuDetailsList) {
            l skuDetails = (l) item;
            if ("darkskypremium1".equals(skuDetails.b.optString("productId"))) {
              DarkSkyApp.priceString = skuDetails.b.optString("price");
              k.b.a.c.b().b(new PriceLoadedEvent());
              break;
            }
          }
        }
      };
      // Query the details of the premium subscription
      c client = (c) billingClient;
      // A client that is not ready reports -1 straight to the listener instead of sending the
      // request.
      if (!client.b()) {
        listener.a(-1, null);
      } else if (TextUtils.isEmpty("subs")) {
        a_2.c("BillingClient", "Please fix the input params. SKU type can't be empty.");
        listener.a(5, null);
      } else {
        // The SKU details request times out after 30 seconds.
        client.a(new h.a.a.a.f_2(client, "subs", skus, listener), 30000L, new g_2(client, listener));
      }
      queryPurchases();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
    Context context = application.getApplicationContext();
    if (context == null) {
      throw new IllegalArgumentException("Please provide a valid Context.");
    }
    billingClient  = new c(context, 0, 0, this);
    final boolean ready = billingClient.b();
    if (!ready) {
      lastConnectTime = System.currentTimeMillis();
      reconnectPending = false;
      billingClient.a(this);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
    if (billingClient.b()) {
      reconnectPending = false;
      billingClient.a();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void resume() {
    if (billingClient.b()) {
      // Purchases are queried again on resume only if at least a minute has passed since the last
      // connect.
      if (System.currentTimeMillis() - lastConnectTime >= 60 * 1000) {
        queryPurchases();
      }
    } else {
      // Reconnects only after a disconnect callback has set reconnectPending, and clears it so one
      // disconnect leads to one attempt.
      if (reconnectPending) {
        lastConnectTime = System.currentTimeMillis();
        reconnectPending = false;
        billingClient.a(this);
      }
    }
  }

  /**
   * Disconnected; the reconnect waits until the next resume.
   */
  @Override public void a() {
    reconnectPending = true;
  }

  @Override public void a(int rc, List<j_2> purchases) {
    handlePurchases(rc, purchases, true);
  }

  /**
   * Blocks the caller for up to 5 seconds; a timeout or cancellation becomes -3 and any other
   * failure becomes 6.
   */
  public final void queryPurchases() {
    billingClient.b();
    // Query owned subscriptions, waiting at most 5 seconds
    c client = (c) billingClient;
    boolean ready = client.b();
    int rc = -3;
    List<j_2> purchases = null;
    j_2.a_2 purchasesResult;
    if (!ready) {
      purchasesResult = new j_2.a_2(-1, null);
    } else if (TextUtils.isEmpty("subs")) {
      a_2.c("BillingClient", "Please provide a valid SKU type.");
      purchasesResult = new j_2.a_2(5, null);
    } else {
      Future future = client.a(new d(client, "subs"), 5000L, null);
      try {
        purchasesResult = (j_2.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
      } catch (TimeoutException | CancellationException e) {
        purchasesResult = new j_2.a_2(-3, null);
      } catch (Exception e) {
        purchasesResult = new j_2.a_2(6, null);
      }
    }
    if (purchasesResult != null) {
      purchases = purchasesResult.a;
    }
    if (purchasesResult != null) {
      rc = purchasesResult.b;
    }
    handlePurchases(rc, purchases, false);
  }

  /**
   * purchased is true only for updates from the purchase listener, which alone switch on next-hour
   * alerts after a new subscription.
   */
  public final void handlePurchases(final int rc, List<j_2> purchases, boolean purchased) {
    boolean subscribed;
    long subscriptionTime = 0;
    // Any nonzero code returns early, so a failed query never changes the stored subscription
    // state or posts an event.
    if (rc == 0) {
      j_2 purchase = null;
      if (purchases != null) {
        for (j_2 p : purchases) {
          if ("darkskypremium1".equals(p.c.optString("productId"))) {
            purchase = p;
            break;
          }
        }
      }
      if (purchase != null) {
        final String mSignature = purchase.b();
        final String originalJson = purchase.a();
        boolean verified = false;
        try {
          // The purchase counts only if its signature verifies; a thrown error is treated as not
          // verified.
          verified = y.a("YOUR_LICENSE_PUBLIC_KEY", originalJson, mSignature);
        } catch (IOException | RuntimeException ignored) {
        }
        subscribed = verified;
        if (subscribed) {
          final long purchaseTime = purchase.c.optLong("purchaseTime");
          subscriptionTime = purchaseTime;
        }
      } else {
        subscribed = false;
      }

      // Not subscribed: turn off the premium features
      if (!subscribed) {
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
              WeatherNotifier.updateNotifications(context);
              WidgetJobService.cancelWidgetJob(context);
              PeriodicWidgetJobService.cancelWidgetJob(context);
              BackgroundJobService.scheduleForecastJob(context, false);
              // Alarm settings are read and cleared on an executor, away from the calling thread.
              y.a().execute(() -> {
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

    // Stored preferences and the one-time flags change only when the subscription state actually
    // changes.
    if (subscribed != AppPrefs.isSubscribed()) {
      AppPrefs.putBoolean("Subscribed", subscribed);
      if (subscribed) {
        AppPrefs.putBoolean("HaveSubscribed", true);
        AppPrefs.putBoolean("SubscriptionSplash", true);
      }
      if (purchased && subscribed) {
        AppPrefs.putBoolean("NextHourAlerts", true);
        AppPrefs.setLaunchToAlerts(true);
        // Resetting the last notify time to 0 lets the first next-hour alert go out right away.
        AppPrefs.putLong("LastDsNotifyTime", 0L);
        BackgroundJobService.scheduleForecastJob(application, true);
        y.a().execute(()
            -> PeriodicWidgetJobService.scheduleIfWidgetsExist(application));
      }
    }
    k.b.a.c.b().b(new SubscriptionUpdatedEvent());
  }
}
