/*
 * Draws a next-hour precipitation chart as an ImageView background and animates it with a looping
 * wobble sized by each minute's forecast uncertainty. applyForecast, also reached through
 * showExampleData and its built-in JSON sample, fills two 61-slot arrays with plot values from
 * intensityPlotValue and with relative errors, then posts showData to the view. showData draws a
 * transparent axis overlay once the view has a size and shows a static filled curve under it. It
 * then starts an AsyncTask that renders 15 perturbed frames off the main thread into a looping
 * AnimationDrawable, and wobbleTask marks the newest task so older results are dropped.
 */
package net.bravidex.darksky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Holds all drawing state for one ImageView: the overlay bitmap, the pixel geometry taken from the
 * view size, the per-minute data arrays and the wobble frames. applyForecast sends showData
 * through imageView.post, so setup and the static plot run on the view's thread. wobbleGraph runs
 * on an AsyncTask pool thread and reads the same arrays and geometry fields, then hands its frames
 * back to the view's thread in onPostExecute.
 */
public class NextHourGraph {
    private static final String TAG = "NextHourGraph";
    private ImageView imageView;
    private Bitmap backgroundBitmap;
    /**
     * Pixel-per-unit scale supplied by the caller. It multiplies the bottom margin, axis stroke,
     * tick length, text sizes and label offsets so these keep the same physical size on any
     * screen; the two dark gridlines use a plain 1-pixel stroke instead.
     */
    private float density;
    /**
     * Plot value drawn at the very top edge: plotData maps 0 to the axis and 45 to y = 0. Because
     * initialize splits yZero into thirds, plot values 15 and 30 land exactly on the two
     * gridlines, so the LIGHT, MED and HEAVY bands cover 0 to 15, 15 to 30 and 30 to 45.
     */
    private float maxPlotValue = 45f;
    /**
     * One slot per minute from 0 through 60 inclusive. plotData spaces the slots with MINUTES - 1
     * = 60 gaps across the width, while applyForecast and wobbleGraph use the literal 61, so all
     * three must stay equal for the arrays and the drawing to line up.
     */
    private static final int MINUTES = 61;

    /**
     * View size in pixels, read by initialize. plotData creates new bitmaps of exactly this size,
     * so both must be positive before any plot is drawn. They are re-read only when initialize
     * runs again, and showData calls it only while backgroundBitmap is still null.
     */
    float width;
    float height;
    /**
     * Pixel row of the time axis, 20 * density above the bottom edge. plotData uses it both as the
     * baseline of the curve and as the full height of the plotting area, since the top of the
     * bitmap is y = 0.
     */
    float yZero;
    /**
     * Holds height - yZero, which is the 20 * density strip below the axis where the minute labels
     * are drawn.
     */
    float yMax;
    float xZero;
    /**
     * Left and right ends of the curve in pixels: xZero is 0 and xMax is the full width, so minute
     * 0 sits on the left edge and minute 60 on the right edge.
     */
    float xMax;

    /**
     * Plot-scale value per minute, already passed through intensityPlotValue, so plotData can
     * compare it directly with maxPlotValue. showData draws it as the static curve, and
     * wobbleGraph reads it on a background thread as the shared base of every frame.
     */
    private float[] intensities = new float[MINUTES];
    /**
     * Relative uncertainty per minute, the error divided by the intensity, or 0 when either one is
     * not positive. Only wobbleGraph reads it, to decide how far each minute's height swings.
     */
    private float[] intensityErrors = new float[MINUTES];

    /**
     * Frame count of one animation loop. wobbleGraph shifts the wave phase by 2π / 15 per frame,
     * so a sixteenth frame would equal frame 0 and the loop joins without a jump.
     */
    private static final int WOBBLE_FRAMES = 15;
    /**
     * Display time of each frame, so one full loop of the animation takes 15 × 50 = 750 ms.
     */
    private static final int WOBBLE_FRAME_DURATION_MS = 50;
    /**
     * Frame bitmaps kept between forecasts. wobbleGraph passes each existing entry back into
     * plotData to be redrawn in place and creates a bitmap only where the slot is still null, so a
     * reused bitmap keeps the size it was first created with.
     */
    private Bitmap[] bitmapFrames = new Bitmap[WOBBLE_FRAMES];
    /**
     * Animation currently installed as the view background, or null when there is none;
     * wobbleStart and wobbleStop act only while it is set.
     */
    AnimationDrawable wobbleAnimation;
    /**
     * Newest animation-building task. Its onPostExecute compares itself with this field, so a task
     * replaced by a later showData call, or cleared by an all-zero forecast, never installs its
     * frames.
     */
    private CreateWobbleAnimation wobbleTask;

    /**
     * Only stores the view and the scale; no bitmap is created until showData finds the view laid
     * out with a non-zero size.
     */
    public NextHourGraph(ImageView imageView, float density) {
        this.imageView = imageView;
        this.density = density;
    }

    /**
     * Turns a forecast into the two per-minute arrays and then redraws. It reads the first 61
     * minutely points and the first hourly point's temperature. With no minutely block or fewer
     * than 61 points it zeroes both arrays instead, and showData then falls back to the bare axes
     * with no curve and no animation.
     */
    public void applyForecast(Forecast forecast) {
        // A missing minutely block and a short one are handled the same way, and the hourly data
        // is not touched in that case.
        if (forecast.minutelyData == null || forecast.minutelyData.length < 61) {
            // Zeroing every slot clears values left by an earlier forecast, so stale precipitation
            // is not drawn again.
            for (int m = 0; m < 61; m += 1) {
                intensities[m] = 0.0f;
                intensityErrors[m] = 0.0f;
            }
        } else {
            // A single temperature, from the first hourly point, is handed to graphPrecipIntensity
            // for all 61 minutes.
            double temperature = forecast.hourlyData[0].temperature();

            // Minute m of the minutely data fills slot m, so slot 0 is the first minutely point
            // and slot 60 the last one used.
            for (int m = 0; m < 61; m += 1) {
                Forecast.DataPoint dp = forecast.minutelyData[m];

                double original = dp.graphPrecipIntensity(temperature);
                // The graph value is reshaped onto the plotting scale before storage: anything
                // under 3 becomes 0, and 21, for example, becomes 12.5.
                double scaled = intensityPlotValue(original);

                // The raw intensity and its error are read separately from the graph value,
                // because the wobble size depends on their ratio and not on the plotted height.
                double precipIntensity = dp.precipIntensity();
                double precipIntensityError = dp.precipIntensityError();

                intensities[m] = (float)scaled;
                // Stores the error as a fraction of the intensity. From the embedded sample, an
                // intensity of 0.0033 with an error of 0.0024 gives about 0.727, and 0.2095 with
                // 0.0318 gives about 0.152. Both values must be positive, which also avoids
                // dividing by a zero intensity; otherwise the ratio is 0 and that minute does not
                // wobble.
                intensityErrors[m] = (precipIntensity > 0 && precipIntensityError > 0)
                        ? (float)(precipIntensityError/precipIntensity)
                        : 0.0f
                ;
            }
        }

        // Drawing changes the view's background, so showData is queued on the view's thread rather
        // than called directly; the arrays are already filled by the time it runs.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                showData();
            }
        });
    }

    /**
     * Reads the view size and draws the static overlay: axis line, minute ticks and labels, two
     * gridlines and the band names. Pixels not drawn stay transparent, so the fill from plotData
     * shows through when the overlay is laid on top. This must succeed before any plot appears,
     * because plotData draws backgroundBitmap and sizes new bitmaps from width and height.
     */
    public void initialize() {
        width = imageView.getWidth();
        height = imageView.getHeight();

        // Before layout the view reports 0 × 0. Returning here leaves backgroundBitmap null, so
        // the next showData call tries again instead of building an empty overlay.
        if (width <=0 || height <= 0) return;

        // ARGB_4444 keeps an alpha channel, which the overlay needs to stay transparent away from
        // its lines and text, at two bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // Alpha 0 clears the new bitmap to fully transparent; the white RGB part has no visible
        // effect.
        canvas.drawColor(Color.argb(0, 255,255,255));

        Paint paint = new Paint();

        // Leaves a 20 * density strip at the bottom for the minute labels. Example used below:
        // height 200 px and density 2 give yZero = 160.
        yZero = height - 20*density;
        yMax = height - yZero;
        xZero = 0.0f;
        xMax = width;

        final int Color1 = Color.BLACK;
        paint.setColor(Color1);
        paint.setStrokeWidth(1*density);
        // The black axis runs along yZero across the whole width, with a stroke 1 * density thick.
        canvas.drawLine(0.0f, yZero, width, yZero, paint);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(AvenirText.AvenirNextCondensedMedium);
        // Minute labels use 12 * density text, left-aligned so each label starts at the x given to
        // drawText.
        textPaint.setTextSize(12*density);

        // Ticks are 5 * density tall and centred on the axis, reaching half their length above it
        // and half below.
        float tickHeight = 5*density;
        // x takes the values 10, 20, 30, 40 and 50; minutes 0 and 60 get no tick because they sit
        // on the left and right edges.
        for (float x = 10; x < 60; x += 10) {
            // Minute to pixel: with width 600, x = 10 gives 100 and x = 50 gives 500, matching the
            // spacing plotData uses for the curve.
            float xPixels = width * x/60f;

            canvas.drawLine(xPixels, yZero + tickHeight/2, xPixels, yZero - tickHeight/2, paint);
            // Each label, such as 10 min, starts 15 * density left of its tick, with its text
            // baseline 15 * density below the axis, inside the bottom strip.
            canvas.drawText(String.format("%.0f min", x), xPixels - 15*density, yZero + 15*density, textPaint);
        }

        final int Color2 = Color.DKGRAY;
        paint.setColor(Color2);
        // The gridlines use a fixed 1-pixel dark gray stroke, unlike the density-scaled axis.
        paint.setStrokeWidth(1.0f);
        // Splits the plotting height into three equal bands; with yZero = 160, div is about 53.3.
        float div = yZero/3f;

        // Gridlines at yZero - div and yZero - 2 * div, about 106.7 and 53.3 in the example, which
        // are exactly where plot values 15 and 30 are drawn.
        canvas.drawLine(0.0f, yZero - div, width, yZero - div, paint);
        canvas.drawLine(0.0f, yZero - 2*div, width, yZero - 2*div, paint);

        textPaint.setTextSize(14*density);
        // Band names in 14 * density text at the left edge, each 7 * density above the lower line
        // of its band: LIGHT above the axis, MED above the first gridline, HEAVY above the second.
        // With density 2 and yZero = 160 their baselines fall at about 146, 92.7 and 39.3.
        canvas.drawText("LIGHT", 0, yZero-7*density, textPaint);
        canvas.drawText("MED", 0, yZero - 7*density - div, textPaint);
        canvas.drawText("HEAVY", 0, yZero - 7*density - 2*div, textPaint);

        // Assigned last, so showData sees a non-null overlay only once it is fully drawn.
        backgroundBitmap = bitmap;
    }

    /**
     * Stops a running animation but keeps the field set, so wobbleStart can restart the same
     * frames later.
     */
    public void wobbleStop() {
        if (wobbleAnimation != null && wobbleAnimation.isRunning()) {
            wobbleAnimation.stop();
        }
    }

    /**
     * Starts the installed animation on the view's thread. A call made with no animation, or while
     * it is already running, does nothing.
     */
    public void wobbleStart() {
        if (wobbleAnimation == null || wobbleAnimation.isRunning()) return;

        imageView.post(new Runnable(){
            @Override
            public void run() {
                // Checked again because the field can change between posting and running: showData
                // may null it for an empty forecast or replace it, and another queued start may
                // already have run.
                if (wobbleAnimation != null && !wobbleAnimation.isRunning()) {
                    wobbleAnimation.start();
                }
            }
        });
    }

    /**
     * Builds the wobble frames off the main thread and installs them when done. As an inner class
     * it reads and writes the outer object's arrays and fields directly instead of taking
     * parameters, and it keeps the finished drawable in its own field until onPostExecute.
     */
    class CreateWobbleAnimation extends AsyncTask<Void, Void, Void> {
        AnimationDrawable animation;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on an AsyncTask pool thread and redraws every bitmapFrames entry from the
            // current intensities and intensityErrors.
            wobbleGraph();

            animation = new AnimationDrawable();
            // A new AnimationDrawable is made for each task and set to loop instead of stopping
            // after the last frame.
            animation.setOneShot(false);

            for (int i=0; i<WOBBLE_FRAMES; i+=1) {
                // Frames are added in index order, each wrapped with the view's resources and
                // shown for 50 ms, so the phase advances one step per frame.
                animation.addFrame(new BitmapDrawable(imageView.getResources(), bitmapFrames[i]), WOBBLE_FRAME_DURATION_MS);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the main thread after doInBackground. If showData has since started another
            // task or cleared wobbleTask, this result is discarded, so frames from an older
            // forecast cannot replace newer ones.
            if (wobbleTask != this) return;
            // Replaces the static plot that showData set with the animation.
            imageView.setBackground(animation);
            wobbleAnimation = animation;
            // wobbleAnimation was just assigned and has not been started, so wobbleStart passes
            // its checks and posts the start.
            wobbleStart();
        }
    }

    /**
     * Fills bitmapFrames with 15 versions of the curve. Each minute's height is multiplied by 1 +
     * factor * fourier, where factor grows with that minute's relative error and fourier is a sum
     * of three sine terms whose phase moves with the frame index. Because it reads the fields and
     * never writes them, the static plot and every frame share one base.
     */
    private void wobbleGraph() {
        // Length in minutes of the main wave; across the 60-minute width it gives about 60 / 12.2
        // ≈ 4.9 cycles.
        double wavePeriod = 12.2f;

        // One pass per frame; frames differ only in phaseOffset, so the shape moves while its size
        // at each minute stays the same.
        for (int i=0; i< WOBBLE_FRAMES; i+=1) {
            // phase offset advances one full wavelength over all frames
            double phaseOffset = - 2*Math.PI*i/WOBBLE_FRAMES;

            // Each frame gets a fresh array. The field, read below as this.intensities, stays the
            // unscaled base, so every frame starts from the same data.
            float[] wobbledIntensities = new float[61];

            for (int m = 0; m < 61; m += 1) {
                // The angle grows with the minute index, reaching 2π at about minute 12.2, 4π at
                // about minute 24.4, and so on.
                double theta = 2*Math.PI * m/wavePeriod;

                // wobble amplitude from the relative error, capped at 7%
                double factor = Math.min(0.07, 0.2*intensityErrors[m]);

                // summed sinusoids, scaled by factor
                double fourier = Math.sin(theta + phaseOffset)
                                + Math.sin(2*theta - phaseOffset)/2.0
                                + Math.sin(3*theta - phaseOffset)/3.0
                                ;

                // With factor at most 0.07, reached from a relative error of 0.35 upward, and the
                // sine terms summing to at most 1 + 1/2 + 1/3 ≈ 1.83 in size, the multiplier stays
                // between about 0.872 and 1.128. Example: a relative error of 0.152 gives factor
                // 0.0304 and a swing of at most about ±5.6%. As i grows, the first term moves
                // toward later minutes and the other two toward earlier ones.
                double value = this.intensities[m] * (1d + factor * fourier);

                // Negative results are stored as 0 so the curve never drops below the axis; a
                // minute whose base value is 0 stays at 0 whatever its factor.
                wobbledIntensities[m] = value > 0 ? (float)value : 0.0f;
            }

            // Passes this frame's previous bitmap so plotData redraws it instead of allocating;
            // the 15 bitmaps are created only on the first run, while the slots are null.
            bitmapFrames[i] = plotData(wobbledIntensities, bitmapFrames[i]);
        }
    }

    /**
     * Shows the current arrays: a static plot plus a background wobble task when any minute is
     * above 0, otherwise the bare overlay. Until the view has been laid out it returns without
     * drawing anything.
     */
    public void showData() {
        // Lazy setup, because the overlay depends on the view size, which is not known when the
        // object is built.
        if (backgroundBitmap == null) {
            initialize();
        }

        // initialize returns early while the view is 0 × 0, so this second check keeps plotData
        // from running without an overlay and from creating zero-size bitmaps, which
        // Bitmap.createBitmap rejects.
        if (backgroundBitmap == null) {
            return;
        }

        // The largest plot value decides the branch; since the stored values come from
        // intensityPlotValue, a graph value above 3 at any minute makes it positive.
        float max = getMax(intensities);
        if (max > 0) {
            // The static plot appears at once, before the wobble frames are ready.
            final Bitmap bitmap = plotData(intensities);

            Drawable background = new BitmapDrawable(imageView.getResources(), bitmap);

            // The old animation is stopped before the background is replaced; wobbleAnimation
            // still points at it until the new task's onPostExecute overwrites the field.
            wobbleStop();
            imageView.setBackground(background);

            // Stored before execution so only this task passes the wobbleTask != this test in
            // onPostExecute; an earlier task still running is left to finish and its result is
            // then ignored.
            wobbleTask = new CreateWobbleAnimation();
            // THREAD_POOL_EXECUTOR runs the task on the shared pool instead of queuing it behind
            // other tasks on the default serial executor.
            wobbleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // No minute above 0: only the overlay is shown, with no filled curve and no animation.
        Drawable background = new BitmapDrawable(imageView.getResources(), backgroundBitmap);

        wobbleStop();
        // Clearing both fields makes wobbleStart do nothing and makes any task still running
        // discard its frames in onPostExecute.
        wobbleAnimation = null;
        wobbleTask = null;
        imageView.setBackground(background);
    }

    /**
     * Sample forecast as a JSON string with currently, minutely, hourly, daily, alerts and flags
     * blocks; only showExampleData uses it. Its minutely block holds 61 one-minute points, enough
     * to pass the length check in applyForecast. The first nine have zero precipIntensity, so
     * their relative error is 0 and they get no wobble.
     */
    private static final String exampleData = "{\n" +
                "  \"hourly\": {\n" +
                "    \"icon\": \"rain\", \n" +
                "    \"data\": [\n" +
                "      {\n" +
                "        \"ozone\": 324.2, \n" +
                "        \"temperature\": 77.14, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.7, \n" +
                "        \"visibility\": 9.09, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 77.14, \n" +
                "        \"pressure\": 1013.59, \n" +
                "        \"windSpeed\": 4.16, \n" +
                "        \"cloudCover\": 0.55, \n" +
                "        \"time\": 1461268800, \n" +
                "        \"windBearing\": 249, \n" +
                "        \"precipIntensity\": 0.0474, \n" +
                "        \"dewPoint\": 66.71, \n" +
                "        \"precipProbability\": 0.71\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 323.39, \n" +
                "        \"temperature\": 76.85, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.73, \n" +
                "        \"visibility\": 8.48, \n" +
                "        \"summary\": \"Rain\", \n" +
                "        \"apparentTemperature\": 76.85, \n" +
                "        \"pressure\": 1013.36, \n" +
                "        \"windSpeed\": 4.84, \n" +
                "        \"cloudCover\": 0.82, \n" +
                "        \"time\": 1461272400, \n" +
                "        \"windBearing\": 215, \n" +
                "        \"precipIntensity\": 0.1107, \n" +
                "        \"dewPoint\": 67.65, \n" +
                "        \"precipProbability\": 0.71\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 324.72, \n" +
                "        \"temperature\": 76.04, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.79, \n" +
                "        \"visibility\": 7.08, \n" +
                "        \"summary\": \"Rain\", \n" +
                "        \"apparentTemperature\": 76.04, \n" +
                "        \"pressure\": 1013.33, \n" +
                "        \"windSpeed\": 6.66, \n" +
                "        \"cloudCover\": 0.8, \n" +
                "        \"time\": 1461276000, \n" +
                "        \"windBearing\": 214, \n" +
                "        \"precipIntensity\": 0.1038, \n" +
                "        \"dewPoint\": 69, \n" +
                "        \"precipProbability\": 0.78\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 327.18, \n" +
                "        \"temperature\": 75.34, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.8, \n" +
                "        \"visibility\": 7.36, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 75.34, \n" +
                "        \"pressure\": 1013.43, \n" +
                "        \"windSpeed\": 6.35, \n" +
                "        \"cloudCover\": 0.7, \n" +
                "        \"time\": 1461279600, \n" +
                "        \"windBearing\": 209, \n" +
                "        \"precipIntensity\": 0.0337, \n" +
                "        \"dewPoint\": 68.64, \n" +
                "        \"precipProbability\": 0.66\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 329.44, \n" +
                "        \"temperature\": 74.3, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.81, \n" +
                "        \"visibility\": 7.38, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 74.3, \n" +
                "        \"pressure\": 1013.62, \n" +
                "        \"windSpeed\": 6.23, \n" +
                "        \"cloudCover\": 0.57, \n" +
                "        \"time\": 1461283200, \n" +
                "        \"windBearing\": 219, \n" +
                "        \"precipIntensity\": 0.0209, \n" +
                "        \"dewPoint\": 68.01, \n" +
                "        \"precipProbability\": 0.6\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 330.87, \n" +
                "        \"temperature\": 72.69, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.85, \n" +
                "        \"visibility\": 6.93, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 72.69, \n" +
                "        \"pressure\": 1013.95, \n" +
                "        \"windSpeed\": 5.04, \n" +
                "        \"cloudCover\": 0.44, \n" +
                "        \"time\": 1461286800, \n" +
                "        \"windBearing\": 217, \n" +
                "        \"precipIntensity\": 0.0245, \n" +
                "        \"dewPoint\": 67.84, \n" +
                "        \"precipProbability\": 0.62\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 332.1, \n" +
                "        \"temperature\": 70.12, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.88, \n" +
                "        \"visibility\": 6.73, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 70.12, \n" +
                "        \"pressure\": 1014.38, \n" +
                "        \"windSpeed\": 5.01, \n" +
                "        \"cloudCover\": 0.29, \n" +
                "        \"time\": 1461290400, \n" +
                "        \"windBearing\": 217, \n" +
                "        \"precipIntensity\": 0.0198, \n" +
                "        \"dewPoint\": 66.45, \n" +
                "        \"precipProbability\": 0.59\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 333.62, \n" +
                "        \"temperature\": 68.53, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.91, \n" +
                "        \"visibility\": 6.78, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 68.53, \n" +
                "        \"pressure\": 1014.75, \n" +
                "        \"windSpeed\": 4.86, \n" +
                "        \"cloudCover\": 0.19, \n" +
                "        \"time\": 1461294000, \n" +
                "        \"windBearing\": 222, \n" +
                "        \"precipIntensity\": 0.0078, \n" +
                "        \"dewPoint\": 65.92, \n" +
                "        \"precipProbability\": 0.38\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 335.79, \n" +
                "        \"temperature\": 67.65, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.93, \n" +
                "        \"visibility\": 7, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 67.65, \n" +
                "        \"pressure\": 1015.03, \n" +
                "        \"windSpeed\": 5.31, \n" +
                "        \"cloudCover\": 0.16, \n" +
                "        \"time\": 1461297600, \n" +
                "        \"windBearing\": 228, \n" +
                "        \"precipIntensity\": 0.0061, \n" +
                "        \"dewPoint\": 65.57, \n" +
                "        \"precipProbability\": 0.27\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 338.25, \n" +
                "        \"temperature\": 66.97, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.95, \n" +
                "        \"visibility\": 7.18, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 66.97, \n" +
                "        \"pressure\": 1015.25, \n" +
                "        \"windSpeed\": 5.51, \n" +
                "        \"cloudCover\": 0.18, \n" +
                "        \"time\": 1461301200, \n" +
                "        \"windBearing\": 231, \n" +
                "        \"precipIntensity\": 0.0077, \n" +
                "        \"dewPoint\": 65.34, \n" +
                "        \"precipProbability\": 0.37\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 340.47, \n" +
                "        \"temperature\": 66.34, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.95, \n" +
                "        \"visibility\": 7.35, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 66.34, \n" +
                "        \"pressure\": 1015.36, \n" +
                "        \"windSpeed\": 5.53, \n" +
                "        \"cloudCover\": 0.21, \n" +
                "        \"time\": 1461304800, \n" +
                "        \"windBearing\": 240, \n" +
                "        \"precipIntensity\": 0.0064, \n" +
                "        \"dewPoint\": 64.95, \n" +
                "        \"precipProbability\": 0.29\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 342.38, \n" +
                "        \"temperature\": 65.69, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.96, \n" +
                "        \"visibility\": 7.46, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 65.69, \n" +
                "        \"pressure\": 1015.27, \n" +
                "        \"windSpeed\": 5.2, \n" +
                "        \"cloudCover\": 0.23, \n" +
                "        \"time\": 1461308400, \n" +
                "        \"windBearing\": 250, \n" +
                "        \"precipIntensity\": 0.0026, \n" +
                "        \"dewPoint\": 64.56, \n" +
                "        \"precipProbability\": 0.07\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.05, \n" +
                "        \"temperature\": 64.84, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.97, \n" +
                "        \"visibility\": 7.53, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 64.84, \n" +
                "        \"pressure\": 1015.07, \n" +
                "        \"windSpeed\": 4.54, \n" +
                "        \"cloudCover\": 0.21, \n" +
                "        \"time\": 1461312000, \n" +
                "        \"windBearing\": 256, \n" +
                "        \"precipIntensity\": 0.0021, \n" +
                "        \"dewPoint\": 63.97, \n" +
                "        \"precipProbability\": 0.05\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 345.15, \n" +
                "        \"temperature\": 64.02, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.98, \n" +
                "        \"visibility\": 7.39, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 64.02, \n" +
                "        \"pressure\": 1015.02, \n" +
                "        \"windSpeed\": 4.09, \n" +
                "        \"cloudCover\": 0.24, \n" +
                "        \"time\": 1461315600, \n" +
                "        \"windBearing\": 264, \n" +
                "        \"precipIntensity\": 0.0018, \n" +
                "        \"dewPoint\": 63.37, \n" +
                "        \"precipProbability\": 0.04\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 345.46, \n" +
                "        \"temperature\": 63.79, \n" +
                "        \"icon\": \"partly-cloudy-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.99, \n" +
                "        \"visibility\": 6.75, \n" +
                "        \"summary\": \"Partly Cloudy\", \n" +
                "        \"apparentTemperature\": 63.79, \n" +
                "        \"pressure\": 1015.22, \n" +
                "        \"windSpeed\": 3.63, \n" +
                "        \"cloudCover\": 0.38, \n" +
                "        \"time\": 1461319200, \n" +
                "        \"windBearing\": 272, \n" +
                "        \"precipIntensity\": 0.0017, \n" +
                "        \"dewPoint\": 63.36, \n" +
                "        \"precipProbability\": 0.04\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 345.2, \n" +
                "        \"temperature\": 63.2, \n" +
                "        \"icon\": \"partly-cloudy-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.99, \n" +
                "        \"visibility\": 5.83, \n" +
                "        \"summary\": \"Mostly Cloudy\", \n" +
                "        \"apparentTemperature\": 63.2, \n" +
                "        \"pressure\": 1015.57, \n" +
                "        \"windSpeed\": 3.76, \n" +
                "        \"cloudCover\": 0.6, \n" +
                "        \"time\": 1461322800, \n" +
                "        \"windBearing\": 278, \n" +
                "        \"precipIntensity\": 0.0017, \n" +
                "        \"dewPoint\": 62.86, \n" +
                "        \"precipProbability\": 0.03\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.74, \n" +
                "        \"temperature\": 63.78, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.98, \n" +
                "        \"visibility\": 5.33, \n" +
                "        \"summary\": \"Mostly Cloudy\", \n" +
                "        \"apparentTemperature\": 63.78, \n" +
                "        \"pressure\": 1015.97, \n" +
                "        \"windSpeed\": 3.72, \n" +
                "        \"cloudCover\": 0.71, \n" +
                "        \"time\": 1461326400, \n" +
                "        \"windBearing\": 284, \n" +
                "        \"precipIntensity\": 0.0015, \n" +
                "        \"dewPoint\": 63.2, \n" +
                "        \"precipProbability\": 0.03\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.09, \n" +
                "        \"temperature\": 66.63, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.94, \n" +
                "        \"visibility\": 5.54, \n" +
                "        \"summary\": \"Mostly Cloudy\", \n" +
                "        \"apparentTemperature\": 66.63, \n" +
                "        \"pressure\": 1016.45, \n" +
                "        \"windSpeed\": 5.15, \n" +
                "        \"cloudCover\": 0.64, \n" +
                "        \"time\": 1461330000, \n" +
                "        \"windBearing\": 304, \n" +
                "        \"precipIntensity\": 0.0012, \n" +
                "        \"dewPoint\": 64.81, \n" +
                "        \"precipProbability\": 0.02\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.24, \n" +
                "        \"temperature\": 68.68, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.9, \n" +
                "        \"visibility\": 6.79, \n" +
                "        \"summary\": \"Partly Cloudy\", \n" +
                "        \"apparentTemperature\": 68.68, \n" +
                "        \"pressure\": 1016.98, \n" +
                "        \"windSpeed\": 4.61, \n" +
                "        \"cloudCover\": 0.46, \n" +
                "        \"time\": 1461333600, \n" +
                "        \"windBearing\": 312, \n" +
                "        \"precipIntensity\": 0.0008, \n" +
                "        \"dewPoint\": 65.7, \n" +
                "        \"precipProbability\": 0.01\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 342.55, \n" +
                "        \"temperature\": 71.42, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"dewPoint\": 66.42, \n" +
                "        \"humidity\": 0.84, \n" +
                "        \"visibility\": 8.51, \n" +
                "        \"summary\": \"Partly Cloudy\", \n" +
                "        \"apparentTemperature\": 71.42, \n" +
                "        \"pressure\": 1017.33, \n" +
                "        \"windSpeed\": 4.56, \n" +
                "        \"cloudCover\": 0.32, \n" +
                "        \"time\": 1461337200, \n" +
                "        \"windBearing\": 322, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 341.97, \n" +
                "        \"temperature\": 74.33, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"dewPoint\": 66.19, \n" +
                "        \"humidity\": 0.76, \n" +
                "        \"visibility\": 9.47, \n" +
                "        \"summary\": \"Partly Cloudy\", \n" +
                "        \"apparentTemperature\": 74.33, \n" +
                "        \"pressure\": 1017.44, \n" +
                "        \"windSpeed\": 5.08, \n" +
                "        \"cloudCover\": 0.25, \n" +
                "        \"time\": 1461340800, \n" +
                "        \"windBearing\": 328, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 341.54, \n" +
                "        \"temperature\": 77.4, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 65.21, \n" +
                "        \"humidity\": 0.66, \n" +
                "        \"visibility\": 9.7, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 77.4, \n" +
                "        \"pressure\": 1017.36, \n" +
                "        \"windSpeed\": 5.78, \n" +
                "        \"cloudCover\": 0.21, \n" +
                "        \"time\": 1461344400, \n" +
                "        \"windBearing\": 330, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 341.78, \n" +
                "        \"temperature\": 80.09, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 63.83, \n" +
                "        \"humidity\": 0.58, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 81.68, \n" +
                "        \"pressure\": 1017.15, \n" +
                "        \"windSpeed\": 6.73, \n" +
                "        \"cloudCover\": 0.18, \n" +
                "        \"time\": 1461348000, \n" +
                "        \"windBearing\": 333, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.13, \n" +
                "        \"temperature\": 81.69, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 63.31, \n" +
                "        \"humidity\": 0.54, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 83, \n" +
                "        \"pressure\": 1016.71, \n" +
                "        \"windSpeed\": 7.33, \n" +
                "        \"cloudCover\": 0.12, \n" +
                "        \"time\": 1461351600, \n" +
                "        \"windBearing\": 329, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 345.14, \n" +
                "        \"temperature\": 82.5, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 63.08, \n" +
                "        \"humidity\": 0.52, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 83.66, \n" +
                "        \"pressure\": 1016.13, \n" +
                "        \"windSpeed\": 7.84, \n" +
                "        \"cloudCover\": 0.06, \n" +
                "        \"time\": 1461355200, \n" +
                "        \"windBearing\": 325, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 346.98, \n" +
                "        \"temperature\": 82.21, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 62.75, \n" +
                "        \"humidity\": 0.52, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 83.29, \n" +
                "        \"pressure\": 1015.65, \n" +
                "        \"windSpeed\": 7.91, \n" +
                "        \"cloudCover\": 0.04, \n" +
                "        \"time\": 1461358800, \n" +
                "        \"windBearing\": 323, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 348.43, \n" +
                "        \"temperature\": 81.14, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.54, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 82.35, \n" +
                "        \"pressure\": 1015.35, \n" +
                "        \"windSpeed\": 7.21, \n" +
                "        \"cloudCover\": 0.09, \n" +
                "        \"time\": 1461362400, \n" +
                "        \"windBearing\": 325, \n" +
                "        \"precipIntensity\": 0.0035, \n" +
                "        \"dewPoint\": 62.75, \n" +
                "        \"precipProbability\": 0.12\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 349.71, \n" +
                "        \"temperature\": 79.48, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.57, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 79.48, \n" +
                "        \"pressure\": 1015.18, \n" +
                "        \"windSpeed\": 6.09, \n" +
                "        \"cloudCover\": 0.18, \n" +
                "        \"time\": 1461366000, \n" +
                "        \"windBearing\": 330, \n" +
                "        \"precipIntensity\": 0.008, \n" +
                "        \"dewPoint\": 63.06, \n" +
                "        \"precipProbability\": 0.4\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 350.67, \n" +
                "        \"temperature\": 77.33, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.62, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Light Rain\", \n" +
                "        \"apparentTemperature\": 77.33, \n" +
                "        \"pressure\": 1015.27, \n" +
                "        \"windSpeed\": 4.99, \n" +
                "        \"cloudCover\": 0.22, \n" +
                "        \"time\": 1461369600, \n" +
                "        \"windBearing\": 335, \n" +
                "        \"precipIntensity\": 0.0103, \n" +
                "        \"dewPoint\": 63.07, \n" +
                "        \"precipProbability\": 0.5\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 351.35, \n" +
                "        \"temperature\": 74.2, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.67, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Drizzle\", \n" +
                "        \"apparentTemperature\": 74.2, \n" +
                "        \"pressure\": 1015.78, \n" +
                "        \"windSpeed\": 4.21, \n" +
                "        \"cloudCover\": 0.2, \n" +
                "        \"time\": 1461373200, \n" +
                "        \"windBearing\": 341, \n" +
                "        \"precipIntensity\": 0.0082, \n" +
                "        \"dewPoint\": 62.33, \n" +
                "        \"precipProbability\": 0.41\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 351.71, \n" +
                "        \"temperature\": 70.7, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"humidity\": 0.72, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 70.7, \n" +
                "        \"pressure\": 1016.62, \n" +
                "        \"windSpeed\": 3.6, \n" +
                "        \"cloudCover\": 0.14, \n" +
                "        \"time\": 1461376800, \n" +
                "        \"windBearing\": 349, \n" +
                "        \"precipIntensity\": 0.0039, \n" +
                "        \"dewPoint\": 61.31, \n" +
                "        \"precipProbability\": 0.14\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 351.48, \n" +
                "        \"temperature\": 67.83, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 60.43, \n" +
                "        \"humidity\": 0.77, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 67.83, \n" +
                "        \"pressure\": 1017.23, \n" +
                "        \"windSpeed\": 3.17, \n" +
                "        \"cloudCover\": 0.1, \n" +
                "        \"time\": 1461380400, \n" +
                "        \"windBearing\": 357, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 350.35, \n" +
                "        \"temperature\": 65.96, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 60.04, \n" +
                "        \"humidity\": 0.81, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 65.96, \n" +
                "        \"pressure\": 1017.49, \n" +
                "        \"windSpeed\": 2.87, \n" +
                "        \"cloudCover\": 0.08, \n" +
                "        \"time\": 1461384000, \n" +
                "        \"windBearing\": 359, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 348.65, \n" +
                "        \"temperature\": 64.67, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 59.9, \n" +
                "        \"humidity\": 0.85, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 64.67, \n" +
                "        \"pressure\": 1017.6, \n" +
                "        \"windSpeed\": 2.68, \n" +
                "        \"cloudCover\": 0.08, \n" +
                "        \"time\": 1461387600, \n" +
                "        \"windBearing\": 358, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 347.08, \n" +
                "        \"temperature\": 63.69, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 59.69, \n" +
                "        \"humidity\": 0.87, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 63.69, \n" +
                "        \"pressure\": 1017.63, \n" +
                "        \"windSpeed\": 2.59, \n" +
                "        \"cloudCover\": 0.09, \n" +
                "        \"time\": 1461391200, \n" +
                "        \"windBearing\": 359, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 345.8, \n" +
                "        \"temperature\": 62.71, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 59.01, \n" +
                "        \"humidity\": 0.88, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 62.71, \n" +
                "        \"pressure\": 1017.44, \n" +
                "        \"windSpeed\": 2.66, \n" +
                "        \"cloudCover\": 0.11, \n" +
                "        \"time\": 1461394800, \n" +
                "        \"windBearing\": 2, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.66, \n" +
                "        \"temperature\": 61.76, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 58.07, \n" +
                "        \"humidity\": 0.88, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 61.76, \n" +
                "        \"pressure\": 1017.2, \n" +
                "        \"windSpeed\": 2.92, \n" +
                "        \"cloudCover\": 0.13, \n" +
                "        \"time\": 1461398400, \n" +
                "        \"windBearing\": 6, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.94, \n" +
                "        \"temperature\": 60.86, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 57.19, \n" +
                "        \"humidity\": 0.88, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 60.86, \n" +
                "        \"pressure\": 1017.14, \n" +
                "        \"windSpeed\": 3.12, \n" +
                "        \"cloudCover\": 0.15, \n" +
                "        \"time\": 1461402000, \n" +
                "        \"windBearing\": 7, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.94, \n" +
                "        \"temperature\": 59.61, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 56.37, \n" +
                "        \"humidity\": 0.89, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 59.61, \n" +
                "        \"pressure\": 1017.4, \n" +
                "        \"windSpeed\": 3.08, \n" +
                "        \"cloudCover\": 0.18, \n" +
                "        \"time\": 1461405600, \n" +
                "        \"windBearing\": 3, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.37, \n" +
                "        \"temperature\": 58.5, \n" +
                "        \"icon\": \"clear-night\", \n" +
                "        \"dewPoint\": 55.67, \n" +
                "        \"humidity\": 0.9, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 58.5, \n" +
                "        \"pressure\": 1017.81, \n" +
                "        \"windSpeed\": 2.98, \n" +
                "        \"cloudCover\": 0.22, \n" +
                "        \"time\": 1461409200, \n" +
                "        \"windBearing\": 0, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.62, \n" +
                "        \"temperature\": 59.18, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 55.85, \n" +
                "        \"humidity\": 0.89, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 59.18, \n" +
                "        \"pressure\": 1018.21, \n" +
                "        \"windSpeed\": 3.08, \n" +
                "        \"cloudCover\": 0.22, \n" +
                "        \"time\": 1461412800, \n" +
                "        \"windBearing\": 7, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.45, \n" +
                "        \"temperature\": 62.83, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 57.23, \n" +
                "        \"humidity\": 0.82, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 62.83, \n" +
                "        \"pressure\": 1018.66, \n" +
                "        \"windSpeed\": 3.73, \n" +
                "        \"cloudCover\": 0.18, \n" +
                "        \"time\": 1461416400, \n" +
                "        \"windBearing\": 20, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 344.12, \n" +
                "        \"temperature\": 68.22, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 58.96, \n" +
                "        \"humidity\": 0.72, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 68.22, \n" +
                "        \"pressure\": 1019.12, \n" +
                "        \"windSpeed\": 4.61, \n" +
                "        \"cloudCover\": 0.1, \n" +
                "        \"time\": 1461420000, \n" +
                "        \"windBearing\": 28, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.78, \n" +
                "        \"temperature\": 72.95, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 59.99, \n" +
                "        \"humidity\": 0.64, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 72.95, \n" +
                "        \"pressure\": 1019.34, \n" +
                "        \"windSpeed\": 5.35, \n" +
                "        \"cloudCover\": 0.03, \n" +
                "        \"time\": 1461423600, \n" +
                "        \"windBearing\": 31, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.48, \n" +
                "        \"temperature\": 75.89, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 60.14, \n" +
                "        \"humidity\": 0.58, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 75.89, \n" +
                "        \"pressure\": 1019.19, \n" +
                "        \"windSpeed\": 5.77, \n" +
                "        \"cloudCover\": 0, \n" +
                "        \"time\": 1461427200, \n" +
                "        \"windBearing\": 30, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 343.19, \n" +
                "        \"temperature\": 78.13, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 60.09, \n" +
                "        \"humidity\": 0.54, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 78.13, \n" +
                "        \"pressure\": 1018.79, \n" +
                "        \"windSpeed\": 5.98, \n" +
                "        \"cloudCover\": 0, \n" +
                "        \"time\": 1461430800, \n" +
                "        \"windBearing\": 26, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 342.97, \n" +
                "        \"temperature\": 79.97, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 60.09, \n" +
                "        \"humidity\": 0.51, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 79.97, \n" +
                "        \"pressure\": 1018.24, \n" +
                "        \"windSpeed\": 6.01, \n" +
                "        \"cloudCover\": 0, \n" +
                "        \"time\": 1461434400, \n" +
                "        \"windBearing\": 19, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 342.84, \n" +
                "        \"temperature\": 81.54, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 60.19, \n" +
                "        \"humidity\": 0.48, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 82.07, \n" +
                "        \"pressure\": 1017.45, \n" +
                "        \"windSpeed\": 6.32, \n" +
                "        \"cloudCover\": 0, \n" +
                "        \"time\": 1461438000, \n" +
                "        \"windBearing\": 16, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }, \n" +
                "      {\n" +
                "        \"ozone\": 342.78, \n" +
                "        \"temperature\": 82.47, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"dewPoint\": 60.27, \n" +
                "        \"humidity\": 0.47, \n" +
                "        \"visibility\": 10, \n" +
                "        \"summary\": \"Clear\", \n" +
                "        \"apparentTemperature\": 82.84, \n" +
                "        \"pressure\": 1016.48, \n" +
                "        \"windSpeed\": 6.68, \n" +
                "        \"cloudCover\": 0, \n" +
                "        \"time\": 1461441600, \n" +
                "        \"windBearing\": 15, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0\n" +
                "      }\n" +
                "    ], \n" +
                "    \"summary\": \"Rain throughout the day.\"\n" +
                "  }, \n" +
                "  \"alerts\": [\n" +
                "    {\n" +
                "      \"uri\": \"http://alerts.weather.gov/cap/wwacapget.php?x=LA1255F6BE6EEC.FlashFloodWatch.1255F6BEF5B0LA.LCHFFALCH.e91acf2cee91703c0d5f03602252822b\", \n" +
                "      \"time\": 1461268500, \n" +
                "      \"description\": \"....FLASH FLOOD WATCH IN EFFECT THROUGH 6 PM...\\n.A LARGE AREA OF SHOWERS AND THUNDERSTORMS MOVING WEST TO EAST\\nOVER THE SATURATED GROUNDS WILL RESULT IN AGGRAVATED FLOODING\\nACROSS THE COUNTY WARNING AREA RESULTING IN ADDITIONAL FLASH\\nFLOODING ACROSS THE COUNTY WARNING AREA. CONDITIONS ARE EXPECTED\\nTO IMPROVE THIS EVENING AS THE LINE MOVES AWAY FROM THE AREA.\\n...FLASH FLOOD WATCH REMAINS IN EFFECT UNTIL 6 PM CDT THIS\\nEVENING...\\nTHE FLASH FLOOD WATCH CONTINUES FOR\\n* PORTIONS OF CENTRAL LOUISIANA...SOUTH CENTRAL LOUISIANA...\\nSOUTHWEST LOUISIANA AND WEST CENTRAL LOUISIANA...INCLUDING THE\\nFOLLOWING AREAS...IN CENTRAL LOUISIANA...AVOYELLES...\\nEVANGELINE...RAPIDES AND ST. LANDRY. IN SOUTH CENTRAL\\nLOUISIANA...IBERIA...LAFAYETTE...LOWER ST. MARTIN...ST. MARY\\nAND UPPER ST. MARTIN. IN SOUTHWEST LOUISIANA...ACADIA...\\nALLEN...BEAUREGARD...CALCASIEU...EAST CAMERON...JEFFERSON\\nDAVIS...VERMILION AND WEST CAMERON. IN WEST CENTRAL\\nLOUISIANA...VERNON.\\n* UNTIL 6 PM CDT THIS EVENING\\n* RAINFALL THE PAST FEW DAYS OVER EAST TEXAS...CENTRAL AND\\nSOUTHERN LOUISIANA FROM THE I-10 CORRIDOR NORTHWARD HAS\\nRESULTED IN SATURATED SOILS. CONSEQUENTLY...ADDITIONAL\\nRAINFALL THIS AFTERNOON WILL BE MORE LIKELY TO CAUSE LOCALIZED\\nFLOODING.\\n* PRIMARY IMPACTS WILL BE FLOODING OF LOW LYING LOCATIONS\\nESPECIALLY IN URBAN AREAS WITH POOR DRAINAGE OR ALONG LOW\\nLYING RURAL ROADS. FLOODING OF STREAMS...CREEKS AND BAYOUS CAN\\nBE EXPECTED THROUGH THIS EVENING.\\n\", \n" +
                "      \"expires\": 1461279600, \n" +
                "      \"title\": \"Flash Flood Watch for St. Landry, LA\"\n" +
                "    }, \n" +
                "    {\n" +
                "      \"uri\": \"http://alerts.weather.gov/cap/wwacapget.php?x=LA1255F6BE6D5C.SpecialWeatherStatement.1255F6BEF5B0LA.LCHSPSLCH.255d3bbcb83522c6906f5b6d3240117f\", \n" +
                "      \"time\": 1461268260, \n" +
                "      \"description\": \"...SPECIAL WEATHER STATEMENT...\\nAT 250 PM CDT...DOPPLER RADAR WAS TRACKING STRONG THUNDERSTORMS ALONG\\nA LINE EXTENDING FROM NEAR OAKDALE TO EVANGELINE TO 20 MILES SOUTH OF\\nCREOLE. MOVEMENT WAS EAST AT 40 MPH.\\nHALF INCH HAIL...WIND GUSTS BETWEEN 30 AND 40 MPH AND VERY HEAVY\\nRAIN WITH RATES UP TO 3 INCHES PER HOUR WILL BE POSSIBLE WITHIN THE\\nSTRONGER CELLS EMBEDDED WITHIN THIS LINE.\\nLOCATIONS IMPACTED INCLUDE...\\nLAFAYETTE...OPELOUSAS...CROWLEY...EUNICE...JENNINGS...SCOTT...RAYNE...\\nOAKDALE...CARENCRO...VILLE PLATTE...KAPLAN...CHURCH POINT...BUNKIE...MAMOU...\\nWELSH...LAKE ARTHUR...KINDER...BASILE...OBERLIN AND IOTA.\\n\", \n" +
                "      \"expires\": 1461279600, \n" +
                "      \"title\": \"Special Weather Statement for St. Landry, LA\"\n" +
                "    }, \n" +
                "    {\n" +
                "      \"uri\": \"http://alerts.weather.gov/cap/wwacapget.php?x=LA1255F6BE46B0.FloodAdvisory.1255F6CD0614LA.LCHFLSLCH.8afecb0423f81b6ba8d5ddedb7b13907\", \n" +
                "      \"time\": 1461264720, \n" +
                "      \"description\": \"THE NATIONAL WEATHER SERVICE IN LAKE CHARLES  HAS ISSUED A\\n* FLOOD ADVISORY FOR...\\nALLEN PARISH IN SOUTHWESTERN LOUISIANA...\\nNORTHEASTERN BEAUREGARD PARISH IN SOUTHWESTERN LOUISIANA...\\nJEFFERSON DAVIS PARISH IN SOUTHWESTERN LOUISIANA...\\nEVANGELINE PARISH IN CENTRAL LOUISIANA...\\nWEST CENTRAL ST. LANDRY PARISH IN CENTRAL LOUISIANA...\\nSOUTHEASTERN CALCASIEU PARISH IN SOUTHWESTERN LOUISIANA...\\nACADIA PARISH IN SOUTHWESTERN LOUISIANA...\\n* UNTIL 445 PM CDT\\n* AT 150 PM CDT...DOPPLER RADAR INDICATED HEAVY RAIN THAT WILL CAUSE\\nMINOR FLOODING MOVING INTO THE ADVISORY AREA. THIS HEAVY RAIN HAS\\nBEEN PRODUCING ONE TO THREE INCHES OF RAIN IN A SHORT PERIOD OF\\nTIME.\\n* SOME LOCATIONS THAT WILL EXPERIENCE FLOODING INCLUDE...\\nLAKE CHARLES...CROWLEY...EUNICE...JENNINGS...OAKDALE...MAMOU...WELSH...\\nIOWA...LAKE ARTHUR...KINDER...BASILE...OBERLIN...IOTA...ELTON...MERMENTAU...\\nELIZABETH...TURKEY CREEK...FENTON...REEVES AND DRY CREEK.\\n\", \n" +
                "      \"expires\": 1461338220, \n" +
                "      \"title\": \"Flood Advisory for St. Landry, LA\"\n" +
                "    }, \n" +
                "    {\n" +
                "      \"uri\": \"http://alerts.weather.gov/cap/wwacapget.php?x=LA1255F6BDD374.FloodWarning.1255F6CDE9D0LA.LCHFLSLCH.b850117bc077952d325144eb79ba63f8\", \n" +
                "      \"time\": 1461254220, \n" +
                "      \"description\": \"...The flood warning is cancelled for the following rivers in\\nLouisiana...\\nMermentau River Near Mermentau\\n...The flood warning continues for the following rivers in\\nLouisiana...Texas...\\nBAYOU DES CANNES NEAR Eunice\\nBundick Creek At Bundick Lake\\nCalcasieu River Near Glenmora\\nBayou Anacoco Near Rosepine\\nNeches River Near Evadale\\nPine Island Bayou Near Sour Lake\\n...The flood warning continues for the following rivers in\\nLouisiana...Texas..\\nCalcasieu River At Old Town Bay\\nCalcasieu River Near Salt Water Barrier\\nSabine River Near Deweyville\\nNeches River Near Town Bluff\\nNeches River Near Beaumont\\nThe Flood Warning continues for\\nThe BAYOU DES CANNES NEAR Eunice.\\n* until Friday afternoon...or until the warning is cancelled.\\n* At 10:00 AM Thursday the stage was 15.6 feet.\\n* Minor flooding is forecast.\\n* Flood stage is 16.0 feet.\\n* Forecast...rise above flood stage by this afternoon and continue to\\nrise to near 16.5 feet by after midnight tomorrow.the river will\\nfall below flood stage by tomorrow late morning.\\n* Impact...At stages near 16.0 feet...Minor flooding begins along\\nthe bayou with a few structures right along the bayou threatened.\\n&&\\n\", \n" +
                "      \"expires\": 1461358800, \n" +
                "      \"title\": \"Flood Warning for St. Landry, LA\"\n" +
                "    }\n" +
                "  ], \n" +
                "  \"currently\": {\n" +
                "    \"ozone\": 323.75, \n" +
                "    \"temperature\": 76.97, \n" +
                "    \"dewPoint\": 67.24, \n" +
                "    \"nearestStormDistance\": 4, \n" +
                "    \"cloudCover\": 0.7, \n" +
                "    \"humidity\": 0.72, \n" +
                "    \"nearestStormBearing\": 145, \n" +
                "    \"summary\": \"Mostly Cloudy\", \n" +
                "    \"apparentTemperature\": 76.97, \n" +
                "    \"pressure\": 1013.46, \n" +
                "    \"windSpeed\": 4.35, \n" +
                "    \"precipProbability\": 0, \n" +
                "    \"visibility\": 8.75, \n" +
                "    \"time\": 1461270816, \n" +
                "    \"windBearing\": 228, \n" +
                "    \"precipIntensity\": 0, \n" +
                "    \"icon\": \"partly-cloudy-day\"\n" +
                "  }, \n" +
                "  \"longitude\": -92.0621, \n" +
                "  \"flags\": {\n" +
                "    \"lamp-stations\": [\n" +
                "      \"KACP\"\n" +
                "    ], \n" +
                "    \"sources\": [\n" +
                "      \"darksky\", \n" +
                "      \"lamp\", \n" +
                "      \"gfs\", \n" +
                "      \"cmc\", \n" +
                "      \"nam\", \n" +
                "      \"rap\", \n" +
                "      \"rtma\", \n" +
                "      \"sref\", \n" +
                "      \"fnmoc\", \n" +
                "      \"isd\", \n" +
                "      \"nwspa\", \n" +
                "      \"madis\", \n" +
                "      \"nearest-precip\"\n" +
                "    ], \n" +
                "    \"units\": \"us\", \n" +
                "    \"madis-stations\": [\n" +
                "      \"AR587\", \n" +
                "      \"C1478\", \n" +
                "      \"KACP\", \n" +
                "      \"KHZR\", \n" +
                "      \"KOPL\", \n" +
                "      \"UP319\", \n" +
                "      \"UP368\", \n" +
                "      \"UP860\", \n" +
                "      \"UP862\", \n" +
                "      \"UP875\", \n" +
                "      \"UP880\", \n" +
                "      \"UP883\", \n" +
                "      \"UR391\"\n" +
                "    ], \n" +
                "    \"darksky-stations\": [\n" +
                "      \"KLCH\"\n" +
                "    ], \n" +
                "    \"isd-stations\": [\n" +
                "      \"722405-13976\", \n" +
                "      \"722487-13935\", \n" +
                "      \"747540-13934\", \n" +
                "      \"747550-99999\", \n" +
                "      \"999999-13935\"\n" +
                "    ]\n" +
                "  }, \n" +
                "  \"daily\": {\n" +
                "    \"icon\": \"rain\", \n" +
                "    \"data\": [\n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461240000, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.52, \n" +
                "        \"precipIntensityMaxTime\": 1461272400, \n" +
                "        \"temperatureMin\": 64.1, \n" +
                "        \"summary\": \"Rain starting in the afternoon.\", \n" +
                "        \"dewPoint\": 65.82, \n" +
                "        \"apparentTemperatureMax\": 78.36, \n" +
                "        \"temperatureMax\": 78.36, \n" +
                "        \"temperatureMaxTime\": 1461265200, \n" +
                "        \"windBearing\": 214, \n" +
                "        \"moonPhase\": 0.48, \n" +
                "        \"visibility\": 7.62, \n" +
                "        \"sunsetTime\": 1461285678, \n" +
                "        \"pressure\": 1014.42, \n" +
                "        \"precipProbability\": 0.78, \n" +
                "        \"apparentTemperatureMin\": 64.1, \n" +
                "        \"precipIntensityMax\": 0.1107, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461265200, \n" +
                "        \"humidity\": 0.85, \n" +
                "        \"ozone\": 322.62, \n" +
                "        \"windSpeed\": 3.92, \n" +
                "        \"time\": 1461218400, \n" +
                "        \"precipIntensity\": 0.0202, \n" +
                "        \"sunriseTime\": 1461238474, \n" +
                "        \"temperatureMinTime\": 1461240000\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461322800, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.25, \n" +
                "        \"precipIntensityMaxTime\": 1461369600, \n" +
                "        \"temperatureMin\": 63.2, \n" +
                "        \"summary\": \"Light rain in the evening.\", \n" +
                "        \"dewPoint\": 63.58, \n" +
                "        \"apparentTemperatureMax\": 83.66, \n" +
                "        \"temperatureMax\": 82.5, \n" +
                "        \"temperatureMaxTime\": 1461355200, \n" +
                "        \"windBearing\": 310, \n" +
                "        \"moonPhase\": 0.52, \n" +
                "        \"visibility\": 8.53, \n" +
                "        \"sunsetTime\": 1461372118, \n" +
                "        \"pressure\": 1016.12, \n" +
                "        \"precipProbability\": 0.5, \n" +
                "        \"apparentTemperatureMin\": 63.2, \n" +
                "        \"precipIntensityMax\": 0.0103, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461355200, \n" +
                "        \"humidity\": 0.78, \n" +
                "        \"ozone\": 345.41, \n" +
                "        \"windSpeed\": 4.21, \n" +
                "        \"time\": 1461304800, \n" +
                "        \"precipIntensity\": 0.0025, \n" +
                "        \"sunriseTime\": 1461324812, \n" +
                "        \"temperatureMinTime\": 1461322800\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461409200, \n" +
                "        \"cloudCover\": 0.06, \n" +
                "        \"temperatureMin\": 58.5, \n" +
                "        \"summary\": \"Clear throughout the day.\", \n" +
                "        \"dewPoint\": 58.97, \n" +
                "        \"apparentTemperatureMax\": 82.84, \n" +
                "        \"temperatureMax\": 82.47, \n" +
                "        \"temperatureMaxTime\": 1461441600, \n" +
                "        \"windBearing\": 22, \n" +
                "        \"moonPhase\": 0.55, \n" +
                "        \"visibility\": 10, \n" +
                "        \"sunsetTime\": 1461458559, \n" +
                "        \"pressure\": 1017.16, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"apparentTemperatureMin\": 58.5, \n" +
                "        \"precipIntensityMax\": 0, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461441600, \n" +
                "        \"humidity\": 0.69, \n" +
                "        \"ozone\": 343.7, \n" +
                "        \"windSpeed\": 4.32, \n" +
                "        \"time\": 1461391200, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"sunriseTime\": 1461411150, \n" +
                "        \"temperatureMinTime\": 1461409200\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461495600, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.44, \n" +
                "        \"precipIntensityMaxTime\": 1461499200, \n" +
                "        \"temperatureMin\": 60.79, \n" +
                "        \"summary\": \"Partly cloudy throughout the day.\", \n" +
                "        \"dewPoint\": 60.48, \n" +
                "        \"apparentTemperatureMax\": 83.61, \n" +
                "        \"temperatureMax\": 82.82, \n" +
                "        \"temperatureMaxTime\": 1461528000, \n" +
                "        \"windBearing\": 161, \n" +
                "        \"moonPhase\": 0.58, \n" +
                "        \"visibility\": 10, \n" +
                "        \"sunsetTime\": 1461544999, \n" +
                "        \"pressure\": 1014.26, \n" +
                "        \"precipProbability\": 0.02, \n" +
                "        \"apparentTemperatureMin\": 60.79, \n" +
                "        \"precipIntensityMax\": 0.0014, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461528000, \n" +
                "        \"humidity\": 0.71, \n" +
                "        \"ozone\": 332.08, \n" +
                "        \"windSpeed\": 4.86, \n" +
                "        \"time\": 1461477600, \n" +
                "        \"precipIntensity\": 0.0003, \n" +
                "        \"sunriseTime\": 1461497490, \n" +
                "        \"temperatureMinTime\": 1461495600\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461582000, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.4, \n" +
                "        \"precipIntensityMaxTime\": 1461621600, \n" +
                "        \"temperatureMin\": 65.09, \n" +
                "        \"summary\": \"Drizzle starting in the afternoon, continuing until evening.\", \n" +
                "        \"dewPoint\": 66.67, \n" +
                "        \"apparentTemperatureMax\": 88.84, \n" +
                "        \"temperatureMax\": 84.38, \n" +
                "        \"temperatureMaxTime\": 1461610800, \n" +
                "        \"windBearing\": 180, \n" +
                "        \"moonPhase\": 0.61, \n" +
                "        \"sunsetTime\": 1461631439, \n" +
                "        \"pressure\": 1012.28, \n" +
                "        \"precipProbability\": 0.24, \n" +
                "        \"apparentTemperatureMin\": 65.09, \n" +
                "        \"precipIntensityMax\": 0.0056, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461610800, \n" +
                "        \"humidity\": 0.78, \n" +
                "        \"ozone\": 317.23, \n" +
                "        \"windSpeed\": 8.2, \n" +
                "        \"time\": 1461564000, \n" +
                "        \"precipIntensity\": 0.0015, \n" +
                "        \"sunriseTime\": 1461583830, \n" +
                "        \"temperatureMinTime\": 1461582000\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461668400, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.27, \n" +
                "        \"precipIntensityMaxTime\": 1461711600, \n" +
                "        \"temperatureMin\": 71, \n" +
                "        \"summary\": \"Partly cloudy throughout the day.\", \n" +
                "        \"dewPoint\": 71.25, \n" +
                "        \"apparentTemperatureMax\": 93.98, \n" +
                "        \"temperatureMax\": 87.12, \n" +
                "        \"temperatureMaxTime\": 1461704400, \n" +
                "        \"windBearing\": 178, \n" +
                "        \"moonPhase\": 0.64, \n" +
                "        \"sunsetTime\": 1461717880, \n" +
                "        \"pressure\": 1012.15, \n" +
                "        \"precipProbability\": 0.07, \n" +
                "        \"apparentTemperatureMin\": 71, \n" +
                "        \"precipIntensityMax\": 0.0025, \n" +
                "        \"icon\": \"partly-cloudy-day\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461704400, \n" +
                "        \"humidity\": 0.82, \n" +
                "        \"ozone\": 313.05, \n" +
                "        \"windSpeed\": 7.59, \n" +
                "        \"time\": 1461650400, \n" +
                "        \"precipIntensity\": 0.0008, \n" +
                "        \"sunriseTime\": 1461670172, \n" +
                "        \"temperatureMinTime\": 1461668400\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461758400, \n" +
                "        \"cloudCover\": 0.06, \n" +
                "        \"temperatureMin\": 70.52, \n" +
                "        \"summary\": \"Clear throughout the day.\", \n" +
                "        \"dewPoint\": 68.87, \n" +
                "        \"apparentTemperatureMax\": 92.19, \n" +
                "        \"temperatureMax\": 88.21, \n" +
                "        \"temperatureMaxTime\": 1461787200, \n" +
                "        \"windBearing\": 178, \n" +
                "        \"moonPhase\": 0.67, \n" +
                "        \"sunsetTime\": 1461804321, \n" +
                "        \"pressure\": 1011.78, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"apparentTemperatureMin\": 70.52, \n" +
                "        \"precipIntensityMax\": 0, \n" +
                "        \"icon\": \"clear-day\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461787200, \n" +
                "        \"humidity\": 0.75, \n" +
                "        \"ozone\": 313.25, \n" +
                "        \"windSpeed\": 9.92, \n" +
                "        \"time\": 1461736800, \n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"sunriseTime\": 1461756514, \n" +
                "        \"temperatureMinTime\": 1461758400\n" +
                "      }, \n" +
                "      {\n" +
                "        \"apparentTemperatureMinTime\": 1461902400, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"cloudCover\": 0.5, \n" +
                "        \"precipIntensityMaxTime\": 1461888000, \n" +
                "        \"temperatureMin\": 73.6, \n" +
                "        \"summary\": \"Light rain starting in the afternoon, continuing until evening.\", \n" +
                "        \"dewPoint\": 71.76, \n" +
                "        \"apparentTemperatureMax\": 93.07, \n" +
                "        \"temperatureMax\": 87.15, \n" +
                "        \"temperatureMaxTime\": 1461877200, \n" +
                "        \"windBearing\": 182, \n" +
                "        \"moonPhase\": 0.7, \n" +
                "        \"sunsetTime\": 1461890762, \n" +
                "        \"pressure\": 1014.43, \n" +
                "        \"precipProbability\": 0.63, \n" +
                "        \"apparentTemperatureMin\": 73.6, \n" +
                "        \"precipIntensityMax\": 0.0271, \n" +
                "        \"icon\": \"rain\", \n" +
                "        \"apparentTemperatureMaxTime\": 1461877200, \n" +
                "        \"humidity\": 0.81, \n" +
                "        \"ozone\": 306.63, \n" +
                "        \"windSpeed\": 6.34, \n" +
                "        \"time\": 1461823200, \n" +
                "        \"precipIntensity\": 0.0057, \n" +
                "        \"sunriseTime\": 1461842857, \n" +
                "        \"temperatureMinTime\": 1461902400\n" +
                "      }\n" +
                "    ], \n" +
                "    \"summary\": \"Light rain throughout the week, with temperatures rising to 88\\u00b0F on Wednesday.\"\n" +
                "  }, \n" +
                "  \"offset\": -5, \n" +
                "  \"latitude\": 30.8053, \n" +
                "  \"timezone\": \"America/Chicago\", \n" +
                "  \"minutely\": {\n" +
                "    \"icon\": \"rain\", \n" +
                "    \"data\": [\n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461270780\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461270840\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461270900\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461270960\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461271020\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461271080\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461271140\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461271200\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensity\": 0, \n" +
                "        \"precipProbability\": 0, \n" +
                "        \"time\": 1461271260\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0024, \n" +
                "        \"precipIntensity\": 0.0033, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.01, \n" +
                "        \"time\": 1461271320\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0027, \n" +
                "        \"precipIntensity\": 0.0038, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.02, \n" +
                "        \"time\": 1461271380\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0027, \n" +
                "        \"precipIntensity\": 0.0045, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.07, \n" +
                "        \"time\": 1461271440\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0027, \n" +
                "        \"precipIntensity\": 0.0052, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.09, \n" +
                "        \"time\": 1461271500\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0031, \n" +
                "        \"precipIntensity\": 0.0053, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.11, \n" +
                "        \"time\": 1461271560\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0031, \n" +
                "        \"precipIntensity\": 0.0052, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.14, \n" +
                "        \"time\": 1461271620\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0033, \n" +
                "        \"precipIntensity\": 0.0056, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.18, \n" +
                "        \"time\": 1461271680\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0036, \n" +
                "        \"precipIntensity\": 0.0061, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.24, \n" +
                "        \"time\": 1461271740\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.004, \n" +
                "        \"precipIntensity\": 0.0067, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.3, \n" +
                "        \"time\": 1461271800\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0046, \n" +
                "        \"precipIntensity\": 0.0079, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.4, \n" +
                "        \"time\": 1461271860\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0058, \n" +
                "        \"precipIntensity\": 0.0096, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.54, \n" +
                "        \"time\": 1461271920\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0072, \n" +
                "        \"precipIntensity\": 0.012, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.64, \n" +
                "        \"time\": 1461271980\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0085, \n" +
                "        \"precipIntensity\": 0.0141, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.7, \n" +
                "        \"time\": 1461272040\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0102, \n" +
                "        \"precipIntensity\": 0.0172, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.74, \n" +
                "        \"time\": 1461272100\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0123, \n" +
                "        \"precipIntensity\": 0.0211, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.77, \n" +
                "        \"time\": 1461272160\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0148, \n" +
                "        \"precipIntensity\": 0.0257, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.8, \n" +
                "        \"time\": 1461272220\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.018, \n" +
                "        \"precipIntensity\": 0.0327, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.83, \n" +
                "        \"time\": 1461272280\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0214, \n" +
                "        \"precipIntensity\": 0.0406, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.86, \n" +
                "        \"time\": 1461272340\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0255, \n" +
                "        \"precipIntensity\": 0.0522, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.88, \n" +
                "        \"time\": 1461272400\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0301, \n" +
                "        \"precipIntensity\": 0.0637, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.89, \n" +
                "        \"time\": 1461272460\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0368, \n" +
                "        \"precipIntensity\": 0.084, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.91, \n" +
                "        \"time\": 1461272520\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0407, \n" +
                "        \"precipIntensity\": 0.099, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.93, \n" +
                "        \"time\": 1461272580\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.044, \n" +
                "        \"precipIntensity\": 0.1124, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.94, \n" +
                "        \"time\": 1461272640\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0483, \n" +
                "        \"precipIntensity\": 0.1302, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.95, \n" +
                "        \"time\": 1461272700\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0516, \n" +
                "        \"precipIntensity\": 0.1486, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.95, \n" +
                "        \"time\": 1461272760\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0542, \n" +
                "        \"precipIntensity\": 0.1661, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.95, \n" +
                "        \"time\": 1461272820\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0568, \n" +
                "        \"precipIntensity\": 0.1881, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.96, \n" +
                "        \"time\": 1461272880\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0584, \n" +
                "        \"precipIntensity\": 0.2045, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.96, \n" +
                "        \"time\": 1461272940\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0583, \n" +
                "        \"precipIntensity\": 0.2203, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.97, \n" +
                "        \"time\": 1461273000\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0594, \n" +
                "        \"precipIntensity\": 0.2326, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.97, \n" +
                "        \"time\": 1461273060\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.059, \n" +
                "        \"precipIntensity\": 0.2488, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273120\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0586, \n" +
                "        \"precipIntensity\": 0.2582, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273180\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0582, \n" +
                "        \"precipIntensity\": 0.2629, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273240\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0582, \n" +
                "        \"precipIntensity\": 0.27, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273300\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0567, \n" +
                "        \"precipIntensity\": 0.2744, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273360\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0548, \n" +
                "        \"precipIntensity\": 0.2732, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273420\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0528, \n" +
                "        \"precipIntensity\": 0.2746, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273480\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0512, \n" +
                "        \"precipIntensity\": 0.2716, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.98, \n" +
                "        \"time\": 1461273540\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0484, \n" +
                "        \"precipIntensity\": 0.2645, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273600\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0467, \n" +
                "        \"precipIntensity\": 0.259, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273660\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0439, \n" +
                "        \"precipIntensity\": 0.2515, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273720\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0427, \n" +
                "        \"precipIntensity\": 0.2485, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273780\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0421, \n" +
                "        \"precipIntensity\": 0.2444, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273840\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0415, \n" +
                "        \"precipIntensity\": 0.2418, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273900\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0399, \n" +
                "        \"precipIntensity\": 0.2369, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461273960\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0386, \n" +
                "        \"precipIntensity\": 0.2318, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274020\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0374, \n" +
                "        \"precipIntensity\": 0.2287, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274080\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0364, \n" +
                "        \"precipIntensity\": 0.2241, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274140\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0347, \n" +
                "        \"precipIntensity\": 0.2177, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274200\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0337, \n" +
                "        \"precipIntensity\": 0.2141, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274260\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0323, \n" +
                "        \"precipIntensity\": 0.2104, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274320\n" +
                "      }, \n" +
                "      {\n" +
                "        \"precipIntensityError\": 0.0318, \n" +
                "        \"precipIntensity\": 0.2095, \n" +
                "        \"precipType\": \"rain\", \n" +
                "        \"precipProbability\": 0.99, \n" +
                "        \"time\": 1461274380\n" +
                "      }\n" +
                "    ], \n" +
                "    \"summary\": \"Heavy rain starting in 15 min.\"\n" +
                "  }\n" +
                "}\n";

    /**
     * Runs the embedded sample through the normal applyForecast path and returns the Forecast
     * built from it.
     */
    public Forecast showExampleData() {
        // Built from the JSON string on every call; nothing is cached between calls.
        Forecast forecast = new Forecast(exampleData);
        applyForecast(forecast);
        return forecast;
    }

    /**
     * Draws on a newly created bitmap; showData uses this form for the static plot.
     */
    private Bitmap plotData(float[] intensity) {
        return plotData(intensity, null);
    }

    /**
     * Draws one frame: fills the bitmap light gray, fills the area under the 61-point curve in
     * translucent blue, then lays the transparent overlay on top. backgroundBitmap must be
     * non-null and width and height positive, which showData ensures before any call. A bitmap
     * passed in is painted over completely, so nothing from an earlier frame shows through.
     */
    private  Bitmap plotData(float[] intensity, Bitmap bitmap) {
        if (bitmap == null) {
            // New bitmaps take the size that initialize read from the view.
            bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(bitmap);
        // The opaque fill wipes a reused bitmap and gives the chart its background colour.
        canvas.drawColor(Color.rgb(246, 246, 246));

        Path path = new Path();
        // The path starts at the bottom-left corner, so the filled shape begins and ends on the
        // axis.
        path.moveTo(xZero, yZero);

        for (int m = 0; m < MINUTES; m += 1) {
            // Values above maxPlotValue (45) are clamped so the curve never rises above the top
            // edge of the bitmap.
            float value = Math.min(intensity[m], maxPlotValue);
            // Even spacing over 60 gaps: with width 600, minute 30 lands at 300 and minute 60 at
            // 600.
            float x = (m*xMax)/(MINUTES-1);
            // Linear height: with yZero = 160, a value of 15 gives y ≈ 106.7 on the first
            // gridline, 45 gives 0 at the top, and 0 gives the axis.
            float y = yZero - yZero*value/maxPlotValue;

            path.lineTo(x,y);
        }

        // Drops to the axis at the right edge and returns to the start, so the filled region is
        // bounded by the curve above and the axis below even when the last minute is high.
        path.lineTo(xMax,yZero);
        path.lineTo(xZero, yZero);

        Paint paint = new Paint();
        // Alpha 160 of 255 keeps the fill partly see-through; the default Paint style fills the
        // inside of the path.
        paint.setColor(Color.argb(160, 67, 161, 235));

        canvas.drawPath(path, paint);

        // The overlay is drawn last so the axis, gridlines and labels stay visible over the fill,
        // while its transparent pixels leave the fill and gray background showing.
        canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
        return bitmap;
    }

    /**
     * Maps a graph intensity onto the plotting scale with a piecewise-linear curve. Anything below
     * 3 maps to 0. The segments meet at (3, 0), (15, 5), (27, 20) and (45, 40), so the curve is
     * continuous and never decreases. Above 45 it keeps rising at 35/30 per unit with no upper
     * bound. Examples: 9 -> 2.5, 21 -> 12.5, 36 -> 30, 60 -> 57.5. plotData clamps at maxPlotValue
     * (45), so every input from about 49.3 upward draws at the top of the graph.
     */
    public static double intensityPlotValue(double intensity)
    {
        // Input breakpoints; each range includes its lower end and excludes its upper end, so an
        // input of exactly 15 takes the second piece and returns 5, and exactly 3 returns 0.
        final double threshold = 3;
        final double threshold2 = 15;
        final double threshold3 = 27;
        final double maxThreshold = 45;

        // Output heights at the breakpoints 15, 27 and 45.
        final double y = 5;
        final double y2 = 20;
        final double y3 = 40;
        // maxY is the output 30 units past the last breakpoint: at an input of 75 the last piece
        // returns 40 + 35 = 75.
        final double maxY = 75;

        // Slopes of the four pieces: 5/12 ≈ 0.417, 15/12 = 1.25, 20/18 ≈ 1.11 and 35/30 ≈ 1.17.
        // Each piece starts where the previous one ends, which keeps the curve continuous.
        final double m1 = (y - 0) / (threshold2 - threshold);
        final double m2 = (y2 - y) / (threshold3 - threshold2);
        final double m3 = (y3 - y2) / (maxThreshold - threshold3);
        // The last slope comes from the rise to maxY over 30 units rather than from another
        // breakpoint, and the final branch applies it to every larger input without a cap.
        final double m4 = (maxY - y3) / 30;

        // Inputs below 3, negative ones included, map to 0, and showData treats 61 such minutes as
        // no precipitation. A NaN input fails every comparison and reaches the final formula,
        // which returns NaN.
        if (intensity < threshold) {
            return 0.0;
        }

        if (intensity < threshold2) {
            // Example: 10 gives 0.417 × 7 ≈ 2.92.
            return m1 * (intensity - threshold);
        }

        if (intensity < threshold3) {
            // Example: 18 gives 5 + 1.25 × 3 = 8.75.
            return y + m2 * (intensity - threshold2);
        }

        if (intensity < maxThreshold) {
            // Example: 30 gives 20 + 1.11 × 3 ≈ 23.3, inside the MED band.
            return y2 + m3 * (intensity - threshold3);
        }

        // Example: 50 gives 40 + 1.167 × 5 ≈ 45.8, already past the plot ceiling of 45.
        return y3 + m4 * (intensity - maxThreshold);
    }

    /**
     * Finds the largest element with one linear scan. The array must hold at least one element
     * because the first one seeds the result. For all-zero input it returns 0, which showData
     * reads as nothing to plot.
     */
    private float getMax(float[] values) {
        float max = values[0];
        // The scan starts at index 1 because index 0 is already the starting maximum; the strict
        // comparison keeps the first of equal values.
        for (int i=1; i<values.length; i+=1) {
            if (values[i] > max) {
                max = values[i];
            }
        }

        return max;
    }
}
