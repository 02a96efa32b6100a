/*
 * Lets the user pick the widget theme and the location the widget shows: either the current
 * location or one of the saved searched locations, listed as radio buttons. The chosen location is
 * kept in selectedLocation and survives recreation through the saved-instance bundle. Each change
 * is passed to the host activity when that activity is a WidgetConfigure. Place searches are
 * started on the host activity, which receives the result, and onLocationSelected adds the picked
 * place as a checked button. Long-pressing a saved location offers to delete it from Settings and
 * from the list.
 */
package net.bravidex.darksky.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import java.util.ArrayList;

import net.bravidex.darksky.R;
import net.bravidex.darksky.WidgetConfigure;
import net.bravidex.darksky.SavedLocation;
import net.bravidex.darksky.data.Settings;
import net.bravidex.darksky.services.DarkSkyService;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.util.DLog;

public class WidgetConfigureFragment extends Fragment {
	public static final String TAG = "WidgetConfigureFragment";
	public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
	private static final String SELECTED_LOCATION = "SelectedLocation";

	private SavedLocation selectedLocation;
	private RadioGroup locations;
	private ColorStateList colorStateList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_widget_configure, container, false);
		// This must run before setupLocationRadioButtons, which reads selectedLocation to decide
		// which button starts checked. A null value means the current-location button.
		selectedLocation = (savedInstanceState == null) ? null : savedInstanceState.getParcelable(SELECTED_LOCATION);
		setupThemeSpinner(rootView);
		setupSearchButton(rootView);
		setupLocationRadioButtons(rootView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The value may be null, meaning the current location, and then restores as null.
		outState.putParcelable(SELECTED_LOCATION, selectedLocation);
	}

	/**
	 * The new place goes to the top of the list, checked, and becomes the selection. If the view
	 * does not exist yet, the locations guard in addLocationToRadioGroup makes this do nothing.
	 */
	public void onLocationSelected(SavedLocation location) {
		addLocationToRadioGroup(location, true);
	}

	private void setupThemeSpinner(View rootView) {
		Spinner themeSpinner = (Spinner) rootView.findViewById(R.id.widgetThemes);
		ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(getContext(),
				R.array.pref_themes, R.layout.spinner_item);
		themeAdapter.setDropDownViewResource(R.layout.ds_simple_spinner_dropdown_item);
		themeSpinner.setAdapter(themeAdapter);

		/* update spinner with current theme */
		String currentTheme = Settings.getWidgetTheme();
		// Positions 0 to 3 follow the order of the pref_themes entries. An unrecognised theme
		// leaves the spinner on its default first item.
		if (currentTheme.compareToIgnoreCase("White on Dark") == 0)
		{
			themeSpinner.setSelection(0);
		}
		else if (currentTheme.compareToIgnoreCase("Black on Light") == 0)
		{
			themeSpinner.setSelection(1);
		}
		else if (currentTheme.compareToIgnoreCase("Black Transparent") == 0)
		{
			themeSpinner.setSelection(2);
		}
		else if (currentTheme.compareToIgnoreCase("White Transparent") == 0)
		{
			themeSpinner.setSelection(3);
		}

		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String currentTheme = Settings.getWidgetTheme();
				String newTheme = Settings.validThemes[position];
				// onItemSelected also fires when the spinner first lays out with the restored
				// selection. This comparison keeps that from saving the theme again and
				// reinitialising the widget when nothing changed.
				if (!newTheme.equals(currentTheme)) {
					Settings.setWidgetTheme(newTheme);
					DarkSkyService.action(getContext(), "initialize:widget");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	private void setupSearchButton(View rootView) {
		Button searchButton = (Button) rootView.findViewById(R.id.widget_search_location);
		searchButton.setTypeface(DarkSkyTextView.getTypeface(getContext(), 4));
		// Ripple drawables exist only from API 21, so older devices keep the button's default
		// background.
		if(Build.VERSION.SDK_INT >= 21)
			searchButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ripple_rectangle));
		searchButton.setOnClickListener(mSearchOnClickListener);
	}

	private void setupLocationRadioButtons(View rootView) {
		// The first state set has a negative attribute, so it matches unchecked buttons, which get
		// dark gray; checked buttons get ds_blue. The field must be set before any location button
		// is built, since addLocationToRadioGroup reuses it.
		colorStateList =
				new ColorStateList(new int[][]{
						new int[]{-android.R.attr.state_checked},
						new int[]{android.R.attr.state_checked}
				}, new int[]{
						Color.DKGRAY,
						ContextCompat.getColor(getContext(), R.color.ds_blue)
				});

		AppCompatRadioButton currentLocationRadioButton =
				(AppCompatRadioButton) rootView.findViewById(R.id.widget_current_location_radio_button);
		CompoundButtonCompat.setButtonTintList(currentLocationRadioButton, colorStateList);
		currentLocationRadioButton.setOnClickListener(mRadioButtonOnClickListener);
		currentLocationRadioButton.setTypeface(DarkSkyTextView.getTypeface(getContext(), 2));
		currentLocationRadioButton.setChecked(selectedLocation == null);

		locations = (RadioGroup) rootView.findViewById(R.id.widget_locations_radio_group);

		ArrayList<SavedLocation> widgetLocations =  Settings.getSearchedWidgetLocations();
		// Each button is inserted at index 1, so walking backwards keeps the stored order. For
		// saved [A, B, C] the group becomes [first, C], then [first, B, C], then [first, A, B, C].
		for(int i = widgetLocations.size() - 1; i >= 0; i--){
			SavedLocation searchLocation = widgetLocations.get(i);
			addLocationToRadioGroup(searchLocation, searchLocation.equals(selectedLocation));
		}
	}

	private void addLocationToRadioGroup(SavedLocation location, boolean checked) {
		// This is null until onCreateView has found the group.
		if (locations != null) {
			AppCompatRadioButton newLocation = new AppCompatRadioButton(getContext());
			CompoundButtonCompat.setButtonTintList(newLocation, colorStateList);
			newLocation.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
			newLocation.setText(location.address);
			newLocation.setOnClickListener(mRadioButtonOnClickListener);
			newLocation.setOnLongClickListener(mRadioButtonOnLongClickListener);
			newLocation.setTag(location);
			newLocation.setTypeface(DarkSkyTextView.getTypeface(getContext(), 2));
			newLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// Generated buttons have no stable ids, so their checked state is rebuilt from
			// selectedLocation rather than from saved view state.
			newLocation.setSaveEnabled(false);
			// Index 1 keeps the group's first child in place, which the delete handler later
			// re-checks.
			locations.addView(newLocation, 1);
			// Checking after the button is added lets the RadioGroup uncheck whichever button was
			// checked before.
			newLocation.setChecked(checked);

			if (checked) {
				setSelectedLocation(location);
			}
		}
	}


	private View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The type filter limits the place predictions to geocoding results.
				AutocompleteFilter filter =
						new AutocompleteFilter.Builder()
						.setTypeFilter(Place.TYPE_GEOCODE)
						.build();

				Intent intent =
						new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
								.setFilter(filter)
								.build(getActivity());

				// The activity starts the search, so the result reaches the host activity's
				// onActivityResult with this request code, not this fragment.
				getActivity().startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
			} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
				// Play Services is missing or needs an update. The toast is shown only while the
				// fragment is still attached, but the exception is always logged.
				if (getContext() != null) {
					Toast.makeText(getContext(), R.string.widget_search_error, Toast.LENGTH_SHORT).show();
				}
				Crashlytics.logException(e);
			}
		}
	};

	private View.OnClickListener mRadioButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			boolean checked = ((RadioButton) view).isChecked();

			// The current-location button is matched by id. Every generated button falls through
			// to default and carries its SavedLocation as the tag.
			switch(view.getId()) {
				case R.id.widget_current_location_radio_button:
					if (checked) {
						setSelectedLocation(null);
					}
					break;
				// Search Location Radio Buttons
				default:
					if (checked) {
						setSelectedLocation((SavedLocation)view.getTag());
					}
					break;
			}
		}
	};

	private View.OnLongClickListener mRadioButtonOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			boolean consumed = true;
			switch (v.getId()) {
				case R.id.widget_current_location_radio_button:
					// Returning false leaves the long press unconsumed, so the current-location
					// entry cannot be deleted.
					consumed = false;
					break;
				default:
					AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
					confirmDialog.setNegativeButton(android.R.string.cancel, null);
					confirmDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SavedLocation location = (SavedLocation)v.getTag();
							// The location is removed from Settings even if the fragment's view is
							// gone by the time OK is pressed.
							Settings.removeSearchedWidgetLocation(location);
							// The dialog can outlive the view. Without this guard, the radio group
							// of a destroyed view would be changed.
							if (getView() != null) {
								// Deleting the selected entry moves the selection back to the
								// group's first child, so some button stays checked.
								if (location.equals(selectedLocation)) {
									setSelectedLocation(null);
									((RadioButton) locations.getChildAt(0)).setChecked(true);
								}
								locations.removeView(v);
							}
						}
					});
					confirmDialog.setTitle(R.string.remove_widget_location_search_title);
					confirmDialog.show();
			}
			return consumed;
		}
	};

	private void setSelectedLocation(SavedLocation location) {
		DLog.d(TAG, "setSelectedLocation() location = [" + location + "]");
		selectedLocation = location;

		// Other hosts get no notice; only the field changes.
		if (getActivity() instanceof WidgetConfigure) {
			((WidgetConfigure) getActivity()).onSelectedLocationChanged(location);
		}
	}
}
