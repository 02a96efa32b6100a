/*
 * Lets the user pick a place to view: typing an address, tapping a saved location, or swiping
 * saved locations away. The view is built in onCreateView, which wires the address field, the
 * saved-location list (through init) and the status buttons. Both ways of picking a place hand it
 * to MainActivity.locationTracker, set MainActivity.fixedLocation to 1 and swap R.id.container to
 * the shared loading fragment. The static edit and imm fields are filled in onCreateView and read
 * again in onPause, so onPause relies on the view having been created first.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment
{

    /**
     * Built in init and shared by the list's touch, scroll and item-click handling; onPause uses
     * it to flush swipes still waiting in their undo window.
     */
    public SwipeToDismissTouchListener<ListViewAdapter> touchListener ;

    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static so onPause can reach the field and the keyboard service; both are assigned in
     * onCreateView and refer to the most recently created view.
     */
    public static EditText edit;
    public static InputMethodManager imm;



    public SearchFragment()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        MainActivity.toolbar = rootView.findViewById(R.id.toolbar);
        Analytics.setScreen("Search Screen");

        getArguments();



        final Button mButton = (Button) rootView.findViewById(R.id.interesting);

        final Button cButton = (Button) rootView.findViewById(R.id.currentLocationButton);


        final Button nButton = (Button) rootView.findViewById(R.id.noLocationButton);

        // Without location permission, or when the tracker reports an error, the current-location
        // button is replaced by the no-location button.
        if( !MainActivity.locationPermission.checkGranted() || MainActivity.locationTracker.haveError() ) {
            cButton.setVisibility(View.GONE);
            nButton.setVisibility(View.VISIBLE);
        }
        
        // The storm button's label depends on whether MainActivity currently holds an interesting
        // storm, and shows that storm's address when it does.
        if( MainActivity.interestingStorm != null ) {
            mButton.setText("INTERESTING STORM IN " + MainActivity.interestingStorm.address);
         }else
            mButton.setText("NO INTERESTING STORMS AROUND");



        // Ripple backgrounds are applied only on API 21 and newer; older devices keep the
        // background from the layout.
        if( Build.VERSION.SDK_INT >= 21) {
            mButton.setBackground(getResources().getDrawable(R.drawable.ripple_rectangle));
            cButton.setBackground(getResources().getDrawable(R.drawable.ripple_rectangle));
        }


        final EditText editText = (EditText) rootView.findViewById(R.id.editText);
        edit = (EditText) rootView.findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled, and a blank or whitespace-only address is
                // ignored. The listener returns false in every case, so the editor's default Done
                // handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    String address = editText.getText().toString();

                    // Validation
                    if (address == null || address.trim().isEmpty())
                        return false;




                    // Focus is dropped from the field before the address lookup starts and the
                    // fragment is swapped out.
                    editText.clearFocus();
                    // Go to the radar
                    MainActivity.locationTracker.goToAddress(address);
                    // The typed address replaces this screen with the shared loading fragment. The
                    // saved-location tap path below does the same swap and also sets fixedLocation
                    // to 1.
                    Fragment newFragment = MainActivity.loadingFragment;
                    FragmentTransaction transaction = MainActivity.support.beginTransaction();
                    transaction.replace(R.id.container, newFragment);
                    transaction.commit();
                    MainActivity.fixedLocation = 1;



                }
                return false;
            }
        });



        ListView listView = (ListView) rootView.findViewById(R.id.list);
        init(listView);


        // With focus already requested on the field, SHOW_FORCED opens the soft keyboard as soon
        // as the screen appears.
        imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        editText.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);






        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        // Commits any swipe still in its undo window before leaving the screen. That runs
        // onDismiss, which removes the row and deletes the location from Settings.
        if ( touchListener != null  && touchListener.existPendingDismisses())
        {
            touchListener.processPendingDismisses();
        }
    }

    private void init(ListView listView) {

        final SavedLocationAdapter adapter = new SavedLocationAdapter();
        listView.setAdapter(adapter);

        // Every row can be swiped, because canDismiss always returns true. A dismiss first becomes
        // pending and is only finalised in onDismiss, which deletes the row through
        // adapter.remove.
        touchListener = new SwipeToDismissTouchListener<>(
                new ListViewAdapter(listView),
                new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                    @Override
                    public boolean canDismiss(int position) {
                        Log.d("Search", "canDismiss: " + position);
                        return true;
                    }

                    @Override
                    public void onPendingDismiss(ListViewAdapter recyclerView, int position) {
                        Log.d("Search", "onPendingDismiss: " + position);
                    }

                    @Override
                    public void onDismiss(ListViewAdapter view, int position) {
                        Log.d("Search", "onDismiss: " + position);
                        adapter.remove(position);
                    }
                });
        // A swiped row stays pending for 3000 ms; during that time a tap on the list undoes the
        // swipe instead of opening a location.
        touchListener.setDismissDelay(3000L);
        listView.setOnTouchListener(touchListener);
        // The scroll listener comes from the swipe listener itself, so that swipes are handled
        // correctly while the list scrolls.
        listView.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, final View view, int position, long id) {
                SavedLocation itemValue = (SavedLocation) adapter.getItem(position);

                // A tap while a dismiss is pending undoes it
                if (touchListener.existPendingDismisses()) {
                    touchListener.undoPendingDismiss();
                } else if (itemValue != null) {
                    MainActivity.fixedLocation = 1;
                    MainActivity.locationTracker.goToSavedLocation(itemValue);
                    Fragment newFragment = MainActivity.loadingFragment;
                    FragmentTransaction transaction = MainActivity.support.beginTransaction();
                    transaction.replace(R.id.container, newFragment);
                    transaction.commit();
                }
            }
        });
    }

    static class SavedLocationAdapter extends BaseAdapter {

        private static final int SIZE = 100;

        private List<SavedLocation> mDataSet = new ArrayList<>();

        /**
         * The list is replaced by whatever Settings returns at construction and is not reloaded
         * afterwards, so rows change only through remove.
         */
        SavedLocationAdapter() {
            mDataSet = Settings.getSavedLocations();
        }


        @Override
        public int getCount() {
            return mDataSet.size();
        }

        @Override
        public SavedLocation getItem(int position) {
            return mDataSet.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the upper bound is checked. The row is dropped from the list and the view refreshed
         * before the saved location is deleted from Settings.
         */
        public void remove(int position) {
            if( position < getCount()) {
                SavedLocation loc = getItem(position);
                mDataSet.remove(position);
                notifyDataSetChanged();
                Settings.removeSavedLocation(loc);

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the view's tag, which the ViewHolder
            // constructor sets.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.dataTextView.setText(mDataSet.get(position).toString());
            return convertView;
        }

        static class ViewHolder {
            TextView dataTextView;

            ViewHolder(View view) {
                dataTextView = (TextView) view.findViewById(R.id.txt_data);
                view.setTag(this);
            }
        }
    }


}
