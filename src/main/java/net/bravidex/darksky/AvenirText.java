/*
 * Supplies a TextView whose typeface is chosen by an integer style code, taken from an XML
 * attribute or passed to setFont. The static initialize call loads the font files from the app's
 * assets once. It stores each one in a public static field and in a shared map keyed by style
 * code. It must run before any AvenirText is inflated from XML or setFont is called, since both
 * look codes up in that map. Other screens also read the static typeface fields directly.
 */
package net.bravidex.darksky;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AvenirText extends TextView {
    /**
     * A style code is one weight from 1 to 6 plus 32 for condensed and 64 for italic; for example
     * BOLD + CONDENSED + ITALIC is 5 + 32 + 64 = 101, and because the flags sit above the weight
     * range the sums never collide.
     */
    public static final int ULTRALIGHT = 1;
    public static final int REGULAR = 2;
    public static final int MEDIUM = 3;
    public static final int DEMIBOLD = 4;
    public static final int BOLD = 5;
    public static final int HEAVY = 6;
    public static final int CONDENSED = 32;
    public static final int ITALIC = 64;
    /**
     * Filled by initialize and null until then; shared by every instance and by any class that
     * sets typefaces directly.
     */
    public static Typeface AvenirNextUltraLight;
    public static Typeface AvenirNextRegular;
    public static Typeface AvenirNextMedium;
    public static Typeface AvenirNextDemiBold;
    public static Typeface AvenirNextBold;
    public static Typeface AvenirNextHeavy;
    public static Typeface AvenirNextUltraLightItalic;
    public static Typeface AvenirNextItalic;
    public static Typeface AvenirNextMediumItalic;
    public static Typeface AvenirNextDemiBoldItalic;
    public static Typeface AvenirNextBoldItalic;
    public static Typeface AvenirNextHeavyItalic;
    public static Typeface AvenirNextCondensedUltraLight;
    public static Typeface AvenirNextCondensedRegular;
    public static Typeface AvenirNextCondensedMedium;
    public static Typeface AvenirNextCondensedDemiBold;
    public static Typeface AvenirNextCondensedBold;
    public static Typeface AvenirNextCondensedHeavy;
    public static Typeface AvenirNextCondensedUltraLightItalic;
    public static Typeface AvenirNextCondensedItalic;
    public static Typeface AvenirNextCondensedMediumItalic;
    public static Typeface AvenirNextCondensedDemiBoldItalic;
    public static Typeface AvenirNextCondensedBoldItalic;
    public static Typeface AvenirNextCondensedHeavyItalic;
    /**
     * Guards initialize so the assets load only on the first successful call; later calls, even
     * with another AssetManager, change nothing.
     */
    private static boolean initialized = false;
    private static Map<Integer,Typeface> typeFaceMap;
    /**
     * Holds the typeface chosen from the XML attribute; setFont changes the displayed typeface
     * without updating this field.
     */
    public Typeface typeFace;

    /**
     * A view built in code skips attribute reading, so it keeps TextView's default typeface until
     * setFont is called.
     */
    public AvenirText(Context context) {
        super(context);
    }

    public AvenirText(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractAttributes(context,attrs);
    }

    public AvenirText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractAttributes(context,attrs);
    }

    /**
     * Codes missing from the map, such as 7 or 64 on its own, make get return null, and that null
     * is what reaches setTypeface.
     */
    public void setFont(int style) {
        setTypeface(typeFaceMap.get(style));
    }

    public static void initialize(AssetManager amgr) {
        if(!initialized) {
            typeFaceMap = new HashMap<Integer,Typeface>();

            AvenirNextUltraLight = Typeface.createFromAsset(amgr, "fonts/Roboto-Thin.ttf");
            AvenirNextRegular = Typeface.createFromAsset(amgr, "fonts/Roboto-Light.ttf");
            AvenirNextMedium = Typeface.createFromAsset(amgr, "fonts/Roboto-Regular.ttf");
            AvenirNextDemiBold = Typeface.createFromAsset(amgr, "fonts/Roboto-Medium.ttf");
            AvenirNextBold = Typeface.createFromAsset(amgr, "fonts/Roboto-Bold.ttf");
            AvenirNextHeavy = Typeface.createFromAsset(amgr, "fonts/Roboto-Black.ttf");
            typeFaceMap.put(ULTRALIGHT, AvenirNextUltraLight);
            typeFaceMap.put(REGULAR, AvenirNextRegular);
            typeFaceMap.put(MEDIUM, AvenirNextMedium);
            typeFaceMap.put(DEMIBOLD, AvenirNextDemiBold);
            typeFaceMap.put(BOLD, AvenirNextBold);
            typeFaceMap.put(HEAVY, AvenirNextHeavy);

            AvenirNextUltraLightItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-ThinItalic.ttf");
            AvenirNextItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-LightItalic.ttf");
            AvenirNextMediumItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-Italic.ttf");
            AvenirNextDemiBoldItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-MediumItalic.ttf");
            AvenirNextBoldItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-BoldItalic.ttf");
            AvenirNextHeavyItalic = Typeface.createFromAsset(amgr, "fonts/Roboto-BlackItalic.ttf");
            typeFaceMap.put(ULTRALIGHT + ITALIC, AvenirNextUltraLightItalic);
            typeFaceMap.put(REGULAR + ITALIC, AvenirNextItalic);
            typeFaceMap.put(MEDIUM + ITALIC, AvenirNextMediumItalic);
            typeFaceMap.put(DEMIBOLD + ITALIC, AvenirNextDemiBoldItalic);
            typeFaceMap.put(BOLD + ITALIC, AvenirNextBoldItalic);
            typeFaceMap.put(HEAVY + ITALIC, AvenirNextHeavyItalic);

            // Condensed weights share files: ultralight and regular both load the light file, and
            // demibold, bold and heavy all load the bold file.
            AvenirNextCondensedUltraLight = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Light.ttf");
            AvenirNextCondensedRegular = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Light.ttf");
            AvenirNextCondensedMedium = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Regular.ttf");
            AvenirNextCondensedDemiBold = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Bold.ttf");
            AvenirNextCondensedBold = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Bold.ttf");
            AvenirNextCondensedHeavy = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Bold.ttf");
            typeFaceMap.put(ULTRALIGHT + CONDENSED, AvenirNextCondensedUltraLight);
            typeFaceMap.put(REGULAR + CONDENSED, AvenirNextCondensedRegular);
            typeFaceMap.put(CONDENSED, AvenirNextCondensedMedium); // if no weight is included, assume Medium
            typeFaceMap.put(MEDIUM + CONDENSED, AvenirNextCondensedMedium);
            typeFaceMap.put(DEMIBOLD + CONDENSED, AvenirNextCondensedDemiBold);
            typeFaceMap.put(BOLD + CONDENSED, AvenirNextCondensedBold);
            typeFaceMap.put(HEAVY + CONDENSED, AvenirNextCondensedHeavy);

            // Condensed italics share files the same way: ultralight and regular use the light
            // italic file, medium and demibold the plain italic file, and bold and heavy the bold
            // italic file.
            AvenirNextCondensedUltraLightItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-LightItalic.ttf");
            AvenirNextCondensedItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-LightItalic.ttf");
            AvenirNextCondensedMediumItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Italic.ttf");
            AvenirNextCondensedDemiBoldItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-Italic.ttf");
            AvenirNextCondensedBoldItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-BoldItalic.ttf");
            AvenirNextCondensedHeavyItalic = Typeface.createFromAsset(amgr, "fonts/RobotoCondensed-BoldItalic.ttf");
            typeFaceMap.put(ULTRALIGHT + CONDENSED + ITALIC, AvenirNextCondensedUltraLightItalic);
            typeFaceMap.put(REGULAR + CONDENSED + ITALIC, AvenirNextCondensedItalic);
            typeFaceMap.put(MEDIUM + CONDENSED + ITALIC, AvenirNextCondensedMediumItalic);
            typeFaceMap.put(DEMIBOLD + CONDENSED + ITALIC, AvenirNextCondensedDemiBoldItalic);
            typeFaceMap.put(BOLD + CONDENSED + ITALIC, AvenirNextCondensedBoldItalic);
            typeFaceMap.put(HEAVY + CONDENSED + ITALIC, AvenirNextCondensedHeavyItalic);

            typeFaceMap.put(0, AvenirNextMedium); // default font is medium

            // Set only after every face has loaded; if createFromAsset throws partway, the flag
            // stays false and a later call rebuilds the map from scratch.
            initialized = true;
        }
    }

    /**
     * Reads index 0 of the AvenirText styleable array with a default of 0, so a view without the
     * attribute gets the medium face stored under key 0.
     */
    private void extractAttributes(Context context, AttributeSet attrs) {
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AvenirText,0,0);

        try {
            int style = styled.getInt(0,0);
            typeFace = typeFaceMap.get(style);
            setTypeface(typeFace);
        }
        finally {
            // Recycling in finally hands the TypedArray back even when the lookup throws, as it
            // does when initialize has not run and the map is null.
            styled.recycle();
        }
    }
}
