package net.bravidex.darksky;

import net.bravidex.darksky.map.SpotController;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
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

/**
 * Holds the play button, the date label and the NOW button above the time scrubber view.
 */
@SuppressWarnings("WeakerAccess")
public class ScrubberViewGroup extends LinearLayout implements View.OnClickListener
{
    // Feedback delegate can be notified of specific events
    public interface ScrubberFeedback
    {
        /**
         * Receives the time in seconds since the epoch, as a double, each time the displayed time
         * is set; playback also calls it every animation tick.
         */
        void updateScrubberTime(double currentTime);
    }

	// Height of the line of text
	public static final float TEXT_LABEL_DP = 18.f;

    // Display types for the time scrubber
    public enum DisplayType
    {
        Daily,Hourly,None
    }

    /**
     * Length of one full animation loop, in seconds. At 10 seconds, 5 seconds after play starts
     * the loop is half a cycle past its starting frame.
     */
    static double period = 10.0;

    // Container for those lovely labels
    RelativeLayout containerLayout;

	// Scrubber line (drawn on the view below)
	ScrubberView scrubberView;

	// Now button to jump to present time
	TextView nowButton;

    // Play button for hooking up to the active object
    ImageButton playButton;

    // Set while the animation is playing
    boolean isPlaying = false;

	// Date label for current time
	TextView dateLabel;

	float density = MainActivity.density;

	// The current time being displayed
	double currentTime;

	// Feedback delegate is notified of scrubber changes
	ScrubberFeedback feedbackDelegate = null;

    // Time we start animation with
    double startTime;
    // Position it starts at
    float startPos;

    /**
     * Starts as None so setDisplayType ignores it until a data source is present. The scrubber
     * then keeps no range and no frame is driven.
     */
    private DisplayType displayType = DisplayType.None;

    // Higher resolution data source
    DataSource highResDataSource;
    // Lower resolution larger data source
    DataSource lowResDataSource;
    // Range of dates to display
    double dataStartTime;
    double dataEndTime;

    // The flat tile layer which is handling the weather forecast when zoomed out
    QuadImageTileLayer imageTileLayer;
    // The spot controller which is handling the weather as spots when zoomed in
    SpotController spotControl;

    ScrubberViewGroup(Context context)
    {
        super(context);

        playButton = new ImageButton(context);
        scrubberView = new ScrubberView(context);
        dateLabel = new TextView(context);
        nowButton = new TextView(context);
        containerLayout = new RelativeLayout(context);

        Typeface font = AvenirText.AvenirNextCondensedMedium;

        setOrientation(VERTICAL);

	    Calendar cal = GregorianCalendar.getInstance();

        // Add of our sub views
	    containerLayout.setBackgroundColor(Color.argb(0x90,0xf6,0xf6,0xf6));
	    LinearLayout.LayoutParams containParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // The weights split the height 5:4 between the label row and the scrubber line.
	    containParams.weight = 5;
	    super.addView(containerLayout,containParams);
	    LinearLayout.LayoutParams scrubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    scrubParams.weight = 4;
	    super.addView(scrubberView, scrubParams);

        // Date in the middle
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dateParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dateParams.addRule(RelativeLayout.CENTER_VERTICAL);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_LABEL_DP);
        dateLabel.setTextColor(Color.BLACK);
        dateLabel.setTypeface(font);
        containerLayout.addView(dateLabel,dateParams);

        int dividerPadding = (int)(20f * density);

        // Add the play button
	    playButton.setImageResource(R.drawable.ic_play_24dp);
	    playButton.setBackground(null);
	    // setBackground(null) drops the default button chrome. The transparent colour keeps any
	    // theme background from showing behind the icon.
	    playButton.setBackgroundColor(Color.alpha(0));
        playButton.setOnClickListener(this);
        playButton.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams((int)(TEXT_LABEL_DP*density),(int)(TEXT_LABEL_DP*density));
        playParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        playParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playParams.leftMargin = dividerPadding;
        containerLayout.addView(playButton,playParams);

        // NOW button on the right
        RelativeLayout.LayoutParams nowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        nowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_LABEL_DP);
        nowButton.setText("NOW  ");
        nowButton.setTypeface(font);
        nowButton.setTextColor(Color.parseColor("#316fff"));
        nowButton.setPadding(dividerPadding,0,dividerPadding,0);
        containerLayout.addView(nowButton,nowParams);

        // Any touch event, not just a tap, stops playback and jumps to the present. A drag across
        // the button fires this repeatedly.
        nowButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                isPlaying = false;
                setDisplayedTime(GregorianCalendar.getInstance().getTimeInMillis()/1000.0,true);
                updatePlayButtonArt();
                return true;
            }
        });
        // Here displayType is None and no data source is set, so this returns at once. The range
        // is set once setupScrubberAnimation and a later setDisplayType call supply data.
        setDisplayType(displayType);

		// This handles time setting by dragging on the scrubber.
	    scrubberView.setOnTouchListener(new View.OnTouchListener()
	    {
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
			    // Every move event while dragging seeks, so the frame follows the finger
			    // continuously and playback stops.
			    double newTime = scrubberView.getTimeFromPos(event.getX());

			    isPlaying = false;
                setDisplayedTime(newTime,true);
                updatePlayButtonArt();

			    return true;
		    }
	    });

        setDisplayedTime(cal.getTimeInMillis()/1000.0,true);
    }

    /**
     * Given a time, return midnight that day
     * @param time Time (UTC) we want to start the day for
     * @return Time at midnight so we don't skip over any
     */
    double beginningOfDay(double time)
    {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis((long)(time*1000));
        // HOUR is the 12-hour field, so AM_PM must be cleared as well to land on midnight rather
        // than noon. The calendar uses the device time zone, not UTC.
        cal.set(Calendar.HOUR,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.AM_PM,0);
        cal.set(Calendar.MILLISECOND,0);

        return cal.getTimeInMillis()/1000.0;
    }

    /**
     * Clients can explicitly change the display type.  You'll want to do this when
     * you switch between higher and lower resolution data.
     * @param newDisplayType Display type of either daily or hourly.  None is pointless.
     */
    void setDisplayType(DisplayType newDisplayType)
    {
        // Requests for None, or for a type whose data source is missing, are dropped without
        // changing the current type.
        if (newDisplayType == DisplayType.None ||
                (newDisplayType == DisplayType.Daily && lowResDataSource == null) ||
                (newDisplayType == DisplayType.Hourly && highResDataSource == null))
            return;

        displayType = newDisplayType;

        // Set the timer ranges for the views
        if (displayType == DisplayType.Daily)
        {
            dataStartTime = lowResDataSource.getStartTime();
            dataEndTime = lowResDataSource.getEndTime();
            double startTime = beginningOfDay(dataStartTime);
            double endTime = dataEndTime;
            // Daily range starts at local midnight before the first frame and ends 6 hours past
            // the last. This leaves margin around the data span on both sides.
            scrubberView.setTimeRange(startTime,endTime+6*3600,dataStartTime,dataEndTime);
            Log.d("ScrubberViewGroup","daily startTime=" + startTime%(3600*24) + " endTime=" + endTime%(3600*24));
        } else {
            // Match the span of the data back from now, plus a few future frames
            dataStartTime = highResDataSource.getStartTime();
            dataEndTime = highResDataSource.getEndTime();
            double hoursSpan = dataEndTime-dataStartTime;
            double currentTime = System.currentTimeMillis()/1000.0;
            // Assigns the field startTime, not a local. The field is also the playback anchor, so
            // this overwrites it until play is pressed again.
            startTime = currentTime-hoursSpan;
            // Beginning of the 30 minutes
            startTime -= (startTime%(30*60));
            // Extends the scrubber six frame intervals into the future past now.
            double endTime = currentTime+6*highResDataSource.getFrameInterval();
            scrubberView.setTimeRange(startTime,endTime,dataStartTime,dataEndTime);
            Log.d("ScrubberViewGroup","hourly startTime=" + startTime%(3600*24) + " endTime=" + endTime%(3600*24));
        }

        // Switching type always jumps the display back to the present time.
        setDisplayedTime(System.currentTimeMillis()/1000.0,true);

        scrubberView.invalidate();
    }

    /**
     * We're doing some weather, so let's set the layer and data source we need to
     * keep track of.
     * @param inImageTileLayer Flat layer showing the low resolution weather
     * @param lowRes Low resolution data source
     */
    void setupScrubberAnimation(GlobeController globeControl,QuadImageTileLayer inImageTileLayer,SpotController inSpotControl,DataSource highRes,DataSource lowRes)
    {
        highResDataSource = highRes;
        lowResDataSource = lowRes;
        imageTileLayer = inImageTileLayer;
        spotControl = inSpotControl;

        ScrubberUpdate weatherActive = new ScrubberUpdate();
        globeControl.addActiveObject(weatherActive);

        // Forces a fresh setDisplayType call before frames are driven from the new sources.
        displayType = DisplayType.None;
        Calendar cal = GregorianCalendar.getInstance();
        setDisplayedTime(cal.getTimeInMillis()/1000.0,true);

        invalidate();
    }

    /**
     * Switch out the imageTileLayer and data source for everything.
     * Mostly used when processing high res weather (spots) vs low res (which is the flat map)
     * @param inImageTileLayer New layer
     * @param lowRes New data source
     */
    void setLowResLayer(QuadImageTileLayer inImageTileLayer,DataSource lowRes)
    {
        this.imageTileLayer = inImageTileLayer;
        this.lowResDataSource = lowRes;

        // Resetting to None means the caller must call setDisplayType again before the new layer's
        // frames follow the scrubber.
        displayType = DisplayType.None;
    }

    @Override
    // Called when someone explicitly pressed that button
    public void onClick(View v)
    {
        isPlaying = !isPlaying;
        if (isPlaying)
        {
            startTime = GregorianCalendar.getInstance().getTimeInMillis() / 1000.0;
            // Records the frame at which play began. This lets the loop resume from the current
            // image rather than frame zero.
            startPos = imageTileLayer.getCurrentImage();
        }

        updatePlayButtonArt();
    }

    // Update play button art based on current state.  playing = paused, not playing = play button
    void updatePlayButtonArt()
    {
        if (isPlaying)
            playButton.setImageResource(R.drawable.ic_pause_24dp);
        else
            playButton.setImageResource(R.drawable.ic_play_24dp);
    }

    // Dial back the play button
    public void stopPlaying()
    {
        if (isPlaying)
        {
            isPlaying = false;
            updatePlayButtonArt();
        }
    }

    // Resize the bits as needed.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed || dateLabel == null || nowButton == null)
            return;

        float labelSize = containerLayout.getHeight();
	    labelSize *= 0.62f;
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_LABEL_DP);
        nowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TEXT_LABEL_DP);
    }

    /**
     * Explicitly set the display time.  We'll line up the views if necessary.
     * Showing times into the future is OK too.
     * @param newTime Whatever they've requested.
     */
    void setDisplayedTime(final double newTime,final boolean updateFrame)
    {
        // This can be called from the active-object update, off the UI thread, so all view work is
        // posted to the UI thread.
        Activity act = (Activity)getContext();
        if (act == null)
            return;

        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                scrubberView.setDisplayedTime(newTime);

                // Update the date label
                SimpleDateFormat formatter = new SimpleDateFormat("EE h:mm a",Locale.US);
                Date date = new Date();
                date.setTime((long) (newTime * 1000));
                String dateStr = formatter.format(date).toUpperCase();
                // Skips setText when the minute-level text is unchanged, since playback updates
                // many times per second.
                if (!dateStr.equals(dateLabel.getText()))
                {
                    dateLabel.invalidate();
                    dateLabel.setText(dateStr);
                }

                if (feedbackDelegate != null)
                    feedbackDelegate.updateScrubberTime(newTime);

                // If we're part of an animation, we want to set the current frame, too
                if (imageTileLayer != null && updateFrame && displayType == DisplayType.Daily)
                {
                    // Maps time linearly onto frames. For example, with 10 images, halfway through
                    // the data range gives image 5.0.
                    double when = (newTime - dataStartTime) / (dataEndTime - dataStartTime);
                    double where = when * imageTileLayer.getImageDepth();
                    if (where < 0.0)
                        where = 0.0;
                    // Keeps the index about two-thirds of a frame below the depth, so the layer
                    // never blends past the last image.
                    if (where >= imageTileLayer.getImageDepth() - 0.6667)
                        where = imageTileLayer.getImageDepth() - 0.6667 - .0001;
                    imageTileLayer.setCurrentImage((float) where, true);
                }

                // Set only after the UI-thread post runs, so readers on other threads may briefly
                // see the previous time.
                currentTime = newTime;
            }
        });
    }

    public void pokeDisplay()
    {
        setDisplayedTime(currentTime,true);
    }

    public void setFrameStatus(QuadImageTileLayer.FrameStatus inFrameStatus)
    {
        // Redraws only when the status actually changes, avoiding an invalidate every frame.
        if (scrubberView.frameStatus == null || !scrubberView.frameStatus.equals(inFrameStatus))
        {
            scrubberView.frameStatus = inFrameStatus;
            scrubberView.invalidate();
        }
    }

    protected class ScrubberUpdate implements ActiveObject
    {
        // Last current image it displayed
        double lastCurrentImage = -1.0;

        // Figure out what frame of the spots to display based on the desired time
        double calculateWhere()
        {
            // The minus one shifts spots back one frame; the result is clamped at zero but not at
            // the top.
            double where = (currentTime - dataStartTime) / (dataEndTime - dataStartTime) * spotControl.imageDepth - 1.0;
            if (where < 0.0)
                where = 0.0;
            return where;
        }

        @Override
        public boolean hasChanges()
        {
            // While playing, every frame counts as changed; otherwise updates happen only when the
            // spot frame would move.
            return isPlaying || calculateWhere() != lastCurrentImage;
        }

        @Override
        // Set the proper frame in the ImageTileLayer based on the current time.
        public void activeUpdate()
        {
            double updateTime = currentTime;

            if (isPlaying)
            {
                double currentTime = GregorianCalendar.getInstance().getTimeInMillis() / 1000.0;
                int numImages = imageTileLayer.getImageDepth();
                // Fraction of the way through the loop, starting from where play was pressed
                double where = (((currentTime-startTime)/period + startPos/numImages) % 1.0);
                if (displayType == DisplayType.Daily)
                    imageTileLayer.setCurrentImage((float)(numImages*where), true);
                double timeStamp = scrubberView.getTimeFromPos(where*scrubberView.getWidth());
                // Passes false so setDisplayedTime does not re-set the tile frame that was just
                // chosen here.
                setDisplayedTime(timeStamp, false);
            }

            if (displayType == DisplayType.Hourly)
            {
                double where = calculateWhere();
                if (spotControl != null)
                {
                    lastCurrentImage = where;
                    // Blending is turned off during playback, likely to keep spot frames stepping
                    // cleanly.
                    spotControl.setCurrentImage((float) where, !isPlaying);
                }
            }
        }
    }
}
