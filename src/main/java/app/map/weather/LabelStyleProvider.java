/*
 * Supplies label styles to a vector tile source so that point features become screen labels
 * showing their displayValue attribute. stylesForFeature decides per feature: only geometry type 1
 * gets a style. Features from the "location" layer get a label placed above the point, and all
 * others get one placed below. The two LabelStyle instances are created on first use and then
 * shared, and styleForUUID can only return them after that. Each LabelStyle turns its list of
 * vector objects into one batch of screen labels through the controller.
 */
package app.map.weather;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mousebird.maply.AttrDictionary;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.LabelInfo;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTileID;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenLabel;
import com.mousebird.maply.VectorObject;
import com.mousebird.maply.VectorStyle;
import com.mousebird.maply.VectorStyleInterface;

import app.util.AppResources;

import java.util.ArrayList;
import java.util.List;

public class LabelStyleProvider implements VectorStyleInterface {

    /**
     * Multiplies both font size and outline width; WeatherTileLayer passes the display density
     * here.
     */
    public final float textScale;
    public final boolean lightTheme;
    public final @NonNull Typeface typeface;
    /**
     * Null until stylesForFeature first needs it; after that, every matching feature reuses it.
     */
    public @Nullable LabelStyle locationStyle = null;
    public @Nullable LabelStyle subtitleStyle = null;

    public LabelStyleProvider(@NonNull Context context, float textScale, boolean lightTheme) {
        this.textScale = textScale;
        this.lightTheme = lightTheme;
        this.typeface = AppResources.getTypeface(context, 35);
    }

       @Override
    public @Nullable VectorStyle styleForUUID(@NonNull String s, @NonNull MaplyBaseController maplyBaseController) {
        // Returns null for both known ids until stylesForFeature has created the matching style.
        switch (s) {
            case "tlsg_location_uuid": return locationStyle;
            case "tlsg_subtitle_uuid": return subtitleStyle;
        }
        // Unknown ids fall back to the location style.
        return locationStyle;
    }

       @Override
    public @Nullable VectorStyle[] stylesForFeature(@NonNull AttrDictionary atrDct, @NonNull MaplyTileID maplyTileID, @NonNull String s, @NonNull MaplyBaseController maplyBaseController) {
        LabelStyle style = null;

        int geomType = atrDct.getInt("geometry_type");
        int layerOrder = atrDct.getInt("layer_order");
        if (geomType == 1) {
            // Priority comes from the first feature that creates the style, and later features
            // reuse that style whatever their layer_order. If the first feature has layer_order 3,
            // every later label keeps LabelPriorityDefault + 3.
            int priority = LabelInfo.LabelPriorityDefault + layerOrder;
            switch (s) {
                case "location":
                    if (locationStyle == null) {
                        locationStyle = new LabelStyle(priority, LabelInfo.LayoutAbove, 11.0f, textScale, lightTheme, "tlsg_location_uuid");
                    }
                    style = locationStyle;
                    break;
                default: // In the absence of a specific form for it, treat a label as a subtitle.
                    if (subtitleStyle == null) {
                        subtitleStyle = new LabelStyle(priority, LabelInfo.LayoutBelow, 12.0f, textScale, lightTheme, "tlsg_subtitle_uuid");
                    }
                    style = subtitleStyle;
                    break;
            }
        }

        // Non-point geometry gets an empty array rather than null.
        return style != null ? new VectorStyle[]{ style } : new VectorStyle[0];
    }

       @Override
    public boolean layerShouldDisplay(@NonNull String s, @NonNull MaplyTileID maplyTileID) {
        return true;
    }

    /**
     * Inner, non-static class because it reads the outer typeface.
     */
    public class LabelStyle implements VectorStyle {

        public final @NonNull LabelInfo labelInfo;
        public String uuid;

        public final MaplyBaseController.ThreadMode threadMode = MaplyBaseController.ThreadMode.ThreadCurrent;

        public LabelStyle(int priority, int layout, float fontSize, float textScale, boolean lightTheme, @NonNull String uuid) {
            this.uuid = uuid;

            labelInfo = new LabelInfo();
            // With textScale 2.0, a location label is 11 × 2.0 = 22 and its outline 2 × 2.0 = 4,
            // since only sizes under 10 use the thinner 1.5 outline.
            labelInfo.setFontSize(fontSize * textScale);
            labelInfo.setFade(0f);
            labelInfo.setTypeface(typeface);
            labelInfo.setOutlineSize((fontSize < 10f ? 1.5f : 2f) * textScale);
            if (lightTheme) {
                // Light theme uses dark brown text with a half-transparent white outline (alpha
                // 128); dark theme uses white text with a black outline at alpha 0xB3, about 70
                // percent.
                labelInfo.setTextColor(Color.rgb(56, 35, 0));
                labelInfo.setOutlineColor(Color.argb(128, 255, 255, 255));
            } else {
                labelInfo.setTextColor(Color.WHITE);
                labelInfo.setOutlineColor(Color.argb((int)0xB3, 0, 0, 0));
            }
            labelInfo.setDrawPriority(priority);
            labelInfo.setLayoutPlacement(layout);
            labelInfo.setLayoutImportance(1.0f);
            // Labels built with this info start disabled.
            labelInfo.setEnable(false);
        }

           @Override
        public @Nullable ComponentObject[] buildObjects(@NonNull List<VectorObject> list, @NonNull MaplyTileID maplyTileID, @NonNull MaplyBaseController maplyBaseController) {
            ComponentObject addedObj;
            ArrayList<ScreenLabel> screenLabels = new ArrayList<>();
            // Objects without a centroid or without a displayValue string are skipped. The
            // remaining labels go to the controller in one call, even when none remain.
            for (VectorObject vec : list) {
                Point2d loc = vec.centroid();
                if (loc != null) {
                    ScreenLabel screen = new ScreenLabel();
                    String text = vec.getAttributes().getString("displayValue");
                    if (text != null) {
                        screen.text = text;
                        screen.loc = loc;
                        screenLabels.add(screen);
                    }
                }
            }
            // ThreadCurrent makes the controller build the labels on the calling thread.
            addedObj = maplyBaseController.addScreenLabels(screenLabels, labelInfo, threadMode);

            return addedObj != null ? new ComponentObject[]{ addedObj } : null;
        }

           @Override
        public String getUuid() {
            // The constructor always sets uuid, so this random id only appears if the public field
            // is later set to null.
            if (uuid == null) {
                uuid = " " + (Math.random() * 1000000.0) + (Math.random() * 10000.0);
            }
            return uuid;
        }

           @Override
        public boolean geomIsAdditive() {
            return false;
        }
    }

}
