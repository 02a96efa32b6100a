/*
 * Draws a horizontal time bar for the map animation: a translucent background, labelled ticks,
 * gray bands over frames not yet loaded, a red line at the current clock time and a black line at
 * the displayed time. setTimeRange sets the visible and data ranges, and setDisplayedTime moves
 * the black line and requests a redraw. onDraw places each time at x by its share of the visible
 * range, and getTimeFromPos inverts that mapping.
 */
package net.bravidex.darksky.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.mousebird.maply.QuadImageTileLayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.Units;

public class ScrubberView extends View {
    Context context;
    private int width, height;

    Paint backPaint, tickPaint, nowPaint, textPaint, displayTimePaint, unloadedPaint;
    private Bitmap bitmap;
    private Canvas canvas;

    float density;
    /**
     * startTime and endTime span the full bar width. dataStartTime and dataEndTime span the
     * animation frames and only place the loading bands.
     */
    private double startTime, endTime, dataStartTime, dataEndTime, displayedTime;

    QuadImageTileLayer.FrameStatus frameStatus;

    public ScrubberView(Context c) {
        super(c);
        context = c;
        density = getResources().getDisplayMetrics().density;

        backPaint = new Paint();
        backPaint.setColor(Color.argb(144, 246, 246, 246));

        tickPaint = new Paint();
        tickPaint.setColor(Color.rgb(0, 0, 0));

        nowPaint = new Paint();
        nowPaint.setColor(Color.rgb(255, 0, 0));
        nowPaint.setStrokeWidth(4f);

        displayTimePaint = new Paint();
        displayTimePaint.setColor(Color.rgb(0, 0, 0));
        displayTimePaint.setStrokeWidth(4f);

        textPaint = new Paint();
        textPaint.setColor(Color.rgb(0, 0, 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f);
        Typeface font = DarkSkyTextView.getTypeface(35);
        if(font != null)
            textPaint.setTypeface(font);

        unloadedPaint = new Paint();
        unloadedPaint.setColor(Color.argb(128, 215, 215, 215));
    }

    double getEndTime() { return endTime; }
    double getStartTime() { return startTime; }

    public double getTimeFromPos(double x)
    {
        // A linear map from pixels to seconds: with width 1000 and a range of 0 to 3,600, an x of
        // 250 gives 900.
        x /= (double)width;
        return (endTime - startTime) * x + startTime;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, width, height, backPaint);

        // Ranges of 18 hours or more are labelled by day, shorter ones by half hour
        boolean days = (endTime - startTime >= 18.0 * 60.0 * 60.0);

        // The current time in seconds, the same unit as the range fields.
        double now = GregorianCalendar.getInstance().getTimeInMillis() / 1000.0;

        if(frameStatus != null)
        {
            double dur = (endTime - startTime);
            double sdur = dataEndTime - dataStartTime;
            double pxPerSec = (double)width * 24.0 * 60.0 * 60.0 / sdur;

            for(int i = 0; i < frameStatus.complete.length; i++)
            {
                // The data range is split evenly among the frames. With data from 0 to 3,600 and
                // four frames, frame 1 covers 900 to 1,800. On a 400-pixel bar over the same
                // range, that band is drawn from x 100 to 200.
                double s = dataStartTime + (dataEndTime - dataStartTime) * (i / (double)frameStatus.complete.length);
                double e = dataStartTime + (dataEndTime - dataStartTime) * ((i + 1) / (double)frameStatus.complete.length);

                if(!frameStatus.complete[i])
                {
                    double x0 = width * ((s - startTime) / dur);
                    // The first band always starts at the left edge and the last always ends at
                    // the right edge, whatever the data range.
                    if(i == 0)
                        x0 = 0.0;
                    double x1 = width * ((e - startTime) / dur);
                    if(i == frameStatus.complete.length - 1)
                        x1 = width;
                    canvas.drawRect((float) x0, 0.0f, (float) x1, height, unloadedPaint);
                }
            }
        }

        if(days)
        {
            double tickSpacing = 60.0 * 60.0 * 24.0; //one day in seconds

            double sdur = endTime - startTime;

            // This is the pixel width of one day: 1,080 pixels over four days gives 270, so the
            // text size of 90 is clamped to 36.
            double pxPerSec = (double)width * 24.0 * 60.0 * 60.0 / sdur;

            double offTime = startTime;
            SimpleDateFormat daySDF = new SimpleDateFormat("EE", Locale.US);

            float ts = (float)(pxPerSec / 3.0);
            if(ts < 12.0f) ts = 12.0f;
            if(ts > 36.0f) ts = 36.0f;
            textPaint.setTextSize(ts);

            // Ticks fall every 86,400 seconds counted from startTime itself, not from midnight.
            // Each label is centered half a day to the right of its tick.
            while(offTime <= endTime)
            {
                String str;
                // A tick in the 24 hours before now is labelled NOW; the others show the
                // upper-case US short weekday name.
                if(offTime < now && offTime >= now - 86400.0)
                    str = "NOW";
                else
                {
                    Date date = new Date();
                    date.setTime((long)((offTime + 7200.0) * 1000.0));
                    str = daySDF.format(date).toUpperCase();
                }

                double iter = ((double)width * (offTime - startTime)) / sdur;

                //draw tick
                canvas.drawLine((float)iter, 10f, (float)iter, height, tickPaint);
                canvas.drawText(str, (float)(iter + pxPerSec / 2.0), height / 2f + 10f, textPaint);

                offTime += tickSpacing;
            }

            double x = (now - startTime) * width / sdur;
            canvas.drawLine((float)x, 0f, (float)x, height, nowPaint);

            x = (displayedTime - startTime) * width / sdur;
            canvas.drawLine((float)x, 0f, (float)x, height, displayTimePaint);
        }
        else
        {
            double tickSpacing = 60.0 * 30.0;

            double sdur = endTime - startTime;

            // This is the pixel width of one half-hour tick: 1,080 pixels over three hours gives
            // 180, and 180 / 5 = 36 is the upper text size limit.
            double pxPerSec = (double)width * 1800 / sdur;

            double offTime = startTime;

            float ts = (float)(pxPerSec / 5);
            if(ts < 12.0f) ts = 12.0f;
            if(ts > 36.0f) ts = 36.0f;
            textPaint.setTextSize(ts);

            while(offTime <= endTime)
            {
                String str = Units.timeString((long)(offTime * 1000.0));

                double iter = ((double)width * (offTime - startTime)) / sdur;

                //draw tick
                canvas.drawLine((float)iter, 10f, (float)iter, height, tickPaint);
                canvas.drawText(str, (float)(iter + pxPerSec / 2.0), height / 2f + 10f, textPaint);

                offTime += tickSpacing;
            }

            double x = (now - startTime) * width / sdur;
            canvas.drawLine((float)x, 0f, (float)x, height, nowPaint);

            x = (displayedTime - startTime) * width / sdur;
            canvas.drawLine((float)x, 0f, (float)x, height, displayTimePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // A zero-sized view gets no bitmap, because Bitmap.createBitmap rejects a zero width or
        // height.
        if(width != 0 && height != 0)
        {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    public void setDisplayedTime(double t)
    {
        displayedTime = t;
        // invalidate schedules onDraw, so the black line moves on screen.
        invalidate();
    }

    public void setTimeRange(double start, double end, double dataStart, double dataEnd)
    {
        // There is no invalidate here, so a new range appears only on the next redraw, such as the
        // one setDisplayedTime requests.
        startTime = start;
        endTime = end;
        dataStartTime = dataStart;
        dataEndTime = dataEnd;
    }
}
