/*
 * Fades ViewPager pages by starting a 250 ms alpha animation on each transform call: the page
 * exactly in the centre fades in, and all other pages fade out.
 */
package net.bravidex.darksky;

import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Simple fading between pages.
 */
public class FadePageTransformer implements ViewPager.PageTransformer
{
    public void transformPage(View view, float position)
    {
        // Position is the page's offset from the centre in page widths, so -1 and 1 are a full
        // page away.
        if (position <= -1.0F || position >= 1.0F)
        {
            AlphaAnimation outgoing = new AlphaAnimation(1, 0);
            outgoing.setDuration(250);
            view.startAnimation(outgoing);
        } else if (position == 0.0F)
        {
            AlphaAnimation incoming = new AlphaAnimation(0, 1);
            incoming.setDuration(250);
            view.startAnimation(incoming);
        } else
        {
            AlphaAnimation done = new AlphaAnimation(1, 0);
            done.setDuration(250);
            view.startAnimation(done);
        }
    }
}
