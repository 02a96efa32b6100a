/*
 * Shows a dialog listing the saved location tabs as radio buttons, plus the stored notification
 * location if it is not among them, and reports the chosen place to listener. onCreate drops the
 * title bar and onCreateDialog sets the window animation. onCreateView inflates the layout, styles
 * a two-part title, narrows the panel in portrait, and builds one button per place, each carrying
 * its GeoPlace as its tag. Picking a place other than the selected one calls listener if it is
 * set, and every pick or cancel dismisses the dialog.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.forecast.GeoPlace;
import app.data.forecast.LocationPermissions;
import app.ui.timeline.TypefaceSpan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

public class NotificationLocationDialog extends SafeDialogFragment {
    public interface OnLocationSelectedListener {
        void onLocationSelected(GeoPlace geoPlace);
    }

    /**
     * Assigned from outside; it may be null, in which case a pick only dismisses the dialog.
     */
    public OnLocationSelectedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if(window != null) {
            // Setting the window attributes before the dialog is shown makes its open and close
            // animations use this style.
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the framework title bar, since the layout's own title view shows
        // the text. Passing getTheme() keeps the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_location_chooser, container, false);
        String title = getString(R.string.choose_notification_location);
        String subtitle = getString(R.string.choose_notification_location_subtitle);
        // Title and subtitle share one spannable split at title.length(), the index of the
        // newline. The subtitle spans cover the newline and the rest, scaled to 0.8 of the size
        // and tinted with the control color.
        SpannableString subtitledTitle = new SpannableString(title + "\n" + subtitle);
        int color = ContextCompat.getColor(getContext(), R.color.control);
        subtitledTitle.setSpan(new RelativeSizeSpan(0.8f), title.length(), subtitledTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        subtitledTitle.setSpan(new ForegroundColorSpan(color), title.length(), subtitledTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Typeface titleTypeface = AppResources.getTypeface(getContext(), 4);
        // The title range is inclusive at both ends while the subtitle ranges are
        // inclusive-exclusive. This matters only for text inserted at span edges later.
        subtitledTitle.setSpan(new TypefaceSpan(titleTypeface), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Typeface subtitleTypeface = AppResources.getTypeface(getContext(), 67);
        subtitledTitle.setSpan(new TypefaceSpan(subtitleTypeface), title.length(), subtitledTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        DarkSkyTextView dsTextView = view.findViewById(R.id.title);
        dsTextView.setText(subtitledTitle);

        // dismiss() throws IllegalStateException once the host state is saved. The handlers
        // swallow it, so a late tap has no effect.
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> {
            try {
                dismiss();
            } catch (IllegalStateException ignore) {
            }
        });

        view.findViewById(R.id.saved_locations_button).setOnClickListener(v -> {
            // The search screen is opened before this dialog is dismissed.
            AppResources.showSearch(getActivity());
            try {
                dismiss();
            } catch (IllegalStateException ignore) {
            }
        });

        LinearLayout outerContainer = view.findViewById(R.id.notification_location_chooser_container);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;
        // Only in portrait, where width is below height, is the panel set to the screen width
        // minus a margin on each side; for example, a width of 1080 and a margin of 48 give 984
        // px. In landscape the layout's own width stays.
        if(displayWidth < displayMetrics.heightPixels) {
            int sideMargin = resources.getDimensionPixelSize(R.dimen.alert_dialog_side_margin);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(displayWidth - sideMargin * 2, FrameLayout.LayoutParams.WRAP_CONTENT);
            outerContainer.setLayoutParams(params);
        }


        // The returned list must be mutable, because a missing selected place is appended to it
        // below.
        List<GeoPlace> geoPlaces = AppPrefs.getSavedLocationsTabs();
        List<String> geoPlaceNames = new ArrayList<>(geoPlaces.size());
        GeoPlace selectedPlace = AppPrefs.getNotificationLocation();
        // With no stored notification location, the current location counts as the selected one.
        if(selectedPlace == null) {
            selectedPlace = GeoPlace.currentLocation();
        }
        int selectedPlaceIndex = -1;
        // There is no break, so if several tabs match, the last index wins. The current-location
        // entry is labelled with a string resource rather than its name.
        for(int i = 0; i < geoPlaces.size(); i ++) {
            GeoPlace geoPlace = geoPlaces.get(i);
            if(GeoPlace.isSamePlace(selectedPlace, geoPlace)) {
                selectedPlaceIndex = i;
            }
            geoPlaceNames.add(GeoPlace.isCurrentLocation(geoPlace) ? getString(R.string.current_location_title) : geoPlace.name);
        }
        // the selected place is not among the saved ones, so append it
        if(selectedPlaceIndex == -1) {
            // Names and places stay index-aligned, so the appended place is last in both lists.
            int index = geoPlaceNames.size();
            geoPlaceNames.add(index, GeoPlace.isCurrentLocation(selectedPlace) ? getString(R.string.current_location_title) : selectedPlace.name);
            geoPlaces.add(index, selectedPlace);
        }

        Typeface mediumBoldTypeface = AppResources.getTypeface(getContext(), 3);
        RadioGroup group = view.findViewById(R.id.notification_locations_radio_group);
        int paddingVerticalInPx = AppResources.scaleByDensity(displayMetrics.density, 13);
        int paddingHorizontalInPx = AppResources.scaleByDensity(displayMetrics.density, 8);
        // The dimension is already in pixels, and COMPLEX_UNIT_PX applies it with no further
        // scaling.
        float textSizePx = resources.getDimensionPixelSize(R.dimen.default_text_size);
        for(int i = 0; i < geoPlaceNames.size(); i ++) {
            GeoPlace currentPlace = geoPlaces.get(i);
            CharSequence name = geoPlaceNames.get(i);
            // The button is built with null attributes, so all styling comes from the calls below.
            RadioButton radioButton = new AppCompatRadioButton(view.getContext(), null);
            {
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                radioButton.setLayoutParams(params);
            }
            radioButton.setGravity(Gravity.CENTER_VERTICAL);
            radioButton.setTypeface(mediumBoldTypeface);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            radioButton.setPadding(paddingHorizontalInPx, paddingVerticalInPx, 0, paddingVerticalInPx);
            radioButton.setText(name);
            // The tag carries the place, so the click handler reads it back from the clicked view.
            radioButton.setTag(currentPlace);
            // This copy is needed because selectedPlace is reassigned above and a lambda can only
            // capture an effectively final variable.
            GeoPlace selectedGeoPlace = selectedPlace;
            radioButton.setOnClickListener(l -> {
                GeoPlace chosenGeoPlace = (GeoPlace) ((AppCompatRadioButton) l).getTag();
                // Tapping the already selected place only dismisses; listener fires only for a
                // different place and only when set.
                if(!GeoPlace.isSamePlace(chosenGeoPlace, selectedGeoPlace) && listener != null) {
                    listener.onLocationSelected(chosenGeoPlace);
                }
                try {
                    dismiss();
                } catch (IllegalStateException ignore) {
                }
            });

            group.addView(radioButton);
            // The button matching the selected place starts checked.
            if(GeoPlace.isSamePlace(selectedPlace, currentPlace)) {
                radioButton.setChecked(true);
            }

            // disable the current location entry if location services are off or permission is missing
            Context context = view.getContext();
            LocationPermissions locationPermissions = new LocationPermissions(context);
            boolean locationServicesEnabled;
            LocationManager locationManager = null;
            int sdkVersion = Build.VERSION.SDK_INT;
            // LocationManager.isLocationEnabled exists only from API 28. Older versions read the
            // LOCATION_MODE secure setting, and a failure reading it counts as disabled.
            if(sdkVersion >= Build.VERSION_CODES.P) {
                Object systemService = context.getSystemService(Context.LOCATION_SERVICE);
                locationManager = systemService instanceof LocationManager ? (LocationManager)systemService : null;
            }
            if(locationManager != null) {
                locationServicesEnabled = locationManager.isLocationEnabled();
            } else {
                try {
                    int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                    locationServicesEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Exception ignored) {
                    locationServicesEnabled = false;
                }
            }
            // Only the current-location entry is disabled, when location services are off or
            // hasRequiredPermissions(false) returns false. Saved places always stay selectable.
            if(GeoPlace.isCurrentLocation(currentPlace) && (!(locationServicesEnabled && locationPermissions.hasRequiredPermissions(false)))) {
                radioButton.setEnabled(false);
            }
        }

        return view;
    }
}
