/*
 * Draws its text, upper-cased, along a path held in mArc using one shared Paint. By default the
 * path is an elliptical arc built from the bounds and angle fields, which XML attributes can
 * override. The attribute constructors run extractAttributes before initialize, so the first arc
 * and the paint use the overridden values. setText rebuilds the path: text of five characters or
 * fewer runs on a straight line along the top edge, and longer text runs on the arc, shrunk when
 * it exceeds fifteen characters.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * This class represent a text on a circular arc.
 */
public class CurvedTextView extends View {

    private String mText = "Draw Text on Curve";
    /**
     * Base text size in pixels; setText scales long text down from this value, not from the
     * paint's current size.
     */
    private int mTextSize = 50;

    private int mLeft = 60;
    private int mTop = 60;
    private int mRight = 420;
    private int mBottom = 380;
    /**
     * Angles in degrees, measured clockwise from three o'clock; starting at 180 and sweeping 180
     * traces the upper half of the oval, from left to right over the top.
     */
    private float mStart = 180;
    private float mSweep = 180;
    private float mDensity = 00;

    private int color = Color.BLACK;

    private Path mArc;

    private Paint mPaintText;

    public CurvedTextView(Context context) {
        super(context);
        initialize();
    }

    public CurvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initialize, because initialize builds the arc and sets
        // the paint size from these fields.
        extractAttributes(context, attrs);
        initialize();
    }

    public CurvedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractAttributes(context, attrs);
        initialize();
    }

    public void setText(String text)  {
        mText = text;

        mArc = new Path();
        // Short text goes on a straight line from (mLeft, mTop) to (mRight, mTop) rather than on
        // the arc.
        if (mText.length() <=5) {
            RectF oval = new RectF(mLeft, mTop, mRight, mBottom);
            mArc.moveTo(mLeft, mTop);
            mArc.lineTo(mRight, mTop);
        } else {
            if (mText.length() > 15) {
                // Keeps long text at about the width of fifteen characters at full size: with size
                // 50 and 20 characters the paint size becomes 50*15/20 = 37.5.
                mPaintText.setTextSize((float) (mTextSize*15.0 / mText.length()));
            }
            RectF oval = new RectF(mLeft, mTop, mRight, mBottom);
            mArc.addArc(oval, (float) mStart, (float) mSweep);
        }

        invalidate();
        requestLayout();
    }

    public void setTextColor(int color) {
        this.color = color;
        mPaintText.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is center-aligned and both offsets are zero, so the text is centered along the
        // path's length and sits on the path itself.
        canvas.drawTextOnPath(mText.toUpperCase(), mArc, 0, 0, mPaintText);
        invalidate();
    }

    public void setTypeface(Typeface typeFace) {
        mPaintText.setTypeface(typeFace);
    }

    public void setTextSize(float size) {
        mPaintText.setTextSize(size);
    }

    public void setTextSizeDP(float dpSize) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts dp to pixels with the display density: 20 dp at density 2.0 gives 40 px.
        setTextSize(dpSize*metrics.density);
    }

    private void initialize() {
        mArc = new Path();
        RectF oval = new RectF(mLeft, mTop, mRight, mBottom);
        mArc.addArc(oval, (float) mStart, (float) mSweep);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        // Filling and also stroking the glyphs makes them slightly heavier than plain fill.
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        
        mPaintText.setColor(color);
        mPaintText.setTextSize(mTextSize);
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        // The indices passed to the getters below are positions in the CurvedTextView styleable
        // array, and each getter falls back to the field's current value when its attribute is
        // absent.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CurvedTextView, 0, 0);
        try {
            mLeft = attributes.getDimensionPixelOffset(1, mLeft);
            mTop = attributes.getDimensionPixelOffset(3, mTop);
            mRight = attributes.getDimensionPixelOffset(2, mRight);
            mBottom = attributes.getDimensionPixelOffset(0, mBottom);
            mTextSize = attributes.getDimensionPixelOffset(4,
                    mTextSize);
            mStart = attributes.getFloat(5, mStart);
            mSweep = attributes.getFloat(6, mSweep);

            String newText = attributes.getString(7);
            if (newText != null) {
                mText = newText;
            }
        } finally {
            // Recycling in finally hands the TypedArray back even if one of the reads throws.
            attributes.recycle();
        }
    }
}
