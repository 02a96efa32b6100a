/*
 * Holds what one map tile shows: a base bitmap, a time-dependent bitmap and a list of items. Each
 * item paints itself onto a canvas through OverlayItem.draw, and the three parts are kept as
 * given.
 */
package app.map.overlay;

import android.graphics.Canvas;

import java.util.List;

/** One loaded map tile: the static base image, the time-dependent image and the items drawn over them. */
public class MapOverlay {
    public interface OverlayItem {
        void draw(Canvas canvas);
    }

    public final BitmapItem baseTile;
    public final BitmapItem dynamicTile;
    public final List<OverlayItem> items;

    public MapOverlay(BitmapItem baseTile, BitmapItem dynamicTile, List<OverlayItem> items) {
        this.baseTile = baseTile;
        this.dynamicTile = dynamicTile;
        this.items = items;
    }
}
