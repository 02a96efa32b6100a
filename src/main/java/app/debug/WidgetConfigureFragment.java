/*
 * Builds the settings screen for a home-screen weather widget. It restores the widget's look and
 * target (location, sub type, feels-like flag, icon type, text and background colors) from saved
 * state, from the arguments or from stored defaults, and shows them in a live preview. Each row
 * opens a dialog or color picker that writes the chosen value back to a field and calls the
 * matching update method to refresh its label and the preview. The toolbar button starts a
 * WidgetRequestTask carrying those fields, and the task calls onFinished when it is done. The
 * set-as-default button stores the current look in AppPrefs, where onCreateView reads it as the
 * starting values next time.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.forecast.GeoPlace;
import app.forecast.widget.WidgetRequestTask;
import app.ui.timeline.AlertBuilder;
import app.ui.timeline.ColorPickerDialog;
import app.util.UnitConverter;
import app.util.AppResources;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

import net.bravidex.darksky.R;
import net.bravidex.darksky.WidgetConfigure;
import net.bravidex.darksky.ui.DarkSkySwitchCompat;
import net.bravidex.darksky.widgets.ClockWeekWidget;
import net.bravidex.darksky.widgets.ClockWidget;
import net.bravidex.darksky.widgets.DaySummaryWidget;
import net.bravidex.darksky.widgets.HorizontalTimelineWidget;
import net.bravidex.darksky.widgets.NextHourWidget;
import net.bravidex.darksky.widgets.SmallConditionWidget;
import net.bravidex.darksky.widgets.WeekWidget;

public class WidgetConfigureFragment extends ViewCacheFragment implements WidgetRequestTask.WidgetCallback {

	/**
	 * View ids of the six sample icons in each icon-type dialog row; getView pairs them by index
	 * with its six-entry drawable arrays, so both lengths must stay equal.
	 */
	private static final int[] IDS = {
		R.id.image1,
		R.id.image2,
		R.id.image3,
		R.id.image4,
		R.id.image5,
		R.id.image6
	};

	/**
	 * View references found in onCreateView and cleared in onDestroyView; the update methods
	 * assume they are set, so call them only while the view exists.
	 */
	public ImageView previewBackground;
	public TextView previewLabel;
	public ImageView previewIcon;
	public TextView locationValue;
	public ImageView locationPreview;
	public View subTypeContainer;
	public TextView subTypeLabel;
	public TextView subTypeValue;
	public TextView backgroundColorValue;
	public ImageView backgroundColorPreview;
	public TextView backgroundTransparencyValue;
	public TextView textColorValue;
	public ImageView textColorPreview;
	public TextView iconTypeValueText;
	public ImageView iconTypeValuePreview;
	public View progressBar;
	public Button setAsDefaultButton;

	/**
	 * Current widget settings; they outlive the view, are written to the saved state in
	 * onSaveInstanceState and are passed to WidgetRequestTask by startPreview. A subType of -1
	 * means none has been chosen yet.
	 */
	public GeoPlace location;
	public WidgetRequestTask previewTask;
	public int subType;
	public boolean feelsLike;
	public int widgetId;
	public ComponentName widgetProvider;

	public int bgColor;
	public int textColor;
	public int iconType;
	/**
	 * The last dialog shown by any row, kept so onDestroyView can dismiss it.
	 */
	public Dialog dialog;
	public AnimatedVectorDrawable checkmarkDrawable;
	public AnimatorSet savedAnimator;
	/**
	 * Labels from R.array.widget_icon_types, indexed by iconType.
	 */
	public String[] iconTypes;

	/**
	 * Fills the settings from either the fragment arguments or a saved state, using the same keys
	 * onSaveInstanceState writes. Missing colors and icon type fall back to the given defaults, a
	 * missing subtype to -1 and feels-like to false. Subclasses use fromSavedInstance to tell a
	 * restore from a first start.
	 */
	public void readArguments(Bundle bundle, boolean fromSavedInstance, int defaultTextColor, int defaultBgColor, int defaultIconType) {
		widgetId = bundle.getInt("widget-id");
		widgetProvider = bundle.getParcelable("widget-provider");
		location = bundle.getParcelable("location");
		textColor = bundle.getInt("text-color", defaultTextColor);
		bgColor = bundle.getInt("bg-color", defaultBgColor);
		iconType = bundle.getInt("icon-type", defaultIconType);
		subType = bundle.getInt("subtype", -1);
		feelsLike = bundle.getBoolean("feels-like", false);
	}

	// WidgetRequestTask.WidgetCallback
	@Override public void onFinished() {
		// Only a WidgetConfigure host is told that configuration is done; any other host gets no
		// notice.
		Activity activity = getActivity();
		if (activity instanceof WidgetConfigure) {
			((WidgetConfigure) activity).onWidgetConfigured();
		}
	}

	/**
	 * Maps the widget provider to its title string by checking each known widget class in turn and
	 * taking the first match. With no provider, no context or no match, it falls back to the
	 * generic preview text.
	 */
	public String getWidgetTitle() {
		String widgetTitle = null;
		if (widgetProvider != null && getContext() != null) {
			Context context = getContext().getApplicationContext();
			if (AppResources.isComponentOf(context, NextHourWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.next_hour_widget_title);
			} else if (AppResources.isComponentOf(context, DaySummaryWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.day_summary_widget_title);
			} else if (AppResources.isComponentOf(context, WeekWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.week_widget_title);
			} else if (AppResources.isComponentOf(context, HorizontalTimelineWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.timeline_widget_title);
			} else if (AppResources.isComponentOf(context, ClockWeekWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.clock_week_widget_title);
			} else if (AppResources.isComponentOf(context, ClockWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.clock_widget_title);
			} else if (AppResources.isComponentOf(context, SmallConditionWidget.class, widgetProvider)) {
				widgetTitle = getString(R.string.small_condition_widget_title);
			}
		}
		if (widgetTitle == null) {
			widgetTitle = getString(R.string.widget_configure_preview_text);
		}
		return widgetTitle;
	}

	/**
	 * Starts at most one request: while previewTask is set, further taps return at once. The task
	 * gets every current setting and this fragment as its callback, and nothing starts when the
	 * fragment is detached.
	 */
	public void startPreview() {
		if (previewTask != null) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
			previewTask = new WidgetRequestTask(activity.getApplication(), widgetId, widgetProvider, location, subType, iconType, bgColor, textColor, feelsLike, this);
			previewTask.execute();
		}
	}

	/**
	 * Opens the location search screen with request code 200 under the tag
	 * "SearchAutocompleteFragment".
	 */
	public final void openLocationSearch() {
		FragmentActivity activity = getActivity();
		LocationSearchFragment locationSearchFragment = new LocationSearchFragment();
		Bundle args = new Bundle();
		args.putInt("request_code", 200);
		locationSearchFragment.setArguments(args);
		AppResources.showFragment(activity, locationSearchFragment, "SearchAutocompleteFragment");
	}


	/**
	 * Forces full opacity so the hex label, swatch and preview tint show only the RGB part; for
	 * example, a bgColor of 0x80336699 becomes 0xFF336699 and shows as #336699. Transparency
	 * reaches the preview separately, through setImageAlpha.
	 */
	public final void updateBackgroundColor() {
		int solidColor = 0xFF << 24 | (bgColor & 0x00FFFFFF);
		showColorHex(backgroundColorValue, solidColor);
		// mutate keeps the color change on this drawable instead of in state it may share with
		// other drawables.
		Drawable drawable = backgroundColorPreview.getDrawable().mutate();
		if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(solidColor);
		}
		previewBackground.setColorFilter(solidColor);
	}

	/**
	 * Icon type 0 shows a clear-day icon tinted with the text color. Type 1 shows a cloud-cover
	 * icon with a zero filter color, which under ImageView's default SRC_ATOP mode leaves the
	 * drawable's own colors. The settings row tints type 0 with the theme's secondary text color
	 * instead. iconType must be a valid index into iconTypes.
	 */
	public final void updateIconType() {
		iconTypeValueText.setText(iconTypes[iconType]);
		int filledColor = 0;
		int strokeColor = iconType == 1
			? 0
			: AppResources.getThemedColor(getContext(), android.R.attr.textColorSecondary);
		int drawableRes = iconType == 0
			? R.drawable.vd_skycon_clear_day
			: R.drawable.vd_cloud_cover_day_1;
		iconTypeValuePreview.setImageResource(drawableRes);
		iconTypeValuePreview.setColorFilter(strokeColor);
		previewIcon.setImageResource(drawableRes);
		previewIcon.setColorFilter(iconType == 1 ? filledColor : textColor);
	}

	/**
	 * A place that GeoPlace.isEmpty accepts is shown as the current location with the near-me
	 * icon; any other place shows its name and a marker.
	 */
	public final void updateLocationLabel() {
		if (GeoPlace.isEmpty(location)) {
			locationValue.setText(R.string.current_location_title);
			locationPreview.setImageResource(R.drawable.vd_near_me);
		} else {
			locationValue.setText(location.name);
			locationPreview.setImageResource(R.drawable.vd_place_marker);
		}
	}

	/**
	 * Only the small-condition widget has a sub type row; for every other provider the row is
	 * hidden. The label list depends on whether the current unit system's pressure unit is "mb". A
	 * negative subType is set to 0 here, so afterwards the field is a valid index and is saved as
	 * such.
	 */
	public final void updateSubTypeRow() {
		Context context = subTypeContainer.getContext().getApplicationContext();
		ComponentName smallWidgetClass = new ComponentName(context, SmallConditionWidget.class);
		if (smallWidgetClass.equals(widgetProvider)) {
			subTypeLabel.setText(R.string.small_condition_widget_sub_type_label);
			boolean mb = UnitConverter.getPressureUnit(UnitConverter.currentSystem).equals("mb");
			String[] subTypes = getResources().getStringArray(mb ? R.array.small_widget_sub_types_mb : R.array.small_widget_sub_types_hpa);
			if (subType < 0) {
				subType = 0;
			}
			subTypeValue.setText(subTypes[subType]);
			subTypeContainer.setVisibility(View.VISIBLE);
		} else {
			subTypeContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The hex label and swatch ignore the alpha of textColor, while the preview label and icon use
	 * it in full. The icon tint follows the same rule as updateIconType: type 1 keeps its own
	 * colors.
	 */
	public final void updateTextColor() {
		showColorHex(textColorValue, textColor);
		Drawable drawable = textColorPreview.getDrawable().mutate();
		if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(0xFF << 24 | (textColor & 0x00FFFFFF));
		}
		previewLabel.setTextColor(textColor);
		previewIcon.setColorFilter(iconType == 1 ? 0 : textColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Defaults saved by the set-as-default button; when nothing is stored they are white text,
		// half-transparent black background and icon type 0.
		View view = inflater.inflate(R.layout.fragment_widget_configure, container, false);
		int defaultTextColor = AppPrefs.prefs.getInt("WidgetLookTextColor", 0xFFFFFFFF);
		int defaultBgColor = AppPrefs.prefs.getInt("WidgetLookBgColor", 0x80000000);
		int defaultIconType = AppPrefs.prefs.getInt("WidgetLookIcon", 0);
		// Saved state wins over the arguments, so edits made before a configuration change
		// survive. With neither, the stored defaults and the current location are used.
		if (savedInstanceState == null) {
			Bundle extras = getArguments();
			if (extras != null) {
				readArguments(extras, false, defaultTextColor, defaultBgColor, defaultIconType);
			} else {
				location = null;
				textColor = defaultTextColor;
				bgColor = defaultBgColor;
				iconType = defaultIconType;
				subType = -1;
				feelsLike = false;
			}
		} else {
			readArguments(savedInstanceState, true, defaultTextColor, defaultBgColor, defaultIconType);
		}

		iconTypes = getResources().getStringArray(R.array.widget_icon_types);
		previewBackground = view.findViewById(R.id.widget_preview_background);
		previewLabel = view.findViewById(R.id.widget_preview_label);
		previewIcon = view.findViewById(R.id.widget_preview_icon);
		locationValue = view.findViewById(R.id.location_value);
		locationPreview = view.findViewById(R.id.location_preview);
		subTypeContainer = view.findViewById(R.id.sub_type_container);
		subTypeLabel = view.findViewById(R.id.sub_type_label);
		subTypeValue = view.findViewById(R.id.sub_type_value);
		backgroundColorValue = view.findViewById(R.id.background_color_value);
		backgroundColorPreview = view.findViewById(R.id.background_color_preview);
		backgroundTransparencyValue = view.findViewById(R.id.background_transparency_value);
		textColorValue = view.findViewById(R.id.text_color_value);
		textColorPreview = view.findViewById(R.id.text_color_preview);
		iconTypeValueText = view.findViewById(R.id.icon_type_value_text);
		iconTypeValuePreview = view.findViewById(R.id.icon_type_value_preview);
		setAsDefaultButton = view.findViewById(R.id.widget_configure_set_as_default);
		progressBar = view.findViewById(R.id.widget_progress_bar);

		// init location
		updateLocationLabel();
		// init sub type
		updateSubTypeRow();
		// init "Feels like" switch
		DarkSkySwitchCompat feelsLikeSwitch = view.findViewById(R.id.feels_like_switch);
		// The feels-like switch is hidden for the next-hour and small-condition widgets; feelsLike
		// then keeps whatever value was read, since nothing else here can change it.
		Context context = view.getContext().getApplicationContext();
		if (new ComponentName(context, NextHourWidget.class).equals(widgetProvider) ||
			new ComponentName(context, SmallConditionWidget.class).equals(widgetProvider)) {
			feelsLikeSwitch.setVisibility(View.GONE);
		} else {
			feelsLikeSwitch.setChecked(feelsLike);
			// The switch writes straight into the field, which the next request and the saved
			// state pick up.
			feelsLikeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> feelsLike = isChecked);
			feelsLikeSwitch.setVisibility(View.VISIBLE);
		}
		//----------------------------------------------------------------------------------
		// Icon Type
		//----------------------------------------------------------------------------------
		updateIconType();
		updateTextColor();
		updateBackgroundColor();
		// Transparency is the inverse of alpha as a rounded percent: the default alpha 0x80 = 128
		// gives round((1 - 128/255) * 100) = round(49.8) = 50%.
		int alpha = Color.alpha(bgColor);
		int transparency = Math.round((1F - alpha / 255F) * 100F);
		backgroundTransparencyValue.setText(String.format(Locale.getDefault(), "%d%%", transparency));

		SeekBar backgroundTransparencySeekbar = view.findViewById(R.id.background_transparency_seekbar);
		// The seekbar starts at the same percent the label shows.
		backgroundTransparencySeekbar.setProgress(transparency);
		backgroundTransparencySeekbar.setOnSeekBarChangeListener(new AlphaSeekBarListener(this));
		// The background's opacity is applied to the whole preview image, because
		// updateBackgroundColor makes the tint itself opaque.
		previewBackground.setImageAlpha(alpha);
		//----------------------------------------------------------------------------------
		// iconType TAP
		//----------------------------------------------------------------------------------
		view.findViewById(R.id.icon_type_container).setOnClickListener(v -> {
			// A tap can arrive after the fragment is detached; each handler returns early then,
			// since AlertBuilder needs an activity.
			if (getActivity() == null) {
				return;
			}
			AlertBuilder builder = new AlertBuilder(getActivity());
			builder.setTitle(R.string.widget_configure_dialog_icon_type_title);
			// The adapter marks the current type with its radio button, and setSingleChoiceItems
			// also gets it as the checked item.
			IconTypeAdapter adapter = new IconTypeAdapter(getActivity(), iconTypes, iconType);
			int checkedItem = iconType;
			DialogInterface.OnClickListener listener = (dialog, which) -> {
				// The dialog index is used as the icon type directly, so the order of
				// widget_icon_types must match the type numbers used by updateIconType and the
				// adapter.
				iconType = which;
				updateIconType();
				dialog.dismiss();
			};
			builder.setSingleChoiceItems(adapter, checkedItem, listener);
			dialog = builder.show();
		});
		//----------------------------------------------------------------------------------
		// Location TAP
		//----------------------------------------------------------------------------------
		view.findViewById(R.id.location_container).setOnClickListener(v -> {
			if (getActivity() == null) {
				return;
			}
			// Builds the choice list from the saved location tabs plus any searched widget
			// locations not already among them, compared through contains, i.e. equals.
			ArrayList<GeoPlace> searchedLocations = AppPrefs.getSearchedWidgetLocations();
			ArrayList<GeoPlace> savedLocations = AppPrefs.getSavedLocationsTabs();

			for (GeoPlace searchedLocation : searchedLocations) {
				if (!savedLocations.contains(searchedLocation)) {
					savedLocations.add(searchedLocation);
				}
			}

			String[] names = new String[savedLocations.size()];
			// If no entry matches the current location, the first entry stays checked.
			int checkedItem = 0;
			int index = 0;
			for (GeoPlace geoPlace : savedLocations) {
				if (GeoPlace.isSameAs(geoPlace, location)) {
					checkedItem = index;
				}
				// An empty place stands for the device's current location and gets the localized
				// label instead of its name.
				names[index] = GeoPlace.isEmpty(geoPlace)
					? getResources().getString(R.string.widget_current_location)
					: geoPlace.name;
				index++;
			}
			AlertBuilder builder = new AlertBuilder(getActivity());
			builder.setTitle(R.string.widget_configure_dialog_location_title);
			ArrayList<GeoPlace> finalSavedLocations = savedLocations;
			DialogInterface.OnClickListener listener = (dialog, which) -> {
				GeoPlace place = finalSavedLocations.get(which);
				// Choosing the current-location entry stores null, the same value used when no
				// location was given.
				if (GeoPlace.isEmpty(place)) {
					location = null;
				} else {
					location = place;
				}
				updateLocationLabel();
				dialog.dismiss();
			};
			builder.setSingleChoiceItems(names, checkedItem, listener);
			// The search button opens the search screen 150 ms later on the fragment view, and not
			// at all if the view is gone.
			builder.setPositiveButton(R.string.widget_configure_search_button_text, (dialog, which) -> {
				if (getView() != null) {
					getView().postDelayed(this::openLocationSearch, 150);
				}
			});
			dialog = builder.show();
		});
		//----------------------------------------------------------------------------------
		// subType TAP
		//----------------------------------------------------------------------------------
		Context context2 = subTypeContainer.getContext().getApplicationContext();
		ComponentName smallWidgetClass = new ComponentName(context2, SmallConditionWidget.class);
		// The sub type picker is wired up only for the small-condition widget, matching
		// updateSubTypeRow, which hides the row for other providers.
		if (smallWidgetClass.equals(widgetProvider)) {
			subTypeContainer.setOnClickListener(v -> {
				if (getActivity() == null) {
					return;
				}
				boolean mb = UnitConverter.getPressureUnit(UnitConverter.currentSystem).equals("mb");
				String[] subTypes = getResources().getStringArray(mb ? R.array.small_widget_sub_types_mb : R.array.small_widget_sub_types_hpa);
				// An unset sub type (-1) shows the first entry as checked.
				int checkedItem = subType < 0 ? 0 : subType;
				AlertBuilder builder = new AlertBuilder(getActivity());
				builder.setTitle(R.string.choose_small_condition_widget_sub_type);
				DialogInterface.OnClickListener listener = (dialog, which) -> {
					subType = which;
					updateSubTypeRow();
					dialog.dismiss();
				};
				builder.setSingleChoiceItems(subTypes, checkedItem, listener);
				dialog = builder.show();
			});
		}
		//----------------------------------------------------------------------------------
		// textColor TAP
		//----------------------------------------------------------------------------------
		view.findViewById(R.id.text_color_container).setOnClickListener(v -> {
			if (getActivity() == null) {
				return;
			}
			// The picker returns only red, green and blue, so the existing alpha is kept; with
			// textColor 0xCCFFFFFF and a pick of (255, 0, 0) the result is 0xCCFF0000.
			dialog = new ColorPickerDialog(getActivity(), textColor, (r, g, b) -> {
				int a = Color.alpha(textColor);
				textColor = Color.argb(a, r, g, b);
				updateTextColor();
			});
			dialog.show();
		});
		//----------------------------------------------------------------------------------
		// bgColor TAP
		//----------------------------------------------------------------------------------
		view.findViewById(R.id.background_color_container).setOnClickListener(v -> {
			if (getActivity() == null) {
				return;
			}
			// As with the text color, the alpha set by the transparency seekbar survives a new
			// background color.
			dialog = new ColorPickerDialog(getActivity(), bgColor, (r, g, b) -> {
				int a = Color.alpha(bgColor);
				bgColor = Color.argb(a, r, g, b);
				updateBackgroundColor();
			});
			dialog.show();
		});
		//----------------------------------------------------------------------------------
		// DefaultColor anim
		//----------------------------------------------------------------------------------
		checkmarkDrawable = (AnimatedVectorDrawable) getContext().getDrawable(R.drawable.avd_checkmark);
		String titleText = getString(R.string.widget_configure_set_as_default);
		String doneText = getString(R.string.widget_configure_saved_look_text);
		int color = setAsDefaultButton.getCurrentTextColor();

		// Fades only the button text by replacing the alpha byte of the color read when the view
		// was created, keeping its RGB.
		ValueAnimator.AnimatorUpdateListener listener = animation -> {
			if (setAsDefaultButton != null) {
				int alpha2 = (int) animation.getAnimatedValue();
				int color2 = (alpha2 << 24) | (0x00FFFFFF & color);
				setAsDefaultButton.setTextColor(color2);
			}
		};
		ValueAnimator anim1 = ValueAnimator.ofInt(255, 0);
		anim1.setDuration(350);
		anim1.addUpdateListener(listener);
		anim1.addListener(new ButtonResizeListener(this));
		ValueAnimator anim2 = ValueAnimator.ofInt(0, 255);
		anim2.setDuration(350);
		anim2.addUpdateListener(listener);
		anim2.addListener(new TextSwapAnimListener(this, titleText, doneText));
		ValueAnimator anim3 = ValueAnimator.ofInt(255, 0);
		anim3.setStartDelay(1000);
		anim3.setDuration(350);
		anim3.addUpdateListener(animation -> {
			if (setAsDefaultButton != null) {
				int alpha2 = (int) animation.getAnimatedValue();
				int color2 = (alpha2 << 24) | (0x00FFFFFF & color);
				setAsDefaultButton.setTextColor(color2);
				// Only this step fades the checkmark drawable as well.
				checkmarkDrawable.setAlpha(alpha2);
			}
		});
		ValueAnimator anim4 = ValueAnimator.ofInt(0, 255);
		anim4.setDuration(350);
		anim4.addUpdateListener(listener);
		anim4.addListener(new ButtonResetAnimListener(this, doneText, titleText));
		// Played in order: fade the text out (350 ms), fade it in (350 ms), wait 1000 ms and fade
		// text and checkmark out (350 ms), then fade the text back in (350 ms), about 2.4 s in
		// total. The listeners on the first, second and fourth steps receive this fragment, and
		// the last two also receive the two texts.
		savedAnimator = new AnimatorSet();
		savedAnimator.playSequentially(anim1, anim2, anim3, anim4);
		//----------------------------------------------------------------------------------
		// Set as a default
		//----------------------------------------------------------------------------------
		setAsDefaultButton.setOnClickListener(v -> {
			final FragmentActivity activity = getActivity();
			View frame = getView();
			if (activity == null || frame == null) {
				return;
			}
			// The current look is stored under the keys onCreateView reads as defaults, so widgets
			// configured later start from it.
			int iconType = this.iconType;
			int textColor = this.textColor;
			int bgColor = this.bgColor;
			AppPrefs.putInt("WidgetLookIcon", iconType);
			AppPrefs.putInt("WidgetLookTextColor", textColor);
			AppPrefs.putInt("WidgetLookBgColor", bgColor);
			// A tap while the animation runs still saves the values but does not restart it; the
			// set is null once the view is destroyed.
			if (savedAnimator != null && !savedAnimator.isRunning()) {
				savedAnimator.start();
			}
		});
		//----------------------------------------------------------------------------------
		// Add Widget
		//----------------------------------------------------------------------------------
		Button toolbarButton = view.findViewById(R.id.widget_toolbar_button);
		toolbarButton.setText(R.string.add_widget);
		// Starts the widget request, shrinks and fades the button over 250 ms and shows the
		// progress bar 150 ms later. progressBar is checked again inside the delayed action
		// because onDestroyView may have cleared it by then.
		toolbarButton.setOnClickListener(view1 -> {
			startPreview();
			view1.animate().alpha(0F).scaleX(0.8F).scaleY(0.8F).setDuration(250);
			if (progressBar != null) {
				progressBar.postDelayed(() -> {
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}, 150);
			}
		});
		// The title is set last, once the provider or entity is known from the arguments or saved
		// state.
		previewLabel.setText(getWidgetTitle());
		return view;
	}

	@Override
	public void onDestroyView() {
		// The open dialog is dismissed before the references go, since its listeners write fields
		// and call update methods that use these views.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroyView();
		// Views are dropped so the fragment does not hold the old view tree; the settings fields
		// and previewTask stay for the next onCreateView.
		previewBackground = null;
		previewLabel = null;
		previewIcon = null;
		locationValue = null;
		locationPreview = null;
		subTypeContainer = null;
		subTypeLabel = null;
		subTypeValue = null;
		backgroundColorValue = null;
		backgroundColorPreview = null;
		backgroundTransparencyValue = null;
		textColorValue = null;
		textColorPreview = null;
		iconTypeValueText = null;
		iconTypeValuePreview = null;
		setAsDefaultButton = null;
		dialog = null;
		checkmarkDrawable = null;
		savedAnimator = null;
		progressBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match readArguments, which reads this bundle back on restore.
		outState.putInt("widget-id", widgetId);
		outState.putParcelable("widget-provider", widgetProvider);
		outState.putParcelable("location", location);
		outState.putInt("subtype", subType);
		outState.putBoolean("feels-like", feelsLike);
		outState.putInt("icon-type", iconType);
		outState.putInt("text-color", textColor);
		outState.putInt("bg-color", bgColor);
	}

	public final void showColorHex(TextView hexView, int color) {
		// Only the lower 24 bits are printed, as six upper-case hex digits, so alpha never shows;
		// 0x80336699 prints as #336699.
		hexView.setText(String.format(Locale.getDefault(), "#%06X", 0xFFFFFF & color));
	}

	/**
	 * Row adapter for the icon type dialog; each row shows six sample icons in that type's style.
	 */
	public class IconTypeAdapter extends BaseAdapter {

		public final LayoutInflater inflater;
		public final CharSequence[] labels;
		/**
		 * Fixed at creation, so the radio marks the type that was current when the dialog opened.
		 */
		public final int selectedIndex;

		public IconTypeAdapter(Activity activity, CharSequence[] labels, int selectedIndex) {
			this.inflater = activity.getLayoutInflater();
			this.labels = labels;
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int postion) {
			return labels[postion];
		}

		@Override
		public long getItemId(int postion) {
			// All rows share id 0; the dialog listener works by position.
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] icons;
			int color;
			// Recycled rows are reused, and every view in them is reset below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.widget_configure_icon_type_dialog_item, parent, false);
			}
			// Position 0 gets the skycon set tinted with the text color; every other position gets
			// the cloud-cover set with a zero filter, leaving the drawables' own colors.
			if (position == 0) {
				color = ContextCompat.getColor(convertView.getContext(), R.color.text);
				icons = new int[] {
					R.drawable.vd_skycon_clear_day,
					R.drawable.vd_skycon_partlycloudy_day,
					R.drawable.vd_skycon_rain,
					R.drawable.vd_skycon_snow,
					R.drawable.vd_skycon_cloudy,
					R.drawable.vd_skycon_wind
				};
			} else {
				color = 0;
				icons = new int[] {
					R.drawable.vd_cloud_cover_day_1,
					R.drawable.vd_cloud_cover_day_2,
					R.drawable.vd_precip_3,
					R.drawable.vd_snow_accum_3,
					R.drawable.vd_cloud_cover_day_5,
					R.drawable.vd_wind_static
				};
			}
			for (int i = 0; i < IDS.length; i++) {
				ImageView image = convertView.findViewById(IDS[i]);
				image.setImageResource(icons[i]);
				image.setColorFilter(color);
			}
			((RadioButton) convertView.findViewById(R.id.radio_button)).setChecked(position == selectedIndex);
			((TextView) convertView.findViewById(R.id.text)).setText(this.labels[position]);
			return convertView;
		}
	}
}
