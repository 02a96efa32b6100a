/*
 * Runs the location search screen: a toolbar that opens the Places autocomplete overlay, buttons
 * for the current location and an interesting storm, and a list of saved locations taken from
 * Settings. The autocomplete is started from the host activity, so its result reaches the
 * activity's onActivityResult and not this fragment. Tapping a saved row opens it through the host
 * DarkSky activity, while its delete icon removes the entry from the list and from Settings and
 * shows a snackbar whose undo puts it back at the same position. onDestroyView nulls the list, the
 * adapter and the snackbar, so later row clicks and undo taps skip the steps that use them.
 */
package net.bravidex.darksky.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.SavedLocation;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.util.Analytics;
import net.bravidex.darksky.util.DarkSkyUtil;

public class SearchFragment extends Fragment {
    public static final String TAG = "SearchFragment";
    /**
     * The host activity must match this code in its onActivityResult to pick up the chosen place.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private RecyclerView recyclerView;
    private SavedLocationAdapter savedLocationAdapter;
    /**
     * Latest undo snackbar, kept so onDestroyView can dismiss it.
     */
    private Snackbar snackbar;

    private View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The intent builder and startActivityForResult both need a live activity, and the
                // click may come after detach.
                if (getActivity() == null) {
                    return;
                }
                // 1007: geocode type filter
                AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                        .setTypeFilter(1007)
                        .build();
                Intent intent =
                        new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                .setFilter(typeFilter)
                                .build(getActivity());
                getActivity().startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | ActivityNotFoundException e) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.widget_search_error, Toast.LENGTH_SHORT).show();
                }
                Crashlytics.logException(e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        Analytics.setScreen("Search Screen");

        Button mButton = (Button) rootView.findViewById(R.id.interesting);
        Button cButton = (Button) rootView.findViewById(R.id.currentLocationButton);
        Button nButton = (Button) rootView.findViewById(R.id.noLocationButton);

        // A missing or refused permission, no tracker, a tracker error, no current fix or disabled
        // location services each hide the current-location button and show the no-location one.
        DarkSky activity = (DarkSky) getActivity();
        if (activity.locationPermission == null || !activity.locationPermission.checkGranted()
                || activity.locationTracker == null || activity.locationTracker.haveError()
                || !activity.locationTracker.haveCurrentLocation()
                || !DarkSkyUtil.isLocationEnabled(getContext())) {
            cButton.setVisibility(View.GONE);
            nButton.setVisibility(View.VISIBLE);
        }

        // The label includes the storm's address only when the activity has one.
        if (activity.interestingStorm != null) {
            mButton.setText(getResources().getString(R.string.interesting_storm, activity.interestingStorm.address));
        } else {
            mButton.setText(R.string.no_interesting_storm);
        }

        // Ripple backgrounds are set only on API 21 and newer; older devices keep the layout's
        // backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            mButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ripple_rectangle));
            cButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ripple_rectangle));
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.saved_locations_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        savedLocationAdapter = new SavedLocationAdapter();
        recyclerView.setAdapter(savedLocationAdapter);

        rootView.findViewById(R.id.toolbar_search).setOnClickListener(mSearchOnClickListener);
        Drawable settingsIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_settings_black_24dp);
        // mutate gives this drawable its own state, so the tint, black at alpha 77 of 255, does
        // not spread to other uses of the same icon.
        settingsIcon.mutate().setColorFilter(Color.argb(77, 0, 0, 0), PorterDuff.Mode.SRC_IN);
        ((ImageView) rootView.findViewById(R.id.toolbar_settings_icon)).setImageDrawable(settingsIcon);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        savedLocationAdapter = null;
        if (snackbar != null)
            snackbar.dismiss();
        snackbar = null;
    }

    /**
     * Inner class, so it can reach savedLocationAdapter and the fragment's activity; one listener
     * serves both the row and its delete icon, told apart by view id.
     */
    class SavedLocationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        SavedLocation savedLocation;
        TextView dataTextView;

        SavedLocationViewHolder(View view) {
            super(view);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.delete_icon).setOnClickListener(this);
            dataTextView = (TextView) itemView.findViewById(R.id.txt_data);
        }

        void bindView(SavedLocation savedLocation) {
            this.savedLocation = savedLocation;
            dataTextView.setText(savedLocation.toString());
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while the list is changing; remove ignores any position
            // out of range.
            if (v.getId() == R.id.delete_icon) {
                if (savedLocationAdapter != null)
                    savedLocationAdapter.remove(getAdapterPosition());
            } else if (savedLocation != null) {
                DarkSky activity = (DarkSky) getActivity();
                // isAdded stops navigation once the fragment has been detached.
                if (activity != null && isAdded()) activity.goToSavedLocation(savedLocation);
            }
        }
    }

    class SavedLocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The empty list is replaced in the constructor; every later edit updates this list and
         * Settings separately, so the two stay in step only because remove and undo change both.
         */
        private List<SavedLocation> mDataSet = new ArrayList<SavedLocation>();

        SavedLocationAdapter() {
            mDataSet = Settings.getSavedLocations();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_search_list_item, parent, false);
            return new SavedLocationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SavedLocationViewHolder h = ((SavedLocationViewHolder) holder);
            h.bindView(mDataSet.get(position));
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        void remove(final int position) {
            // Rejects stale positions, e.g. -1, or an index past the end after a quick double tap.
            if (position < 0 || position >= getItemCount())
                return;
            final SavedLocation loc = mDataSet.get(position);
            mDataSet.remove(position);
            notifyItemRemoved(position);
            // Removed from Settings at once rather than when the snackbar closes, so leaving
            // without undo keeps the deletion.
            Settings.removeSavedLocation(loc);
            // The snackbar needs the fragment's view; without one the entry is still deleted but
            // no undo is offered.
            if (getView() != null) {
                snackbar = Snackbar.make(getView(), R.string.deleted, Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Undo puts the entry back at its old index and adds it to
                                // Settings again from its address and coordinates.
                                mDataSet.add(position, loc);
                                notifyItemInserted(position);
                                Settings.addSavedLocation(loc.address, loc.latitude, loc.longitude);
                                // Scrolls only when the restored row is first or last in the list,
                                // e.g. restoring position 0 scrolls to the top; nothing scrolls if
                                // the view is gone.
                                if (recyclerView != null && (position == 0 || position == mDataSet.size() - 1)) {
                                    recyclerView.scrollToPosition(position);
                                }
                            }
                        });
                snackbar.show();
            }
        }
    }
}
