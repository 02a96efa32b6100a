/*
 * Supplies Maply vector-tile styling that turns features into screen labels, in either a dark or a
 * light colour scheme. The first stylesForFeature call creates one shared point style, and later
 * calls and styleForUUID return that same object. Its buildObjects reads each feature's name,
 * falling back to value. It places the label at the feature's centroid and adds all labels from
 * one call to the controller as a single component, using one LabelInfo.
 */
package net.bravidex.darksky.map;

import app.util.AppResources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.mousebird.maply.AttrDictionary;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.LabelInfo;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTileID;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.ScreenLabel;
import com.mousebird.maply.VectorInfo;
import com.mousebird.maply.VectorObject;
import com.mousebird.maply.VectorStyle;
import com.mousebird.maply.VectorStyleInterface;

import java.util.ArrayList;
import java.util.List;

public class LabelStyleGenerator implements VectorStyleInterface {
    /**
     * Labels are added on the calling thread.
     */
    private MaplyBaseController.ThreadMode threadMode = MaplyBaseController.ThreadMode.ThreadCurrent;
    private float density;
    private boolean darkStyle = false;
    private MaplyBaseController controller = null;

    private Typeface mTypeface;

    // Generates labels in either the dark or the light style
    public LabelStyleGenerator(Context context, MaplyBaseController inControl, float screenDensity, boolean _darkStyle)
    {
        density = screenDensity;
        controller = inControl;
        darkStyle = _darkStyle;
        mTypeface = AppResources.getTypeface(context, 35);
    }

    @Override
    public VectorStyle[] stylesForFeature(AttrDictionary attrs, MaplyTileID tileID, String layerName, MaplyBaseController inControl) {
        // Only the first feature whose geometry type is 1 decides the style's priority. Later
        // features reuse it whatever their own layer_order or geometry type.
        VectorStyle tileStyle = pointStyle;

        if (tileStyle == null) {
            // Priority ordering gets passed in from the style sheet
            int layer_order = attrs.getInt("layer_order");

            int geom_type = attrs.getInt("geometry_type");
            switch (geom_type)
            {
                case 1: // Point
                    // The priority is the library's default label priority plus layer_order, so a
                    // layer_order of 5 ranks 5 above the default.
                    tileStyle = new VectorStyleSimplePoint(LabelInfo.LabelPriorityDefault + layer_order);
                    break;
            }

            // For any other geometry type on a first call, the returned array holds null and
            // creation is tried again on the next call.
            pointStyle = (VectorStyleSimplePoint)tileStyle;
        }

        VectorStyle[] bothArray = new VectorStyle[] { tileStyle };
        return bothArray;
    }

    @Override
    public boolean layerShouldDisplay(String layer, MaplyTileID tileID) {
        return true;
    }

    @Override
    public VectorStyle styleForUUID(String uuid, MaplyBaseController inControl) {
        // The uuid is ignored. This returns null until stylesForFeature has built the style.
        return pointStyle;
    }


    private VectorStyleSimplePoint pointStyle = null;

    private class VectorStyleSimplePoint implements VectorStyle {

        VectorStyleSimplePoint(int inPriority)
        {
            drawPriority = inPriority;

            labelInfo = new LabelInfo();
            // Sizes scale with screen density: at density 2.0 the font is 22 and the outline is 4.
            labelInfo.setFontSize(11 * density);
            labelInfo.setFade(0);
            labelInfo.setTypeface(mTypeface);
            labelInfo.setOutlineSize(2 * density);
            // Dark style gives dark brown text with a half-transparent white outline (alpha 128).
            // Light style gives opaque white text with a black outline at alpha 179.
            if (darkStyle) {
                labelInfo.setTextColor(Color.rgb(56, 35, 0));
                labelInfo.setOutlineColor(Color.argb(128, 255, 255, 255));
            } else {
                labelInfo.setTextColor(0xffffffff);
                labelInfo.setOutlineColor(Color.argb(179, 0, 0, 0));
            }
            labelInfo.setDrawPriority(drawPriority);
            labelInfo.setLayoutPlacement(LabelInfo.LayoutCenter);
            labelInfo.setLayoutImportance(1.0f);
            // Labels are created disabled.
            labelInfo.setEnable(false);
        }

        String uuid = null;
        int drawPriority = VectorInfo.VectorPriorityDefault;
        LabelInfo labelInfo;

        @Override
        public String getUuid() {
            // The uuid is built once from two random numbers and then cached, so it stays the same
            // for this style instance.
            if (uuid == null)
                uuid = " "+Math.random()*1000000+Math.random()*10000;
            return uuid;
        }

        @Override
        public boolean geomIsAdditive() { return false; }

        @Override
        public ComponentObject[] buildObjects(List<VectorObject> vecObjs, MaplyTileID tileID, MaplyBaseController inControl)
        {
            ArrayList<ScreenLabel> labels = new ArrayList<>();
            for (VectorObject vecObj : vecObjs) {

                // Individual objects might have different attributes
                AttrDictionary attrs = vecObj.getAttributes();

                String name = attrs.getString("name");
                if (name == null)
                    name = attrs.getString("value");

                // Features without a centroid or without any name or value produce no label.
                Point2d pt = vecObj.centroid();
                if (pt != null) {
                    ScreenLabel screenLabel = new ScreenLabel();
                    if (name != null) {
                        screenLabel.text = name;
                        screenLabel.loc = pt;

                        labels.add(screenLabel);
                    }
                }
            }

            ComponentObject compObj = inControl.addScreenLabels(labels,labelInfo, threadMode);
            ComponentObject[] outArray = new ComponentObject[]{compObj};
            // The caller gets null when the controller returns no component.
            return (compObj != null) ? outArray : null;
        }
    }
}
