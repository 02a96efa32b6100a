/*
 * Shows a welcome dialog whose window style and layout come from two ids passed through
 * newInstance. The dismiss button sends the parent pager to its first tab, and the learn-more
 * button opens the premium details screen; both log analytics and close the dialog. When the
 * layout has a next-hour graph and text, they are filled with a built-in example forecast.
 */
package net.bravidex.darksky.fragments;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.bravidex.darksky.MainActivity;
import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Forecast;
import net.bravidex.darksky.ui.NextHourGraphView;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.ExampleForecasts;

public class WelcomeDialog extends DialogFragment {

    int styleID, layoutID;

    /**
     * The ids travel in the argument Bundle so a recreated dialog can read them back in onCreate.
     */
    public static WelcomeDialog newInstance(int styleID, int layoutID) {
        WelcomeDialog f = new WelcomeDialog();

        // Supply style and layout as arguments.
        Bundle args = new Bundle();
        args.putInt("style", styleID);
        args.putInt("layout", layoutID);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        styleID = args.getInt("style");
        layoutID = args.getInt("layout");

        int style = 0, theme = 0;
        // The style id is taken as 1-based and cycles every six. For example, styleID 1 gives a
        // normal style with the default theme, and 5 gives a normal style with the Holo theme.
        switch((styleID - 1) % 6) {
            case 0:
                style = DialogFragment.STYLE_NORMAL;
                break;
            case 1:
                style = DialogFragment.STYLE_NO_TITLE;
                break;
            case 2:
                style = DialogFragment.STYLE_NO_FRAME;
                break;
            case 3:
                style = DialogFragment.STYLE_NO_INPUT;
                break;
            case 4:
                style = DialogFragment.STYLE_NORMAL;
                theme = android.R.style.Theme_Holo;
                break;
            case 5:
                style = DialogFragment.STYLE_NORMAL;
                theme = android.R.style.Theme_Holo_Light_Dialog;
                break;
            case 6:
                style = DialogFragment.STYLE_NO_TITLE;
                theme = android.R.style.Theme_Holo_Light;
                break;
            case 7:
                style = DialogFragment.STYLE_NO_FRAME;
                theme = android.R.style.Theme_Holo_Light_Panel;
                break;
            case 8:
                style = DialogFragment.STYLE_NORMAL;
                theme = android.R.style.Theme_Holo_Light;
                break;
        }

        // A theme of 0 leaves the dialog's default theme in place.
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(layoutID, container, false);

        Button noThanks = (Button)v.findViewById(R.id.welcomeDismiss);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(getParentFragment() instanceof PagerFragment)
                    ((PagerFragment)getParentFragment()).goToTab(0);
                Analytics.trackEvent("Welcome", "NotNow");

                // Closes in addition to switching tabs, whether or not the parent is a pager.
                dismiss();
            }
        });

        Button learnMore = (Button)v.findViewById(R.id.welcomeLearnMore);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.trackEvent("Welcome", "LearnMore");
                Analytics.trackEvent("PremiumDetails", "FromWelcome");

                dismiss();
                if(getActivity() != null)
                    ((MainActivity)getActivity()).goToPremiumDetails();
            }
        });

        final NextHourGraphView graphView = (NextHourGraphView)v.findViewById(R.id.welcomeGraph);
        final TextView nextHour = (TextView)v.findViewById(R.id.welcomeNextHourText);
        // Both views are optional in the layout; the example forecast is applied only when both
        // exist.
        if(graphView != null && nextHour != null)
            graphView.post(new Runnable() {
                @Override public void run() {
                    Forecast forecast = new Forecast(ExampleForecasts.nextHourExampleJson);
                    graphView.applyForecast(forecast);
                    nextHour.setText(forecast.nextHourText());
                }
            });

        Analytics.setScreen("Welcome Dialog");

        return v;
    }
}
