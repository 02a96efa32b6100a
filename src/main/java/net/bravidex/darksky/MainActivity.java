/*
 * Runs the main screen: it loads settings, display metrics and icons, shows a loading fragment,
 * and swaps fragments into one container view. Those fragments include the pager, settings,
 * search, current conditions, premium details and custom alerts. A LocationTracker reports
 * addresses and forecasts back here, and onForecastChanged stores each accepted forecast in a
 * static field and pushes it to the day and week fragments that the pager adapter records. While
 * the activity is resumed, a Handler loop starts a forecast refresh about once a minute once a
 * location is known, and it refetches a featured storm every eleven minutes through a background
 * task. Much of the state lives in public static fields, so static helpers and other classes can
 * reach the fragment manager, pager, forecast and settings after onCreate has filled them.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.map.MapActivityLocator;
import net.bravidex.darksky.fragments.DaySummaryFragment;
import net.bravidex.darksky.fragments.LoadingFragment;
import net.bravidex.darksky.fragments.MapActivityFragment;
import net.bravidex.darksky.fragments.PagerFragment;
import net.bravidex.darksky.fragments.PremiumDetailsFragment;
import net.bravidex.darksky.fragments.WeekFragment;
import app.debug.CurrentConditionsFragment;
import app.debug.ReportFragment;
import app.debug.SearchFragment;
import app.debug.SettingsFragment;

import net.bravidex.darksky.fragments.NotificationSettingFragment;
import net.bravidex.darksky.ui.NonSwipeableViewPager;
import net.bravidex.darksky.util.ServiceActions;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mousebird.maply.Point2d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActionBar.TabListener, Forecast.ForecastListener, MapActivityLocator, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static fields are shared by every instance and by the static helpers below. Several are
     * filled in onCreate, initSettingsAndUnits or the pager adapter, and the code null-checks
     * toolbarTitle, viewPager, daySummary and weekFragment before using them.
     */
    public static TextView toolbarTitle;
    public static TabLayout tabLayout;
    public static String title = "";
    /**
     * Set by AppSectionsPagerAdapter.getItem(0); onForecastChanged pushes each accepted forecast
     * into it when it is non-null.
     */
    public static DaySummaryFragment daySummary;
    public static String debugID;
    public static View toolbar;
    public static View map;
    public static View mapCurtain;
    public static View notificationsView;
    public static Fragment loadingFragment;
    public static Fragment reportFragment;
    public static Fragment alertsFragment;
    /**
     * Created in onCreate, then disposed and cleared in onDestroy; buyClick and onActivityResult
     * reach it through this static field.
     */
    public static SubscriptionInfo subscription;
    public static PagerFragment pagerFragment;
    /**
     * Holds the last forecast that passed the size check in onForecastChanged and is null until
     * then; getDisplayTimeZone and hasNextHourPrecip allow for that null.
     */
    public static Forecast currentForecast;
    public static LocationTracker locationTracker;
    public static MapActivityFragment mapFragment;
    public static WeekFragment weekFragment;
    public static String versionName = "";
    /**
     * Set to 0 by goToCurrentLocation and to 1 by goToInterestingStorm; this class writes no other
     * values.
     */
    public static int fixedLocation = 0;
    public static boolean disableGoogleAnalytics = false;
    /**
     * Set to false while loading() shows the loading fragment; closeLoading only sets it back to
     * true and changes no view.
     */
    public static boolean loadingComplete = false;
    /**
     * Read from Settings in initSettingsAndUnits; it gates AddNewCustom and is reported in the
     * daily analytics event.
     */
    public static boolean isPremium = false;
    /**
     * Filled by cacheDisplayMetrics, which also shows how the dp values are derived.
     */
    public static int pxHeight;
    public static int pxWidth;
    public static float dpHeight;
    public static float dpWidth;
    public static float density;
    /**
     * Holds the five icons set in onCreate; AppSectionsPagerAdapter.getCount relies on the same
     * count.
     */
    public static Drawable[] tabIcons;
    public static Drawable settingsIcon;

    public static DisplayMetrics displayMetrics;
    /**
     * Default shared preferences and one editor, both opened in initSettingsAndUnits; Settings is
     * initialized with the same preferences instance.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEdit;

    /**
     * First entry of the last storm feed that parsed. A failed fetch or parse leaves the previous
     * value, and goToInterestingStorm does nothing while this is null.
     */
    public static SavedLocation interestingStorm;

    /**
     * Fragment manager captured in onCreate, so static methods such as search and
     * goToPremiumDetails can begin transactions without an activity reference.
     */
    public static FragmentManager support;

    public static NonSwipeableViewPager viewPager;

    /**
     * Built in onCreate; its granted and denied flags decide when the tracker connects and whether
     * onForecastChanged may close loading.
     */
    public static DesiredPermission locationPermission;


    private static final String TAG = "MainActivity";
    private static final String TAG2 = "MainActivity";
    public static final String DEBUG_ID = "DebugID";
    /**
     * Request code passed to the Play services error dialog, so the dialog's result comes back
     * with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String ITEM_SKU = "darkskysubscriptiontest1";
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    /**
     * Created during field initialization on the activity's main thread, so mainLoop runs on that
     * thread.
     */
    Handler handler = new Handler();
    /**
     * 11 × 60 × 1000 = 660000 ms between storm fetches. FORECAST_INTERVAL is 60000 ms and the loop
     * ticks every 1111 ms, so each action starts on the first tick after its interval has passed,
     * up to about 1.1 s late.
     */
    private static final long STORM_INTERVAL = 11*60*1000;
    private static final long FORECAST_INTERVAL = 60*1000;
    private static final long LOOP_INTERVAL = 1111;
    /**
     * Epoch milliseconds at which the last forecast refresh and storm fetch started; the initial 0
     * lets the first check pass at once.
     */
    long forecastTime = 0;
    long stormTime = 0;
    /**
     * Periodic task posted on handler; startMainLoop and stopMainLoop tie its life to onResume and
     * onPause.
     */
    Runnable mainLoop = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            try
            {
                // forecastTime only advances when a refresh is started, so while there is no
                // location the refresh fires on the first tick after one becomes available.
                if (time - forecastTime > FORECAST_INTERVAL && locationTracker.haveLocation()) {
                    locationTracker.refreshForecast();
                    forecastTime = time;
                }
    
                // getInterestingStorm stamps stormTime itself, which resets this interval.
                if (time - stormTime > STORM_INTERVAL) {
                    getInterestingStorm();
                }
            }catch (Exception e){
                Log.e(TAG, "mainLoop: " + e);
            }
            finally {
                // Rescheduling in finally keeps the loop alive even when a tick throws; only
                // stopMainLoop ends it.
                handler.postDelayed(this, LOOP_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings load first, so Units and isPremium hold their stored values before the views
        // and tracker below are created.
        initSettingsAndUnits(this);
        initializeAvenir();
        cacheDisplayMetrics();
        Analytics.initialize(this);

        Settings.incrementAppOpenCount();

        MainActivity.support = getSupportFragmentManager();

        Drawable[] tabIconDrawables = {
                getResources().getDrawable(R.drawable.ic_today_black_24dp ),
                getResources().getDrawable(R.drawable.ic_view_day_black_24dp ),
                getResources().getDrawable(R.drawable.ic_place_black_24dp ),
                getResources().getDrawable(R.drawable.ic_notifications_black_24dp ),
                getResources().getDrawable(R.drawable.ic_create_black_24dp ),
        };

        Drawable settingsIconMain = getResources().getDrawable(R.drawable.ic_settings_black_24dp);

        MainActivity.settingsIcon = settingsIconMain;
        MainActivity.tabIcons = tabIconDrawables;
        // The explanation is kept on the object and logged by its constructor; the initial granted
        // value comes from a live system check.
        MainActivity.locationPermission = new DesiredPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, "Nimbus needs access to your location to provide hyperlocal weather forecasts.");
        // Passing null instead of savedInstanceState means no saved fragments are restored, so
        // each creation starts again from the loading fragment added below.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // May show a resolution dialog or finish the activity; setup still continues below in
        // either case.
        checkPlayServices();

        subscription = new SubscriptionInfo(this);

        MainActivity.locationTracker = new LocationTracker(this.getApplicationContext(),this);

        MainActivity.pagerFragment = new PagerFragment();
        MainActivity.loadingFragment = new LoadingFragment();
        // The loading fragment fills the container first; later transactions such as close swap in
        // the pager.
        loading();

        // First storm fetch; after this the main loop repeats it once STORM_INTERVAL has passed
        // since stormTime.
        getInterestingStorm();

        ServiceActions.action(getApplicationContext(), "initialize:start");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so the receiver, preference listener, tracker
        // connection and main loop are active only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        MainActivity.locationTracker.disconnect();
        Settings.prefs.unregisterOnSharedPreferenceChangeListener(this);
        stopMainLoop();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = null;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local variable shadows the static int fixedLocation. A stored saved location is
        // sent to the tracker before the device connection is attempted.
        SavedLocation fixedLocation = Settings.getFixedLocation();
        if (fixedLocation != null) {
            MainActivity.locationTracker.goToSavedLocation(fixedLocation);
        }
        // Re-reads the permission on each resume, which picks up a grant made in system settings,
        // and asks the user only while the permission is neither granted nor denied.
        locationPermission.ensurePermissionGranted();
        if (locationPermission.granted) {
            MainActivity.locationTracker.connect();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        Settings.prefs.registerOnSharedPreferenceChangeListener(this);

        // Settings decides whether the daily report is due; the event carries premium status and
        // the days since install.
        if (Settings.checkAnalyticsDaily()) {
                Analytics.trackEvent("PremiumUser", isPremium ? "True" : "False",
                        SubscriptionInfo.getDaysSinceInstall(this.getApplicationContext()));
        }

        startMainLoop();
    }

    private void startMainLoop() {
        // Removing the callback first prevents a second chain of ticks when onResume runs without
        // an onPause in between; the first tick comes 200 ms later.
        stopMainLoop();
        handler.postDelayed(mainLoop, 200);
    }
    private void stopMainLoop() {
        handler.removeCallbacks(mainLoop);
    }

    public void initializeAvenir() {
        AvenirText.initialize(getAssets());
    }
    public void cacheDisplayMetrics()
    {
        Resources res = getResources();
        displayMetrics = res.getDisplayMetrics();

        pxHeight = displayMetrics.heightPixels;
        pxWidth = displayMetrics.widthPixels;
        density = displayMetrics.density;

        // dpHeight subtracts 20 dp from the screen height. For example, 1920 px at density 3.0
        // gives 1920 / 3 − 20 = 620 dp, and a 1080 px width gives 360 dp.
        dpHeight = ((pxHeight / density) - 20);
        dpWidth = ((pxWidth / density));

        Log.d(TAG, "width=" + pxWidth + " height=" + pxHeight + " dpWidth=" + dpWidth + " dpHeight=" + dpHeight + " density=" + density + " xdpi=" + displayMetrics.xdpi + " ydpi=" + displayMetrics.ydpi);
    }
    @Override
    public void onBackPressed() {

        // Any exception from the default back handling falls back to closing the activity.
        try{
                super.onBackPressed();
        }catch (Exception e){
            finish();
        }
    }
    /**
     * Static so it can run with any Context; it fills prefs, prefsEdit, versionName, debugID, the
     * units and isPremium.
     */
    public static void initSettingsAndUnits(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEdit = prefs.edit();
        Settings.initialize(prefs);

        MainActivity.versionName = MainActivity.getVersionString(context);
        Settings.setVersion(MainActivity.versionName);
        MainActivity.debugID = Settings.getDebugID();
        logUser();

        Units.setUnits(Settings.getUnits());
        MainActivity.isPremium = Settings.getSubscribed();
    }
    /**
     * Returns true only on SUCCESS. A resolvable error shows the Play services dialog and returns
     * false; an unresolvable one finishes the activity and also returns false.
     */
    private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {

                Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.show();

            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    @Override
    public com.mousebird.maply.Point2d getDisplayLocation() {

        com.mousebird.maply.Point2d rval;

        // Point2d.FromDegrees takes longitude first. Without a location, a fixed coordinate pair
        // is returned, so the map always has a centre.
        if (MainActivity.locationTracker.haveLocation()) {
            rval = com.mousebird.maply.Point2d.FromDegrees(MainActivity.locationTracker.getLongitude(), MainActivity.locationTracker.getLatitude());
        } else {
            rval = com.mousebird.maply.Point2d.FromDegrees(-71.1310, 42.3290);
        }

        return rval;
    }


    @Override
    public java.util.TimeZone getDisplayTimeZone() {
        // Uses the forecast's zone id when there is one. TimeZone.getTimeZone yields GMT for an id
        // it does not recognise, and the device zone is used when there is no forecast or zone.
        String tz = currentForecast != null ? currentForecast.timezone() : null;
        return tz != null ? java.util.TimeZone.getTimeZone(tz) : java.util.TimeZone.getDefault();
    }

    @Override
    public boolean hasNextHourPrecip() {
        boolean precip = false;

        // Returns false when there is no forecast, and true when either nearby or next-hour
        // precipitation is flagged.
        if (MainActivity.currentForecast != null) {
            precip = MainActivity.currentForecast.isNearbyPrecip()
                        || MainActivity.currentForecast.isNextHourPrecip();
        }

        return precip;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try
        {
            // The subscription sees the result first, and only results it does not claim go to the
            // superclass. Exceptions, including a null subscription after onDestroy, are logged
            // and swallowed.
            if (!MainActivity.subscription.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception e){
            Log.e(TAG, "onActivityResult: " + e);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Maps each changed preference key to a service action string, so only the affected
        // background part is re-initialized; keys not listed here are ignored.
        switch (key) {
            case "CustomNotifications":
            case "NextHourAlerts":
            case "GovernmentAlerts":
            case "DoNotDisturb":
            case "DoNotDisturbStart":
            case "DoNotDisturbEnd":
            case "ReportPressure":
            case "NextHourThreshold":
                ServiceActions.action(getApplicationContext(), "initialize:notifications");
                break;
            case "StickyNotification":
                ServiceActions.action(getApplicationContext(), "initialize:sticky");
                break;
            case "WidgetTheme":
                ServiceActions.action(getApplicationContext(), "initialize:widget");
                break;
            case "DailySummary":
            case "DailySummaryTime":
                ServiceActions.action(getApplicationContext(), "initialize:alarms");
                break;
            case "Units":
                ServiceActions.action(getApplicationContext(), "initialize:units");
                break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tab position is used directly as the pager page index.
        viewPager.setCurrentItem(tab.getPosition());
    }
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }


    public void buyClick(View view)
    {
        MainActivity.subscription.purchase(this);
    }
    /**
     * Greys all three buttons with rgb(169,169,169) before setting the chosen one black, so
     * exactly one stays highlighted; this handler selects pager page 0.
     */
    public void goToMapTab(View view) {
        Button today = (Button)  findViewById(R.id.todayTab);
        Button map = (Button) findViewById(R.id.mapTab);
        Button week = (Button) findViewById(R.id.weekTab);


        today.setTextColor(Color.rgb(169,169,169));
        map.setTextColor(Color.rgb(169,169,169));
        week.setTextColor(Color.rgb(169,169,169));


        map.setTextColor(Color.BLACK);

        NonSwipeableViewPager pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setCurrentItem(0);



    }
    /**
     * Uses the same grey-then-black highlight as goToMapTab and selects pager page 2.
     */
    public void goToWeekTab(View view)
    {
        Button today = (Button)  findViewById(R.id.todayTab);
        Button map = (Button) findViewById(R.id.mapTab);
        Button week = (Button) findViewById(R.id.weekTab);

        today.setTextColor(Color.rgb(169,169,169));
        map.setTextColor(Color.rgb(169,169,169));
        week.setTextColor(Color.rgb(169,169,169));


        week.setTextColor(Color.BLACK);

        NonSwipeableViewPager pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setCurrentItem(2);
    }
    /**
     * Uses the same grey-then-black highlight as goToMapTab and selects pager page 1.
     */
    public void goToTodayTab(View view)
    {
        Button today = (Button)  findViewById(R.id.todayTab);
        Button map = (Button) findViewById(R.id.mapTab);
        Button week = (Button) findViewById(R.id.weekTab);

        today.setTextColor(Color.rgb(169,169,169));
        map.setTextColor(Color.rgb(169,169,169));
        week.setTextColor(Color.rgb(169,169,169));


        today.setTextColor(Color.BLACK);


        NonSwipeableViewPager pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setCurrentItem(1);


    }
    /**
     * Puts the shared pagerFragment back into the container with fades and pushes the change on
     * the back stack, so Back returns to the fragment it replaced.
     */
    public void close(View view)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                transaction.setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.container, MainActivity.pagerFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });
        t.start();

    }
    public void closeLoading()
    {
        MainActivity.loadingComplete = true;
    }
    /**
     * Uses no addToBackStack here, so Back does not return to the loading screen.
     */
    public void loading()
    {
        MainActivity.loadingComplete = false;

        Fragment newFragment = MainActivity.loadingFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.container, newFragment);
        transaction.commit();
    }
    /**
     * Pushes a fresh SettingsFragment on the back stack and resets the pager to page 0 when a
     * pager exists.
     */
    public void goToSettings(View view)
    {
        Fragment newFragment = new SettingsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.container, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }
    }
	/**
	 * Clears fixed-location mode, asks the tracker for the device position, and shows the loading
	 * fragment with no animation and no back-stack entry.
	 */
	public void goToCurrentLocation(View view)
    {
        MainActivity.fixedLocation = 0;
        MainActivity.locationTracker.goToCurrentLocation();
        Fragment newFragment = MainActivity.loadingFragment;
        FragmentTransaction transaction = MainActivity.support.beginTransaction();
        transaction.replace(R.id.container, newFragment);
        transaction.commit();
    }
    /**
     * Shows a new CurrentConditionsFragment on the back stack and logs the click event.
     */
    public void goToCurrent(View view)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment newFragment = new CurrentConditionsFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                transaction.setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.container, newFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });
        t.start();
        Analytics.trackEvent("GoToCurrentLocation","Click");
    }

    /**
     * Does nothing until a storm has been parsed; otherwise it sets fixed-location mode 1, moves
     * the tracker to the storm and shows loading.
     */
    public void goToInterestingStorm(View view)
    {
        if (MainActivity.interestingStorm != null) {
            MainActivity.fixedLocation = 1;
            MainActivity.locationTracker.goToSavedLocation(MainActivity.interestingStorm);
            Fragment newFragment = MainActivity.loadingFragment;
            FragmentTransaction transaction = MainActivity.support.beginTransaction();
            transaction.replace(R.id.container, newFragment);
            transaction.commit();
            Analytics.trackEvent("GoToInterestingStorm","Click");
        }
    }

    public void GoToWarning(View view)
    {
        try
        {
            // A missing forecast or alert throws here, as does a missing handler in startActivity;
            // the exception is only logged and no event is tracked.
            String url = MainActivity.currentForecast.getImportantAlert().uri();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            Analytics.trackEvent("GoToWarning","Click");
        } catch (Exception e)
        {
            Log.e("Main","goToWarning: " + e.toString());
        }
    }


    /**
     * The view-click form always pushes onto the back stack.
     */
    public void search (View view)
    {
        search(view, true);
    }
    public void search(boolean push)
    {
        search(null, push);
    }

    /**
     * Resets the pager to page 0 when one exists, then shows a new SearchFragment; push decides
     * whether Back can return. commitAllowingStateLoss lets the commit go through even after the
     * activity state has been saved, as can happen when this is called from the permission result.
     */
    public static void search(View view, boolean push)
    {
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Fragment newFragment = new SearchFragment();
                FragmentTransaction transaction = MainActivity.support.beginTransaction();
                transaction.setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.container, newFragment);
                if (push) {
                    transaction.addToBackStack(null);
                }
                transaction.commitAllowingStateLoss();
            }
        });
        t.start();
    }
    /**
     * Premium users get a new CustomAlertFragment on the back stack and have the launch-to-alerts
     * setting turned on; others are sent to the premium details for alerts.
     */
    public void AddNewCustom(View v)
    {
        if (isPremium)
        {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Fragment newFragment = new CustomAlertFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.setCustomAnimations(
                            android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.container, newFragment);
                    transaction.addToBackStack(null);

                    transaction.commit();
                    Settings.setLaunchToAlerts(true);
                }
            });
            t.start();
        } else
        {
            NotificationSettingFragment.showAlertsPremiumDetails();
        }
    }
    /**
     * A null address ends the loading state; any other address becomes the toolbar title when that
     * view exists.
     */
    @Override
    public void onAddressChanged(String addressLongString) {
                if (addressLongString == null) {
                    closeLoading();
                } else {
                    if (toolbarTitle != null) {
                        toolbarTitle.setText(addressLongString);
                    }
            }
        }
    @Override
    public void onForecastChanged(Forecast forecast) {

        Log.d(TAG, "onForecastChanged: " + forecast);
        // A forecast needs at least 7 daily and 24 hourly entries. Otherwise a toast is shown and
        // the previous currentForecast stays in place.
        if (forecast == null || forecast.dailyData.length < 7 || forecast.hourlyData.length < 24) {
            Toast.makeText(this, "Error retrieving forecast", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Not enough data in forecast");
            return;
        }

        MainActivity.currentForecast = forecast;
        try
        {
            // While the location prompt is still unanswered, the loading state is kept.
            if (!MainActivity.locationPermission.waitingForUser()) {
                closeLoading();
            }

            if (daySummary != null)
                daySummary.applyForecast(forecast);

            if (weekFragment != null)
                weekFragment.applyForecast(forecast);

            if (MainActivity.locationTracker.getAddress() != null && toolbarTitle != null) {
                toolbarTitle.setText(MainActivity.locationTracker.getAddress());
            }
            // In fixed-location mode, an accepted forecast also saves the tracker's address and
            // coordinates through Settings.addSavedLocation.
            if (MainActivity.locationTracker.fixedLocation) {
                Settings.addSavedLocation(MainActivity.locationTracker.getAddress(),
                        MainActivity.locationTracker.getLatitude(),
                        MainActivity.locationTracker.getLongitude());
            }
        }catch (Exception e){
            Log.e(TAG, "onForecastChanged: " + e.toString());
        }

    }

    /**
     * stormTime is set when the task is launched, not when it finishes, so a failed fetch is
     * retried only after the next STORM_INTERVAL.
     */
    private void getInterestingStorm(){
        (new GetInterestingStorm()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        stormTime = System.currentTimeMillis();
    }
    /**
     * Reads the feed on a pool thread in doInBackground and parses it on the main thread in
     * onPostExecute.
     */
    class GetInterestingStorm extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            URL js;
            try {
                js = new URL("http://storms.nimbus.example/interesting_storms.js");
                String str;
                String cont = "";

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(js.openStream()));
                while ((str = in.readLine()) != null) {
                    // readLine strips line endings, so the lines are joined into one string with
                    // no separators.
                    cont += str;
                }
                in.close();

                return cont;
            } catch (Exception e) {
                Log.e("Main", "GetInterestingStorm: " + e.toString());

                // Null marks a failure; onPostExecute then leaves interestingStorm as it was.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // Only the first element of the storms array is used. A missing key, an empty
                    // array or a wrong type throws and is logged, leaving the previous storm in
                    // place.
                    JSONObject jsonStorms = new JSONObject(result) ;
                    double stormLon = ((JSONArray)jsonStorms.get("storms")).getJSONObject(0).getDouble("longitude");
                    double stormLat = ((JSONArray)jsonStorms.get("storms")).getJSONObject(0).getDouble("latitude");
                    String stormAddress = ((JSONArray)jsonStorms.get("storms")).getJSONObject(0).getString("city");

                    MainActivity.interestingStorm = new SavedLocation(stormAddress, stormLat, stormLon);
                } catch (Exception e) {
                    Log.e("Main", "GetInterestingStorm: " + e.toString());
                }
            }

        }
    }
    /**
     * Serves the five pager pages and records each fragment it creates in a static field of
     * MainActivity.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each call builds a new fragment and stores it in a static field; this is how
            // onForecastChanged reaches the current day and week fragments.
            switch (i) {
                case 0:
                    MainActivity.daySummary = new DaySummaryFragment();
                    return MainActivity.daySummary;
                case 1:
                    MainActivity.weekFragment = new WeekFragment();
                    return MainActivity.weekFragment;
                case 2:
                    MainActivity.mapFragment = new MapActivityFragment();
                    return MainActivity.mapFragment;
                case 3:
                    MainActivity.alertsFragment = new NotificationSettingFragment();
                    return MainActivity.alertsFragment;
                case 4:
                    MainActivity.reportFragment = new ReportFragment();
                    return MainActivity.reportFragment;
                // Any other index returns whatever daySummary holds at that moment.
                default:
                    return MainActivity.daySummary;
            }
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and the five icons in tabIcons.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The label is 1-based: position 0 gives "Section 1".
            return "Section " + (position + 1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // Only the location permission is listed, and the loop stops at the first entry whose
        // requestCode matches.
        DesiredPermission[] desiredPermissions = {MainActivity.locationPermission};
        for (DesiredPermission desiredPermission : desiredPermissions) {
            if (requestCode == desiredPermission.requestCode) {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    desiredPermission.granted = true;
                    desiredPermission.denied = false;
                    MainActivity.locationTracker.connect();
                } else {
                    // permission denied
                    desiredPermission.granted = false;
                    desiredPermission.denied = true;
                    // With no known location, search opens without a back-stack entry so the user
                    // can pick a place instead.
                    if (!MainActivity.locationTracker.haveLocation()) {
                        MainActivity.search(null, false);
                    }
                }
                Log.d(TAG, "onRequestPermissionResult " + desiredPermission.permission + " " + desiredPermission.granted);
                break;
            }
        }
    }

    /**
     * Tracks one runtime permission in three states: granted, denied, or waiting when both flags
     * are false. Only onRequestPermissionsResult sets denied, while checkGranted refreshes granted
     * from the system.
     */
    public class DesiredPermission {
        public Activity activity;
        public String permission;
        public int requestCode;
        public boolean granted;
        public boolean denied;
        public String explanation;

        DesiredPermission(Activity activity, String permission, String explanation) {
            this.activity = activity;
            this.permission = permission;
            this.explanation = explanation;
            // Masking with 0xff keeps the code in the range 0..255; for example, a hash whose low
            // byte is 0x3c gives 60.
            this.requestCode = permission.hashCode() & 0xff;
            this.granted = this.checkGranted();
            this.denied = false;
            Log.d(TAG, "DesiredPermission " + this.granted + " " + this.permission + " " + this.explanation);
        }

        public boolean checkGranted(){
            return ContextCompat.checkSelfPermission(MainActivity.this.getApplicationContext(),
                    this.permission) ==
                PackageManager.PERMISSION_GRANTED;
        }
        /**
         * Returns true only while the user has neither granted nor denied the permission in this
         * session.
         */
        public boolean waitingForUser(){
            return !this.granted && !this.denied;
        }
        /**
         * Once denied is set, no further prompt is made. granted is still refreshed, so a grant
         * made elsewhere is picked up.
         */
        public void ensurePermissionGranted(){
            this.granted = this.checkGranted();
            if (this.waitingForUser()) {
                ActivityCompat.requestPermissions(this.activity,
                        new String[]{this.permission},
                        this.requestCode);
            }
        }
    }

    /**
     * Returns the package versionName, or an empty string if the lookup throws.
     */
    private static String getVersionString(Context context) {
        PackageInfo pInfo;
        String versionName = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            Log.e("Main", "getVersionString: " + e.toString());
        }
        return versionName;
    }
    public void privacyPolicy(View v)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the privacy page in the app that handles ACTION_VIEW for this URL.
        intent.setData(Uri.parse("http://nimbus.example/privacy/"));
        startActivity(intent);
    }
    /**
     * Builds a plain-text send intent addressed to the support mailbox, with versionName in the
     * subject, and lets the user choose the mail app.
     */
    public void emailSupport(View v) {

        Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts(
                "mailto","support@nimbus.example", null));
        intent.setType("text/plain");
        String[] sendEmailList = { "support@nimbus.example" };

        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                sendEmailList);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Nimbus Android " + versionName);
        startActivity(Intent.createChooser(intent, "Send Email"));
    }
    public void GoToSupport(View view){
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://nimbus.example/app/help/#android"));
            startActivity(i);
        } catch (Exception e)
        {
            Log.e("Main","GoToSupport: " + e.toString());
        }
    }



    /**
     * Shows the rating dialog under the tag "rate"; only the instance returned by newInstance is
     * shown.
     */
    public void rateMe(View v){
        RateMeDialog rateMeFragment = new RateMeDialog();
        rateMeFragment = RateMeDialog.newInstance(2);
        rateMeFragment.show(getSupportFragmentManager(), "rate");
    }

    /**
     * Marks the app as rated and records the time before opening the store listing, then logs
     * which button led here; the three rateApp handlers below pass their source labels.
     */
    public void rateApp(String how) {
        Settings.setRateMe();
        Settings.setLastRateTime(System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=net.bravidex.darksky"));
        startActivity(intent);
        Analytics.trackEvent("RateMe",how);
    }

    public void rateAppRateMe(View v){
        rateApp("RateMeDialog");
    }

    public void rateAppVersionSplash(View v){
        rateApp("VersionSplash");
    }

    public void rateAppBanner(View v){
        rateApp("TodayBanner");
    }

    /**
     * Maps a forecast icon name to its drawable. Unknown names log an error and fall back to the
     * fog icon, and a null name throws NullPointerException from the String switch.
     */
    public static int getIconResource(String icon) {
        switch (icon) {
            case "clear-day":
                return R.drawable.skyconclearday;
            case "clear-night":
                return R.drawable.skyconclearnight;
            case "rain":
                return R.drawable.skyconrain;
            case "snow":
                return R.drawable.skyconsnow;
            case "sleet":
                return R.drawable.skyconsleet;
            case "wind":
                return R.drawable.skyconwind;
            case "fog":
                return R.drawable.skyconfog;
            case "cloudy":
                return R.drawable.skyconcloudy;
            case "partly-cloudy-day":
                return R.drawable.skyconpartlycloudyday;
            case "partly-cloudy-night":
                return R.drawable.skyconpartlycloudynight;
            default:
                Log.e(TAG, "unknown icon: " + icon);
                return R.drawable.skyconfog;
        }
    }

    /**
     * White counterpart of getIconResource, with the same names, the same fog fallback and the
     * same null behaviour.
     */
    public static int getWhiteIconResource(String icon) {
        switch (icon) {
            case "clear-day":
                return R.drawable.skyconcleardaywhite;
            case "clear-night":
                return R.drawable.skyconclearnightwhite;
            case "rain":
                return R.drawable.skyconrainwhite;
            case "snow":
                return R.drawable.skyconsnowwhite;
            case "sleet":
                return R.drawable.skyconsleetwhite;
            case "wind":
                return R.drawable.skyconwindwhite;
            case "fog":
                return R.drawable.skyconfogwhite;
            case "cloudy":
                return R.drawable.skyconcloudywhite;
            case "partly-cloudy-day":
                return R.drawable.skyconpartlycloudydaywhite;
            case "partly-cloudy-night":
                return R.drawable.skyconpartlycloudynightwhite;
            default:
                Log.e(TAG, "unknown icon: " + icon);
                return R.drawable.skyconfogwhite;
        }
    }

    public void goToPremiumDetails(View view)
    {
        goToPremiumDetails();
    }
    /**
     * Static so it can be called without an activity reference; it uses support, pushes a
     * PremiumDetailsFragment on the back stack and resets the pager to page 0.
     */
    public static void goToPremiumDetails()
    {
        Fragment newFragment = new PremiumDetailsFragment();
        FragmentTransaction transaction = MainActivity.support.beginTransaction();
        transaction.setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.container, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }
    }
    /**
     * Returns true when the user has subscribed at some point but is not subscribed now; a user
     * who never subscribed gives false.
     */
    public static boolean canceledPremium()
    {
        return  Settings.getHaveSubscribed() && !Settings.getSubscribed();
    }

    private static void logUser() {
    }
}
