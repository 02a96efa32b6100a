/*
 * Lays out a play button beside a ScrubberView and keeps one current forecast time, in seconds
 * since the epoch, that drives the map. Touches on the scrubber and taps on the play button change
 * that time. setDisplayedTime pushes the time to the scrubber view and the feedback delegate on
 * the UI thread and, in daily mode, selects an image on the tile layer. A ScrubberUpdate
 * registered with the globe controller advances the time while playing and, in hourly mode, moves
 * the spot controller's image. Callers first hand over data sources through setupScrubberAnimation
 * or setLowResLayer, which reset the type to None, and then call setDisplayType, which builds the
 * time range from the chosen source.
 */
package net.bravidex.darksky.map.views;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mousebird.maply.ActiveObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageTileLayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.bravidex.darksky.R;
import net.bravidex.darksky.map.SpotController;
import net.bravidex.darksky.map.datasources.DataSource;

public class ScrubberViewGroup extends LinearLayout implements View.OnClickListener {
    /**
     * Seconds of wall-clock time for one full sweep from scrubberStartTime to scrubberEndTime
     * during playback.
     */
    private static final double ANIMATION_PERIOD = 10;

    public enum DisplayType {
        Daily,
        Hourly,
        None
    }

    public interface ScrubberFeedback {
        public void updateScrubberTime(double time);
    }

    /**
     * Read and written by the touch handler, the play button, stopPlaying and ScrubberUpdate.
     * Setting it directly skips updatePlayButtonArt, so the button icon can fall out of step.
     */
    public boolean isPlaying = false;
    ImageButton playButton;
    ScrubberView scrubberView;
    public ScrubberFeedback feedbackDelegate = null;

    QuadImageTileLayer imageTileLayer;
    DataSource highResDataSource;
    DataSource lowResDataSource;
    SpotController spotControl;

    private DisplayType displayType = DisplayType.None;

    private double currentTime;

    /* start and the end of the scrubbing time range (set by method below) */
    private double scrubberStartTime;
    private double scrubberEndTime;
    /* start and the end of the forecast data used to calculate scrubbing timerange */
    private double dataStartTime;
    private double dataEndTime;

    /* when animating the last update time, in seconds after the epoch. NOT relative to scrubberStartTime */
    private double animationStartTime;
    /* when playing, the known offset of where current time is */
    private double animationStartOffset;

    public ScrubberViewGroup(Context context) {
        super(context);
        inflate(context, R.layout.scrubber_view_group, this);
        setOrientation(LinearLayout.HORIZONTAL);

        playButton = (ImageButton) findViewById(R.id.scrubber_play_button);
        playButton.setOnClickListener(this);

        scrubberView = (ScrubberView) findViewById(R.id.scrubber_view);
        setDisplayType(displayType, null);

        // Forwards the event so the scrubber view still handles it, then ends playback and jumps
        // to the touched time. Returning true consumes the event.
        scrubberView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);

                // user took control, stop play
                isPlaying = false;
                setDisplayedTime(scrubberView.getTimeAt(event), true);
                updatePlayButtonArt();
                return true;
            }
        });
        setDisplayedTime(System.currentTimeMillis()/1000.0, true);
    }

    /** calculate the beginning (12am) of the given time in seconds. */
    double beginningOfDay(double time, TimeZone timeZone) {
        // Setting HOUR to 0 with AM_PM 0 lands on midnight in the given zone, or in the device
        // default zone when timeZone is null. For example, 15:40 local time becomes 00:00 of the
        // same local day.
        Calendar cal = GregorianCalendar.getInstance();
        if (timeZone != null)
            cal.setTimeZone(timeZone);
        cal.setTimeInMillis((long)(time * 1000));
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.AM_PM, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000.0;
    }

    /**
     * A new type takes effect only when it differs from the current one and the source it needs is
     * present, so None and unchanged types are ignored. Daily spans from local midnight of the
     * data start to six hours past the data end. Hourly spans from the data start, snapped down to
     * a multiple of 1800 seconds, to six frame intervals past the end; a start of 4000 s becomes
     * 3600 s.
     */
    public void setDisplayType(DisplayType newDisplayType, TimeZone timeZone) {
        if (newDisplayType == DisplayType.None)
            return;

        if (displayType != newDisplayType &&
                (newDisplayType != DisplayType.Daily || lowResDataSource != null) &&
                (newDisplayType != DisplayType.Hourly || highResDataSource != null)) {

            displayType = newDisplayType;
            if (displayType == DisplayType.Daily) {
                dataStartTime = lowResDataSource.getStartTime();
                dataEndTime = lowResDataSource.getEndTime();
                // six hours past the end of the data
                double sixHoursInFuture = 21600.0;
                scrubberStartTime = beginningOfDay(dataStartTime, timeZone);
                scrubberEndTime = dataEndTime + sixHoursInFuture;
                scrubberView.setDisplayRange(scrubberStartTime, scrubberEndTime, dataStartTime, dataEndTime, timeZone);
            } else {
                dataStartTime = highResDataSource.getStartTime();
                dataEndTime = highResDataSource.getEndTime();
                double oneFrameInterval = highResDataSource.getFrameInterval();
                double sixFramesInFuture = 6*oneFrameInterval;
                // snap the start down to a half hour boundary
                scrubberStartTime = dataStartTime - dataStartTime % 1800.0;
                scrubberEndTime = dataEndTime + sixFramesInFuture;
                scrubberView.setDisplayRange(scrubberStartTime, scrubberEndTime,
                        dataStartTime, dataEndTime, timeZone);
            }
            // After every range change the displayed time jumps back to the present wall-clock
            // time.
            setDisplayedTime(System.currentTimeMillis()/1000.0, true);
            scrubberView.invalidate();
        }
    }

    public void setupScrubberAnimation(
            GlobeController globeControl,
            QuadImageTileLayer inImageTileLayer,
            SpotController inSpotControl,
            DataSource highRes,
            DataSource lowRes)
    {
        highResDataSource = highRes;
        lowResDataSource = lowRes;

        imageTileLayer = inImageTileLayer;
        spotControl = inSpotControl;

        // set current time at interval
        ScrubberUpdate scrubberUpdate = new ScrubberUpdate();
        // calculateWhere dereferences spotControl on each hasChanges call, so inSpotControl must
        // not be null.
        globeControl.addActiveObject(scrubberUpdate);

        // Resetting to None makes the next setDisplayType call with Daily or Hourly rebuild the
        // range from the new sources.
        displayType = DisplayType.None;
        setDisplayedTime(System.currentTimeMillis()/1000.0, true);
        invalidate();
    }

    public void setLowResLayer(
            QuadImageTileLayer inImageTileLayer,
            DataSource lowRes)
    {
        imageTileLayer = inImageTileLayer;
        lowResDataSource = lowRes;

        // Same reset as in setupScrubberAnimation, so the new low-res source is used on the next
        // setDisplayType call.
        displayType = DisplayType.None;
    }

    @Override
    public void onClick(View view) {
        isPlaying = !isPlaying;

        // The start wall time and the fractional position are the anchor from which ScrubberUpdate
        // derives every later frame. With a range of 0 to 100 and currentTime 25, the offset is
        // 0.25.
        if (isPlaying) {
            // save current state of animation so we can interpolate from
            animationStartTime = System.currentTimeMillis()/1000.0;
            animationStartOffset = (currentTime - scrubberStartTime) / (scrubberEndTime - scrubberStartTime);
        }

        updatePlayButtonArt();
    }

    void updatePlayButtonArt() {
        scrubberView.setIsPlaying(isPlaying);
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_24dp);

        }
        else {
            playButton.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    public void stopPlaying() {
        if (isPlaying) {
            isPlaying = false;
            updatePlayButtonArt();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * The view work runs on the UI thread through the context, which must be an Activity for the
     * cast to succeed. currentTime is updated at once on the calling thread, so it can be ahead of
     * what the scrubber shows. Passing updateFrame false skips the daily image change, which
     * activeUpdate makes itself.
     */
    public void setDisplayedTime(final double newTime, final boolean updateFrame) {
        Activity myActivity = (Activity) getContext();
        if(myActivity != null)
            myActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        scrubberView.setDisplayedTime(newTime);

                        // if we pass in an update, tell it
                        if (feedbackDelegate != null)
                            feedbackDelegate.updateScrubberTime(newTime);

                        if (imageTileLayer != null && updateFrame && displayType == DisplayType.Daily) {
                            showDailyImageAt(newTime);
                        }
                    }
                }
        );

        currentTime = newTime;
    }

    /**
     * Maps the time linearly onto the layer's image stack. With dataStartTime = 0, dataEndTime =
     * 100, depth 6 and time = 50, where = 3.0. Times before the data clamp to 0.
     */
    private void showDailyImageAt(double time) {
        // With depth 6, any where of 5.3333 or more is clamped to 5.3332.
        double where = (time - dataStartTime) / (dataEndTime - dataStartTime) * imageTileLayer.getImageDepth();
        if (where < 0) where = 0;
        // actual max index is < 2/3 since overlapping textures
        if (where >= imageTileLayer.getImageDepth() - 0.6667)
            where = imageTileLayer.getImageDepth() - 0.6667 - 0.0001;
        imageTileLayer.setCurrentImage((float) where, true);
    }

    public void pokeDisplay() {
        setDisplayedTime(currentTime, true);
    }

    public void setFrameStatus(final QuadImageTileLayer.FrameStatus inFrameStatus) {
        // Redraws only when the status differs by equals, so repeated identical statuses cause no
        // invalidate.
        if (scrubberView.frameStatus == null || !scrubberView.frameStatus.equals(inFrameStatus)) {
            scrubberView.frameStatus = inFrameStatus;
            scrubberView.invalidate();
        }
    }

    /**
     * Polled by the globe controller as an active object. hasChanges asks for activeUpdate while
     * playing, when the hourly image index has moved since the last update, or when spotControl
     * requests it.
     */
    protected class ScrubberUpdate implements ActiveObject
    {
        double lastCurrentImage = -1;

        double calculateWhere() {
            // Maps the time onto the spot controller's image stack, shifts it down by one and
            // clamps at 0. With data from 0 to 100, depth 6 and time 50, this gives 3.0 - 1.0 =
            // 2.0.
            double where = (currentTime - dataStartTime) / (dataEndTime - dataStartTime) * spotControl.getImageDepth() - 1.0;
            if (where < 0) where = 0;
            return where;
        }

        @Override
        public boolean hasChanges() {
            return isPlaying || calculateWhere() != lastCurrentImage || spotControl.forceUpdate();
        }

        @Override
        public void activeUpdate() {
            if (isPlaying) {
                double endTime = System.currentTimeMillis() / 1000.0;
                // With ANIMATION_PERIOD 10, 15 s of play from offset 0.25 gives 0.25 + 1.5 = 1.75.
                // The modulo wraps that to 0.75, so the time is three quarters through the
                // scrubber range, and playback loops until stopped.
                double intervalsPassed = (endTime - animationStartTime)/ANIMATION_PERIOD;
                // calculate fractional movement from last completed frame.
                // time befored calculated based on time since initial play, so that
                // this remains correct between frame updates
                double where = (animationStartOffset + intervalsPassed) % 1.0;
                double time = (scrubberEndTime - scrubberStartTime) * where + scrubberStartTime;
                if (displayType == DisplayType.Daily)
                    showDailyImageAt(time);
                setDisplayedTime(time, false);
            }

            // currentTime is definitely set if we're on hourly and spotControl was just set
            if (displayType == DisplayType.Hourly && spotControl != null && spotControl.getOn()) {
                // Storing the index lets hasChanges return false once currentTime stops moving,
                // unless playback or spotControl forces an update.
                double where = calculateWhere();
                lastCurrentImage = where;
                // don't need to update if isPlaying (because something else will be doing so every ANIMATION_PERIOD)
                spotControl.setCurrentImage((float) where, !isPlaying);
            }
        }
    }
}
