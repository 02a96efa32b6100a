/*
 * Builds and drives the notification settings screen: four fixed cards (next hour, severe alerts,
 * status-bar temperature, daily summary) followed by one card per custom rule loaded from the
 * database. The real content is inflated lazily by setupViews into an empty frame, only once the
 * fragment is visible. onDestroyView nulls every view field, so posted work and event callbacks
 * check for null first. Non-subscribers get a dimmed, disabled layout with a premium blurb.
 * Subscribers get toggles and threshold dialogs that write AppPrefs and then re-register the
 * device or reschedule jobs. While resumed, the fragment listens for preference changes and for
 * EventBus events that add, update or delete custom cards or refresh the location notice.
 */
package app.debug;

import app.cache.AppCache;
import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.cache.NotificationRule;
import app.data.BooleanHolder;
import app.data.ItemHolderB;
import app.data.ItemHolderC;
import app.data.LocationReading;
import app.data.PointListHolder;
import app.data.TileHolder;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.forecast.LocationForecastTask;
import app.forecast.NotificationRegisterTask;
import app.notify.WeatherNotifier;
import app.reveal.RevealParams;
import app.ui.timeline.SingleChoiceDialog;
import app.ui.timeline.TypefaceSpan;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.util.AppResources;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;
import net.bravidex.darksky.services.BackgroundJobService;
import net.bravidex.darksky.ui.NonClickableLinearLayout;
import net.bravidex.darksky.ui.NotificationCard;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationSettingsFragment
        extends androidx.fragment.app.Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, TabsFragment.ScrollToTopListener {
    /**
     * Bound only for non-subscribers in setupViews, and null otherwise.
     */
    public TextView premiumText;

    /**
     * Bound only for subscribers. The location notice methods return early while it or
     * locationErrorText is null.
     */
    public TextView locationText;
    public TextView locationErrorText;

    /**
     * The card fields are nullable because onDestroyView clears them and dialog and toggle
     * callbacks can run afterwards.
     */
    @Nullable
    public NotificationCard nextHourCard;
    @Nullable
    public NotificationCard severeAlertCard;
    @Nullable
    public NotificationCard stickyCard;

    public FloatingActionButton addButton;

    /**
     * Set once a card has been scrolled into view during the current layout transition;
     * CardTransitionListener clears it when a transition starts. Starts true, so nothing scrolls
     * before the first transition.
     */
    public boolean cardScrolledThisTransition = true;
    /**
     * True when the saved notification location is empty, meaning alerts follow the device.
     * onResume and onLocationChanged refresh the notice only in that case.
     */
    public boolean useCurrentLocation = false;


    @Nullable
    public ScrollView scrollView;
    @Nullable
    public NonClickableLinearLayout contentLayout;

    /**
     * Shows AppCache.lastMessage as a styled title plus details at 18sp, with a click that opens
     * the message link. With no message it falls back to the static blurb at the default size and
     * removes any click listener.
     */
    public final void updatePremiumText() {
        AppCache.Message message = AppCache.lastMessage;

        if (message == null) {
            premiumText.setText(R.string.alertsPremiumBlurb);
            premiumText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.default_text_size)
            );

            premiumText.setOnClickListener(null);
            return;
        }

        final Typeface mediumFont = AppResources.getTypeface(getContext(), 5);
        final Typeface regularFont = AppResources.getTypeface(getContext(), 3);

        final Spannable text;

        if (message.notificationsTitle.isEmpty()) {
            text = new SpannableString(message.notificationsTitle);
            text.setSpan(
                    new TypefaceSpan(regularFont),
                    0,
                    text.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
        } else {
            // The newline puts the details on their own line and belongs to the title range. For
            // example, the title "Rain" gives titleEnd 5, so the 1.1x size and medium font cover
            // "Rain\n" and the regular font covers index 5 to the end.
            String title = message.notificationsTitle + "\n";
            String details = message.notificationsMessage;

            final int titleEnd = title.length();
            final int detailsEnd = titleEnd + details.length();

            text = new SpannableString(title + details);

            text.setSpan(
                    new RelativeSizeSpan(1.1f),
                    0,
                    titleEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
            text.setSpan(
                    new TypefaceSpan(mediumFont),
                    0,
                    titleEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
            text.setSpan(
                    new TypefaceSpan(regularFont),
                    titleEnd,
                    detailsEnd,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
        }

        premiumText.setText(text);

        premiumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The link is read into a local here, so a later click opens this message's link even if
        // AppCache.lastMessage has changed by then.
        String url = message.link;
        premiumText.setOnClickListener(v -> AppResources.openUrl(getActivity(), url));

    }

    /**
     * Maps the stored threshold 10, 20 or 30 to dialog index 0, 1 or 2. Any other value, and the
     * default of 30 for a missing key, maps to 2. The threshold dialog writes (index + 1) * 10,
     * which is the inverse.
     */
    public final int getGovAlertThresholdIndex() {
        int threshold = AppPrefs.prefs.getInt("GovernmentAlertsThreshold", 30);
        switch (threshold) {
            case 10:
                return 0;
            case 20:
                return 1;
            case 30:
            default:
                return 2;
        }
    }

    /**
     * Shows "prefix + place", with only the place coloured, and then decides whether an error line
     * is needed. Does nothing without a context, for non-subscribers, or before the location views
     * are bound.
     */
    public final void updateLocationNotice() {
        Context context = getContext();
        if (context == null || !DarkSkyApp.subscribed) {
            return;
        }
        if (locationText == null || locationErrorText == null) {
            return;
        }

        GeoPlace location = AppPrefs.getNotificationLocation();
        // An empty saved place means the device's current location is used.
        useCurrentLocation = GeoPlace.isEmpty(location);

        String prefix = getString(R.string.notifications_location);
        String body = GeoPlace.isEmpty(location)
                ? getString(R.string.current_location_title)
                : location.name;
        Spannable spannable = new SpannableString(prefix + body);
        int color = ContextCompat.getColor(context, R.color.control);
        // The span starts at prefix.length(), so a 10-character prefix leaves indices 0 to 9
        // uncoloured and colours index 10 to the end.
        spannable.setSpan(new ForegroundColorSpan(color), prefix.length(), spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        locationText.setText(spannable);
        locationText.setVisibility(View.VISIBLE);

        if (useCurrentLocation) {
            LocationPermissions lp = new LocationPermissions(context);
            boolean locationEnabled = isLocationEnabled(context);
            // Permissions count only when location services are on, so a disabled setting always
            // reports the disabled error first.
            boolean hasPermission = locationEnabled && lp.hasRequiredPermissions(true);
            if (!hasPermission) {
                // Decision order: location off gives the disabled error. Location on but
                // lp.hasLocation() false gives the foreground-denied error. Otherwise the
                // background-denied error is shown.
                if (!locationEnabled) {
                    showLocationError(getString(R.string.notifications_location_error_disabled));
                } else if (!lp.hasLocation()) {
                    showLocationError(getString(R.string.notifications_location_error_denied_foreground));
                } else {
                    showLocationError(getString(R.string.notifications_location_error_denied_background));
                }
            } else if (AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts()) {
                LocationHelper helper = new LocationHelper(context);
                Pair<Double, Double> coordinates = helper.lastLocation;
                // Only a known last fix can be out of bounds. Without one, the error is hidden.
                boolean outsideRadarCoverage = helper.hasLastLocation
                        && !AppResources.isInBounds(((Double) coordinates.getFirst()).doubleValue(), ((Double) coordinates.getSecond()).doubleValue());
                if (outsideRadarCoverage) {
                    showLocationError(getString(R.string.notifications_location_error_radar_current_location));
                } else {
                    hideLocationError();
                }
            } else {
                hideLocationError();
            }
        } else {
            // For a fixed place, the error names only the text before the first comma. For
            // example, "Oslo, Norway" becomes "Oslo", and a null name becomes "".
            if ((AppPrefs.isNextHourAlerts() || AppPrefs.isGovernmentAlerts()) && !AppResources.isInBounds(location)) {
                showLocationError(getString(
                        R.string.notifications_location_error_radar_fixed_location,
                        location.name != null ? location.name.split(",", 2)[0] : ""
                ));
            } else {
                hideLocationError();
            }
        }
    }

    /**
     * Stores an empty place as null, meaning current location. When attached, it also refreshes
     * the sticky forecast if enabled, stamps LastDsNotifyTime, re-registers the device,
     * reschedules the forecast job and redraws the notice. When detached, only the preference is
     * written.
     */
    public final void saveLocation(GeoPlace newLocation) {
        AppPrefs.setNotificationLocation(GeoPlace.isEmpty(newLocation) ? null : newLocation);
        if (getActivity() != null) {
            if (AppPrefs.isStickyNotification()) {
                new LocationForecastTask(getActivity().getApplication(), "current").execute();
            }
            AppPrefs.putLong("LastDsNotifyTime", System.currentTimeMillis());
            NotificationRegisterTask.registerDevice(getActivity().getApplication(), AsyncTask.THREAD_POOL_EXECUTOR);
            BackgroundJobService.scheduleForecastJob(getActivity(), false);
            updateLocationNotice();
        }
    }

    /**
     * Expects locationErrorText to be bound. It is called from updateLocationNotice after that
     * method's null checks.
     */
    public final void showLocationError(String text) {
        locationErrorText.setText(text);
        locationErrorText.setVisibility(View.VISIBLE);
    }

    public final void hideLocationError() {
        locationErrorText.setVisibility(View.GONE);
    }

    /**
     * On API 28+ it asks LocationManager directly. On older APIs, or when no manager is returned,
     * it reads Secure.LOCATION_MODE, defaulting to OFF. Any exception counts as disabled.
     */
    private boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            Object service = context.getSystemService(Context.LOCATION_SERVICE);
            final LocationManager mgr = service instanceof LocationManager ? (LocationManager) service : null;
            if (mgr != null) {
                return mgr.isLocationEnabled();
            }
        }
        try {
            return Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Number of fixed children in contentLayout when it was bound. Custom cards occupy the indices
     * from here to the end.
     */
    public int initialChildCount;
    /**
     * Reset on each bind, so each new contentLayout gets exactly one CardTransitionListener.
     */
    public boolean transitionListenerAdded;
    /**
     * Appends one card per rule in list order, without sorting. The transition listener is
     * attached later, in a posted runnable.
     */
    public final void addCards(List<NotificationRule> customNotifications) {
        if (contentLayout != null) {
            // Custom cards follow the fixed children counted in initialChildCount when the
            // layout was bound.
            for (NotificationRule customNotification : customNotifications) {
                addCard(customNotification, contentLayout.getChildCount());
            }

            // The posted runnable may run after onDestroyView, hence the second null check.
            contentLayout.post(() -> {
                if (contentLayout != null) {
                    if (!transitionListenerAdded) {
                        transitionListenerAdded = true;
                        contentLayout.getLayoutTransition().addTransitionListener(
                                new CardTransitionListener(this)
                        );
                    }
                }
            });
        }
    }


    /**
     * Uses the application context so the registration and job scheduling are not tied to the
     * fragment. Does nothing when detached.
     */
    public final void refreshNotifications() {
        if (getContext() != null) {
            Context context = getContext().getApplicationContext();
            NotificationRegisterTask.registerDevice((Application) context, AsyncTask.THREAD_POOL_EXECUTOR);
            BackgroundJobService.scheduleForecastJob(context, false);
        }
    }


    /**
     * Registrations here are paired with the unregistrations in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Only current-location mode depends on live device state, so only that mode is redrawn on
        // resume.
        if (DarkSkyApp.subscribed && useCurrentLocation) {
            updateLocationNotice();
        }

        AppPrefs.prefs.registerOnSharedPreferenceChangeListener(this);

    }

    /*
     * Update the card texts and toggles when units or alert settings change
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored.
        switch (key) {
            case "Units": {
                if (contentLayout != null) {
                    // Casts every child from initialChildCount onward to NotificationCard. Only
                    // custom cards with a rule get their description rebuilt for the new units.
                    for (int i = initialChildCount; i < contentLayout.getChildCount(); i++) {
                        final NotificationCard card = (NotificationCard) contentLayout.getChildAt(i);

                        if (card.getCustomNotification() != null) {
                            String description =
                                    card.getCustomNotification().getDescription(getContext(), true);
                            card.setDescriptionText(description);
                        }
                    }
                }
                break;
            }
            case "NextHourAlerts": {
                // The radar-coverage error depends on this toggle, so the notice is redrawn.
                updateLocationNotice();
                if (nextHourCard != null) {
                    // Re-applies the stored state with the same listener that setupViews installs:
                    // write the preference, then refresh registration.
                    nextHourCard.setToggleChecked(
                            AppPrefs.isNextHourAlerts(),
                            (buttonView, isChecked) -> {
                                if (isChecked) {
                                    AppPrefs.putBoolean("NextHourAlerts", true);
                                    refreshNotifications();
                                } else {
                                    AppPrefs.putBoolean("NextHourAlerts", false);
                                    refreshNotifications();
                                }
                            }
                    );
                }
                break;
            }
            case "GovernmentAlerts": {
                if (severeAlertCard != null) {
                    severeAlertCard.setToggleChecked(
                            AppPrefs.isGovernmentAlerts(),
                            (buttonView, isChecked) -> {
                                if (isChecked) {
                                    AppPrefs.putBoolean("GovernmentAlerts", true);
                                    refreshNotifications();
                                } else {
                                    AppPrefs.putBoolean("GovernmentAlerts", false);
                                    refreshNotifications();
                                }
                            }
                    );
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppPrefs.prefs.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }


    /**
     * Drops every view reference. A new view is rebuilt by setupViews, which binds these fields
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scrollView = null;
        contentLayout = null;
        nextHourCard = null;
        stickyCard = null;
        severeAlertCard = null;
        addButton = null;
        locationText = null;
        locationErrorText = null;
        premiumText = null;
    }

    /**
     * Returns only an empty full-size frame. setupViews inflates the real layout into it later.
     * The container is assumed non-null.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final FrameLayout layout = new FrameLayout(container.getContext());
        layout.setId(R.id.fragment_notification_setting);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content is built now only if the page is already visible. Otherwise setUserVisibleHint
        // builds it.
        if (getUserVisibleHint()) {
            setupViews((ViewGroup) view);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setupViews returns false when the content already exists, or when there is no root or
        // activity. In that case subscribers only get a refreshed location notice.
        if (isVisibleToUser && !setupViews((ViewGroup) getView())) {
            if (DarkSkyApp.subscribed) {
                updateLocationNotice();
            }
        }
    }

    /**
     * Set when a highlight is requested before locationText exists. setupViews replays it after
     * binding.
     */
    public boolean pendingHighlight = false;
    /**
     * After a 350 ms delay, animates the background from 0xFFFFFF (zero alpha) to the theme
     * highlight colour. Each pass takes 400 ms, and repeat count 3 with REVERSE gives four passes,
     * about 1.6 s in all. BackgroundRestoreListener receives the original drawable.
     */
    public void highlightLocationText() {
        if (locationText != null) {
            pendingHighlight = false;
            locationText.postDelayed(() -> {
                if (locationText != null) {
                    Drawable background = locationText.getBackground();
                    int newColor = AppResources.getThemedColor(getContext(), R.attr.colorControlHighlight);
                    ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFFFFFF, newColor);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setRepeatCount(3);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setDuration(400);
                    animator.addUpdateListener(valueAnimator -> locationText.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));
                    animator.addListener(new BackgroundRestoreListener(this, background));
                    animator.start();
                }
            }, 350);
        } else {
            pendingHighlight = true;
        }
    }

    public final Rect hitRect = new Rect();
    public final Rect scrollBounds = new Rect();

    /**
     * Returns false without changes when there is no root or activity, or when the root already
     * has children, which makes repeat calls harmless. Non-subscribers return early, so location
     * views, the add button, toggles and custom cards are never bound for them.
     */
    public final boolean setupViews(final ViewGroup root) {
        if (root == null || getActivity() == null || root.getChildCount() > 0) {
            return false;
        }

        View contentView =
                LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.fragment_notification_setting, root, true);

        scrollView = contentView.findViewById(R.id.notifications_scroll_view);
        contentLayout = contentView.findViewById(R.id.notifications_content);
        // Children present before the first custom card are fixed cards. Every loop over custom
        // cards starts at this index, with or without rules.
        initialChildCount = contentLayout.getChildCount();
        transitionListenerAdded = false;

        final Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener((v) -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        nextHourCard = contentView.findViewById(R.id.notifications_next_hour_card);
        final String[] nextHourThresholds = getResources().getStringArray(R.array.next_hour_thresholds);
        // The next-hour threshold is stored 1-based. For example, stored 1 reads array index 0,
        // and the dialog writes index + 1.
        nextHourCard.setThreshold("nextHour", nextHourThresholds[AppPrefs.getNextHourThreshold() - 1]);

        final String[] stickyNotificationFormats =
                getResources().getStringArray(R.array.sticky_notification_formats);
        stickyCard = contentView.findViewById(R.id.notifications_temp_in_status_bar_card);
        // The sticky format is stored 0-based and used directly as the array index.
        stickyCard.setThreshold(
                "stickyNotificationFormat",
                stickyNotificationFormats[AppPrefs.getStickyNotificationFormat()]
        );


        NotificationCard dailySummaryCard = contentView.findViewById(R.id.notifications_daily_summary_card);

        final String[] governmentAlertThresholds = getResources().getStringArray(R.array.government_alert_thresholds);
        severeAlertCard = contentView.findViewById(R.id.notifications_severe_alert_card);
        severeAlertCard.setThreshold("govAlert", governmentAlertThresholds[getGovAlertThresholdIndex()]);

        if (!DarkSkyApp.subscribed) {
            premiumText = contentView.findViewById(R.id.notifications_try_premium);
            premiumText.setVisibility(View.VISIBLE);
            updatePremiumText();
            // The layout is dimmed to 30% and its clicks are disabled. The cards are also disabled
            // individually.
            contentLayout.setAlpha(0.3f);
            contentLayout.setClickEnabled(false);

            dailySummaryCard.setEnabled(false);
            severeAlertCard.setEnabled(false);
            nextHourCard.setEnabled(false);
            stickyCard.setEnabled(false);
            return true;
        }
        locationText = contentView.findViewById(R.id.notifications_location);
        locationText.setOnClickListener(v -> {
            if (getContext() == null) return;

            try {
                NotificationLocationDialog locationDialog = new NotificationLocationDialog();
                // The dialog's choice flows into saveLocation, which stores it and redraws the
                // notice.
                locationDialog.listener = NotificationSettingsFragment.this::saveLocation;
                locationDialog.show(getChildFragmentManager(), "NotificationLocationChooserFragment");
            } catch (IllegalStateException e) {
                // Ignored: the dialog can't be shown in the current fragment state
            }
        });

        locationErrorText = contentView.findViewById(R.id.notifications_location_error);
        updateLocationNotice();

        addButton = contentView.findViewById(R.id.notifications_add_new);
        addButton.setImageResource(R.drawable.vd_add_white);
        addButton.setOnClickListener((v) -> {
            if (getActivity() != null && isAdded() && getView() != null) {

                // The reveal origin is the button centre in parent coordinates. For example, x 900
                // and width 168 give cx 984.
                int cx = (int) (addButton.getX() + addButton.getWidth() / 2);
                int cy = (int) (addButton.getY() + addButton.getHeight() / 2);
                int w = getView().getWidth();
                int h = getView().getHeight();

                AppResources.openNotificationEditor(
                        getActivity(),
                        new RevealParams(cx, cy, w, h),
                        null
                );
            }
        });
        addButton.show();

        // The application context is shared by the background query and the toggle listeners
        // below.
        final Context context = contentView.getContext().getApplicationContext();
        // The database query runs off the main thread. Cards are posted to the UI thread only when
        // rules exist and the activity is still present, and addCards rechecks contentLayout.
        AppResources.backgroundExecutor().execute(() -> {
            final List<NotificationRule> customNotifications =
                    AppDatabase.getInstance(context)
                    .customNotificationDao()
                    .getAllScheduledAlarms();

            if (customNotifications.size() > 0 && getActivity() != null) {
                getActivity().runOnUiThread(() -> addCards(customNotifications));
            }
        });

        contentLayout.setClickEnabled(true);

        dailySummaryCard.setToggleChecked(
                AppPrefs.isDailySummary(),
                (buttonView, isChecked) -> {
                    AppPrefs.setDailySummary(isChecked);
                    // Each daily summary toggle reschedules the daily alarm from the new
                    // preference.
                    AlarmReceiver.scheduleDailyAlarm(context, false);
                }
        );
        dailySummaryCard.setupTimePreference("DailySummaryTime");

        if (severeAlertCard != null) {
            severeAlertCard.setToggleChecked(
                    AppPrefs.isGovernmentAlerts(),
                    (buttonView, isChecked) -> {
                        if (isChecked) {
                            AppPrefs.putBoolean("GovernmentAlerts", true);
                            refreshNotifications();
                        } else {
                            AppPrefs.putBoolean("GovernmentAlerts", false);
                            refreshNotifications();
                        }
                    }
            );
        }
        severeAlertCard.setThresholdOnClickListener((view) -> {
            final SingleChoiceDialog dialog = new SingleChoiceDialog(getContext());

            dialog.setSingleChoiceItems(getActivity(), governmentAlertThresholds, getGovAlertThresholdIndex(), (thresholdDialog, thresholdIndex) -> {
                // Index to threshold: 0 gives 10, 1 gives 20 and 2 gives 30.
                // getGovAlertThresholdIndex reads the value back the same way.
                AppPrefs.putInt("GovernmentAlertsThreshold", (thresholdIndex + 1) * 10);
                if (getActivity() != null) {
                    NotificationRegisterTask.registerDevice(getActivity().getApplication(), AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (severeAlertCard != null) {
                    severeAlertCard.setThreshold("govAlert", governmentAlertThresholds[thresholdIndex]);
                }
                thresholdDialog.dismiss();
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setTitle(R.string.choose_threshold);
            dialog.show();
        });

        if (nextHourCard != null) {
            nextHourCard.setToggleChecked(
                    AppPrefs.isNextHourAlerts(),
                    (buttonView, isChecked) -> {
                        if (isChecked) {
                            AppPrefs.putBoolean("NextHourAlerts", true);
                            refreshNotifications();
                        } else {
                            AppPrefs.putBoolean("NextHourAlerts", false);
                            refreshNotifications();
                        }
                    }
            );
        }

        nextHourCard.setThresholdOnClickListener((view) -> {
            final SingleChoiceDialog dialog = new SingleChoiceDialog(getContext());

            dialog.setSingleChoiceItems(getActivity(), nextHourThresholds, AppPrefs.getNextHourThreshold() - 1, (thresholdDialog, thresholdIndex) -> {
                // Stored 1-based to match AppPrefs.getNextHourThreshold() - 1 used above.
                AppPrefs.putInt("NextHourThreshold", thresholdIndex + 1);
                if (getActivity() != null) {
                    NotificationRegisterTask.registerDevice(getActivity().getApplication(), AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (nextHourCard != null) {
                    nextHourCard.setThreshold("nextHour", nextHourThresholds[thresholdIndex]);
                }
                thresholdDialog.dismiss();
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setTitle(R.string.choose_threshold);
            dialog.show();
        });

        stickyCard.setToggleChecked(
                AppPrefs.isStickyNotification(),
                (buttonView, isChecked) -> {
                    // Turning it on fetches the current forecast; turning it off cancels the
                    // notification. Both reschedule the forecast job.
                    AppPrefs.putBoolean("StickyNotification", isChecked);
                    if (isChecked) {
                        new LocationForecastTask((Application) context, "current").execute();
                    } else {
                        WeatherNotifier.cancelStickyNotification(getContext());
                    }
                    BackgroundJobService.scheduleForecastJob(context, false);
                }
        );

        stickyCard.setThresholdOnClickListener((view) -> {
            final SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(getContext());

            singleChoiceDialog.setSingleChoiceItems(getActivity(), stickyNotificationFormats, AppPrefs.getStickyNotificationFormat(), (formatDialog, format) -> {
                // Picking the already stored format only dismisses the dialog.
                if (getActivity() != null && format != AppPrefs.getStickyNotificationFormat()) {
                    AppPrefs.putInt("StickyNotificationFormat", format);
                    if (AppPrefs.isStickyNotification()) {
                        new LocationForecastTask(getActivity().getApplication(), "current").execute();
                    }
                    if (stickyCard != null) {
                        stickyCard.setThreshold("stickyNotificationFormat", stickyNotificationFormats[format]);
                    }
                }
                formatDialog.dismiss();
            });
            singleChoiceDialog.setNegativeButton(android.R.string.cancel, null);
            singleChoiceDialog.setTitle(R.string.choose_format);
            singleChoiceDialog.show();
        });

        // Replays a highlight requested before locationText existed, using the same animation as
        // highlightLocationText.
        if (pendingHighlight) {
            pendingHighlight = false;
            locationText.postDelayed(() -> {
                if (locationText != null) {
                    Drawable background = locationText.getBackground();
                    int newColor = AppResources.getThemedColor(getContext(), R.attr.colorControlHighlight);
                    ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFFFFFF, newColor);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setRepeatCount(3);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setDuration(400);
                    animator.addUpdateListener(valueAnimator -> locationText.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));
                    animator.addListener(new BackgroundRestoreListener(this, background));
                    animator.start();
                }
            }, 350);
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdded(PointListHolder pointListHolder) {
        // Bulk add: the rules are appended at the end in list order. Non-subscribers and empty
        // lists are ignored.
        if (!DarkSkyApp.subscribed || AppResources.isEmpty(pointListHolder.items)) {
            return;
        }

        addCards(pointListHolder.items);
    }

    /**
     * Requires contentLayout to be non-null, which every caller checks. The card gets 5dp margins
     * on each side and is inserted at position.
     */
    public final void addCard(NotificationRule newRule, int position) {
        NotificationCard card = new NotificationCard(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margins = AppResources.dpToPx(card.getContext(), 5);
        layoutParams.setMargins(margins, margins, margins, margins);
        card.setLayoutParams(layoutParams);
        card.setupCustomNotification(newRule);
        card.setOnClickListener((c) -> {
            if (getActivity() == null || !isAdded() || getView() == null) return;

            NotificationCard cardClicked = (NotificationCard) c;

            // The reveal origin is the last touch point, shifted up by 25dp.
            int actionbarHeight = AppResources.dpToPx((Context) getActivity(), 25);

            int cx = (int) cardClicked.getLastTouchX();
            int cy = (int) cardClicked.getLastTouchY() - actionbarHeight;
            int w = getView().getWidth();
            int h = getView().getHeight();

            AppResources.openNotificationEditor(
                getActivity(),
                new RevealParams(cx, cy, w, h),
                cardClicked.getCustomNotification().copy()
            );
        });
        contentLayout.addView(card, position);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdded(ItemHolderB itemHolderB) {
        // Inserts a single new rule in time order among the custom cards.
        if (!DarkSkyApp.subscribed || scrollView == null || contentLayout == null) {
            return;
        }

        // Overscroll is disabled during the insertion and restored after 1000 ms.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int insertAt = contentLayout.getChildCount();
        NotificationRule newRule = itemHolderB.item;

        for (int i = initialChildCount; i < contentLayout.getChildCount(); i++) {
            NotificationCard currentCard =
                    (NotificationCard) contentLayout.getChildAt(i);
            NotificationRule rule = currentCard.getCustomNotification();

            // Stops at the first card with a later time. For example, with cards at 07:00 and
            // 09:30, a new 08:15 rule goes before 09:30. A rule with an equal time goes after the
            // existing card, and the latest time goes at the end.
            if (rule.alert.hour > newRule.alert.hour
                    || (Objects.equals(rule.alert.hour, newRule.alert.hour)
                    && rule.alert.minute > newRule.alert.minute)) {
                insertAt = i;
                break;
            }
        }

        addCard(newRule, insertAt);

        new Handler().postDelayed(() -> {
            if (scrollView != null) {
                scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            }
        }, 1000);
    }

    /**
     * Replaces the rule on the first custom card whose alert id matches. Other cards are
     * untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdated(TileHolder tileHolder) {
        if (!DarkSkyApp.subscribed || contentLayout == null) {
            return;
        }

        NotificationRule newRule = tileHolder.item;

        for (int i = initialChildCount; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof NotificationCard) {
                NotificationCard currentCard =
                        (NotificationCard) contentLayout.getChildAt(i);
                NotificationRule oldRule = currentCard.getCustomNotification();
                if (Objects.equals(newRule.alert.id, oldRule.alert.id)) {
                    if (!Objects.equals(
                            newRule.getFirstCondition().metric,
                            currentCard.getCustomNotification().getFirstCondition().metric
                    )) {
                    }
                    currentCard.setupCustomNotification(newRule);
                    break;
                }
            }
        }
    }

    /**
     * Removes the custom card whose alert id matches the deleted rule.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleted(ItemHolderC itemHolderC) {
        if (!DarkSkyApp.subscribed || contentLayout == null) {
            return;
        }

        NotificationRule rule = itemHolderC.item;
        for (int i = initialChildCount; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof NotificationCard) {
                NotificationCard currentCard =
                        (NotificationCard) contentLayout.getChildAt(i);
                NotificationRule currentRule = currentCard.getCustomNotification();
                if (Objects.equals(rule.alert.id, currentRule.alert.id)) {
                    contentLayout.removeViewAt(i);
                }
            }
        }
    }

    @Override
    public void scrollToTop() {
        // Copied to a local so the posted lambda still holds the view after onDestroyView nulls
        // the field.
        ScrollView view = scrollView;
        if (view != null) {
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            view.post(() -> AppResources.scrollToTop(view));
        }
    }

    /**
     * Only cached readings redraw the notice, and only in current-location mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(LocationReading reading) {
        if (DarkSkyApp.subscribed && useCurrentLocation && reading.cached) {
            updateLocationNotice();
        }
    }

    /**
     * Refreshes the premium blurb only while it is shown to a non-subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTextEvent(BooleanHolder holder) {
        if (!DarkSkyApp.subscribed && premiumText != null && premiumText.getVisibility() == View.VISIBLE)
            updatePremiumText();
    }
}
