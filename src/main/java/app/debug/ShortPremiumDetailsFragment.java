/*
 * Shows a short premium details panel from AppCache.lastMessage. The message's two texts fill the
 * panel, tapping them opens the message link, and the close button triggers back navigation. While
 * resumed, a BooleanHolder event rebinds the panel from the latest cached message.
 */
package app.debug;

import app.cache.AppCache;
import app.data.BooleanHolder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppResources;

import java.util.HashMap;

import net.bravidex.darksky.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class ShortPremiumDetailsFragment extends ViewCacheFragment  {
    public HashMap viewCache6;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_short_premium_details, container, false);
        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                androidx.fragment.app.FragmentActivity activity = ShortPremiumDetailsFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        });
        this.bindDetails(rootView);
        return rootView;
    }

    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * No thread mode is set, so EventBus calls this on the posting thread. Because it touches
     * views, the event must be posted from the main thread.
     */
    @Subscribe
    public final void onUpdateTextEvent(BooleanHolder event) {
        // getView is null after the view is destroyed; bindDetails then does nothing.
        this.bindDetails(this.getView());
    }

    public final void bindDetails(View view) {
        AppCache.Message message = AppCache.lastMessage;
        // Without a cached message, the views keep whatever they last showed.
        if (message != null && view != null) {
            TextView top = view.findViewById(R.id.text_top);
            top.setText(message.widgetsTitle);
            TextView bottom = view.findViewById(R.id.text_bottom);
            bottom.setText(message.widgetsMessage);
            LinearLayout textContainer = view.findViewById(R.id.text_container);
            // The listener captures the message current at bind time; a later rebind replaces it.
            textContainer.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    AppResources.openUrl(ShortPremiumDetailsFragment.this.getActivity(), message.link);
                }
            });
        }

    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache6;
        if (cache != null) {
            cache.clear();
        }

    }

    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after the superclass has torn down the view.
        this.clearViewCache();
    }
}
