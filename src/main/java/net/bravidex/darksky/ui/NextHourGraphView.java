/*
 * An image view that passes its drawing to a NextHourGraph built with this view and the screen
 * density; data given before the view has a size is drawn when the size first arrives.
 */
package net.bravidex.darksky.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.bravidex.darksky.data.Forecast;

/** Shows a forecast's next hour through NextHourGraph, drawn again when the view first gets its size. */
public class NextHourGraphView extends AppCompatImageView {
    private final NextHourGraph graph;

    public NextHourGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        graph = new NextHourGraph(this, getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first sizing, from zero width, calls showData; later resizes leave the graph
        // alone.
        if (oldw == 0) graph.showData();
    }

    public void applyForecast(Forecast forecast) {
        applyForecast(forecast, true);
    }

    public void applyForecast(Forecast forecast, boolean animate) {
        graph.applyForecast(forecast);
        // Without animation the wobble is stopped right after the new data is applied.
        if (!animate) graph.wobbleStop();
    }

    public void wobbleStop() {
        graph.wobbleStop();
    }
}
