/*
 * Shared base for the app's activities: it applies the stored theme and night mode before
 * creation, keeps an EventBus registration and a coroutine scope alive only between onResume and
 * onPause, and starts a cache fetch on resume when none is running. It records the subscription
 * flag seen at creation in wasSubscribed. When the global flag differs, it calls the subclass's
 * refreshAfterSubscription(), checking on subscription events and on each onResumeFragments.
 * Marker events show an opt-in dialog built from the cached message.
 */
package app.base;

import app.api.WeatherApi;
import app.cache.AppCache;
import app.cache.AppPrefs;
import app.data.Marker;
import app.core.main.events.SubscriptionUpdatedEvent;
import app.reveal.ScopeFactoryKt;
import app.ui.timeline.AlertBuilder;
import app.data.forecast.GeoPlace;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.billing.SubscriptionManager;
import net.bravidex.darksky.ui.DarkSkyTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created eagerly for the first resume; onPause cancels and nulls it, and onResume builds a
     * fresh one when it is null.
     */
    public CoroutineScope scope = ScopeFactoryKt.createScope();

    public SubscriptionManager subscriptionManager;
    /**
     * Subscription flag last acted on; compared with DarkSkyApp.subscribed to detect a change.
     */
    public boolean wasSubscribed;

    public Job cacheJob = null;
    public AlertDialog alertDialog;

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Passing null runs the same comparison as a subscription event, catching changes made
        // while the activity was paused and unregistered from EventBus.
        onSubscriptionStateConfirmed(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and default night mode are set before super.onCreate so they are in effect when
        // the activity's delegate and views are created.
        setTheme(R.style.BaseTheme_App);

        AppPrefs.initPrefs(this);
        AppPrefs.isInitialized();

        // Map the stored theme preference to an AppCompat default night mode
        int appTheme = AppPrefs.getAppTheme();
        int nightMode;
        // By the AppCompatDelegate constants, 2 means always night, 1 never night, -1 follow the
        // system (used from API 29), and 0 the time-based mode for older systems; preference 2 on
        // API 28 gives 0.
        if (appTheme == 1) {
            nightMode = 2;
        } else if (appTheme == 2) {
            nightMode = Build.VERSION.SDK_INT >= 29 ? -1 : 0;
        } else {
            nightMode = 1;
        }
        if (nightMode != -1 && nightMode != 0 && nightMode != 1 && nightMode != 2) {
            Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
        } else {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }

        super.onCreate(savedInstanceState);
        // Baseline for onSubscriptionStateConfirmed; a later change of the global flag triggers
        // one refresh.
        wasSubscribed = DarkSkyApp.subscribed;

        subscriptionManager = new SubscriptionManager(getApplication());
        // As a lifecycle observer the manager receives this activity's lifecycle callbacks without
        // further calls here.
        getLifecycle().addObserver(subscriptionManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptionManager = null;
        cacheJob = null;
        alertDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the isRegistered check in onResume, so events reach the activity only while
        // it is in the foreground.
        EventBus.getDefault().unregister(this);

        try {
            // A cancelled scope cannot start new work, so it is nulled and onResume creates a new
            // one before fetching again.
            CoroutineScopeKt.cancel(scope, null);
            scope = null;
        } catch (Exception ignore) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A new fetch starts only when there is no job yet or the previous job's isActive() returns
        // false.
        if (cacheJob == null || !cacheJob.isActive()) {
            if (scope == null) {
                scope = ScopeFactoryKt.createScope();
            }
            // The fetch runs in scope and is given the app's cache directory; the returned job is
            // kept so later resumes can tell whether it is still running.
            cacheJob = AppCache.fetch(scope, getCacheDir(), AppResources.decodeKey(AppResources.decode(WeatherApi.keyMapB)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(Marker m) {
        AppCache.Message msg = AppCache.lastMessage;

        // Shows nothing when no message is cached or the user already opted in, and skips while a
        // previous dialog is still visible so repeated events do not stack dialogs.
        if (msg != null && !AppPrefs.isOptedIn()) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                // An empty or null button text falls back to the localized OK label.
                String positiveLabel = TextUtils.isEmpty(msg.dialogButton) ?
                    getString(R.string.ok) : msg.dialogButton;

                AlertBuilder builder = new AlertBuilder(this, 2, 18f);
                builder.setTitle(msg.dialogTitle);

                String message = msg.dialogMessage;
                ScrollView wrapper = new ScrollView(this);
                DarkSkyTextView tv = new DarkSkyTextView(this);
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the text fills the
                // dialog width and the ScrollView scrolls long messages.
                tv.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

                // 20 dp padding on left, top and right, but only 8 dp at the bottom.
                int pad = AppResources.dpToPx(this, 20);
                tv.setPadding(pad, pad, pad,
                        AppResources.dpToPx(this, 8));

                if (Build.VERSION.SDK_INT >= 23) {
                    tv.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
                }
                // LinkMovementMethod with clickable links lets anchors from the HTML message
                // respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setLinksClickable(true);

                // Drop the trailing newlines that Html.fromHtml leaves behind
                CharSequence html = Html.fromHtml(message);
                // Example: text "Hi" followed by two newlines has length 4, end falls to 2 and
                // "Hi" is shown; text made only of newlines ends at 0 and shows an empty string.
                int end = html.length();
                while (end > 0 && html.charAt(end - 1) == '\n') {
                    end--;
                }
                tv.setText(end == 0 ? "" : html.subSequence(0, end));
                wrapper.addView(tv);

                builder.setView(wrapper);
                // Back presses and outside taps do not close it; the positive button's listener is
                // what stores OptedIn as true.
                builder.setCancelable(false);

                DialogInterface.OnClickListener l = (dialogInterface, id) ->
                    AppPrefs.putBoolean("OptedIn", true);

                builder.setPositiveButton(positiveLabel, l);

                // Kept so the next Marker event can see whether this dialog is still showing.
                alertDialog = builder.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getWindow().getDecorView();
        if (v != null) {
            // Day mode gets light bars with dark icons and night mode clears them, driven by the
            // is_night_mode resource.
            setLightSystemUi(v, !getResources().getBoolean(R.bool.is_night_mode));
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSubscriptionStateConfirmed(SubscriptionUpdatedEvent msg) {
        boolean confirmed = wasSubscribed != DarkSkyApp.subscribed;
        Object[] objArr = new Object[2];
        objArr[0] = DarkSkyApp.subscribed;
        objArr[1] = confirmed;
        // wasSubscribed is updated before the refresh, so another event or resume with the same
        // state does not refresh again.
        if (confirmed) {
            wasSubscribed = DarkSkyApp.subscribed;

            refreshAfterSubscription();
        }
    }

    /**
     * Subclasses reload whatever depends on subscription state; called once per observed change.
     */
    public abstract void refreshAfterSubscription();

    /**
     * Appends place unless an equal GeoPlace is already stored, then rewrites the whole preference
     * as a set of cache strings; a duplicate leaves preferences untouched. A HashSet keeps no
     * order, and places with identical cache strings collapse into one entry.
     */
    public void addSearchedWidgetLocation(GeoPlace place) {
        ArrayList<GeoPlace> searchedWidgetLocations = AppPrefs.getSearchedWidgetLocations();
        if (!searchedWidgetLocations.contains(place)) {
            searchedWidgetLocations.add(place);

            Set<String> newSearchedWidgetLocations = new HashSet<>();
            for (GeoPlace p : searchedWidgetLocations) {
                newSearchedWidgetLocations.add(p.toCacheString());
            }

            AppPrefs.putStringSet("SearchedWidgetLocations",
                newSearchedWidgetLocations);
        }
    }

    public void setLightSystemUi(View decorView, boolean lightMode) {
        // Below API 23 nothing changes, and the navigation bar flag is touched only from API 27;
        // only the light-bar bits are set or cleared, other visibility flags are kept.
        if (Build.VERSION.SDK_INT >= 23) {
            int systemUiVisibility = decorView.getSystemUiVisibility();

            if (lightMode) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                if (Build.VERSION.SDK_INT >= 27) {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                if (Build.VERSION.SDK_INT >= 27) {
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }

            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

}
