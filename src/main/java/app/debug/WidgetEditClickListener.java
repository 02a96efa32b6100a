/*
 * On click, opens WidgetEntityConfigureFragment for the stored widget configuration. The
 * configuration is passed as a parcelable argument under the key "widget-entity", and the fragment
 * is shown through AppResources.showFragment with the tag "WidgetEditFragment".
 */
package app.debug;

import android.os.Bundle;
import android.view.View;

import app.forecast.model.WidgetConfig;
import app.util.AppResources;

public final class WidgetEditClickListener implements View.OnClickListener {

    public final androidx.fragment.app.FragmentActivity activity;
    public final WidgetConfig widgetEntity;

    public WidgetEditClickListener(boolean isLast, androidx.fragment.app.FragmentActivity activity, WidgetConfig widgetEntity) {
        this.activity = activity;
        this.widgetEntity = widgetEntity;
    }

    @Override
    public final void onClick(View view) {
        androidx.fragment.app.FragmentActivity activity = this.activity;
        WidgetConfig widgetEntity = this.widgetEntity;
        // A new fragment is built on every click, each with its own arguments bundle holding the
        // same configuration.
        androidx.fragment.app.Fragment fragment = new WidgetEntityConfigureFragment();
        Bundle extras = new Bundle();
        // The receiving fragment must read its argument under this same key.
        String key = "widget-entity";
        extras.putParcelable(key, widgetEntity);
        fragment.setArguments(extras);
        AppResources.showFragment(activity, fragment, "WidgetEditFragment", false, false, 24);
    }
}
