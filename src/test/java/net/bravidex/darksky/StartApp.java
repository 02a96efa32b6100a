/*
 * Starts the app through the inherited launch with an empty list and takes the window's decor view
 * as the whole screen. Its visible texts go line by line into launcher.txt, and the same view is
 * drawn into an ARGB_8888 bitmap that is saved as launcher.png. Both files go to the folder the
 * start.out system property names, or build/start when it is unset. The native graphics mode makes
 * the draw produce real pixels.
 */
package net.bravidex.darksky;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (tools/start.sh, not part of the test run): launches DarkSky as ForecastTabTest does,
 * then writes the launcher screen's texts and a PNG of it to the folder -Dstart.out names.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ForecastTabTest {
    @Test public void start() throws Exception {
        View screen = launch(new ArrayList<>()).getWindow().getDecorView();
        File out = new File(System.getProperty("start.out", "build/start"));
        out.mkdirs();
        try (PrintWriter texts = new PrintWriter(new File(out, "launcher.txt"))) {
            writeTexts(screen, texts);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /**
     * Walks the view tree depth first, in child order. A hidden view cuts off its whole subtree,
     * and only non-empty TextViews with some part on screen are printed.
     */
    static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) writeTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
