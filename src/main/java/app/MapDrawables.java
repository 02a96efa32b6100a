/*
 * Exposes the star drawable's resource id to the map overlay code.
 */
package app;

import net.bravidex.darksky.R;

/**
 * Drawable ids of the map overlay.
 */
public final class MapDrawables {
    public static final int star = R.drawable.star;
}
