/*
 * Shows the forecast for one place inside a pull-to-refresh page and loads it with
 * ForecastLoadTask. setLocation fills the page at once from the static shownForecasts map.
 * loadForecast starts one background load at a time, guarded by the loading flag. onForecastLoaded
 * caches and shows a good result, or falls back to the error view or a toast. showForecast binds
 * every section and rebuilds the day rows, which expand one at a time through lastOpenDay.
 * setVisibleState ties EventBus registration and the next-hour animation to visibility, so a units
 * change reloads only pages that are subscribed.
 */
package app.ui.timeline;

import app.api.WeatherApi;
import app.data.UnitsChangedEvent;
import app.data.forecast.DataPoint;
import app.data.forecast.GeoPlace;
import app.data.forecast.WeatherAlert;
import app.data.forecast.WeatherForecast;
import app.debug.WeatherAlertDialog;
import app.forecast.ForecastLoadTask;
import app.util.AppResources;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.bravidex.common.ui.NextHourGraphView;
import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.CurrentConditionsHeaderView;
import net.bravidex.darksky.ui.ExpandableDaySectionView;
import net.bravidex.darksky.ui.ListenerScrollView;
import net.bravidex.darksky.ui.TimelineView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One page of the forecast tab: a saved place's current conditions, next hour, timeline and week,
 * with pull to refresh. Forecasts last shown are kept by cache key, so a rebuilt page shows one at
 * once until its own load returns.
 */
public class ForecastView extends PullToRefreshLayout implements PullToRefreshLayout.OnRefreshListener,
        ForecastLoadTask.ForecastLoadListener, ListenerScrollView.ScrollViewListener {
    /**
     * The map is static and keyed by getCacheKey, so every page in the process shares it. Entries
     * are only ever added or overwritten here, never removed.
     */
    public static final HashMap<String, WeatherForecast> shownForecasts = new HashMap<>();

    public interface OffsetListener {
        void onOffsetChanged(int position, float offset);
    }

    public GeoPlace location;
    /**
     * Derived from location in setLocation; this page's results are stored in shownForecasts under
     * this key.
     */
    public String cacheKey;
    /**
     * The forecast on screen, null until one is shown. Whether it is null decides between the full
     * error view and a toast when a load fails.
     */
    public WeatherForecast forecast;
    public View progressBar;
    public TextView addressView;
    public ListenerScrollView scrollView;
    public LinearLayout content;
    public ErrorView errorView;
    public TextView promptView, alertView, summaryView, nextHourSummaryView, hourlySummaryView, dailySummaryView;
    public CurrentConditionsHeaderView currentView;
    public NextHourGraphView nextHourView;
    public TimelineView timelineView;
    public LinearLayout daysView;
    /**
     * The one expanded day row, or null. It is used to close that row before another opens, and is
     * reset whenever the rows are rebuilt.
     */
    public ExpandableDaySectionView lastOpenDay;
    public OffsetListener offsetListener;
    public int position;
    /**
     * The layout's own top padding, saved so setHeaderOffset adds the tab margin to it instead of
     * stacking margins on repeated calls.
     */
    public int contentPaddingTop;
    /**
     * True from the start of a load until onForecastLoaded; while it is set, further load requests
     * return at once.
     */
    public boolean loading;
    /**
     * Set after the first successful load, so becoming visible again does not reload the page.
     */
    public boolean loaded;

    public ForecastView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Runs once from the constructor. The layout is inflated into this view before any lookup, and
     * listeners are attached only after every view is found.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.forecast_view, this, true);
        scrollView = findViewById(R.id.forecast_scroll);
        scrollView.setScrollViewListener(this);
        content = findViewById(R.id.forecast_content);
        contentPaddingTop = content.getPaddingTop();
        addressView = findViewById(R.id.forecast_address);
        promptView = findViewById(R.id.forecast_prompt);
        alertView = findViewById(R.id.forecast_alert);
        currentView = findViewById(R.id.forecast_current);
        summaryView = findViewById(R.id.forecast_summary);
        nextHourSummaryView = findViewById(R.id.forecast_next_hour_summary);
        nextHourView = findViewById(R.id.forecast_next_hour_graph);
        hourlySummaryView = findViewById(R.id.forecast_hourly_summary);
        timelineView = findViewById(R.id.forecast_timeline);
        dailySummaryView = findViewById(R.id.forecast_daily_summary);
        daysView = findViewById(R.id.forecast_days);
        // The error view is added after the inflated content at full size, so it covers the page
        // when shown; it also supplies the progress bar.
        errorView = new ErrorView(context);
        addView(errorView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Try again uses reason 0, the same reason a pull to refresh uses.
        errorView.setTryAgainOnClickListener(v -> loadForecast(0));
        progressBar = errorView.progressBar;
        alertView.setOnClickListener(v -> showAlerts());
        currentView.setOnClickListener(v -> {
            // Taps are ignored until a forecast has been shown.
            if (forecast != null) AppResources.showHourDetails((Activity) getContext(), forecast, 0, 0);
        });
        setPullToRefreshHandler(this);
    }

    /** The second argument tells a saved place from one only shown; both load alike. */
    public void setLocation(GeoPlace location, boolean saved) {
        this.location = location;
        cacheKey = AppResources.getCacheKey(location);
        setAddress(location.name);
        // Only a forecast already shown under the same key is reused. With none, the page keeps
        // its current content until a load returns.
        WeatherForecast shown = shownForecasts.get(cacheKey);
        if (shown != null) showForecast(shown);
    }

    public GeoPlace getLocation() {
        return location;
    }

    public WeatherForecast getForecast() {
        return forecast;
    }

    public void setAddress(String address) {
        addressView.setText(address);
    }

    /** True when the page has already answered a refresh itself (see LocationForecastView). */
    public boolean isLoadBlocked() {
        return false;
    }

    /**
     * reason only ends up in the loader's tag as forecast/ plus the number. Pulls and retries pass
     * 0, and units changes pass 2.
     */
    public void loadForecast(int reason) {
        // Nothing starts while a load is running, when no place is set, or when isLoadBlocked says
        // the page has already answered.
        if (isLoadBlocked() || location == null || loading) {
            return;
        }
        if (!GeoPlace.isValid(location)) {
            showError(ErrorView.ErrorType.LOCATION_ERROR);
            return;
        }
        // The flag is set before the task starts, so calls that arrive while it runs return at
        // once.
        loading = true;
        setEndpoint(WeatherApi.baseUrl());
        // The task runs on the shared thread pool instead of AsyncTask's serial executor, so it
        // does not queue behind other tasks.
        new ForecastLoadTask((Application) getContext().getApplicationContext(), this, 1,
                location.latitude, location.longitude, 0, false, "forecast/" + reason)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onForecastLoaded(WeatherForecast result) {
        // The flag is cleared first so the next refresh can start whatever this result turns out
        // to be.
        loading = false;
        // finishRefresh learns whether any result came back, even one rejected just below for
        // lacking current conditions.
        finishRefresh(result != null);
        // A result without current conditions counts as a failure and is neither cached nor shown.
        if (result != null && result.currently != null) {
            shownForecasts.put(cacheKey, result);
            loaded = true;
            showForecast(result);
        } else if (forecast == null) {
            showError(ErrorView.ErrorType.FORECAST_ERROR);
        } else {
            Toast.makeText(getContext(), R.string.unable_to_get_forecast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout layout) {
        loadForecast(0);
        // loading is still false only if this call started nothing, so the indicator is stopped
        // here; otherwise onForecastLoaded stops it.
        if (!loading) {
            finishRefresh(false);
        }
    }

    public void showError(ErrorView.ErrorType type) {
        errorView.setErrorType(type);
        errorView.setVisibility(VISIBLE);
        errorView.showErrorText();
    }

    public void showForecast(WeatherForecast forecast) {
        this.forecast = forecast;
        errorView.setVisibility(GONE);
        // Requires forecast.currently. Every caller passes a forecast that has it, because
        // shownForecasts only receives such results.
        setLastUpdatedTimeText(forecast.currently.time);
        currentView.bindConditions(forecast);
        summaryView.setText(forecast.currently.summary);
        ArrayList<WeatherAlert> alerts = forecast.getActiveAlerts();
        // Only the first active alert's title is shown on the banner; a tap opens all of them.
        alertView.setVisibility(alerts.isEmpty() ? GONE : VISIBLE);
        if (!alerts.isEmpty()) {
            alertView.setText(alerts.get(0).title);
        }
        // Both next-hour views show only with 61 or more minute points, but they are bound either
        // way.
        boolean nextHour = AppResources.hasMinutelyData(forecast);
        nextHourSummaryView.setVisibility(nextHour ? VISIBLE : GONE);
        nextHourView.setVisibility(nextHour ? VISIBLE : GONE);
        nextHourSummaryView.setText(forecast.minutelySummary);
        nextHourView.setForecast(forecast);
        hourlySummaryView.setText(forecast.hourlySummary);
        timelineView.setForecast(forecast, false);
        dailySummaryView.setText(forecast.dailySummary);
        showDays(forecast);
    }

    public final void showDays(WeatherForecast forecast) {
        // The week's lowest rounded low and highest rounded high give every row one shared scale.
        // With no days, min stays Long.MAX_VALUE, but then no rows are built either.
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (DataPoint day : forecast.daily) {
            min = Math.min(min, Math.round(day.temperatureMin));
            max = Math.max(max, Math.round(day.temperatureMax));
        }
        TimeZone timeZone = TimeZone.getTimeZone(forecast.timezone);
        // Old rows are discarded below, so the remembered open row is dropped with them.
        lastOpenDay = null;
        daysView.removeAllViews();
        for (int i = 0; i < forecast.daily.length; i++) {
            ExpandableDaySectionView day = new ExpandableDaySectionView(getContext());
            daysView.addView(day);
            day.bindForecast(forecast.daily[i], timeZone, min, max, i);
            day.hideTimeline();
            day.setTimelineRange(getHeight(), 0);
            // Computed per row and captured by the click handler, so each header expands with its
            // own day's value.
            long time = forecast.daily[i].time / 1000;
            day.setHeaderOnClickListener(v -> toggleDay(day, time));
        }
    }

    public final void toggleDay(ExpandableDaySectionView day, long time) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // A second tap on an expanded row collapses it and clears lastOpenDay.
        if (day.isExpanded()) {
            day.collapse(duration);
            lastOpenDay = null;
            return;
        }
        // At most one row is open at a time: the previous one collapses before this one expands.
        closeLastOpenDay();
        lastOpenDay = day;
        // The row's offset within the scroll content is the top of daysView plus the row's top
        // inside it. The animator scrolls from the current position to that offset.
        int top = daysView.getTop() + day.getTop();
        // This reads the shown forecast's coordinates; rows exist only after showDays, which set
        // forecast first.
        day.expand(ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(), top), duration,
                forecast.latitude, forecast.longitude, time);
    }

    /**
     * Returns whether an open row was collapsed. It returns false when none is remembered, or when
     * the remembered row has already been collapsed by its own header.
     */
    public boolean closeLastOpenDay() {
        if (lastOpenDay == null || !lastOpenDay.isExpanded()) {
            return false;
        }
        lastOpenDay.collapse(getResources().getInteger(android.R.integer.config_shortAnimTime));
        lastOpenDay = null;
        return true;
    }

    public final void showAlerts() {
        if (forecast == null) {
            return;
        }
        Bundle args = new Bundle();
        // The dialog receives the whole active alert list, not just the title on the banner.
        args.putParcelableArrayList("alerts", forecast.getActiveAlerts());
        WeatherAlertDialog dialog = new WeatherAlertDialog();
        dialog.setArguments(args);
        AppResources.showFragment((Activity) getContext(), dialog, "WeatherAlertDialog");
    }

    public void performAlertClick() {
        // Clicks only a visible banner, so with no active alerts this does nothing.
        if (alertView.getVisibility() == VISIBLE) {
            alertView.performClick();
        }
    }

    public void setPromptText(String text) {
        promptView.setText(text);
        // Null or empty text hides the prompt line.
        promptView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** Only a visible page listens for events and animates its next hour. */
    public void setVisibleState(boolean visible, int reason) {
        EventBus bus = EventBus.getDefault();
        if (visible) {
            // Checked first because EventBus throws when the same subscriber registers twice.
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
            // A page that has never loaded successfully tries again every time it becomes visible.
            if (!loaded) {
                loadForecast(reason);
            }
            nextHourView.updateAnimation();
        } else {
            bus.unregister(this);
            nextHourView.stopAnimation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnitsChanged(UnitsChangedEvent event) {
        // Uses reason 2; like any load, it is skipped while another one is running.
        loadForecast(2);
    }

    public void setOffsetListener(OffsetListener listener, int position) {
        offsetListener = listener;
        this.position = position;
    }

    public int getToolbarScroll() {
        return scrollView.getScrollY();
    }

    @Override
    public void onScrollChanged2(ScrollView view, int x, int y, int oldx, int oldy) {
        if (offsetListener != null) {
            // Only the vertical scroll position is passed on, tagged with this page's index in the
            // tab.
            offsetListener.onOffsetChanged(position, y);
        }
    }

    /** Makes room under the tab strip when the tab has more than one page. */
    public void setHeaderOffset(boolean hasTabs) {
        // Always starts from the saved padding, so a later call with false removes the tab margin
        // again.
        content.setPadding(content.getPaddingLeft(), contentPaddingTop + (hasTabs
                ? getResources().getDimensionPixelSize(R.dimen.forecast_tab_indicator_margin) : 0),
                content.getPaddingRight(), content.getPaddingBottom());
    }

    public void scrollToTop() {
        AppResources.scrollToTop(scrollView);
    }

    public List<View> getSharableViews() {
        return Arrays.asList(addressView, currentView, summaryView, timelineView, daysView);
    }

    @Override
    protected boolean canScrollUp(int direction) {
        // The pull gesture waits until the inner scroll view can no longer scroll in that
        // direction.
        return scrollView.canScrollVertically(direction);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only height changes matter, because timeline rows and day row ranges are sized from the
        // page height.
        if (h != oldh) {
            // Posted to run after onSizeChanged returns; requestLayout at the end applies the new
            // row heights.
            post(() -> {
                timelineView.updateRowHeight(h, 0);
                if (forecast != null) {
                    // Rows are rebuilt only when there is forecast data to fill them.
                    timelineView.updateRows(false);
                }
                // Every existing day row gets the new height as its timeline range.
                for (int i = 0; i < daysView.getChildCount(); i++) {
                    ((ExpandableDaySectionView) daysView.getChildAt(i)).setTimelineRange(h, 0);
                }
                requestLayout();
            });
        }
    }
}
