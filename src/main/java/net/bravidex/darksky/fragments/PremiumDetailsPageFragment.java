/*
 * Builds one page of the premium tour, chosen by an integer index that newInstance stores in the
 * fragment's arguments. Indexes 1 to 3 only inflate a static layout, while index 0 also fills a
 * next-hour graph and its summary text from a bundled example forecast. Any other index leaves the
 * returned view null.
 */
package net.bravidex.darksky.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.ui.NextHourGraphView;
import net.bravidex.darksky.util.ExampleForecasts;

public class PremiumDetailsPageFragment extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Create pages through this factory: onCreateView reads the index argument and needs the
     * arguments bundle to exist.
     */
    public static PremiumDetailsPageFragment newInstance(int index) {
        PremiumDetailsPageFragment fragment = new PremiumDetailsPageFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor lets the framework recreate the fragment; the index survives in the
     * arguments bundle.
     */
    public PremiumDetailsPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int index = getArguments().getInt("index");

        View rootView = null;

        if (index == 0) {
            rootView = inflater.inflate(R.layout.premium_details_1, container, false);
            final NextHourGraphView graphView = (NextHourGraphView) rootView.findViewById(R.id.premiumGraph);
            final TextView nextHour = (TextView) rootView.findViewById(R.id.premiumNextHourText);
            // Posted to the graph view so the forecast is applied after the view is attached, not
            // during inflation.
            graphView.post(new Runnable() {
                @Override
                public void run() {
                    // The example JSON is parsed again each time this page's view is created.
                    Forecast forecast = new Forecast(ExampleForecasts.nextHourExampleJson);
                    graphView.applyForecast(forecast);
                    nextHour.setText(forecast.nextHourText());
                }
            });
        } else if (index == 1) {
            rootView = inflater.inflate(R.layout.premium_details_2, container, false);
        } else if (index == 2) {
            rootView = inflater.inflate(R.layout.premium_details_3, container, false);
        } else if (index == 3) {
            rootView = inflater.inflate(R.layout.premium_details_4, container, false);
        }
        return rootView;
    }
}
