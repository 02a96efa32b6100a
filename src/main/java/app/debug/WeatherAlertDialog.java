/*
 * Dialog fragment that pages through weather alerts passed as a parcelable list under "alerts" in
 * its arguments. onCreateView sizes a ViewPager from the screen metrics and links tabs to it only
 * when there are two or more alerts. The inner adapter inflates one page per alert with title,
 * effective and expiry times, cleaned description and a more-info link. Tapping a page's container
 * dismisses the dialog through dismissSafely.
 */
package app.debug;

import app.data.forecast.WeatherAlert;
import app.util.UnitConverter;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.util.AppResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.bravidex.darksky.R;

public class WeatherAlertDialog extends SafeDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before onCreateDialog builds the dialog; STYLE_NO_TITLE drops the
        // title area while keeping the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_weather_alert, container, false);

        DisplayMetrics m = getResources().getDisplayMetrics();
        // Width is the smaller of AppResources.scaleByDensity(density, 400) and the screen width minus AppResources.scaleByDensity(density, 60).
        // Height is 65% of the screen: 2000 px gives 1300.
        int width = Math.min(AppResources.scaleByDensity(m.density, 400), m.widthPixels - AppResources.scaleByDensity(m.density, 60));
        int height = (int) (m.heightPixels * 0.65);

        // Missing arguments give an empty list; a missing key still yields null, which both the
        // adapter and the size check handle.
        ArrayList<WeatherAlert> alerts = getArguments() == null ?
            new ArrayList<>() :
            getArguments().getParcelableArrayList("alerts");

        AlertPagerAdapter adapter = new AlertPagerAdapter(inflater, alerts);

        ViewPager vp = view.findViewById(R.id.weather_alert_pager);
        vp.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        vp.setAdapter(adapter);
        // Gap between pages while swiping, scaled by screen density.
        vp.setPageMargin(AppResources.scaleByDensity(m.density, 20));

        // With zero or one alert the tab strip is not made visible or linked here.
        if (alerts != null && alerts.size() > 1) {
            TabLayout tabs = view.findViewById(R.id.weather_alert_tab_layout);
            tabs.setVisibility(View.VISIBLE);
            tabs.setupWithViewPager(vp, true);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            int style = R.style.DialogAnimation;
            // Applies the DialogAnimation style to the window's enter and exit; skipped if the
            // dialog has no window.
            window.getAttributes().windowAnimations = style;
        }

        return dialog;
    }

    /**
     * Non-static so pages can use the dialog's getString, getActivity and dismissSafely.
     */
    public class AlertPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        public final LayoutInflater inflater;
        public final ArrayList<WeatherAlert> alerts;

        public AlertPagerAdapter(LayoutInflater inflater, ArrayList<WeatherAlert> alerts) {
            // Null alerts become an empty list, so getCount returns 0 and no page is built.
            this.alerts = alerts == null ? new ArrayList<>() : alerts;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as the key, and
            // destroyItem removes that same view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = inflater.inflate(R.layout.layout_weather_alert_page, container, false);

            final WeatherAlert alert = alerts.get(position);

            TextView titleTv = layout.findViewById(R.id.alert_title);
            titleTv.setText(alert.title);
            // Chooses 24-hour or 12-hour with AM/PM, followed by time zone abbreviation, full
            // month name and day, in the default locale.
            String dateFormat = UnitConverter.use24HourClock ?
                "HH:mm zzz, MMMM d" :
                "h:mm a zzz, MMMM d";
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            TextView effectiveTv = layout.findViewById(R.id.alert_effective_date);
            String effective = formatter.format(new Date(alert.timeMillis));
            effectiveTv.setText(getString(R.string.alert_effective, effective));

            TextView endsTv = layout.findViewById(R.id.alert_expires_date);
            String expire = formatter.format(new Date(alert.expiresMillis));
            endsTv.setText(getString(R.string.alert_expires, expire));

            String description = alert.description;
            if (description != null) {
                // For alerts.weather.gov sources each asterisk gets a blank line before it, so
                // "A*B" becomes A, two newlines, then *B; afterwards at most one trailing newline
                // is removed.
                if (alert.uri.contains("alerts.weather.gov")) {
                    description = description.replace("*", "\n\n*");
                }
                if (description.endsWith("\n")) {
                    description = description.substring(0, description.length() - 1);
                }
            }

            TextView descriptionTv = layout.findViewById(R.id.alert_description);
            descriptionTv.setText(description);

            View moreInfoButton = layout.findViewById(R.id.alert_more_info);
            // The listener captures this page's alert, so the link opens that alert's uri.
            moreInfoButton.setOnClickListener(v -> AppResources.openUrl(getActivity(), alert.uri));

            layout.findViewById(R.id.alert_container).setOnClickListener(v-> dismissSafely());

            // A PagerAdapter must add the page to the container itself before returning it.
            container.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

}
