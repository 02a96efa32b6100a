/*
 * A time scrubber for the animated map: a translucent top strip holds a play/pause button, a
 * centred weekday-and-time label and a NOW link, and a ScrubberView track sits below it. Touches
 * on the track or on NOW stop playback and jump to a time. setDisplayedTime is the one path that
 * redraws the track, rewrites the label, notifies feedbackDelegate, moves the daily image layer
 * and records currentTime, and it always runs on the UI thread. setupScrubberAnimation supplies
 * the layer, sources and spot controller and registers a ScrubberUpdate, whose per-frame
 * activeUpdate advances time while playing and keeps the hourly spot frame in step.
 */
package net.bravidex.darksky.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mousebird.maply.ActiveObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageTileLayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.bravidex.darksky.DarkSky;
import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.Units;

public class ScrubberViewGroup extends LinearLayout implements View.OnClickListener {

    /**
     * Seconds for one full playback pass across the whole track: activeUpdate divides elapsed
     * wall-clock seconds by this, so 5 s after play starts from position 0 the track is at 0.5.
     */
    static double period = 10.0;
    /**
     * All times are seconds since the epoch held as doubles. startTime has two uses: the
     * wall-clock time when playback began, and the half-hour-aligned track start set in
     * setDisplayType. dataStartTime and dataEndTime bound the active source and scale a time to a
     * frame index.
     */
    double currentTime, startTime, dataStartTime, dataEndTime;
    ScrubberView scrubberView;
    ImageButton playButton;
    TextView dateLabel,nowButton;
    /**
     * Read on every frame by ScrubberUpdate; any touch on the track or on NOW clears it.
     */
    public boolean isPlaying = false;
    /**
     * Shared label size in dp; SelectViewGroup uses it too, and it also sets the side of the
     * square play button.
     */
    public static final float TEXT_LABEL_DP = 18.f;

    /**
     * Called from setDisplayedTime on the UI thread for every shown time, including each playback
     * step.
     */
    public interface ScrubberFeedback
    {
        void updateScrubberTime(double time);
    }
    /**
     * Daily reads the low-res source and drives the image layer, and Hourly reads the high-res
     * source and drives the spot controller. None is the reset state, and setDisplayType never
     * accepts it as a target.
     */
    public enum DisplayType {Daily,Hourly,None};

    float density = DarkSky.density;
    public ScrubberFeedback feedbackDelegate = null;
    QuadImageTileLayer imageTileLayer;
    SpotController spotControl;
    DataSource highResDataSource,lowResDataSource;
    /**
     * Because this starts as None, the first setDisplayType call with a loaded source always
     * applies; setLowResLayer and setupScrubberAnimation reset it so the next call reloads ranges.
     */
    private DisplayType displayType = DisplayType.None;
    /**
     * Image index shown when play was pressed; activeUpdate divides it by the image depth and adds
     * it to the playback fraction, so playback continues from the visible frame.
     */
    float startPos = 0.f;
    RelativeLayout containerLayout;

    public ScrubberViewGroup(Context context) {
        super(context);
        playButton = new ImageButton(context);
        scrubberView = new ScrubberView(context);
        dateLabel = new TextView(context);
        nowButton = new TextView(context);
        containerLayout = new RelativeLayout(context);

        LayoutParams layoutParams;
        Typeface darkskyTypeface = DarkSkyTextView.getTypeface(35);
        // Set the whole gesture group to stack vertically
        setOrientation(LinearLayout.VERTICAL);

        // The current date is used for the initially displayed time
        Calendar calendar = GregorianCalendar.getInstance();

        // Bits for the top part of the scrubber, with Play/Pause and Timestamp
        containerLayout.setBackgroundColor(Color.argb(0x90,0xf6,0xf6,0xf6));
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Both rows are WRAP_CONTENT, so the 5:4 weights only share out leftover vertical space
        // between the top strip and the track.
        layoutParams.weight = 5.0f;
        super.addView(containerLayout, layoutParams);

        // Bits for the scrubber to go
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 4.0f;
        super.addView(scrubberView, layoutParams);

        {
            // Set up the text label with the date and time in the center
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
            dateLabel.setTextColor(Color.BLACK);
            dateLabel.setTypeface(darkskyTypeface);

            containerLayout.addView(dateLabel, relLayoutParams);
        }

        // The play/pause button
        {
            // 20 dp converted to pixels, used as the play button's left margin.
            int buttonSize = (int) (20f*density);

            playButton.setImageResource(R.drawable.ic_play_24dp);
            playButton.setBackground(null);
            playButton.setBackgroundColor(Color.alpha(0));
            playButton.setOnClickListener(this);
            playButton.setScaleType(ImageView.ScaleType.CENTER);

            // A square TEXT_LABEL_DP wide in pixels, e.g. 18 dp at density 2 gives 36 px.
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams((int)(TEXT_LABEL_DP*density),(int)(TEXT_LABEL_DP*density));
            relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            relLayoutParams.leftMargin = buttonSize;

            containerLayout.addView(playButton, relLayoutParams);
        }

        // The "Now" button
        {
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            nowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
            int buttonSize = (int) (20f*density);
            nowButton.setText("NOW  ");
            nowButton.setTypeface(darkskyTypeface);
            nowButton.setTextColor(Color.parseColor("#316fff"));
            nowButton.setPadding(buttonSize, 0, buttonSize, 0);
            containerLayout.addView(nowButton, relLayoutParams);

            // Returns true for every touch event, so down, move and up each reapply the current
            // wall-clock time and stop playback.
            nowButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    isPlaying = false;
                    ScrubberViewGroup.this.setDisplayedTime(GregorianCalendar.getInstance().getTimeInMillis()/1000.0, true);
                    updatePlayButtonArt();
                    return true;
                }
            });
        }

        // No source is loaded yet, so this returns early and the type stays None until an owner
        // calls setDisplayType after the sources are set.
        setDisplayType(displayType);

        // Set up touch controls in the cleared portion in the middle of the scrubber
        scrubberView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event maps its x pixel to a time through the track, so dragging
                // scrubs continuously; the local startTime shadows the field and leaves it
                // untouched.
                final float x = event.getX();
                double startTime = scrubberView.getTimeFromPos(x);
                isPlaying = false;
                setDisplayedTime(startTime, true);
                updatePlayButtonArt();
                return true;
            }
        });

        // Show the current time
        setDisplayedTime(calendar.getTimeInMillis()/1000.0,true);
    }

    /**
     * Returns local midnight of the calendar day containing tm, in seconds, using the device's
     * default time zone; HOUR 0 with AM_PM set to AM gives 00:00, and the long cast drops
     * sub-millisecond parts.
     */
    double beginningOfDay(double tm) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis((long)(tm * 1000.0));

        calendar.set(GregorianCalendar.HOUR, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.AM_PM, GregorianCalendar.AM);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        return calendar.getTimeInMillis()/1000.0;
    }


    /**
     * Toggles playback. When it starts, it records the wall-clock start and the layer's current
     * image for ScrubberUpdate to measure from, so imageTileLayer must already be set.
     */
    @Override
    public void onClick(View view) {
        isPlaying = !isPlaying;
        if (isPlaying)
        {
            startTime = GregorianCalendar.getInstance().getTimeInMillis()/1000.0;
            startPos = imageTileLayer.getCurrentImage();
        }
        updatePlayButtonArt();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Label sizes are reapplied at the fixed TEXT_LABEL_DP only when the layout bounds
        // changed.
        super.onLayout(changed,l,t,r,b);
        if(changed)
        {
            // Reset the date and now label sizes
            if(dateLabel != null && nowButton != null)
            {
                if(0.62f*containerLayout.getHeight() < 0.0f)
                {
                    // The labels keep a fixed size regardless of the container height
                }
                dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
                nowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_LABEL_DP);
            }
        }
    }


    /**
     * Reruns the whole display path for the current time, refreshing the label, the delegate and
     * the daily frame without moving in time.
     */
    public void pokeDisplay()
    {
        setDisplayedTime(currentTime,true);
    }

    public void setDisplayType(DisplayType newDisplay)
    {
        // Rejects None, an unchanged type, and a type whose source is not loaded; this ensures
        // dataStartTime and dataEndTime always come from a present source.
        if (newDisplay == DisplayType.None || displayType == newDisplay || (newDisplay == DisplayType.Daily && lowResDataSource == null) || (newDisplay == DisplayType.Hourly && highResDataSource == null))
            return;

        displayType = newDisplay;
        if (displayType == DisplayType.Daily) {
            dataStartTime = lowResDataSource.getStartTime();
            dataEndTime = lowResDataSource.getEndTime();
            double bod = beginningOfDay(dataStartTime);
            // The daily track starts at local midnight of the first data day and runs 6 hours past
            // the last data time, e.g. data from 09:00 on day one to 09:00 five days later gives
            // 00:00 day one to 15:00 day five; the last two arguments mark the span that has data.
            scrubberView.setTimeRange(bod, dataEndTime + 6 * 3600,dataStartTime,dataEndTime);
        } else {
            dataStartTime = highResDataSource.getStartTime();
            dataEndTime = highResDataSource.getEndTime();
            // Make sure the start time is on a half-hour boundary
            startTime = dataStartTime - (dataStartTime % 1800.0);
            // The hourly track runs six frame intervals past the last data time.
            scrubberView.setTimeRange(startTime, dataEndTime+6*highResDataSource.getFrameInterval(), dataStartTime, dataEndTime);
        }
        // Any accepted switch jumps the display to the current wall-clock time.
        setDisplayedTime(System.currentTimeMillis()/1000.0, true);
        scrubberView.invalidate();
    }

    /**
     * Update the time display and move the scrubber UI.
     */
    public void setDisplayedTime(final double newTime, final boolean updateFrame)
    {
        // The update has to happen on the Java UI thread
        Activity myActivity = (Activity)getContext();
        // The cast requires the view to be built with an Activity context; any other Context
        // throws ClassCastException here, before the null check is reached.
        if (myActivity != null)
        {
            // runOnUiThread runs at once on the UI thread and otherwise posts, so a call from
            // ScrubberUpdate's render thread returns before currentTime changes.
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraw the scrubber
                    scrubberView.setDisplayedTime(newTime);

                    // Update the date & time label

                    SimpleDateFormat sdf = new SimpleDateFormat("EE ", Locale.US);
                    Date date = new Date();
                    date.setTime((long)(newTime*1000));
                    // Uppercased US-locale weekday abbreviation and a space, followed by
                    // Units.timeString of the time truncated to whole seconds and given in
                    // milliseconds.
                    String labelText = sdf.format(date).toUpperCase() + Units.timeString(((long) newTime) * 1000);

                    // Setting the text only when it differs avoids re-laying out the label on
                    // every playback frame.
                    if (!labelText.equals(dateLabel.getText())) {
                        dateLabel.invalidate();
                        dateLabel.setText(labelText);
                    }

                    // Update the rest of the operations, controlled by the owner
                    if (feedbackDelegate != null)
                        feedbackDelegate.updateScrubberTime(newTime);

                    // When asked to, move the daily layer to the matching frame
                    if (imageTileLayer != null && (updateFrame) && displayType == DisplayType.Daily) {
                        // Maps time linearly onto the layer's image depth, e.g. depth 8, data 0 to
                        // 80000 and newTime 30000 give 3.0; the result is clamped to 0 below and
                        // to depth minus 0.6667 minus 0.0001 above, so 7.3332 for depth 8.
                        double where = (newTime - dataStartTime)/(dataEndTime - dataStartTime)*imageTileLayer.getImageDepth();
                        if (where < 0.0)
                            where = 0.0;
                        int imageDepth = imageTileLayer.getImageDepth();
                        if (where >= imageDepth - 0.6667)
                            where = imageDepth - 0.6667 - 0.0001;
                        imageTileLayer.setCurrentImage((float) where, true);
                    }

                    // Set last, inside the runnable, so readers on other threads see the previous
                    // time until this runs.
                    currentTime = newTime;
                }
            });
        }
    }


    /**
     * Stores the status and redraws the track only when it differs by equals from the stored one.
     */
    public void setFrameStatus(QuadImageTileLayer.FrameStatus newFrameStatus)
    {
        if (scrubberView.frameStatus == null || !scrubberView.frameStatus.equals(newFrameStatus)) {
            scrubberView.frameStatus = newFrameStatus;
            scrubberView.invalidate();
        }
    }

    /**
     * Replaces only the image layer and low-res source; resetting to None lets the next
     * setDisplayType(Daily) reload ranges, which an unchanged type would otherwise skip.
     */
    public void setLowResLayer(QuadImageTileLayer newImageTileLayer, DataSource newLowResDataSource)
    {
        imageTileLayer = newImageTileLayer;
        lowResDataSource = newLowResDataSource;
        displayType = DisplayType.None;
    }

    /**
     * Wires the sources, layer and spot controller, registers a new ScrubberUpdate with the globe
     * each call, and shows the current time; it does not choose a display type itself.
     */
    public void setupScrubberAnimation(GlobeController globeController, QuadImageTileLayer lowResLayer, SpotController spotControl, DataSource newHighResDataSource,DataSource newLowResDataSource)
    {
        highResDataSource = newHighResDataSource;
        lowResDataSource = newLowResDataSource;
        imageTileLayer = lowResLayer;
        this.spotControl = spotControl;

        ScrubberUpdate sup = new ScrubberUpdate();
        globeController.addActiveObject(sup);

        displayType = DisplayType.None;
        setDisplayedTime(GregorianCalendar.getInstance().getTimeInMillis()/1000.0,true);
        invalidate();
    }

    /**
     * Changes the button art only when playback was actually running.
     */
    public void stopPlaying()
    {
        if(isPlaying)
        {
            isPlaying = false;
            updatePlayButtonArt();
        }
    }

    void updatePlayButtonArt()
    {
        if (isPlaying)
            playButton.setImageResource(R.drawable.ic_pause_24dp);
        else
            playButton.setImageResource(R.drawable.ic_play_24dp);
    }

    // Custom active object used to update scrubber animation
    protected class ScrubberUpdate implements ActiveObject
    {
        /**
         * Last spot frame sent to spotControl; -1 can never equal calculateWhere, which is clamped
         * to 0 or more, so the first hasChanges reports a change.
         */
        double lastCurrentImage = -1;

        @Override
        public void activeUpdate() {
            double newTime = currentTime;

            if (isPlaying) {
                double curTime = GregorianCalendar.getInstance().getTimeInMillis()/1000.0;
                int numImagesForPeriod = imageTileLayer.getImageDepth();
                // Playback position as a fraction of the track: elapsed seconds over period plus
                // startPos over depth, wrapped into [0,1); e.g. depth 8, startPos 2 and 3 s
                // elapsed give 0.3 + 0.25 = 0.55, and at 7.5 s it reaches 1.0 and wraps to 0.
                double imagePos = (curTime - startTime)/ period + startPos/numImagesForPeriod;
                imagePos %= 1.0;

                if (displayType == DisplayType.Daily) {
                    // The same fraction scaled to a frame index, 0.55 * 8 = 4.4 in the example
                    // above.
                    imageTileLayer.setCurrentImage((float) (imagePos * numImagesForPeriod), true);
                }
                // The fraction becomes a pixel x on the track and then a time; updateFrame is
                // false because the daily frame was set just above.
                newTime = scrubberView.getTimeFromPos(imagePos * scrubberView.getWidth());
                setDisplayedTime(newTime, false);
            }
            // Keep the spot layer in step with the displayed time
            if (displayType == DisplayType.Hourly)
            {
                // In hourly mode the spot frame follows currentTime on every frame, whether
                // playing or not; the second argument is true only when paused.
                double where = calculateWhere();
                if (spotControl != null)
                {
                    lastCurrentImage = where;
                    spotControl.setCurrentImage((float) where, !isPlaying);
                }
            }
        }

        double calculateWhere()
        {
            // Linear map of currentTime over the data span onto the spot depth, shifted back one
            // frame and clamped at 0, e.g. depth 24, span 0 to 86400 and time 43200 give 12 - 1 =
            // 11; it reads spotControl, so that must be set.
            double where = (currentTime - dataStartTime)/(dataEndTime - dataStartTime)*spotControl.imageDepth;
            // Just a hair early
            where -= 1.0f;
            if (where < 0.0)
                where = 0.0;
            return where;
        }

        /**
         * ActiveObject contract: the globe controller asks this before calling activeUpdate; it
         * reports work while playing, when the spot frame would move, or when the spot controller
         * forces an update.
         */
        @Override
        public boolean hasChanges() {
            return isPlaying || calculateWhere() != lastCurrentImage || spotControl.forceUpdate;
        }
    }
}
