/*
 * Reuses the widget settings screen to edit an existing WidgetConfig entity rather than a new
 * widget. It takes the starting settings from the entity on first start, passes the entity to the
 * request instead of an id and provider, and when the request completes posts the entity on the
 * EventBus and goes back. The toolbar gets a back arrow and a save label.
 */
package app.debug;

import app.data.ItemHolder;
import app.forecast.model.WidgetConfig;
import app.forecast.widget.WidgetRequestTask;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import net.bravidex.darksky.R;

import org.greenrobot.eventbus.EventBus;

public class WidgetEntityConfigureFragment extends WidgetConfigureFragment {

	public WidgetConfig entity;

	@Override public void readArguments(Bundle bundle, boolean fromInstanceState, int defaultTextColor, int defaultBgColor, int defaultIconType) {
		super.readArguments(bundle, fromInstanceState, defaultTextColor, defaultBgColor, defaultIconType);
		entity = bundle.getParcelable("widget-entity");
		// Only on a first start do the entity's values replace the arguments; after a restore the
		// fields already hold the saved edits, which copying would discard.
		if (!fromInstanceState && entity != null) {
			widgetId = entity.widgetId;
			widgetProvider = new ComponentName(getContext(), entity.getWidgetClass());
			location = entity.toLocation();
			textColor = entity.textColor;
			bgColor = entity.bgColor;
			iconType = entity.iconType;
			subType = entity.subtype;
			feelsLike = entity.usesFeelsLike();
		}
	}

	// WidgetRequestTask.WidgetCallback
	@Override public void onFinished() {
		// Posts the entity, wrapped in an ItemHolder, on the default EventBus, then leaves the
		// screen; nothing happens if the fragment is detached.
		if (getActivity() != null) {
			EventBus.getDefault().post(new ItemHolder(entity));
			getActivity().onBackPressed();
		}
	}

	@Override public String getWidgetTitle() {
		// Without an entity, the generic preview text is used.
		return entity != null ? entity.getTitle(getContext()) : getString(R.string.widget_configure_preview_text);
	}

	@Override public void startPreview() {
		if (previewTask != null) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
			// Passes the entity in place of the widget id and provider that the parent uses.
			previewTask = new WidgetRequestTask(activity.getApplication(), entity, location, subType, iconType, bgColor, textColor, feelsLike, this);
			previewTask.execute();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Button toolbarButton = view.findViewById(R.id.widget_toolbar_button);
		// Replaces the add label set by the parent's onCreateView, which has already run.
		toolbarButton.setText(R.string.save_widget);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationContentDescription(R.string.back_button_navigation_content_desc);
		toolbar.setNavigationIcon(R.drawable.vd_arrow_back);
		toolbar.setNavigationOnClickListener(v -> {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		});
		return view;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The entity is saved next to the parent's fields so readArguments finds it again on
		// restore.
		outState.putParcelable("widget-entity", entity);
	}
}
