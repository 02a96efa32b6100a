/*
 * Shows a weather report form as one page of the tabbed pager. The user picks one of thirteen
 * condition tiles, can tick fog, lightning and hail, and submits. Submitting hands the choice, the
 * current forecast and a debug id to a ConditionWidgetTask and executes it. onCreateView returns
 * only an empty container, and buildReport inflates the real layout into it the first time the
 * page is visible, either from onViewCreated or from setUserVisibleHint. The forecast comes from a
 * sticky EventBus event while resumed and survives recreation in the saved state. When it arrives,
 * and after the first layout, the tile whose label matches the forecast summary is selected and
 * scrolled to the centre.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.DataHolder;
import app.data.forecast.LocationPermissions;
import app.data.forecast.WeatherForecast;
import app.forecast.ConditionWidgetTask;

import android.content.Context;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.util.AppResources;

import java.util.ArrayList;

import net.bravidex.darksky.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportFragment extends androidx.fragment.app.Fragment implements TabsFragment.ScrollToTopListener {

    /**
     * Set by buildReport and nulled in onDestroyView; scrollToTop checks it for null because the
     * layout may not be inflated yet.
     */
    public ScrollView reportScrollView;
    public HorizontalScrollView horizontalScroll;
    /**
     * The thirteen condition tiles in layout order; each is a ViewGroup whose child at index 1 is
     * a TextView with the label, which selectCondition and highlightForecastCondition read.
     */
    public ArrayList<View> conditionViews;
    /**
     * Latest forecast from the sticky DataHolder event or from saved state; null until one of them
     * supplies it.
     */
    public WeatherForecast forecast;
    /**
     * Label text of the chosen tile; null means no tile is chosen yet, and the submit handler then
     * refuses to send.
     */
    public String selectedCondition = null;
    /**
     * These three flags mirror the checkboxes through their change listeners and are not written
     * to the saved state.
     */
    public boolean fogSelected;
    public boolean lightningSelected;
    public boolean hailSelected;

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back, so a recreated fragment has a
        // forecast to highlight before a new event arrives.
        outState.putParcelable("forecast_arg", forecast);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before any view exists, so the first buildReport and its layout pass can
        // already highlight with it.
        if (savedInstanceState != null) {
            forecast = savedInstanceState.getParcelable("forecast_arg");
        }

        // Only an empty container is made here; buildReport fills it later, and its zero child
        // count is how buildReport knows the layout is still missing.
        FrameLayout view = new FrameLayout(container.getContext());
        // -1 is MATCH_PARENT, so the container fills its parent in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds now only if this page is already the visible one; other pages get built from
        // setUserVisibleHint when they are shown.
        if (getUserVisibleHint()) {
            buildReport((ViewGroup) view);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Registering delivers the latest sticky DataHolder at once on the main thread, then later
        // ones until onPause unregisters.
        EventBus.getDefault().register(this);
    }

    @Override public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCurrentLocationForecastUpdated(DataHolder holder) {
        // Before buildReport has run, conditionViews is null, so the highlight below does nothing
        // and the layout listener in buildReport applies it later.
        forecast = holder.data;
        highlightForecastCondition(forecast, conditionViews);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // getView() is null before onCreateView and after the view is destroyed; buildReport
            // returns on a null view and on a container that already has children, so repeated
            // visibility changes inflate only once.
            buildReport((ViewGroup) getView());
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        reportScrollView = null;
        horizontalScroll = null;
        // The list is emptied rather than nulled, so a highlight after the view is gone loops over
        // nothing; buildReport makes a fresh list next time.
        if (conditionViews != null) {
            conditionViews.clear();
        }
    }

    /**
     * Inflates the report layout into the empty container and wires the tiles, checkboxes and
     * submit button; it needs an attached activity and does its work only while the container is
     * empty.
     */
    public final void buildReport(ViewGroup view) {
        if (view == null || getActivity() == null) {
            return;
        }

        if (view.getChildCount() > 0) {
            // View layout has already been inflated
            return;
        }

        // With attachToRoot true, inflate adds the layout to view and returns view itself, so root
        // is the container and the lookups below search the new layout inside it.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_report, view, true);
        reportScrollView = root.findViewById(R.id.report_scroll_view);
        horizontalScroll = root.findViewById(R.id.horizontalScrollView);

        // Tiles are later matched by identity when clicked and by label text when highlighted, so
        // the list order only affects iteration.
        conditionViews = new ArrayList<>();
        conditionViews.add(root.findViewById(R.id.report_clear));
        conditionViews.add(root.findViewById(R.id.report_partly_cloudy));
        conditionViews.add(root.findViewById(R.id.report_mostly_cloudy));
        conditionViews.add(root.findViewById(R.id.report_overcast));
        conditionViews.add(root.findViewById(R.id.report_drizzle));
        conditionViews.add(root.findViewById(R.id.report_light_rain));
        conditionViews.add(root.findViewById(R.id.report_rain));
        conditionViews.add(root.findViewById(R.id.report_heavy_rain));
        conditionViews.add(root.findViewById(R.id.report_sleet));
        conditionViews.add(root.findViewById(R.id.report_flurries));
        conditionViews.add(root.findViewById(R.id.report_light_snow));
        conditionViews.add(root.findViewById(R.id.report_snow));
        conditionViews.add(root.findViewById(R.id.report_heavy_snow));

        // One shared listener: the tapped tile is selected and centred and every other tile is
        // deselected, so at most one tile shows as selected.
        final View.OnClickListener listener = v -> {
            for (View weatherView : conditionViews) {
                // Select the clicked view and unselect the other views
                if (v == weatherView) {
                    selectCondition(weatherView);

                    int viewLeft = weatherView.getLeft();
                    int halfImageWidth = weatherView.getWidth() / 2;
                    int halfScrollWidth = horizontalScroll.getWidth() / 2;
                    // Centres the tile in the scroller, e.g. a tile at left 600 and width 120 in a
                    // 400-wide scroller gives 600 + 60 - 200 = 460.
                    int scrollToX = (viewLeft + halfImageWidth) - halfScrollWidth;
                    horizontalScroll.smoothScrollTo(scrollToX, 0);

                } else {
                    weatherView.setSelected(false);
                }
            }
        };

        for (View weatherView : conditionViews) {
            weatherView.setOnClickListener(listener);
        }

        CheckBox lightningCheckBox = root.findViewById(R.id.lightning_checkbox);
        CheckBox fogCheckBox = root.findViewById(R.id.fog_checkbox);
        CheckBox hailCheckBox = root.findViewById(R.id.hail_checkbox);

        // Apply the app typeface to the checkboxes
        Typeface typeface = AppResources.getTypeface(getContext(), 3);
        lightningCheckBox.setTypeface(typeface);
        fogCheckBox.setTypeface(typeface);
        hailCheckBox.setTypeface(typeface);

        // Each listener only records its flag; the flags are read when the report is submitted.
        fogCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> fogSelected = isChecked);
        lightningCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> lightningSelected = isChecked);
        hailCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> hailSelected = isChecked);

        final Button submitButton = root.findViewById(R.id.submit_report_button);
        submitButton.setOnClickListener(v -> {
            Context context = getActivity();
            // Returns if the fragment has lost its activity or view, since the toasts and snackbar
            // below need them.
            if (context == null || getView() == null) {
                return;
            }

            // Check if the user selected a weather condition
            if (selectedCondition == null) {
                Toast.makeText(context, R.string.report_submit_error_select_condition, Toast.LENGTH_LONG).show();
                return;
            }

            // Check if user has location permissions
            LocationPermissions locationPermissions = new LocationPermissions(context);
            boolean locationEnabled;

            LocationManager manager = null;
            // LocationManager.isLocationEnabled exists from API 28; below that, or when no
            // LocationManager is returned, the LOCATION_MODE secure setting is read instead.
            if (Build.VERSION.SDK_INT >= 28) {
                Object service = context.getSystemService(Context.LOCATION_SERVICE);
                manager = (service instanceof LocationManager) ? (LocationManager) service : null;
            }

            if (manager == null) {
                locationEnabled = false;
                try {
                    // A missing setting reads as 0, which equals LOCATION_MODE_OFF, and any
                    // exception leaves locationEnabled false, so both cases block submission.
                    locationEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Exception ignored) { }
            } else {
                locationEnabled = manager.isLocationEnabled();
            }

            // Location must be switched on and LocationPermissions must report the required
            // permissions; if either fails, a toast is shown and nothing is sent.
            if (!locationEnabled || !locationPermissions.hasRequiredPermissions(false)) {
                Toast.makeText(context, R.string.report_submit_error_enable_location, Toast.LENGTH_LONG).show();
                return;
            }

            // A duration of 0 is Snackbar.LENGTH_LONG.
            BaseTransientBottomBar snackbar = Snackbar.make(getView(), R.string.report_thanks, 0);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            if (textView != null) {
                // -1 is the ARGB value 0xFFFFFFFF, opaque white; the text view is looked up by the
                // Material snackbar_text id and is skipped if absent.
                textView.setTextColor(-1);
            }
            snackbar.show();

            // The task is built from the forecast, so without a valid one nothing is started.
            if (!AppResources.isValid(forecast)) {
                return;
            }

            // The task gets the forecast, the chosen label, the three flags and the stored debug
            // id, and execute starts it.
            new ConditionWidgetTask(
                    forecast,
                    selectedCondition,
                    fogSelected,
                    lightningSelected,
                    hailSelected,
                    AppPrefs.getDebugId(context)

            ).execute();
        });

        // Run once, after the first layout
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Tile positions and widths are zero until layout, and the centring arithmetic in
                // highlightForecastCondition needs the real values.
                view.removeOnLayoutChangeListener(this);
                if (getActivity() == null || getView() == null) {
                    return;
                }

                // Covers a forecast that arrived before the layout existed, when the event handler
                // had no tiles to highlight.
                highlightForecastCondition(forecast, conditionViews);
            }
        });
    }

    /**
     * Highlight matching weather icons.
     *
     * @param forecast The current location forecast.
     * @param conditionViews The list of views that are clickable on in the report layout.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    public final void highlightForecastCondition(WeatherForecast forecast, ArrayList<View> conditionViews) {
        // Try to highlight the condition matching the forecast
        try {
            // Returns early when AppResources.hasCurrently rejects the forecast, leaving any
            // current selection as it is; any exception in this block, such as a null summary or
            // scroller, ends highlighting silently.
            if (!AppResources.hasCurrently(forecast)) return;

            // Matching compares whole strings ignoring case, e.g. summary "Light Rain" matches a
            // tile labelled "light rain", but "Light Rain and Wind" matches no tile, and then
            // every tile is deselected.
            String forecastSummary = forecast.currently.summary.toLowerCase();
            if (conditionViews == null) return;

            for (View weatherView : conditionViews) {
                // Select the weather condition matching the forecast and unselect the other conditions
                String condition = ((TextView)((ViewGroup) weatherView).getChildAt(1)).getText().toString();

                if (condition.toLowerCase().equals(forecastSummary)) {
                    // The matching tile becomes the chosen condition exactly as if the user had
                    // tapped it.
                    selectCondition(weatherView);

                    // Scroll weather icons to position the selected view in the center
                    int viewLeft = weatherView.getLeft();
                    int halfImageWidth = weatherView.getWidth() / 2;
                    // Same centring arithmetic as the click listener in buildReport.
                    int halfScrollWidth = horizontalScroll.getWidth() / 2;
                    int scrollToX = (viewLeft + halfImageWidth) - halfScrollWidth;
                    horizontalScroll.smoothScrollTo(scrollToX, 0);

                } else {
                    weatherView.setSelected(false);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the tile's label as the chosen condition and marks the tile selected; it does not
     * deselect other tiles, so both callers do that in the same loop.
     */
    public final void selectCondition(View view) {
        selectedCondition = ((TextView)((ViewGroup) view).getChildAt(1)).getText().toString();
        view.setSelected(true);
    }

    @Override
    public void scrollToTop() {
        // The posted lambda captures this local, so nulling the field in onDestroyView does not
        // affect a scroll already queued.
        ScrollView scrollView = reportScrollView;
        if (scrollView != null) {
            // Turns off the overscroll effect before the scroll; the mode is not set back
            // afterwards.
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Posting runs the scroll later on the view's UI queue rather than during the tab
            // event.
            scrollView.post(() -> AppResources.scrollToTop(scrollView));
        }
    }
}
