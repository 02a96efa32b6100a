/*
 * Welcome dialog fragment that must be built through newInstance, because onCreate reads the style
 * number and layout id from its arguments. onCreate maps the style number onto a dialog style and
 * theme. onCreateView inflates the given layout and wires its dismiss and learn-more buttons to
 * MainActivity and Analytics. It then fills an example next-hour graph and its caption once the
 * view has been posted.
 */
package net.bravidex.darksky;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeDialog extends DialogFragment
{	
	/**
	 * Stores the style number and the layout resource in the argument bundle, so they are restored
	 * along with the fragment.
	 */
	static WelcomeDialog newInstance(int numStyle, int layout)
	{
		WelcomeDialog f = new WelcomeDialog();

		Bundle args = new Bundle();
		args.putInt("style", numStyle);
		args.putInt("layout", layout);
		f.setArguments(args);

		return f;
	}
	
	int styleID, layoutID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		styleID = args.getInt("style");
		layoutID = args.getInt("layout");
		
        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        // Java's % keeps the sign of the left operand, so styleID 0 gives -1, which matches no
        // case and keeps STYLE_NORMAL. For example, styleID 3 gives 2, which selects
        // STYLE_NO_FRAME.
        switch ((styleID - 1) % 6)
		{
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
				break;
			case 5:
				style = DialogFragment.STYLE_NORMAL;
				break;
			case 6:
				style = DialogFragment.STYLE_NO_TITLE;
				break;
			case 7:
				style = DialogFragment.STYLE_NO_FRAME;
				break;
			case 8:
				style = DialogFragment.STYLE_NORMAL;
				break;
		}
		
        // A theme of 0 lets setStyle choose its default theme for the chosen style. For example,
        // styleID 5 gives 4, which selects Theme_Holo.
        switch ((styleID - 1) % 6)
        {
			case 4:
				theme = android.R.style.Theme_Holo;
				break;
			case 5:
				theme = android.R.style.Theme_Holo_Light_Dialog;
				break;
			case 6:
				theme = android.R.style.Theme_Holo_Light;
				break;
			case 7:
				theme = android.R.style.Theme_Holo_Light_Panel;
				break;
			case 8:
				theme = android.R.style.Theme_Holo_Light;
				break;
        }
        // setStyle must run here in onCreate, before the dialog is created, for the style and
        // theme to take effect.
        setStyle(style, theme);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated layout must contain welcomeDismiss, welcomeLearnMore, welcomeGraph and
		// welcomeNextHourText, since the lookups below use them directly.
		View v = inflater.inflate(layoutID, container, false);
		
		Button b = (Button)v.findViewById(R.id.welcomeDismiss);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Selects the first tab of the main screen before closing the dialog.
				MainActivity.tabLayout.getTabAt(0).select();
				Analytics.trackEvent("Welcome", "NotNow");
				
				dismiss();
			}
		});
		
		b = (Button)v.findViewById(R.id.welcomeLearnMore);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.trackEvent("Welcome", "LearnMore");
				Analytics.trackEvent("PremiumDetails", "FromWelcome");
				
				// The dialog is closed before moving to the premium details screen.
				dismiss();
				MainActivity.goToPremiumDetails();
			}
		});
		
		final ImageView graphView = (ImageView)v.findViewById(R.id.welcomeGraph);
		final NextHourGraph graph = new NextHourGraph(graphView, MainActivity.density);
		
		final TextView nextHour = (TextView)v.findViewById(R.id.welcomeNextHourText);
		
		if(graph != null && nextHour != null)
		{
			// The Runnable runs later on the UI thread, after the view is attached, so the graph
			// draws into a view that is already in the dialog.
			graphView.post(new Runnable()
			{
				public void run()
				{
					// showExampleData returns the sample forecast it drew, and that same forecast
					// supplies the caption text.
					Forecast forecast = graph.showExampleData();
					nextHour.setText(forecast.nextHourText());
				}
			});
		}
		
		Analytics.setScreen("Welcome Dialog");
		
		return v;
	}
}
