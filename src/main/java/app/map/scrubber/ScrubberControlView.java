/*
 * Drives the map's displayed time with a horizontal bar made of a play button and a ScrubberView
 * timeline. bind stores the MapLayerController, registers a ScrubberUpdater on the globe and calls
 * setDisplayType, which reads frame and window bounds from the current layer's
 * RadarTileSourceBuilder. While playing is true, the updater advances time cyclically across the
 * window, and touching the timeline pauses playback and jumps to the touched time. Every time
 * change goes through updateTime, which updates the timeline and the listener and, for Daily
 * layers, sets the layer frame.
 */
package app.map.scrubber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.mousebird.maply.ActiveObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.QuadImageTileLayer;

import app.util.AppResources;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.map.MapLayerController;
import app.map.WeatherLayer;
import app.map.tiles.radar.RadarTileSourceBuilder;
import app.map.tiles.radar.render.RadarLayer;

import net.bravidex.darksky.R;
import net.bravidex.darksky.map.views.ScrubberView;

public class ScrubberControlView extends LinearLayout
    implements View.OnClickListener {

  private final static double secondsPerDay = 24 * 60 * 60;
  /**
   * 1800 seconds, used to round the hourly window start down to a half-hour boundary.
   */
  private final static double secondsPer30Min = secondsPerDay / 48;

  public double playDuration = 25; // seconds, adjusted via setSpeed()
  /**
   * Fraction of the window where the current play cycle began; playStartTime is the wall-clock
   * second it began, and activeUpdate measures elapsed play from both.
   */
  public double playFraction;
  public double playStartTime;

  public interface ScrubberListener {
    void onTimeChanged(long displayedTime, boolean isInteractive);

    void onPlayStateChanged(boolean isPlaying);
  }

  @SuppressLint("ClickableViewAccessibility")
  public ScrubberControlView(Context context) {
    super(context);
    inflate(context, R.layout.scrubber_view_group, this);
    setOrientation(LinearLayout.HORIZONTAL);
    setBackgroundColor(ContextCompat.getColor(context, R.color.background_globe_overlay));

    playButton = findViewById(R.id.scrubber_play_button);
    playButton.setOnClickListener(this);

    scrubberView = findViewById(R.id.scrubber_view);
    // Consumes the touch: the view handles it, playback stops, time jumps to the touched point,
    // and the button animates only if playback was actually interrupted.
    scrubberView.setOnTouchListener((v, event) -> {
      v.onTouchEvent(event);

      // Pause playback
      final boolean wasPlaying = playing;
      playing = false;

      // Jump to the new position
      final double newTime = scrubberView.getTimeAt(event);
      updateTime(newTime, true);
      updatePlayState(wasPlaying);
      return true;
    });

    updateTime(System.currentTimeMillis() / 1000.0, true);
  }

  /**
   * The view and listener work is posted to the UI thread, but currentTime is stored at once on
   * the calling thread. The listener's interactive flag is the timeline's isIdle() value.
   */
  public void updateTime(double epochTime, boolean allowAnimation) {
    final Activity activity = (Activity) getContext();
    if( activity != null ) {
      activity.runOnUiThread(() -> {
        scrubberView.setDisplayedTime(epochTime);
        if( this.listener != null )
          this.listener.onTimeChanged((long) epochTime, scrubberView.isIdle());
        if(this.layer != null && allowAnimation && displayType == DisplayType.Daily){
          // timeToPosition returns a fractional frame index, so the Daily layer can show a point
          // between two frames.
          float start = (float) timeToPosition(epochTime);
          if (this.layer.currentLayer != null)
            this.layer.currentLayer.setFrame(layer.globe, start, true);
        }
      });
    }
    currentTime = epochTime;
  }

  public long getDisplayedTime() {
    return scrubberView != null ? (long) scrubberView.getDisplayedTime() : 0;
  }

  @Override
  public void onClick(View v) {
    playing = !playing;
    if( playing ) {
      playStartTime = System.currentTimeMillis() / 1000.0;
      // Example: window 0 to 86400 with currentTime 43200 gives playFraction 0.5, so play resumes
      // mid-window.
      playFraction = (currentTime - windowStart) / (windowEnd - windowStart);
    } else if( listener != null )
      listener.onTimeChanged((long) scrubberView.getDisplayedTime(), true);
    updatePlayState(true);
  }

  public void setDisplayType(TimeZone timeZone) {
    if (layer != null) {
      // RADAR uses the Hourly layout and every other layer uses Daily; with no bound layer the
      // previous type stays.
      switch (layer.weatherLayer) {
        case RADAR:
          displayType = DisplayType.Hourly;
          break;
        default:
          displayType = DisplayType.Daily;
          break;
      }
    }
    if (displayType != DisplayType.None && layer != null) {
      RadarTileSourceBuilder builder = null;
      if (layer.currentLayer != null)
        builder = layer.currentLayer.getSourceBuilder();
      if (builder != null) {
        // maxIndex is the last frame index; intervalCount extra frames past frameEnd, each
        // builder.period seconds long, make up sourceWindow.
        maxIndex = (int) builder.frameCount - 1;
        intervalCount = (int) builder.frameOffset;
        frameStart = builder.startTime;
        frameEnd = builder.endTime;
        double sourceWindow = (double) intervalCount * builder.period;
        if (displayType == DisplayType.Daily) {
          // The Daily window runs from the start of frameStart's day to 11:59:59 PM on the day
          // containing frameEnd plus sourceWindow, in timeZone if given.
          windowStart = AppResources.startOfDay((long) (frameStart * 1000), timeZone) / 1000.0; //in seconds
          double maxEndTime = frameEnd + sourceWindow;
          Calendar windowEndCalendar = GregorianCalendar.getInstance();
          if(timeZone != null)
            windowEndCalendar.setTimeZone(timeZone);
          windowEndCalendar.setTimeInMillis((long) (maxEndTime * 1000));
          windowEndCalendar.set(Calendar.HOUR, 11);
          windowEndCalendar.set(Calendar.MINUTE, 59);
          windowEndCalendar.set(Calendar.SECOND, 59);
          windowEndCalendar.set(Calendar.AM_PM, Calendar.PM);
          windowEndCalendar.set(Calendar.MILLISECOND, 0);
          windowEnd = (windowEndCalendar.getTimeInMillis() / 1000.0); //end of day (in seconds)
          scrubberView.setDisplayRange(windowStart, windowEnd, frameStart, frameEnd, timeZone);
        } else {
          //displayType == hourly
          windowStart = frameStart - (frameStart % secondsPer30Min);
          windowEnd = frameEnd + sourceWindow;
          scrubberView.setDisplayRange(windowStart, windowEnd, frameStart, frameEnd, timeZone);
        }
      }
    }
    // After the range changes, the scrubber jumps back to the current time.
    updateTime(System.currentTimeMillis() / 1000.0, true);
    scrubberView.invalidate();
  }

  public void setFrameStatus(QuadImageTileLayer.FrameStatus status) {
    // Redraws only when the frame status differs from the stored one.
    if (scrubberView.frameStatus == null || !scrubberView.frameStatus.equals(status)) {
      scrubberView.frameStatus = status;
      scrubberView.invalidate();
    }
  }

  /**
   * Sets the wall-clock seconds for one full pass: FAST 10, MEDIUM 25, SLOW or anything else 60.
   */
  public void setSpeed(ScrubberSpeedView.Speed speed) {
    switch (speed) {
      case FAST:
        playDuration = 10.0;
        break;
      case MEDIUM:
        playDuration = 25.0;
        break;
      case SLOW:
      default:
        playDuration = 60.0;
        break;
    }

    // Restart animation
    if( playing ) {
      playStartTime = System.currentTimeMillis() / 1000.0;
      playFraction = (currentTime - windowStart) / (windowEnd - windowStart);
    }
  }

  public void bind(GlobeController globe, MapLayerController controller, TimeZone timeZone) {
    layer = controller;
    globe.addActiveObject(new ScrubberUpdater());
    setDisplayType(timeZone);
    invalidate();
  }

  public void pause() {
    // Already paused means nothing changes and the listener is not called.
    if( playing ) {
      playing = false;
      updatePlayState(true);
    }
  }

  public class ScrubberUpdater implements ActiveObject {
    /**
     * Starts at -1, which timeToPosition never returns because it clamps to at least 0, so
     * hasChanges reports a change before the first hourly frame is set.
     */
    public double lastPosition = -1;

    @Override
    public void activeUpdate() {
      // If we're playing, move the scrubber forward
      if(playing) {
        final double frameTime = System.currentTimeMillis() / 1000.0;
        // Example: playDuration 25, playFraction 0.5 and 20 seconds elapsed give 0.8 + 0.5 = 1.3,
        // wrapped to 0.3 of the window.
        final double t = ((frameTime - playStartTime) / playDuration + playFraction) % 1.0;
        // Hourly layers are not framed here; the block below sets their frame from currentTime.
        updateTime(windowStart + ((double) (windowEnd - windowStart)) * t,
            // only daily frames follow the scrubber here
            displayType == DisplayType.Daily);
      }

      //for auto advancing of tiles for hourly
      if (displayType == DisplayType.Hourly
          && layer != null
          && layer.currentLayer instanceof RadarLayer
          && ((RadarLayer) layer.currentLayer).offlineLayer != null
          && ((RadarLayer) layer.currentLayer).offlineLayer.getEnable()) {
        lastPosition = timeToPosition(currentTime);
        // Preload is requested only while paused.
        boolean preload = playing ? false : true;
        if (layer.currentLayer != null)
          layer.currentLayer.setFrame(layer.globe, (float) lastPosition, preload);
      }
    }

    @Override
    public boolean hasChanges() {
      // Reports a change while playing, after currentTime has moved to a new position since the
      // last hourly frame, or while the current layer reports ready.
      return playing
          || timeToPosition(currentTime) != lastPosition
          || layer.currentLayer != null && layer.currentLayer.isReady();
    }
  }

  /**
   * Updates the play state UI and notifies the listener of the current play state. The play
   * button icon is only animated if {@code animateButton} is true.
   */
  public final void updatePlayState(boolean animateButton) {
    if (animateButton) {
      // A new drawable is created and started on each call, animating toward the icon for the new
      // state.
      final int res = playing ? R.drawable.avd_play_to_pause : R.drawable.avd_pause_to_play;
      final AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(getContext(), res);
      if (drawable != null) {
        drawable.start();
      }
      playButton.setImageDrawable(drawable);
    }
    scrubberView.setIsPlaying(playing);
    if (this.listener != null)
      this.listener.onPlayStateChanged(playing);
  }

  /**
   * Maps epoch seconds to a frame position; span is the seconds per frame from frameStart to
   * frameEnd.
   */
  public final double timeToPosition(double time) {
    // Example: frameStart 0, frameEnd 3600 and maxIndex 6 give a span of 600, so time 1500 maps to
    // 2.5; results are clamped to 0 through maxIndex + intervalCount.
    double span = (frameEnd - frameStart) / maxIndex;
    double position = (time - frameStart) / span;
    double maxPosition = maxIndex + intervalCount;
    if (position < 0)
      position = 0;
    else if (position > maxPosition)
      position = maxPosition;
    return position;
  }

  /**
   * Frame and window bounds are epoch seconds set by setDisplayType; the window is the range the
   * timeline shows.
   */
  public double frameStart;
  public double frameEnd;
  public double windowStart;
  public double windowEnd;
  public double currentTime;
  public int intervalCount;
  public int maxIndex;
  public boolean playing = false;
  public final ImageButton playButton;
  public final ScrubberView scrubberView;
  public ScrubberListener listener = null;
  public MapLayerController layer;
  /**
   * While None, updateTime never sets layer frames and the hourly auto-advance is skipped.
   */
  public DisplayType displayType = DisplayType.None;

  public enum DisplayType {Daily, Hourly, None}
}
