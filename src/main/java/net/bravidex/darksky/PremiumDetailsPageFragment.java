/*
 * One page of the premium introduction, whose layout is chosen by the int stored under "index" in
 * its arguments. Page 0 also draws an example next-hour graph and the matching summary text once
 * the graph view has been laid out. Instances must come from newInstance, which supplies that
 * argument.
 */
package net.bravidex.darksky;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PremiumDetailsPageFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    private View rootView;
    private int mIndex;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PremiumDetailsPageFragment newInstance(int index) {
        PremiumDetailsPageFragment fragment = new PremiumDetailsPageFragment();
        Bundle args = new Bundle();
        args.putInt ("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public PremiumDetailsPageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This reads the key "index", not ARG_SECTION_NUMBER. getArguments is null unless the
        // fragment was made through newInstance.
        mIndex = getArguments().getInt("index");
        if (mIndex == 0) {

            rootView = inflater.inflate(
                    R.layout.premium_details_1, container, false);

            ImageView graphView = (ImageView) rootView.findViewById(R.id.premiumGraph);
            final NextHourGraph graph = new NextHourGraph(graphView,MainActivity.density);
            final TextView nextHour = (TextView) rootView.findViewById(R.id.premiumNextHourText);

            // Draw the graph and the text after it's sized
            graphView.post(new Runnable() {
                public void run() {
                    // The text comes from the same Forecast that the graph drew, so the label
                    // matches the example graph.
                    Forecast forecast = graph.showExampleData();
                    nextHour.setText(forecast.nextHourText());
                }});

        }
        else if (mIndex == 1) {

            rootView = inflater.inflate(
                    R.layout.premium_details_2, container, false);
        }
        else if (mIndex == 2) {

            rootView = inflater.inflate(
                    R.layout.premium_details_3, container, false);
        }
        else if (mIndex == 3) {

            rootView = inflater.inflate(
                    R.layout.premium_details_4, container, false);
        }

        // For an index other than 0 to 3 no layout is inflated, so rootView is still null here.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
