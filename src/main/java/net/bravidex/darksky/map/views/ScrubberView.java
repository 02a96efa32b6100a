/*
 * Draws a horizontal time scrubber: a baseline split into frame segments shaded by whether each
 * frame is complete, day or hour ticks with labels, a dot at the displayed time with a day and
 * time label above it, and a "now" marker. All times are seconds since the epoch. setDisplayRange
 * sets the window and rebuilds ticks, and onSizeChanged redoes the geometry and ticks for a new
 * size. setDisplayedTime clamps the time and formats its labels, and onDraw renders from those
 * fields. onTouchEvent only tracks isTouching; getTimeAt turns a touch position back into a time.
 */
package net.bravidex.darksky.map.views;

import app.util.UnitConverter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mousebird.maply.QuadImageTileLayer;

import androidx.core.content.ContextCompat;
import app.util.AppResources;

import net.bravidex.darksky.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScrubberView extends View {
  public SimpleDateFormat timeFormat;

  public Paint inactiveLinePaint;
  public Paint activeLinePaint;
  public Paint nowLinePaint;
  public Paint labelPaint;
  public Paint dateLabelPaint;
  public Paint nowLabelPaint;

  public int padding;
  public int smallPadding;
  public int dotRadius;
  public float centerY;
  public float tickTop;
  public float tickBottom;
  /**
   * Window shown across the full width, in epoch seconds; onDraw draws nothing while either bound
   * is zero or negative.
   */
  public double startTime;
  public double endTime;
  /**
   * Time span covered by the frames in frameStatus, which may differ from the displayed window.
   */
  public double frameStart;
  public double frameEnd;
  public double displayedTime;
  public int width;
  public int height;
  public ArrayList<Tick> ticks = new ArrayList<>();
  /**
   * Per-frame completion flags; while null the whole baseline is drawn inactive.
   */
  public QuadImageTileLayer.FrameStatus frameStatus;
  /**
   * Area of the now label, refreshed on each draw, that getTimeAt treats as a tap on the current
   * time.
   */
  public final Rect hitRect = new Rect();
  public final Rect nowLabelBounds = new Rect();

  /**
   * Width of "12" on a 12-hour clock and 0 on a 24-hour clock; it is subtracted from the dot
   * position to place the date label.
   */
  public int labelOffset;
  public int smallLabelTextSize;
  public int charWidth;
  /**
   * Width of the day text plus one character; timeLabelWidth is the width of the time text.
   * setDisplayedTime sets both.
   */
  public int dayLabelSpan;
  public int timeLabelWidth;
  public int labelTextSize;
  public final Rect textBounds = new Rect();
  public String timeText;
  public String dayText;
  public String nowLabel;
  public int labelY;
  public int nowColor;

  public boolean isTouching = false;
  public boolean playing = false;

  public final Date date = new Date();
  public final SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.US);

  public ScrubberView(Context context) {
    super(context);
    initialize(context);
  }

  public ScrubberView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public ScrubberView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }

  @TargetApi(21)
  public ScrubberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize(context);
  }

  public final void initialize(Context context) {
    timeFormat = AppResources.createClockFormat();

    int textColor = ContextCompat.getColor(context, R.color.text);
    nowColor = ContextCompat.getColor(context, R.color.text_globe_scrubber_now);

    padding = AppResources.dpToPx(context, 5);
    dotRadius = AppResources.dpToPx(context, 5);
    smallPadding = AppResources.dpToPx(context, 2);

    labelTextSize = AppResources.dpToPx(context, 11);
    smallLabelTextSize = AppResources.dpToPx(context, 9);
    nowLabel = getResources().getString(R.string.maps_scrubber_now);

    Typeface boldOpenSans = AppResources.getTypeface(getContext(), 35);
    Typeface openSans = AppResources.getTypeface(getContext(), 34);

    inactiveLinePaint = new Paint();
    inactiveLinePaint.setColor(AppResources.withAlpha((int) (.2f * 255), textColor));
    inactiveLinePaint.setStrokeWidth(2f);

    activeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    activeLinePaint.setColor(textColor);
    activeLinePaint.setStrokeWidth(2);

    nowLinePaint = new Paint();
    nowLinePaint.setColor(nowColor);
    nowLinePaint.setStrokeWidth(AppResources.dpToPx(context, 1));

    nowLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    nowLabelPaint.setColor(nowColor);
    nowLabelPaint.setTextAlign(Align.CENTER);
    nowLabelPaint.setTextSize(labelTextSize);
    if(boldOpenSans != null) {
      nowLabelPaint.setTypeface(boldOpenSans);
    }

    // Measured once, since the now label text and its paint size stay fixed.
    nowLabelPaint.getTextBounds(nowLabel, 0, nowLabel.length(), nowLabelBounds);

    labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setColor(textColor);
    labelPaint.setTextAlign(Align.CENTER);
    labelPaint.setTextSize(labelTextSize);
    if(openSans != null) {
      labelPaint.setTypeface(openSans);
    }

    dateLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    dateLabelPaint.setColor(textColor);
    dateLabelPaint.setTextSize(AppResources.dpToPx(context, 14));
    if(boldOpenSans != null) {
      dateLabelPaint.setTypeface(boldOpenSans);
    }

    dateLabelPaint.getTextBounds("12", 0, 2, textBounds); //time label offset is width of number 12
    labelOffset = UnitConverter.use24HourClock ? 0 : textBounds.width();
    // Baseline of all top labels: top padding plus the height of "12".
    labelY = padding + textBounds.height();

    dateLabelPaint.getTextBounds("x", 0, 1, textBounds); //const width char
    charWidth = textBounds.width();
  }

  public double getDisplayedTime() {
    return displayedTime;
  }

  public double getEndTime() {
    return endTime;
  }

  public double getStartTime() {
    return startTime;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    //no range set
    if(startTime <= 0 || endTime <= 0) return;

    float range_f = (float)(endTime - startTime);
    float centerY = this.centerY;
    // Current time in epoch seconds, where the now marker and label are drawn.
    double now = System.currentTimeMillis() / 1000d;

    if(frameStatus != null) {
      for(int i = 0; i < frameStatus.complete.length; i++) {
        // Example: with four frames from 1000 to 2000, frame 1 covers 1250 to 1500; each span is
        // then scaled to x through the display window.
        double start = (frameEnd - frameStart)*i/(float)frameStatus.complete.length + frameStart;
        double stop = (frameEnd - frameStart)*(i+1)/(float)frameStatus.complete.length + frameStart;
        boolean frame = frameStatus.complete[i];

        double startX = width * ((start - startTime) / (endTime - startTime));
        // The first segment starts at the left edge and the last ends at the right edge, so the
        // line spans the full width even when the frame range is narrower than the window.
        if(i == 0) startX = 0;

        double stopX = width * ((stop - startTime) / (endTime - startTime));
        if(i == frameStatus.complete.length - 1) stopX = width;

        Paint linePaint = frame ? activeLinePaint : inactiveLinePaint;
        canvas.drawLine((float) startX, centerY, (float) stopX, centerY, linePaint);
      }
    }else {
      canvas.drawLine(0, centerY, width, centerY, inactiveLinePaint);
    }

    for(Tick tick : ticks) {
      canvas.drawLine(tick.startX, tick.startY, tick.stopX, tick.stopY, activeLinePaint);

      if(tick.label != null) {
        canvas.drawText(tick.label, tick.labelX, tick.labelY, labelPaint);
      }
    }

    //draw dot and time label
    float dotY = centerY;
    // Linear map from time to x; displayedTime is clamped into the window, so the dot stays within
    // 0..width.
    float dotX = (float) ((displayedTime - startTime) * width / range_f);

    float centerLabelX = dotX - labelOffset;
    // Inside the outer quarters the label position is squeezed linearly so the text stays on
    // screen. On the left, 0 maps to labelOffset/2 + dayLabelSpan + 2 while width/4 stays put; on
    // the right, width maps to width minus (timeLabelWidth - labelOffset/2 + 2). Example: width
    // 400, labelOffset 20 and dayLabelSpan 40 turn 0 into 52.
    if(centerLabelX < width/4f) {
      centerLabelX = width/4f - (width/4f - centerLabelX) * ((width/4f-(labelOffset/2f+dayLabelSpan+2f))/(width/4f));
    }else if(centerLabelX > width - width/4f) {
      centerLabelX = width - width/4f - (width - width/4f - centerLabelX) * ((width/4f-(timeLabelWidth-labelOffset/2f+2f))/(width/4f));
    }

    // The day text ends at centerLabelX and the time text starts there, so the pair meets at one
    // point.
    dateLabelPaint.setTextAlign(Align.RIGHT);
    canvas.drawText(dayText + " ", centerLabelX, labelY, dateLabelPaint);
    dateLabelPaint.setTextAlign(Align.LEFT);
    canvas.drawText(timeText, centerLabelX, labelY, dateLabelPaint);

    // Approximate left edge of the day text and right edge of the time text, used to test for
    // overlap with the now label.
    float dayLabelX = (centerLabelX - dayLabelSpan);
    float timeLabelX = (centerLabelX + timeLabelWidth);

    float nowLabelX = (float) ((now - startTime) * width / range_f);
    float labelXRadius = nowLabelBounds.width()/2f + smallPadding;
    float nowLabelXLeft = nowLabelX - labelXRadius;
    float nowLabelXRight = nowLabelX + labelXRadius;

    // Fade zone beside the now label, also used as the alpha range of both fades.
    float labelXSpan = 6*padding;
    float alphaRange = labelXSpan;

    int labelAlpha;
    // The time label nearing from the left fades the now label by the gap. Example: a 60 px span
    // and a 30 px gap give 127.
    if(AppResources.isBetween(timeLabelX, nowLabelXLeft - labelXSpan, nowLabelXLeft)) {
      float d = Math.abs(nowLabelXLeft - timeLabelX);
      labelAlpha = (int) (d * 255 / alphaRange);
    }else if(AppResources.isBetween(dayLabelX, nowLabelXRight, nowLabelXRight + labelXSpan)) {
      // The day label nearing from the right fades it the same way.
      float d = Math.abs(dayLabelX - nowLabelXRight);
      labelAlpha = (int) (d * 255 / alphaRange);
    }else if(timeLabelX >= nowLabelXLeft && dayLabelX <= nowLabelXRight) {
      labelAlpha = 0;
    }else {
      // With no touch, a label left partly faded by the last draw and the dot in the first
      // labelXSpan pixels, alpha ramps up with dotX; a dot at half the span gives 127. Otherwise
      // the label is opaque.
      if(!isTouching && nowLabelPaint.getAlpha() < 255 && AppResources.isBetween(dotX, 0f, labelXSpan)) {
        labelAlpha = (int) (255 * dotX / labelXSpan);
      }else {
        labelAlpha = 255;
      }
    }

    nowLabelPaint.setColor(AppResources.withAlpha(labelAlpha, nowColor));
    // The now line is hidden only while idle and the dot sits within 2 px of now.
    int lineAlpha = (isTouching || playing || !AppResources.isBetween(nowLabelX, dotX - 2, dotX + 2)) ? 255 : 0;
    nowLinePaint.setColor(AppResources.withAlpha(lineAlpha, nowColor));

    canvas.drawText(nowLabel, nowLabelX, labelY, nowLabelPaint);
    canvas.drawLine(nowLabelX, labelY + smallPadding, nowLabelX, tickBottom, nowLinePaint);

    // Covers the now label's width from the top of the view down to the dot's line.
    hitRect.set((int) nowLabelX - nowLabelBounds.width()/2,
                0,
                (int) nowLabelX + nowLabelBounds.width()/2,
                (int) dotY);

    canvas.drawCircle(dotX, dotY, isTouching ? dotRadius * 1.25f : dotRadius, activeLinePaint);
	}

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = w;
    height = h;

    // The baseline sits smallPadding below the vertical middle; ticks reach one fifth of centerY
    // above and below it.
    centerY = height/2f + smallPadding;
	  tickTop = centerY - centerY/5;
	  tickBottom = centerY + centerY/5;

    // Rebuilds ticks for the new width over the current range; the null zone leaves both
    // formatters' zones unchanged.
    setDisplayRange(startTime, endTime, frameStart, frameEnd, null);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any other action, such as up or cancel, clears the flag that onDraw reads for dot size,
    // fades and the now line. Returning true keeps the rest of the gesture coming to this view.
    isTouching = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;

    //we always handle this event
    return true;
  }

  public void setDisplayedTime(double time) {
    // Example: 2500 in a 1000..2000 window becomes 2000; with no range set both bounds are 0, so
    // every time clamps to 0.
    if(time < startTime) {
      time = startTime;
    }else if(time > endTime) {
      time = endTime;
    }

    displayedTime = time;
    date.setTime((long)(displayedTime * 1000));
    dayText = dayFormat.format(date).toUpperCase();
    timeText = timeFormat.format(date);
    // Pads a single-digit hour, e.g. "9:30" becomes "09:30".
    timeText = timeText.charAt(1) == ':' ? "0"+timeText : timeText;

    //the day label is followed by one spacer character
    dateLabelPaint.getTextBounds(dayText, 0, dayText.length(), textBounds);
    dayLabelSpan = textBounds.width() + charWidth;
    dateLabelPaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
    timeLabelWidth = textBounds.width();

    // setDisplayRange does not invalidate, so only this call triggers a redraw.
    invalidate();
  }

  public void setIsPlaying(boolean playing) {
    this.playing = playing;
  }

  public double getTimeAt(MotionEvent event) {
    // A tap (any action other than move) on the now label snaps to the current time; a drag never
    // does.
    if(event.getAction() != MotionEvent.ACTION_MOVE && hitRect.contains((int) event.getX(), (int) event.getY())) {
      return System.currentTimeMillis() / 1000d;
    }else {
      float x = event.getX();
      if (x < 0)
        x = 0;
      else if (x > width)
        x = width;

      // Example: width 400, x 100 and a 0..3600 window give 900.
      return ((double) x / width) * (endTime - startTime) + startTime;
    }
  }

  public void setDisplayRange(double start, double end, double frameStart, double frameEnd, TimeZone tz) {
    startTime = start;
    endTime = end;
    this.frameStart = frameStart;
    this.frameEnd = frameEnd;

	  if(tz != null) {
      dayFormat.setTimeZone(tz);
      timeFormat.setTimeZone(tz);
    }

    // Ticks are rebuilt from scratch for the current width, so this must run again after a size
    // change, as onSizeChanged does.
    ticks.clear();

    //ranges of 18 hours or more get day ticks, shorter ones half-hour ticks
    if(endTime - startTime >= 18*3600) {
      // Pixels per day. Example: 400 px over four days gives 100, which keeps the normal label
      // size; anything below 100 uses the small size.
      double days = this.width*(60*60*24)/(endTime - startTime);
      labelPaint.setTextSize(days < 100 ? smallLabelTextSize : labelTextSize);

      int textHeight = 0;
      //try for days
      for(double time = startTime; time <= endTime; time += 60*60*24) {
        // Each day label is formatted from two hours after its tick time.
        date.setTime((long)((60*60*2 + time)*1000));
        String label = dayFormat.format(date).toUpperCase();

        //cache the height of a string
        if(textHeight == 0) {
          labelPaint.getTextBounds(label, 0, label.length(), textBounds);
          textHeight = textBounds.height();
        }

        // The first step is startTime itself, so it always lands at x 0 and takes the edge branch
        // below.
        float startX = (float) (width * (time - startTime) / (endTime - startTime));
        // The label is centred in the day that starts at this tick.
        float labelX = (float) (startX + days/2);
        float labelY = tickBottom + textHeight + smallPadding;

        if(startX > 0 && startX < width) {
          ticks.add(new Tick(label, labelX, labelY, startX, tickTop, startX, tickBottom));
        }else if(startX == 0) {
          // The edge tick is shifted right by half the stroke so it is not clipped. It reaches
          // centerY/2 above and below, longer than the tickTop..tickBottom ticks.
          ticks.add(new Tick(label, labelX, labelY, startX + activeLinePaint.getStrokeWidth()/2, centerY - centerY/2, startX + activeLinePaint.getStrokeWidth()/2, centerY + centerY/2));
        }
      }
    }else {
      labelPaint.setTextSize(labelTextSize);

      int textHeight = 0;
      //half-hour ticks, labelled on the hour
      for(double time = startTime; time <= endTime; time += 60*60/2) {
        float startX = (float) (width * (time - startTime) / (endTime - startTime));

        if(startX > 0 && startX < width) {
          // Only times that are whole multiples of 3600 s since the epoch get a tick, so the
          // half-hour steps between them add nothing. A window not aligned to half hours gets no
          // inner ticks.
          if(time % (60*60) == 0) {
            date.setTime((long)(time*1000));
            String label = timeFormat.format(date);

            //cache the height of a string
            if(textHeight == 0) {
              labelPaint.getTextBounds(label, 0, label.length(), textBounds);
              textHeight = textBounds.height();
            }

            ticks.add(new Tick(label, startX, tickBottom + textHeight + smallPadding, startX, tickTop, startX, tickBottom));
          }
        }else if(startX == 0) {
          // This left-edge tick has no label, so onDraw draws only its line.
          ticks.add(new Tick(startX + activeLinePaint.getStrokeWidth()/2, centerY - centerY/2, startX + activeLinePaint.getStrokeWidth()/2, centerY + centerY/2));
        }
      }
    }
  }

  public boolean isIdle() {
    return !playing && !isTouching;
  }

	/**
	 * A non-static inner class, so each tick is created through a ScrubberView instance.
	 */
	public class Tick {
    public String label;
	  public float labelX;
	  public float labelY;
	  public float startX;
	  public float startY;
	  public float stopX;
	  public float stopY;

    /**
     * Leaves label null, and onDraw skips the text for such ticks.
     */
    public Tick(float sX, float sY, float eX, float eY) {
      startX = sX;
      startY = sY;
      stopX = eX;
      stopY = eY;
    }

    public Tick(String text, float labelX, float labelY, float sX, float sY, float eX, float eY) {
      label = text;
      this.labelX = labelX;
      this.labelY = labelY;

      startX = sX;
      startY = sY;
      stopX = eX;
      stopY = eY;
    }
  }
}
