/*
 * Looks up a drawable resource by its string name at each call and shows it in an ImageView,
 * starting it as an animation when the animated flag is set.
 */
package app.data.forecast;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.widget.ImageView;

public class AnimatableIcon {
    public final String iconName;
    public final boolean animated;

    public AnimatableIcon(String iconName, boolean animated) {
        this.iconName = iconName;
        this.animated = animated;
    }

    public int getResourceId(Context context) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    public void showIn(ImageView iv) {
        Context context = iv.getContext();
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (animated) {
            // getIdentifier yields 0 when no drawable has that name, so the view is cleared
            // instead of cast; a drawable that is found must be an AnimatedVectorDrawable or the
            // cast throws.
            AnimatedVectorDrawable d = id != 0 ? (AnimatedVectorDrawable) context.getDrawable(id) : null;
            iv.setImageDrawable(d);
            if (d != null) d.start();
        } else {
            iv.setImageResource(id);
        }
    }
}
