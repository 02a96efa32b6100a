/*
 * Renders the next-hour precipitation chart as bitmaps for the widget. initialize draws a
 * transparent background in theme colors. It holds the time axis, ticks at 10 to 50 minutes, and
 * two guide lines labelled LIGHT, MED and HEAVY. It must run before a forecast is applied, which
 * the constructors arrange. applyForecastImage maps 61 minute-by-minute intensities through
 * intensityPlotValue into shared arrays. showData then returns the background alone when every
 * value is zero, or has plotData fill the rain curve and lay the background over it.
 */
package net.bravidex.darksky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class NextHourWidgetGraph
{

    private final static String TAG = "NextHourWidgetGraph";
    /**
     * Minute 0 through minute 60 inclusive, so the last point lands on the right edge.
     */
    private final static int MINUTES = 61;
    private ImageView imageView;
    float width = 0.0f;
    float height;
    /**
     * Plot values above this are clipped, and this value reaches the top of the bitmap.
     */
    private float maxPlotValue = 45;
    private float density;
    /**
     * Overwritten in place by each applyForecastImage call, so one graph object holds only the
     * latest forecast.
     */
    private float[] intensities = new float[MINUTES];
    /**
     * Relative error per minute, computed alongside the intensities.
     */
    private float[] intensityErrors = new float[MINUTES];
    public Bitmap backgroundBitmap;

    /**
     * Pixel coordinates set by initialize: yZero is the baseline 20 dp above the bottom, and xZero
     * to xMax spans the full width.
     */
    float yZero;
    float xMax;
    float yMax;
    float xZero;

    /**
     Creates a graph with the default size.
     @param density  The screen density scale factor
     */
    public NextHourWidgetGraph(float density)
    {
        this.density = density;
        initialize();
    }

    /**
     * Width and height are in dp and become pixels here, e.g. 250 dp at density 2 is 500 px;
     * initialize runs at once.
     */
    public NextHourWidgetGraph(float density, int width, int height)
    {
        this.density = density;
        this.width = width*density;
        this.height = height*density;
        initialize();
    }

    /**
     * Width stays 0, so initialize substitutes its default width of 840 px.
     */
    public NextHourWidgetGraph(float density, int height)
    {
        this.density = density;
        this.height = height*density;
        initialize();
    }

    /**
     Creates a graph that initializes itself before the given ImageView is drawn.
     @param imageView  The ImageView the graph belongs to.
     @param density  The screen density scale factor
     */
    public NextHourWidgetGraph(ImageView imageView, float density)
    {
        this.imageView = imageView;
        this.density = density;

        // Setup is deferred to the view's pre-draw pass.
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                try
                {
                    // Uses the width and height fields, which this constructor leaves at 0, so the
                    // defaults of 840 x 200 px apply.
                    initialize();
                }
                finally
                {
                    // Make sure we unregister, or we'll get called back lots of time
                    if (imageView.getHeight() > 0 && imageView.getWidth() > 0)
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // Until the view has positive width and height the listener stays registered, so
                // initialize runs again on each pre-draw; returning true lets the draw proceed.
                return true;
            }
        });
    }


    public void applyForecast(Forecast forecast)
    {
        // The bitmap result is dropped; callers that need it use applyForecastImage.
        applyForecastImage(forecast);
    }


    /**
     * Maps intensity onto a piecewise linear plot scale that is continuous at each break: below 3
     * gives 0, 3..15 maps to 0..5, 15..27 to 5..20, 27..45 to 20..40, and above 45 it climbs 35
     * per 30. For example 21 gives 5 + 15*6/12 = 12.5, and 75 gives 75, which plotData later clips
     * to 45.
     */
    public static double intensityPlotValue(double intensity)
    {
        double newIntensity;

        if (intensity < 3)
        {
            newIntensity = 0;  // nothing
        }
        else if (intensity < 15)
        {
            newIntensity = 0 + (5 * (intensity-3)) / 12;  // light
        }
        else if (intensity < 27)
        {
            newIntensity = 5 + (15 * (intensity-15)) / 12;  // moderate
        }
        else if (intensity < 45)
        {
            newIntensity = 20 + (20 * (intensity-27)) / (45-27);  // heavy
        }
        else
        {
            newIntensity = 40 + 35 * (intensity-45) / 30;  // very heavy
        }

        return newIntensity;
    }


    public void initialize()
    {
        // The defaults of 840 x 200 are raw pixels, not scaled by density.
        if (width == 0.0f)
            width = 840f;

        if (height == 0.0f)
            height = 200f;

        // After the defaults, only a negative size can reach this guard, and then no background is
        // built.
        if (width <= 0 || height <= 0)
        {
            return;
        }

        // Starts fully transparent so the widget layout shows through.
        Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(0, 255, 255, 255));

        // Create the X axis
        Paint axisPaint = new Paint();
        // E.g. height 200 px at density 1 gives yZero 180 and yMax 20, the strip below the axis
        // that holds the labels.
        yZero = height - 20 * density;
        yMax = height - yZero;
        xZero = 0;
        xMax = width;

        // White stays as the fallback when the theme matches none of the names.
        axisPaint.setColor(Color.WHITE);

        // Axis color for the widget theme
        if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            axisPaint.setColor(Color.WHITE);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            axisPaint.setColor(Color.BLACK);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            axisPaint.setColor(Color.BLACK);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            axisPaint.setColor(Color.WHITE);

            // The axis and ticks use a 1 dp stroke, so they scale with density.
            axisPaint.setStrokeWidth(1.0f * density);
        canvas.drawLine(0, yZero, width, yZero, axisPaint);

        // --- Axis labels
        Paint labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTypeface(AvenirText.AvenirNextCondensedMedium);
        labelPaint.setTextSize(9 * density);

        // Label color for the widget theme
        if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            labelPaint.setColor(Color.WHITE);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            labelPaint.setColor(Color.BLACK);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            labelPaint.setColor(Color.BLACK);
        else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            labelPaint.setColor(Color.WHITE);


        float heightOfX = 5 * density;
        // Ticks fall at 10, 20, 30, 40 and 50 minutes only; on an 840 px bitmap, minute 10 sits at
        // x = 140.
        for (float minute = 10; minute < 60; minute += 10)
        {
            float x = width * minute / 60f;  // x position

            // Draw major ticks
            canvas.drawLine(x, (yZero + heightOfX / 2.0f), x, yZero - heightOfX / 2.0f, axisPaint);

            // The label starts 15 dp left of its tick to sit roughly centered and 15 dp below the
            // axis.
            canvas.drawText(String.format("%.0f min", minute), x - 15 * density, yZero + 15 * density, labelPaint); // pull down 15
        }

        // --- draw intesities lines
        axisPaint.setColor(Color.argb(128, 255, 255, 255));

        // Intensity line color for the widget theme
        if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            axisPaint.setColor(Color.argb(128, 255, 255, 255));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            axisPaint.setColor(Color.argb(128, 0, 0, 0));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            axisPaint.setColor(Color.argb(128, 0, 0, 0));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            axisPaint.setColor(Color.argb(128, 255, 255, 255));

        // Guide lines use a fixed 1 px stroke at half opacity.
        axisPaint.setStrokeWidth(1.0f);
        // Thirds of the plot height; with maxPlotValue 45 the two lines mark plot values 15 and
        // 30, e.g. at yZero 180 they fall at y 120 and 60.
        float lineSpacing = yZero / 3.0f;
        canvas.drawLine(0, yZero - lineSpacing, width, yZero - lineSpacing, axisPaint);
        canvas.drawLine(0, yZero - 2 * lineSpacing, width, yZero - 2 * lineSpacing, axisPaint);

        labelPaint.setTextSize(9 * density);
        // Each label sits 3 dp above its line: LIGHT on the axis, MED on the first guide, HEAVY on
        // the second.
        canvas.drawText("LIGHT", 0, yZero - 3 * density, labelPaint);
        canvas.drawText("MED", 0, yZero - 3 * density - lineSpacing, labelPaint);
        canvas.drawText("HEAVY", 0, yZero - 3 * density - 2 * lineSpacing, labelPaint);

        // Kept for every later plot, which draws it over the curve.
        backgroundBitmap = bitmap;
    }


    public Bitmap applyForecastImage(Forecast forecast)
    {
        // The first hourly temperature is passed to each minute's graphPrecipIntensity.
        double temperature = forecast.hourlyData[0].temperature();
        // Fewer than 61 minute points, or none, means a flat zero chart.
        if (forecast.minutelyData != null && forecast.minutelyData.length >= MINUTES)
        {
            // Get plot intensities and relative errors
            for (int m=0; m < MINUTES; m++)
            {
                Forecast.DataPoint datum = forecast.minutelyData[m];

                double graphIntensity = datum.graphPrecipIntensity(temperature);

                double plotValue = intensityPlotValue(graphIntensity);

                intensities[m] = (float)plotValue;

                double precipIntensity = datum.precipIntensity();
                double precipIntensityError = datum.precipIntensityError();

                // Relative error, e.g. error 0.2 on intensity 1.0 gives 0.2; it is zero whenever
                // either value is not positive, which also avoids dividing by zero.
                intensityErrors[m] = (float) ((precipIntensity > 0 && precipIntensityError > 0) ? precipIntensityError / precipIntensity : 0);
            }
        }
        else // No minutelyData
        {
            for (int m=0; m < MINUTES; m++)
            {
                intensities[m] = (float)0.0;
                intensityErrors[m] = (float)0.0;
            }
        }

        // May return the shared backgroundBitmap itself rather than a new bitmap.
        return showData();
    }


    private Bitmap showData()
    {
        // --- Draw precipIntensity values or nothing
        if (getMax(intensities) > 0)
            return plotData(intensities);
        else
            return backgroundBitmap;
    }


    // Draws the intensity curve beneath the background axes
    private Bitmap plotData(float[] values)
    {
        // A fresh bitmap each time, the same pixel size as the background so the two line up.
        Bitmap graphBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(graphBitmap);
        canvas.drawColor(Color.argb(0, 255, 255, 255));

        Path p = new Path();
        // The path starts and ends on the baseline, so it closes into a filled area under the
        // curve.
        p.moveTo(xZero, yZero);

        for (int m=0; m < MINUTES; m++)
        {
            // Clipping keeps the peak inside the bitmap; intensityPlotValue never returns below 0
            // for the inputs it maps here.
            float newValue = Math.min(values[m], maxPlotValue);

            // m runs to 60, so x reaches xMax exactly.
            float x = m * xMax / 60.0f;  // x position
            // Height is linear in the clipped plot value: maxPlotValue reaches y = 0, the top
            // edge; zero sits on the baseline.
            float y = yZero - yZero * newValue / maxPlotValue;  // position of intensity level

            p.lineTo(x, y);
        }

        // Drops back to the baseline at the right edge and returns to the origin to close the
        // shape.
        p.lineTo(xMax, yZero);
        p.lineTo(xZero, yZero);

        Paint paint = new Paint();

        // Background for the widget theme
        if (Settings.getWidgetTheme().compareToIgnoreCase("White on Dark") == 0)
            canvas.drawColor(Color.argb(0, 255, 255, 255));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black on Light") == 0)
            canvas.drawColor(Color.argb(0, 0, 0, 0));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("Black Transparent") == 0)
            canvas.drawColor(Color.argb(0, 0, 0, 0));
        else if (Settings.getWidgetTheme().compareToIgnoreCase("White Transparent") == 0)
            canvas.drawColor(Color.argb(0, 255, 255, 255));

        // A new Paint fills by default, so the path is drawn as a solid, nearly opaque blue area.
        paint.setColor(Color.argb(240, 67, 161, 235));
        canvas.drawPath(p, paint);

        // Drawing the axes bitmap last keeps the ticks, guide lines and labels visible on top of
        // the rain.
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);

        return graphBitmap;
    }



    /**
     Get the largest value in the array.
     @return The largest value in the array.
     */
    private float getMax(float[] values)
    {
        // Expects a non-empty array, which the fixed 61-element arrays here always are; all zeros
        // give 0, which showData treats as no rain.
        float max = values[0];

        for (int m = 1; m < values.length; m++)
        {
            if (values[m] > max)
                max = values[m];
        }

        return max;
    }
}
