/*
 * Opens the app's main screen under Robolectric and prints the action bar title, the visible texts
 * of each playlist row, and the player's track title, times and play/pause state. It then draws
 * the window's decor view into a bitmap and writes it to target/screen.png. Native graphics mode
 * makes the drawing produce real pixels, and nothing is asserted beyond a non-empty playlist.
 */
package com.telnevel.indila.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The README's start command: opens the screen as the launcher does, prints it and writes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Host host = Host.start();
        host.until("the playlist", () -> !host.rows().isEmpty());
        Audio617857 activity = host.activity;
        System.out.println("Screen: " + activity.getActionBar().getTitle());
        for (View row : host.rows()) {
            System.out.println("  row: " + texts(row, new StringBuilder()));
        }
        System.out.println("Player: " + host.text(R.id.track_title) + "  " + host.text(R.id.time_current)
                + " / " + host.text(R.id.time_total) + "  ["
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "screen.png");
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the views depth first and joins visible TextView texts with " | "; a row with title
     * "A" and description "B" gives "A | B". Hidden TextViews are skipped, but a hidden
     * ViewGroup's children are still visited.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
