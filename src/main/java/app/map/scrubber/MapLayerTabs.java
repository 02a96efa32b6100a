/*
 * Builds a tab strip with one tab per layer from WeatherLayer.defaultLayers(), labelling each with
 * a localized name and tagging it with its layer. A tab selection is reported to the
 * LayerSelectionListener as the tagged layer. selectLayer picks a tab from code and can hide that
 * one selection from the listener by clearing notifyEnabled, which every selection or reselection
 * callback sets back to true. The selection callbacks are registered only while the view is
 * attached to a window, so selections made before attachment, such as the first tab added in the
 * constructor, reach no listener.
 */
package app.map.scrubber;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import app.util.AppResources;

import app.map.WeatherLayer;

public class MapLayerTabs extends TabLayout
    implements TabLayout.OnTabSelectedListener {
  /**
   * Kept in tab order, so index i here is also the tab position that selectLayer looks up with
   * getTabAt(i).
   */
  public final WeatherLayer[] layers;
  public final LayerSelectionListener listener;
  /**
   * One-shot switch: false suppresses only the next onTabSelected report, after which the
   * callbacks reset it to true.
   */
  public boolean notifyEnabled;

  public interface LayerSelectionListener {
    void onLayerSelected(WeatherLayer layer);
  }

  public MapLayerTabs(Context context, LayerSelectionListener listener) {
    super(context, null, net.bravidex.darksky.R.attr.mapTabLayoutStyle);
    this.listener = listener;
    notifyEnabled = true;
    setBackgroundColor(ContextCompat.getColor(context, net.bravidex.darksky.R.color.background_globe_overlay_dark));
    layers = WeatherLayer.defaultLayers();
    for (WeatherLayer l : layers) {
      final Tab tab = newTab();
      tab.setText(getTabName(context, l));
      tab.setTag(l);
      addTab(tab);
    }
    // Walks the strip's first child and then each tab view's children, giving every TextView the
    // typeface; any exception from this walk, such as a failed cast, is swallowed and the tabs
    // keep their default font.
    try {
      final Typeface typeface = AppResources.getTypeface(context, 4);
      final ViewGroup vg = (ViewGroup) getChildAt(0);
      for(int i=0;i<vg.getChildCount();i++){
        final ViewGroup vg2 = (ViewGroup) vg.getChildAt(i);
        for(int j=0;j<vg2.getChildCount();j++){
          final View v = vg2.getChildAt(j);
          if(v instanceof TextView){
            ((TextView)v).setTypeface(typeface);
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Layers without a case here get an empty tab label.
   */
  private static String getTabName(Context context, WeatherLayer layer) {
    switch (layer) {
      case PRECIP_FORECAST:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_precip);
      case TEMPERATURE:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_temperature);
      case RADAR:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_radar);
      case APPARENT_TEMPERATURE:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_apparent_temperature);
      case DEW_POINT:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_dew_point);
      case WIND_SPEED:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_wind_speed);
      case WIND_GUST:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_wind_gust);
      case MSL_PRESSURE:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_pressure);
      case CLOUD_COVER:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_cloud_cover);
      case OZONE:
        return context.getResources().getString(net.bravidex.darksky.R.string.map_ozone);
      default:
        return "";
    }
  }

  /**
   * Selects the tab for the given layer; the listener is only notified if {@code emitEvent} is true
   */
  public void selectLayer(WeatherLayer layer, boolean emitEvent) {
    // If the layer is not in the array, no tab is selected and notifyEnabled keeps its value.
    for (int i = 0; i < layers.length; i++) {
      if (layer == layers[i]) {
        final Tab tab = getTabAt(i);
        if (tab != null) {
          // Disable notification for list listener if we don't want to notify
          notifyEnabled = emitEvent;
          tab.select();
        }
      }
    }
  }

  @Override
  public void onTabUnselected(Tab tab) {

  }

  @Override
  public void onTabSelected(Tab tab) {
    if (notifyEnabled && listener != null) {
      listener.onLayerSelected((WeatherLayer) tab.getTag());
    }
    // Reset after every selection so a suppressed programmatic selection never silences a later
    // user tap.
    notifyEnabled = true;
  }

  @Override
  public void onTabReselected(Tab tab) {
    // Selecting the already-current tab arrives here rather than in onTabSelected, so the flag
    // must also be restored here or selectLayer(current, false) would swallow the next real
    // selection.
    notifyEnabled = true;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    addOnTabSelectedListener((TabLayout.BaseOnTabSelectedListener) this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Paired with the registration in onAttachedToWindow so that repeated attach cycles do not add
    // this listener twice.
    removeOnTabSelectedListener(this);
  }
}
