/*
 * Dialog that searches for places as the user types and acts on the tapped result. After every
 * edit, search cancels the running job and launches a SearchTask, given this fragment, the query
 * and the LocationHelper, on the inherited coroutine scope. ResultsAdapter's state drives both the
 * list and the status line. Tapping a row passes the holder's bound result to select. With
 * request_code 200 the place goes to the widget flow; otherwise it is saved ahead of the other
 * places and the activity shows it. The dialog then closes.
 */
package app.debug;

import app.base.BaseActivity;
import app.cache.AppPrefs;
import app.cache.LocationHelper;
import app.data.forecast.GeoPlace;
import app.forecast.search.SearchResult;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlin.coroutines.EmptyCoroutineContext;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.fragments.LifecycleCoroutineDialogFragment;

/**
 * Place search dialog: each text change runs a SearchTask; an empty text clears the list without
 * a request. A picked result becomes a recent search shown as a forecast page (request_code 100)
 * or the place of the widget being configured (200).
 */
public class LocationSearchFragment extends LifecycleCoroutineDialogFragment {
    public enum ResultState { OK, EMPTY, ERROR }

    public class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {
        public final List<SearchResult> results = new ArrayList<>();
        public ResultState state = ResultState.OK;

        /**
         * Replaces the whole list and refreshes every row. The status line is hidden for OK, shows
         * the search error text for ERROR, and shows the widget search error text for EMPTY.
         */
        public void setResults(List<SearchResult> list, ResultState state) {
            results.clear();
            results.addAll(list);
            this.state = state;
            notifyDataSetChanged();
            // findView returns null before the view exists, and then the status update is skipped.
            TextView status = (TextView) findView(R.id.search_status);
            if (status != null) {
                status.setVisibility(state == ResultState.OK ? View.GONE : View.VISIBLE);
                status.setText(state == ResultState.ERROR ? R.string.search_error : R.string.widget_search_error);
            }
        }

        @Override
        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ResultHolder holder, int position) {
            // The holder keeps its bound result, so after recycling the click listener set in its
            // constructor selects the row's current item.
            holder.result = results.get(position);
            holder.titleView.setText(holder.result.label);
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    public class ResultHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public SearchResult result;

        public ResultHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.txt_data);
            // result is null until the first bind, and select returns early on null.
            v.setOnClickListener(view -> select(result));
        }
    }

    /**
     * Caches view lookups by id. A failed lookup stores null, so it is tried again on the next
     * call.
     */
    public final HashMap<Integer, View> findViewCache = new HashMap<>();
    // insertion order: SearchTask drops the oldest query first
    public final LinkedHashMap<String, List<SearchResult>> resultCache = new LinkedHashMap<>();
    public final CoroutineDispatcher dispatcher = Dispatchers.getIO();
    public RecyclerView resultList;
    public LocationHelper locationHelper;
    /**
     * The running search job. It is null once the text is empty, and search cancels it before
     * starting another.
     */
    public Job searchJob;

    public View findView(int id) {
        View view = findViewCache.get(id);
        // Before the view exists, getView is null and nothing is cached, so callers get null.
        if (view == null && getView() != null) {
            view = getView().findViewById(id);
            findViewCache.put(id, view);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_location_search, container, false);
        // Created here so that search can pass it to every SearchTask.
        locationHelper = new LocationHelper(inflater.getContext());
        resultList = (RecyclerView) view.findViewById(R.id.list);
        resultList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        resultList.setAdapter(new ResultsAdapter());
        ((EditText) view.findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a query of only spaces counts as empty and clears the list.
                search(s.toString().trim());
            }
        });
        return view;
    }

    /** A new query cancels the one still running. */
    public void search(String query) {
        if (searchJob != null) {
            // The previous query's job is cancelled before anything else, including when the new
            // text is empty.
            searchJob.cancel((CancellationException) null);
        }
        if (query.isEmpty()) {
            // An empty text clears the list with state OK, which also hides the status line.
            searchJob = null;
            ((ResultsAdapter) resultList.getAdapter()).setResults(new ArrayList<>(), ResultState.OK);
            return;
        }
        SearchTask task = new SearchTask(this, query, locationHelper);
        // Kept in searchJob so the next edit can cancel it.
        searchJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> task.invoke(continuation));
    }

    public void select(SearchResult result) {
        FragmentActivity activity = getActivity();
        // A holder tapped before its first bind, or a dialog detached from its activity, does
        // nothing.
        if (result == null || activity == null) {
            return;
        }
        // The label becomes the place name. Index 0 and the current time come from the
        // constructor.
        GeoPlace place = new GeoPlace(result.label, result.latitude, result.longitude);
        // Missing arguments count as the forecast-page request.
        if (getArguments() != null && getArguments().getInt("request_code") == 200) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addSearchedWidgetLocation(place);
            }
            // Every WidgetConfigureFragment in the activity gets the place and refreshes its
            // label.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof WidgetConfigureFragment) {
                    ((WidgetConfigureFragment) f).location = place;
                    ((WidgetConfigureFragment) f).updateLocationLabel();
                }
            }
        } else {
            // newest first, as SaveLocationTask orders them
            ArrayList<GeoPlace> recent = AppPrefs.getSavedLocations();
            if (!recent.isEmpty()) {
                // One below the current first index puts the new place ahead of it under
                // PlaceIndexComparator; for example, with a first index of 0 the new place gets
                // -1. An empty list leaves index 0.
                place.index = recent.get(0).index - 1;
            }
            AppPrefs.addSavedLocation(place);
            // Only an activity of that class is asked to show the place, but the place is stored
            // either way.
            if (activity instanceof DarkSky) {
                ((DarkSky) activity).selectLocation(place, false);
            }
        }
        // Runs on both paths, closing the dialog after the place is handed over.
        dismissSafely();
    }
}
