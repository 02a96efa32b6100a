package app.map.overlay;

import android.graphics.Canvas;

import java.util.List;

/** One loaded map tile: the static base image, the time-dependent image and the items drawn over them. */
public class MapOverlay {
    public interface OverlayItem {
        void draw(Canvas canvas);
    }

    public final BitmapItem foreground;
    public final BitmapItem background;
    public final List<OverlayItem> items;

    public MapOverlay(BitmapItem foreground, BitmapItem background, List<OverlayItem> items) {
        this.foreground = foreground;
        this.background = background;
        this.items = items;
    }
}
