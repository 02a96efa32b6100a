/*
 * Shows one scrolling list with a header row for each of three sections: saved locations, recent
 * searches and interesting storms. Each section's rows come from AppPrefs or from storm events.
 * Saved and recent rows can be dragged between those two sections with a drag handle, or deleted
 * with a snackbar undo. Deletes and restores are written to AppPrefs at once, and the full order
 * is written back whenever handleBackPressed runs. Storm rows arrive as sticky EventBus events
 * while the fragment is resumed; onResume registers for them and starts a StormFetchTask when no
 * storms are listed or a refresh is due. Tapping a row goes through openLocation, which waits 1000
 * ms between selections, checks location services and permissions for the empty "current location"
 * entry, saves the list, then hands the place to the DarkSky activity.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.LayerArrayHolder;
import app.data.LayerHolder;
import app.data.BooleanHolder;
import app.data.forecast.GeoPlace;
import app.data.forecast.GeoPlace.LocationType;
import app.data.forecast.LocationPermissions;
import app.forecast.StormFetchTask;
import app.ui.timeline.AlertBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.DarkSkyApp;
import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static app.data.forecast.GeoPlace.LocationType.INTERESTING_STORM_LOCATION;
import static app.data.forecast.GeoPlace.LocationType.RECENT_SEARCH_LOCATION;
import static app.data.forecast.GeoPlace.LocationType.SAVED_LOCATION;

public class SearchFragment extends ViewCacheFragment {
    /**
     * One row of the list: either a section header, with no location, or a place tagged with the
     * section it currently belongs to.
     */
    public class LocationItem {
        public final boolean isHeader;
        public GeoPlace location;
        public GeoPlace.LocationType type;

        /**
         * The section type is also written into the GeoPlace itself, so location.type always
         * mirrors the row's section. A null location is allowed and simply skips that write.
         */
        public LocationItem(GeoPlace location, GeoPlace.LocationType type) {
            this.location = location;
            this.type = type;
            if (location != null) {
                location.type = type;
            }
            this.isHeader = false;
        }

        /**
         * Header rows keep location null; getLocationLists and the delete handler skip them by
         * testing isHeader.
         */
        public LocationItem(GeoPlace.LocationType type) {
            this.isHeader = true;
            this.type = type;
        }

        /**
         * Used when a dragged row lands in another section; it updates both the row and its place
         * so they stay in sync.
         */
        public void setType(GeoPlace.LocationType type) {
            this.type = type;
            if (this.location != null) {
                this.location.type = type;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Header for the recent searches section, with an extra view shown when that section has no
     * rows.
     */
    public class RecentSearchesHeaderViewHolder extends HeaderViewHolder {
        public View emptyView;

        public RecentSearchesHeaderViewHolder(View itemView) {
            super(itemView);
            this.emptyView = itemView.findViewById(R.id.empty_recent_searches);
        }

        /**
         * nextIsRecent is computed by the adapter from the row right below the header. When that
         * row is not a recent search, the section is empty and the empty view is shown.
         */
        public void bindWithEmptyState(LocationItem item, boolean nextIsRecent) {
            super.bind(item);
            this.emptyView.setVisibility(nextIsRecent ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Plain header row; its title is chosen from the row's section type.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Header text stays empty when the fragment is detached, because getString needs a
         * context.
         */
        public void bind(LocationItem item) {
            String headerText = "";
            GeoPlace.LocationType type = item.type;
            if (getContext() != null) {
                switch (type) {
                    case SAVED_LOCATION:
                        headerText = getString(R.string.saved_locations_header);
                        break;
                    case INTERESTING_STORM_LOCATION:
                        headerText = getString(R.string.interesting_storms_header);
                        break;
                    case RECENT_SEARCH_LOCATION:
                        headerText = getString(R.string.recent_searches_header);
                        break;
                }
            }
            // Header layouts differ: one may be the text view itself, the others hold it as a
            // child with id title_text_view.
            if (this.itemView instanceof DarkSkyTextView) {
                ((DarkSkyTextView) this.itemView).setText(headerText);
            } else {
                ((DarkSkyTextView) this.itemView.findViewById(R.id.title_text_view)).setText(headerText);
            }
        }
    }

    /**
     * Row for one interesting storm. It is not draggable and has no delete button.
     */
    public class InterestingStormViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public GeoPlace location;

        public InterestingStormViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
        }

        /**
         * isLast gives the final storm row a bottom margin of 20 passed through AppResources.dpToPx, while every
         * other row gets 0; the margin is reset on each bind because views are recycled.
         */
        public void bind(LocationItem item, boolean isLast) {
            this.location = item.location;
            String title = this.location.name;
            // The tag carries the section type, the same way draggable rows use it in their click
            // handler.
            this.itemView.setTag(item.type);
            this.itemView.setContentDescription(getString(R.string.location_content_description, title));
            ((TextView) this.itemView).setText(title);
            int bottomMargin = isLast ? AppResources.dpToPx(this.itemView.getContext(), 20) : 0;
            ((ViewGroup.MarginLayoutParams) this.itemView.getLayoutParams()).setMargins(0, 0, 0, bottomMargin);
        }

        /**
         * Always opens the place as a storm, whatever the tag holds.
         */
        @Override
        public void onClick(View v) {
            SearchFragment.openFromItem(SearchFragment.this, this.location, GeoPlace.LocationType.INTERESTING_STORM_LOCATION);
        }
    }

    /**
     * Row for a saved location or a recent search, with a delete button, a drag handle and an
     * optional notification icon.
     */
    public class DraggableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageButton deleteButton;
        public final ImageButton dragButton;
        public GeoPlace location;
        public final TextView titleView;

        /**
         * The row and its delete button share this holder as click listener; onClick tells them
         * apart by view id.
         */
        @SuppressLint({"ClickableViewAccessibility"})
        public DraggableViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setBackgroundResource(SearchFragment.this.backgroundResId);
            this.titleView = (TextView) v.findViewById(R.id.txt_data);
            this.deleteButton = (ImageButton) v.findViewById(R.id.delete_icon);
            this.deleteButton.setOnClickListener(this);
            this.dragButton = (ImageButton) v.findViewById(R.id.drag_drop_icon);
            // Dragging starts only from the handle, because long-press dragging is turned off in
            // ItemMoveCallback. Touching the handle also dismisses any pending undo snackbar.
            this.dragButton.setOnTouchListener((view, ev) -> {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (SearchFragment.this.snackbar != null && SearchFragment.this.snackbar.isShown()) {
                        SearchFragment.this.snackbar.dismiss();
                    }
                    // start dragging this row with the item touch helper; it is only started when
                    // the callback's flags allow dragging and this row belongs to the helper's
                    // RecyclerView, otherwise only an error is logged.
                    SearchFragment.this.itemTouchHelper.startDrag(this);
                }
                // Returning false leaves the touch event unconsumed, so the handle still gets its
                // normal touch handling.
                return false;
            });
        }

        /**
         * Rebinds every view state, because recycled holders may carry the previous row's text,
         * colour and visibility.
         */
        public void bind(LocationItem item) {
            this.location = item.location;
            this.itemView.setTag(item.type);
            Context context = this.titleView.getContext();
            int foregroundColor = AppResources.getThemedColor(context, android.R.attr.textColor);
            // An empty place stands for the device's current location. Its title is fixed, and it
            // is dimmed when it can't be used.
            if (GeoPlace.isEmpty(this.location)) {
                this.titleView.setText(R.string.current_location_title);
                this.itemView.setContentDescription(getString(R.string.current_location_title_content_description));
                boolean isAvailable;
                LocationPermissions locationPermissions = new LocationPermissions(context);
                LocationManager locationManager = null;
                // On API 28 and later, LocationManager.isLocationEnabled is used. Otherwise the
                // secure location_mode setting is read: any value other than LOCATION_MODE_OFF
                // counts as enabled, and any exception counts as disabled.
                if (Build.VERSION.SDK_INT >= 28) {
                    Object service = context.getSystemService(Context.LOCATION_SERVICE);
                    locationManager = service instanceof LocationManager ? (LocationManager) service : null;
                }
                if (locationManager != null) {
                    isAvailable = locationManager.isLocationEnabled();
                } else {
                    try {
                        isAvailable = Settings.Secure.getInt(context.getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_OFF) != 0;
                    } catch (Exception e) {
                        isAvailable = false;
                    }
                }
                // The row is drawn at full colour only when location is on and permissions are
                // granted; otherwise the text colour gets alpha 97.
                if (isAvailable && locationPermissions.hasRequiredPermissions(false)) {
                    this.titleView.setTextColor(foregroundColor);
                } else {
                    this.titleView.setTextColor(AppResources.withAlpha(97, foregroundColor));
                }
                // The current-location row can't be deleted.
                this.deleteButton.setVisibility(View.GONE);
            } else {
                String name = this.location.name;
                this.itemView.setContentDescription(getString(R.string.location_content_description, name));
                this.titleView.setText(name);
                this.titleView.setTextColor(foregroundColor);
                this.deleteButton.setVisibility(View.VISIBLE);
            }
            View notificationIcon = this.itemView.findViewById(R.id.notification_icon);
            // The icon shows only when notifications are on and this row is the notification
            // place. The early return leaves the icon hidden and without a new click listener.
            if (!DarkSkyApp.notificationsEnabled() || !GeoPlace.isSameAs(SearchFragment.this.notificationLocation, this.location)) {
                notificationIcon.setVisibility(View.GONE);
                return;
            }
            // The notification place loses its delete button, so it can't be removed from this
            // list.
            this.deleteButton.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.VISIBLE);
            notificationIcon.setOnClickListener(view -> {
                AlertBuilder alertBuilder = new AlertBuilder(SearchFragment.this.getContext());
                alertBuilder.setMessage(R.string.notification_location_message);
                alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                // The settings button closes the dialog and saves the list through
                // handleBackPressed before asking the DarkSky activity to show notification
                // settings. It does nothing if the host is another activity.
                DialogInterface.OnClickListener notificationsListener = (dialog, which) -> {
                    if (SearchFragment.this.getActivity() instanceof DarkSky) {
                        dialog.dismiss();
                        SearchFragment.this.handleBackPressed();
                        ((DarkSky) SearchFragment.this.getActivity()).showNotificationSettings();
                    }
                };
                // extra dialog button leading to the notification settings
                alertBuilder.setNeutralButton(R.string.notifications_button, notificationsListener);
                alertBuilder.show();
            });
        }

        /**
         * Delete taps remove the row; any other tap opens the row's place with the section type
         * read from the view tag.
         */
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            LocationType type = null;
            GeoPlace deleted = null;
            if (viewId == R.id.delete_icon) {
                if (SearchFragment.this.adapter != null) {
                    int position = getAdapterPosition();
                    // getAdapterPosition is negative while the holder has no adapter position,
                    // such as during a layout pass, and such taps are ignored.
                    if (position >= 0) {
                        SearchAdapter searchAdapter = SearchFragment.this.adapter;
                        // The row leaves the adapter first, then the matching AppPrefs list.
                        // Removing the place from that list depends on GeoPlace equality.
                        LocationItem item = searchAdapter.items.remove(position);
                        searchAdapter.notifyItemRangeRemoved(position, 1);
                        if (item != null && !item.isHeader) {
                            // Saved rows are stored in the tabs list. Any other row here is a
                            // recent search, stored in the list that getSavedLocations returns, as
                            // onCreateView loads it.
                            if (item.type == SAVED_LOCATION) {
                                GeoPlace place = item.location;
                                ArrayList<GeoPlace> savedLocations = AppPrefs.getSavedLocationsTabs();
                                savedLocations.remove(place);
                                AppPrefs.setSavedLocationsTabs(savedLocations);
                            } else {
                                GeoPlace place = item.location;
                                ArrayList<GeoPlace> savedLocations = AppPrefs.getSavedLocations();
                                savedLocations.remove(place);
                                AppPrefs.setSavedLocations(savedLocations);
                                // If the removal leaves two headers side by side, the header above
                                // is rebound. For the recent header, that shows its empty view.
                                if (position > 0 && searchAdapter.items.get(position - 1).isHeader && searchAdapter.items.get(position).isHeader) {
                                    searchAdapter.notifyItemChanged(position - 1);
                                }
                            }
                            if (SearchFragment.this.getView() != null) {
                                // Duration 0 is Snackbar.LENGTH_LONG.
                                Snackbar snackbar = Snackbar.make(SearchFragment.this.getView(), R.string.deleted, 0);
                                // Undo puts the same item back at the position it was removed
                                // from, through restoreItem.
                                View.OnClickListener undoListener = undoView -> searchAdapter.restoreItem(position, item, undoView);
                                // set the undo action on the snackbar
                                snackbar.setAction(R.string.undo, undoListener);
                                SearchFragment.this.snackbar = snackbar;
                                TextView textView = (TextView) SearchFragment.this.snackbar.getView().findViewById(R.id.snackbar_text);
                                if (textView != null) {
                                    // -1 is the ARGB value of opaque white.
                                    textView.setTextColor(-1);
                                }
                                SearchFragment.this.snackbar.show();
                            }
                            deleted = item.location;
                        }
                        // A LayerHolder is posted for each delete; it carries the removed place,
                        // or null if the removed row was a header.
                        EventBus.getDefault().post(new LayerHolder(deleted));
                    }
                }
                return;
            }
            // The tag set in bind decides the section type passed on when opening the row.
            Object tag = v.getTag();
            if (tag instanceof LocationType) {
                type = (LocationType) tag;
            }
            SearchFragment.openFromItem(SearchFragment.this, this.location, type);
        }
    }

    /**
     * Holds the flat row list in display order: saved header and rows, recent header and rows,
     * then storm header and rows. The drag callback and the storm event handler edit this list
     * directly.
     */
    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<LocationItem> items = new ArrayList<>();

        /**
         * The order of the three sections in items comes from this constructor, not from the order
         * of its parameters.
         */
        public SearchAdapter(List<GeoPlace> savedLocations, List<GeoPlace> interestingStormLocations, List<GeoPlace> recentSearches) {
            this.items.add(new LocationItem(SAVED_LOCATION));
            for (GeoPlace location : savedLocations) {
                this.items.add(new LocationItem(location, SAVED_LOCATION));
            }
            this.items.add(new LocationItem(RECENT_SEARCH_LOCATION));
            for (GeoPlace location : recentSearches) {
                this.items.add(new LocationItem(location, RECENT_SEARCH_LOCATION));
            }
            this.items.add(new LocationItem(INTERESTING_STORM_LOCATION));
            for (GeoPlace location : interestingStormLocations) {
                this.items.add(new LocationItem(location, INTERESTING_STORM_LOCATION));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                // View types 0, 1 and 2 are the saved, storm and recent headers, 3 is a draggable
                // row and 4 is a storm row; these must match the values returned by getItemViewType.
                case 0:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header_layout, parent, false);
                    return new HeaderViewHolder(view);
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.interesting_storm_header_layout, parent, false);
                    return new HeaderViewHolder(view);
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_searches_header_layout, parent, false);
                    return new RecentSearchesHeaderViewHolder(view);
                case 3:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.draggable_search_list_item, parent, false);
                    return new DraggableViewHolder(view);
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.interesting_storm_search_item, parent, false);
                    return new InterestingStormViewHolder(view);
            }
        }

        /**
         * Picks the bind call by holder class. RecentSearchesHeaderViewHolder is tested before
         * HeaderViewHolder because it is a subclass.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof InterestingStormViewHolder) {
                ((InterestingStormViewHolder) holder).bind(this.items.get(position), getItemCount() - 1 == position);
            } else if (holder instanceof DraggableViewHolder) {
                ((DraggableViewHolder) holder).bind(this.items.get(position));
            } else if (holder instanceof RecentSearchesHeaderViewHolder) {
                // The bounds check covers a recent header at the very end of the list, which
                // counts as an empty section.
                boolean nextIsRecent = false;
                if (this.items.size() > position + 1 && this.items.get(position + 1).type == RECENT_SEARCH_LOCATION) {
                    nextIsRecent = true;
                }
                ((RecentSearchesHeaderViewHolder) holder).bindWithEmptyState(this.items.get(position), nextIsRecent);
            } else if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).bind(this.items.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Headers map to 0, 1 or 2 by section and rows map to 3 or 4. For example, a recent-search
         * row returns 3 and a storm header returns 1.
         */
        @Override
        public int getItemViewType(int position) {
            LocationItem item = this.items.get(position);
            if (item.isHeader) {
                if (item.type == INTERESTING_STORM_LOCATION) {
                    return 1;
                }
                if (item.type == RECENT_SEARCH_LOCATION) {
                    return 2;
                }
                return 0;
            } else if (item.type == INTERESTING_STORM_LOCATION) {
                return 4;
            } else {
                return 3;
            }
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, like List.get.
         */
        public LocationItem getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Called by the snackbar undo action. v is not used.
         */
        public void restoreItem(int position, LocationItem item, View v) {
            long now = SystemClock.elapsedRealtime();
            long previous = SearchFragment.this.lastInsertTime;
            // Undo taps within 1000 ms of the last restore are ignored, so a double tap can't
            // insert the item twice.
            if (now - previous >= 1000) {
                SearchFragment.this.lastInsertTime = SystemClock.elapsedRealtime();
                // The item goes back at its old index, which assumes the list was not reordered
                // while the snackbar was shown.
                this.items.add(position, item);
                notifyItemRangeInserted(position, 1);
                // A restored saved location is appended to the tabs list only if it is not already
                // there. Recent searches go back through addSavedLocation, and the header above is
                // rebound so its empty state updates.
                if (item.type == SAVED_LOCATION) {
                    GeoPlace place = item.location;
                    ArrayList<GeoPlace> savedLocations = AppPrefs.getSavedLocationsTabs();
                    if (!savedLocations.contains(place)) {
                        savedLocations.add(place);
                        AppPrefs.setSavedLocationsTabs(savedLocations);
                        return;
                    }
                    return;
                }
                // Recent searches are restored through AppPrefs.addSavedLocation; where that puts
                // them in the stored list is decided there, and the on-screen order is written
                // back later by handleBackPressed.
                AppPrefs.addSavedLocation(item.location);
                if (position > 0 && this.items.get(position - 1).isHeader) {
                    notifyItemChanged(position - 1);
                }
            }
        }

        /**
         * Rebuilds the two stored lists from the current on-screen order; storm rows and headers
         * are left out.
         */
        public Pair<List<GeoPlace>, List<GeoPlace>> getLocationLists() {
            List<GeoPlace> savedLocations = new ArrayList<>();
            List<GeoPlace> recentSearches = new ArrayList<>();
            for (LocationItem item : this.items) {
                if (!item.isHeader) {
                    if (item.type == LocationType.SAVED_LOCATION) {
                        // Each place's index is rewritten to its position within its own section.
                        // For example, the third saved row gets index 2, even if a drag moved it.
                        item.location.index = savedLocations.size();
                        savedLocations.add(item.location);
                    } else if (item.type == LocationType.RECENT_SEARCH_LOCATION) {
                        item.location.index = recentSearches.size();
                        recentSearches.add(item.location);
                    }
                }
            }
            return new Pair<>(savedLocations, recentSearches);
        }
    }

    /**
     * Drag rules for the list. Rows move one neighbour at a time, and each step is checked in
     * onMove.
     */
    public class ItemMoveCallback extends ItemTouchHelper.Callback {
        public final SearchAdapter adapter;

        public ItemMoveCallback(SearchAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Dragging starts only through startDrag from the drag handle.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * Left empty because swiping is turned off.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Movement flags packed by the touch helper; startDrag from the handle's touch listener tests
         * the 0xff0000 part.
         */
        @Override
        public int getMovementFlags(RecyclerView r, RecyclerView.ViewHolder holder) {
            // packed movement flags
            return 208947;
        }

        /**
         * Moves the dragged row over the target row when allowed. The row at index 0 (saved
         * header) and storm rows are never valid targets.
         */
        @Override
        public boolean onMove(RecyclerView r, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
            int dropTargetIndex = target.getAdapterPosition();
            if (dropTargetIndex < 0) {
                return false;
            }
            LocationItem dropTarget = this.adapter.getItem(dropTargetIndex);
            GeoPlace.LocationType dropTargetType = dropTarget.type;
            if (dropTargetIndex == 0 || dropTargetType == INTERESTING_STORM_LOCATION) {
                return false;
            }
            // Counts the saved rows by walking from the top until the first item of another
            // section, usually the recent header.
            int numSavedLocations = 0;
            for (LocationItem item : this.adapter.items) {
                if (item.type != SAVED_LOCATION) {
                    break;
                } else if (!item.isHeader) {
                    numSavedLocations++;
                }
            }
            int startingIndex = dragged.getAdapterPosition();
            LocationItem startingItem = this.adapter.getItem(startingIndex);
            // Blocks moving a recent search up into the saved section when it is full. For
            // example, with the saved header at 0, six saved rows at 1 to 6 and the recent header
            // at 7, dragging a recent row from 9 to 8 is allowed. Dropping it on 7 is refused: the
            // target is under 8 and above the start, it is the recent header, and row 6 is a saved
            // row.
            if (startingItem.type == RECENT_SEARCH_LOCATION && numSavedLocations >= 6 && dropTargetIndex < 8 && dropTargetIndex < startingIndex && ((dropTargetType == SAVED_LOCATION || (dropTarget.isHeader && dropTargetType == RECENT_SEARCH_LOCATION)) && this.adapter.getItem(6).type == SAVED_LOCATION)) {
                // The toast shows at most once per fragment, because the flag is kept in the saved
                // instance state. It shows only for draggable rows, whose titles it quotes.
                if (!(SearchFragment.this.shownMaximumToast || !(dragged instanceof DraggableViewHolder))) {
                    SearchFragment.this.shownMaximumToast = true;
                    TextView titleView = ((DraggableViewHolder) dragged).titleView;
                    String text = "";
                    if (titleView != null) {
                        text = (String) titleView.getText();
                    }
                    String message = SearchFragment.this.getString(R.string.maximum_saved_locations_toast, text);
                    Toast.makeText(SearchFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
                }
                return false;
            } else if (startingItem.type != SAVED_LOCATION || numSavedLocations != 1) {
                // The current-location row (empty place) must stay among saved locations.
                if (startingItem.type == SAVED_LOCATION && dropTargetType != SAVED_LOCATION && GeoPlace.isEmpty(startingItem.location)) {
                    return false;
                }
                // the row moves and takes the section of the nearest header above it
                this.adapter.items.add(dropTargetIndex, this.adapter.items.remove(startingIndex));
                // Index 0 is always the saved header and the target is never 0, so this upward
                // scan always stops on a header. For example, a saved row dropped at 8 under the
                // recent header at 7 becomes a recent search.
                int header = dropTargetIndex;
                while (!this.adapter.items.get(--header).isHeader) ;
                startingItem.setType(this.adapter.items.get(header).type);
                this.adapter.notifyItemMoved(startingIndex, dropTargetIndex);
                return true;
            } else {
                if (!(SearchFragment.this.shownMinimumToast || !(dragged instanceof DraggableViewHolder))) {
                    SearchFragment.this.shownMinimumToast = true;
                    TextView titleView = ((DraggableViewHolder) dragged).titleView;
                    String text = "";
                    if (titleView != null) {
                        text = (String) titleView.getText();
                    }
                    String message = SearchFragment.this.getString(R.string.minimum_saved_locations_message, text);
                    Toast.makeText(SearchFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }

        /**
         * Runs when a drag ends and restores the selectable background that the drag replaced.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof DraggableViewHolder) {
                DraggableViewHolder holder = (DraggableViewHolder) viewHolder;
                View currentView = holder.itemView;
                currentView.setBackgroundResource(SearchFragment.this.backgroundResId);
            }
        }

        /**
         * A non-zero action state means the row is being dragged, so it gets the card colour while
         * it moves.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != 0 && viewHolder instanceof DraggableViewHolder) {
                DraggableViewHolder holder = (DraggableViewHolder) viewHolder;
                View currentView = holder.itemView;
                int color = ContextCompat.getColor(currentView.getContext(), R.color.background_card);
                currentView.setBackgroundColor(color);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }
    }

    /**
     * Theme's selectableItemBackground resource, resolved in onCreateView and used for draggable
     * rows when they are created or dropped.
     */
    public int backgroundResId;
    /**
     * elapsedRealtime stamps for the toolbar tap, row selection and undo checks.
     */
    public long lastToolbarClickTime = 0L,
                lastSelectTime = 0L,
                lastInsertTime = 0L;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Null when notifications are off, so no row shows the notification icon.
     */
    public GeoPlace notificationLocation;
    public SearchAdapter adapter;
    public Snackbar snackbar;
    /**
     * Taps within 1500 ms of the last accepted tap are ignored. Otherwise the list is saved
     * through handleBackPressed and the location search screen opens.
     */
    public final View.OnClickListener toolbarClickListener = v -> {
        if (SystemClock.elapsedRealtime() - this.lastToolbarClickTime >= 1500) {
            lastToolbarClickTime = SystemClock.elapsedRealtime();
            if (getActivity() != null) {
                handleBackPressed();
                androidx.fragment.app.FragmentActivity activity = getActivity();
                LocationSearchFragment searchFragment = new LocationSearchFragment();
                Bundle args = new Bundle();
                args.putInt("request_code", 100);
                searchFragment.setArguments(args);
                AppResources.showFragment(activity, searchFragment, "SearchAutocompleteFragment");
            }
        }
    };
    public RecyclerView recyclerView;
    /**
     * Keep the drag-limit toasts to one each; saved in onSaveInstanceState.
     */
    public boolean shownMaximumToast = false,
                    shownMinimumToast = false;

    /**
     * Writes both sections back in on-screen order, then posts BooleanHolder(true) and resets the
     * status bar. It is also called before every navigation away from this screen.
     */
    @Override
    public boolean handleBackPressed() {
        if (this.adapter != null) {
            Pair<List<GeoPlace>, List<GeoPlace>> lists = this.adapter.getLocationLists();
            // The casts hold because getLocationLists builds both lists as ArrayList.
            AppPrefs.setSavedLocationsTabs((ArrayList<GeoPlace>) lists.first);
            AppPrefs.setSavedLocations((ArrayList<GeoPlace>) lists.second);
        }
        EventBus.getDefault().post(new BooleanHolder(true));
        AppResources.resetStatusBar(getActivity());
        return false;
    }

    /**
     * Only the location is passed on to openLocation.
     */
    public static void openFromItem(SearchFragment fragment, GeoPlace location, LocationType type) {
        fragment.openLocation(location);
    }

    /**
     * Returns 0 when detached, because there is no context to resolve the colour.
     */
    public int getStatusBarColor() {
        if (getContext() == null) {
            return 0;
        }
        return ContextCompat.getColor(getContext(), R.color.status_bar_toolbar_colored);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Restores the one-time toast flags under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            shownMinimumToast = savedInstanceState.getBoolean("shown_minimum_toast", false);
            shownMaximumToast = savedInstanceState.getBoolean("shown_maximum_toast", false);
        }
        // Read once per view; bind compares each row against it to show the notification icon.
        notificationLocation = DarkSkyApp.notificationsEnabled() ? AppPrefs.getNotificationLocation() : null;
        recyclerView = (RecyclerView) view.findViewById(R.id.recent_searches_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Storms start empty; onInterestingStormUpdated fills them once the sticky event arrives
        // after onResume registers.
        adapter = new SearchAdapter(AppPrefs.getSavedLocationsTabs(), new ArrayList<>(), AppPrefs.getSavedLocations());
        recyclerView.setAdapter(this.adapter);
        ItemMoveCallback itemTouchHelperCallback = new ItemMoveCallback(this.adapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        // attach the item touch helper to the list
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Resolves the theme's ripple background once, so holders can reuse its resource id.
        TypedValue value = new TypedValue();
        container.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true);
        backgroundResId = value.resourceId;
        view.findViewById(R.id.toolbar).setOnClickListener(toolbarClickListener);
        // The status bar colour is applied 150 ms later through a Handler, and only on API 23 and
        // later.
        if (Build.VERSION.SDK_INT >= 23) {
            new Handler().postDelayed(() -> AppResources.setStatusBarColor(getActivity(), getStatusBarColor()), 150L);
        }
        return view;
    }

    /**
     * The snackbar is dismissed before the view goes. adapter and recyclerView are then set to
     * null, so event handlers and refreshInterestingStorms see there is no list.
     */
    @Override
    public void onDestroyView() {
        if (snackbar != null) {
            this.snackbar.dismiss();
        }
        super.onDestroyView();
        adapter = null;
        recyclerView = null;
        if (snackbar != null) {
            this.snackbar.dismiss();
        }
        snackbar = null;
    }

    /**
     * Sticky subscription: the last LayerArrayHolder posted is delivered again on each register in
     * onResume, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onInterestingStormUpdated(LayerArrayHolder locations) {
        if (adapter != null && locations.layers != null) {
            GeoPlace[] layerArray = locations.layers;
            int size = adapter.items.size();
            int insertIndex;
            // drop the old storms and insert the new ones right after the storm header
            found: {
                // Walks up from the end, removing storm rows, until it reaches the storm header;
                // insertIndex then points just below it. For example, in [saved header, s1, recent
                // header, storm header, t1, t2], t2 and t1 are removed and insertIndex becomes 4.
                if (size > 0) {
                    insertIndex = adapter.items.size();
                    while (--insertIndex >= 0) {
                        LocationItem item = adapter.items.get(insertIndex);
                        if (item.type == GeoPlace.LocationType.INTERESTING_STORM_LOCATION) {
                            if (item.isHeader) {
                                insertIndex++;
                                break found;
                            }
                            adapter.items.remove(insertIndex);
                        }
                    }
                }
                // Reached when the list is empty or has no storm header; new storms then go at the
                // top.
                insertIndex = 0;
            }
            int stormCount;
            // The count is capped by the debug setting and by the array length. For example, 5
            // storms with a setting of 3 inserts 3 rows, at insertIndex, insertIndex + 1 and
            // insertIndex + 2.
            stormCount = DarkSkyApp.getDebugSettings().getStormCount();
            stormCount = Math.min(layerArray.length, stormCount);
            for (int n = 0; n < stormCount; n++) {
                adapter.items.add(insertIndex + n, new LocationItem(layerArray[n], INTERESTING_STORM_LOCATION));
            }
            // A full refresh, since rows were both removed and inserted.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unregisters so events stop reaching a paused fragment; this pairs with the register in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        refreshInterestingStorms();
    }

    /**
     * Starts a storm fetch when no storm rows are listed, or when StormFetchTask reports its data
     * is due for refresh.
     */
    public void refreshInterestingStorms() {
        LocationItem lastItem = null;
        boolean fetchStorms = false;
        if (this.adapter != null && this.adapter.items.size() > 0) {
            lastItem = this.adapter.items.get(this.adapter.items.size() - 1);
        }
        // Storm rows are always last, so the final row tells whether any storms are listed; an
        // empty or null adapter also counts as none.
        if (lastItem == null
                || lastItem.isHeader
                || lastItem.type != INTERESTING_STORM_LOCATION) {
            fetchStorms = true;
        }
        if (fetchStorms || StormFetchTask.needsRefresh()) {
            new StormFetchTask().execute();
        }
    }

    /**
     * Keys must match those read in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("shown_minimum_toast", this.shownMinimumToast);
        outState.putBoolean("shown_maximum_toast", this.shownMaximumToast);
    }

    /**
     * Selections within 1000 ms of the last accepted one are ignored. The fragment must be added
     * and its activity present.
     */
    public final void openLocation(final GeoPlace location) {
        long now = SystemClock.elapsedRealtime();
        if (now - this.lastSelectTime >= 1000) {
            this.lastSelectTime = SystemClock.elapsedRealtime();
            // The host activity is cast to DarkSky before the null check, so any other host would
            // fail here.
            final DarkSky activity = (DarkSky) getActivity();
            if (activity != null && isAdded()) {
                // An empty place means current location. The services check matches the one used
                // in DraggableViewHolder.bind.
                if (GeoPlace.isEmpty((GeoPlace) location)) {
                    final LocationPermissions permissions = new LocationPermissions(activity);
                    boolean isGpsEnabled;
                    LocationManager locationManager = null;
                    if (Build.VERSION.SDK_INT >= 28) {
                        Object service = activity.getSystemService(Context.LOCATION_SERVICE);
                        locationManager = service instanceof LocationManager ? (LocationManager) service : null;
                    }
                    if (locationManager != null) {
                        isGpsEnabled = locationManager.isLocationEnabled();
                    } else {
                        try {
                            isGpsEnabled = Settings.Secure.getInt(activity.getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_OFF) != 0;
                        } catch (Exception e) {
                            isGpsEnabled = false;
                        }
                    }
                    // Both location services and the required permissions are needed before the
                    // current location is selected.
                    final boolean isEnabled = isGpsEnabled && permissions.hasRequiredPermissions(false);
                    if (isEnabled) {
                        handleBackPressed();
                        activity.selectCurrentLocation(false);
                    } else {
                        int errorMessageId;
                        // The toast names the first missing condition: services off gives the
                        // disabled message, and services on with permissions missing gives the
                        // denied message.
                        if (isGpsEnabled) {
                            errorMessageId = R.string.search_location_error_denied;
                        } else {
                            errorMessageId = R.string.search_location_error_disabled;
                        }
                        Toast.makeText(getContext(), errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // The list is saved before the activity switches to the chosen place.
                handleBackPressed();
                activity.selectLocation((GeoPlace) location, false);
            }
        }
    }
}
