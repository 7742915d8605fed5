/*
 * Boots MainActivity through Robolectric's full lifecycle and drains the main looper. It then
 * walks the window's view tree, printing each shown, non-empty text, and renders the tree into a
 * PNG under target. main runs this class through JUnitCore with console output so it can be
 * launched as a program, and exits with 0 only when the run succeeded.
 */
package com.obtera.ds.tytan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README: mvn -q test-compile exec:exec@start): runs MainActivity under Robolectric,
 * prints the texts on its screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during setup runs only once the main looper is idled, so the texts and
        // layout read below include it.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // An unmeasured decor view reports a size of 0. Falling back to 480 by 800 keeps
        // createBitmap from getting a zero dimension, which it rejects with
        // IllegalArgumentException.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    static void printTexts(View v) {
        // isShown is false when this view or any ancestor is not visible, or when the view is
        // detached, so a hidden subtree is skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    public static void main(String[] a) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        // Exit status 1 on any failure lets a build step or script detect it.
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }
}
