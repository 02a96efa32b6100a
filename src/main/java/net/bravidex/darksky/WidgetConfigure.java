/*
 * Reads the widget id from the launching intent, presets a cancelled result, and adds
 * WidgetConfigureFragment with the id and provider when the widget exists. The fragment later
 * calls onWidgetConfigured, which switches the result to OK and finishes; until then the cancelled
 * result stands.
 */
package net.bravidex.darksky;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import app.debug.WidgetConfigureFragment;

/**
 * Opened by the launcher when a widget is placed: hosts its configuration and hands the widget id
 * back once the configuration is saved; leaving without saving cancels the widget.
 */
public class WidgetConfigure extends BaseActivity {

    public int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVALID_APPWIDGET_ID when the intent carries no id, which then fails the provider lookup
        // below.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set before any check, so that finishing early or backing out still reports
        // RESULT_CANCELED together with the widget id.
        setResult(RESULT_CANCELED, resultIntent());
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        // No provider info means the id names no placed widget, so there is nothing to configure.
        if (info == null) {
            finish();
            return;
        }
        // Only on first creation; after a recreate the fragment manager restores the existing
        // fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("widget-id", widgetId);
            args.putParcelable("widget-provider", info.provider);
            WidgetConfigureFragment fragment = new WidgetConfigureFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "WidgetConfigureFragment").commit();
        }
    }

    public Intent resultIntent() {
        // Both the cancelled and the OK result carry the widget id.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    // the fragment's WidgetRequestTask has stored the configuration and updated the widget
    public void onWidgetConfigured() {
        setResult(RESULT_OK, resultIntent());
        finish();
    }

    /**
     * Nothing on this screen changes after a subscription.
     */
    @Override
    public void refreshAfterSubscription() {
    }
}
