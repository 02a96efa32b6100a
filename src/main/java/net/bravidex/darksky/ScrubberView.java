/*
 * Draws a horizontal timeline: a translucent background, grey shading over parts of the data range
 * whose frames are not yet loaded, labelled ticks, a red line at the current time and a black line
 * at the displayed time. setTimeRange fixes the visible window and the data window.
 * setDisplayedTime moves the cursor and triggers a redraw, and getTimeFromPos maps an x position
 * back to a time. Spans of 18 hours or more get a tick every 86400 seconds labelled by weekday;
 * shorter spans get a tick every half hour. All times are seconds since the epoch, matching the
 * now value taken from the calendar.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.mousebird.maply.QuadImageTileLayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ScrubberView extends View{

    Context context;
    float density;

    /**
     * Cached in onSizeChanged; onDraw and getTimeFromPos depend on it, and it is 0 before the
     * first layout.
     */
    private int width;
    private int height;
    private Bitmap bitmap;
    private Canvas canvas;

    //start and end times in the currently viewed time range
    private double startTime,endTime;
    //start and end time of the current data set
    private double dataStartTime,dataEndTime;
    //the displayed time
    private double displayedTime;

    Paint unloadedPaint;

    /**
     * The bitmap and canvas are created only when both sides are non-zero, so a collapsed view
     * keeps its previous bitmap.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        if (width == 0 || height == 0)
            return;

// Setup bitmap for drawing
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }


    Paint backPaint,tickPaint,nowPaint,displayTimePaint;
    Paint textPaint;

    public ScrubberView(Context c) {
        super(c);
        context = c;
        density = getResources().getDisplayMetrics().density;
        backPaint = new Paint();
        backPaint.setColor(Color.argb(144,246,246,246));
        tickPaint = new Paint();
        tickPaint.setColor(Color.rgb(0, 0, 0));
        nowPaint = new Paint();
        nowPaint.setColor(Color.rgb(255, 0, 0));
        nowPaint.setStrokeWidth(4);
        displayTimePaint = new Paint();
        displayTimePaint.setColor(Color.rgb(0, 0, 0));
        displayTimePaint.setStrokeWidth(4);
        textPaint = new Paint();
        textPaint.setColor(Color.rgb(0, 0, 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12);
        Typeface typeface = AvenirText.AvenirNextCondensedMedium;
        if (typeface != null)
            textPaint.setTypeface(typeface);

        unloadedPaint = new Paint();
        unloadedPaint.setColor(Color.argb(128,215,215,215));
    }

    /**
     * When non-null, its complete array splits the data window into equal slots, one flag per
     * slot, and onDraw shades each unloaded slot.
     */
    QuadImageTileLayer.FrameStatus frameStatus;

    double getStartTime(){
        return startTime;
    }

    double getEndTime(){
        return endTime;
    }

    /**
     * Linear interpolation across the view width: with width 1000, start 0 and end 3600, pos 250
     * gives 0.25*3600 + 0.75*0 = 900. A width of 0 yields NaN or infinity.
     */
    public double getTimeFromPos(double pos){
        return (pos/width) * endTime + (1.f - pos/width) * startTime;
    }

    /**
     * Only stores the values and does not redraw; the new range appears on the next invalidate,
     * such as one from setDisplayedTime.
     */
    public void setTimeRange(double inStartTime,double inEndTime,double inDataStartTime,double inDataEndTime){
        startTime = inStartTime;
        endTime = inEndTime;
        dataStartTime = inDataStartTime;
        dataEndTime = inDataEndTime;
    }

    public void setDisplayedTime(double inDisplayTime){
        displayedTime = inDisplayTime;
        invalidate();
    }

    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        viewCanvas.drawRect(0,0,width,height,backPaint);

        boolean daily = false;
        double timeSpan = endTime-startTime;

        // 18 hours is 64800 seconds; spans at or above that use day ticks.
        if (timeSpan >= 18 * 3600) {
            daily = true;
        }

        final Calendar cal = GregorianCalendar.getInstance();
        // Wall-clock seconds, so the red now line moves between redraws even when nothing else
        // changes.
        final double now = cal.getTimeInMillis()/1000.0;

        //Shade the regions that haven't loaded yet
        if (frameStatus != null) {
            double pixelsPerDay = width * (86400.0 / (dataEndTime - dataStartTime));
            for (int ii = 0; ii < frameStatus.complete.length; ii++)
            {

                // Slot ii covers an equal share of the data window: with 10 slots over 0..3600
                // seconds, slot 3 spans 1080 to 1440.
                double secStart = ii * (dataEndTime - dataStartTime) / frameStatus.complete.length + dataStartTime;
                double secEnd = (ii + 1) * (dataEndTime - dataStartTime) / frameStatus.complete.length + dataStartTime;

                boolean loaded = frameStatus.complete[ii];

                if (!loaded) {
                    double drawStart = (secStart - startTime) / (endTime - startTime) * width;
                    // The first and last unloaded slots are stretched to the view edges, so no
                    // unshaded gap shows outside the data window.
                    if (ii == 0) drawStart = 0;
                    double drawEnd = (secEnd - startTime) / (endTime - startTime) * width;
                    if (ii == frameStatus.complete.length - 1) drawEnd = width;

                    viewCanvas.drawRect((float) drawStart, 0, (float) drawEnd, height, unloadedPaint);
                }
            }
        }

        final float border = 10;

        if (daily)
        {
            //Pixel width of one day
            double dayWidthPx = 86400.0 * width / timeSpan;
            //TODO: Need an offset for each timezone
            double dayOffset = 3600.0 * 2;

            double dTime = startTime;
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("EE",Locale.US);
            // With 360 px per day this gives 120, which is clamped to the maximum of 36; the size
            // always ends between 12 and 36.
            float textSize = (float) (dayWidthPx / 3.0);
            if (textSize < 12)
                textSize = 12;
            if (textSize > 36)
                textSize = 36;
            textPaint.setTextSize(textSize);
            // Ticks start at startTime itself rather than at midnight, so day boundaries follow
            // the start of the window.
            for (;dTime <= endTime;dTime += 86400) {
                String dLabel;
                // A tick whose time lies within the 24 hours before now is labelled NOW instead of
                // a weekday.
                if (dTime < now && dTime >= now - 86400)
                    dLabel = "NOW";
                else {
                    Date dDate = new Date();
                    dDate.setTime((long) ((dTime + dayOffset) * 1000L));

                    dLabel = sdf.format(dDate).toUpperCase();
                }

                double dTick = width * (dTime - startTime) / timeSpan;

                viewCanvas.drawLine((float) dTick, border, (float) dTick, height,
                        tickPaint);

                // Labels sit at the middle of the slot after each tick because textPaint is
                // centre-aligned; ticks begin at border, so the top strip stays clear.
                viewCanvas.drawText(dLabel, (float) (dTick + dayWidthPx / 2.0), border + height / 2.0F,
                        textPaint);
            }

            //Now draw the position of now
            double nowTick = width * (now - startTime) / timeSpan;

            viewCanvas.drawLine((float) nowTick, 0, (float) nowTick, height,
                    nowPaint);

            //And lastly draw the position of the cursor however brief it is
            double displayTick = width * (displayedTime - startTime) / timeSpan;
            viewCanvas.drawLine((float) displayTick, 0, (float) displayTick, height,
                    displayTimePaint);

        } else {
            //Pixel width of one half-hour tick
            double halfHourWidthPx = 1800.0 * width / timeSpan;

            double hTime = startTime;
            // Uses the default locale, unlike the weekday format, which is fixed to US.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            float textSize = (float) (halfHourWidthPx / 5.0);
            if (textSize < 12)
                textSize = 12;
            if (textSize > 36)
                textSize = 36;
            textPaint.setTextSize(textSize);
            for (;hTime <= endTime;hTime += 1800) {
                Date hDate = new Date();
                // hTime is in seconds and Date takes milliseconds, hence the factor of 1000.
                hDate.setTime((long) (1000.0 * (hTime)));
                String hLabel = sdf.format(hDate).toUpperCase();

                double hTick = width * (hTime - startTime) / timeSpan;

                viewCanvas.drawLine((float) hTick, border, (float) hTick, height,
                        tickPaint);

                viewCanvas.drawText(hLabel, (float) (hTick + halfHourWidthPx/2.0), border + height / 2.0F,
                        textPaint);
            }

            //Now draw the position of now
            double nowTick = width * (now-startTime) / timeSpan;

            viewCanvas.drawLine((float) nowTick, 0, (float) nowTick, height,
                    nowPaint);

            //And lastly draw the position of the cursor however brief it is
            double displayTick = width * (displayedTime - startTime) / timeSpan;

            // Drawn last, so the displayed-time line sits above the ticks and the now line.
            viewCanvas.drawLine((float) displayTick, 0, (float) displayTick, height,
                    displayTimePaint);
        }
    }

}
