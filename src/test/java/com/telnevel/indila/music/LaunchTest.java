/*
 * Opens the screen from its launcher intent with the default network and checks what a user first
 * sees. The action bar title is checked, and each row's text must contain the matching shipped
 * title from resources, in order. No track is shown, only play is visible, and the shuffle
 * indicator's tint changes on a tap. rowText walks a row's view tree to collect its text.
 */
package com.telnevel.indila.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void opensFromTheLauncherWithTheShippedTracksAndThemedControls() {
        Host host = Host.start();
        // The rows appear only after the playlist is built, so the test waits for three of them.
        host.until("the playlist", () -> host.rows().size() == 3);

        assertEquals("Indila Music", host.activity.getActionBar().getTitle().toString());
        String[] titles = host.app.getResources().getStringArray(R.array.Audio617857_track_titles);
        for (int i = 0; i < titles.length; i++) {
            // contains lets the row show other text besides the title.
            assertTrue(rowText(host.rows().get(i)).contains(titles[i]));
        }
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.pause).getVisibility());

        // shuffle off and on show in the toolbar theme's secondary and primary colours
        ImageView shuffle = host.activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        // Tints are compared as PorterDuffColorFilter values with SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(0xFF8A8A8A, PorterDuff.Mode.SRC_IN), off);
        shuffle.performClick();
        // pump lets the click's effect reach the indicator before its tint is read.
        host.pump();
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
    }

    /**
     * Depth-first: a TextView adds its text, and a ViewGroup adds each child's text followed by a
     * newline. Other views add nothing.
     */
    private static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        if (row instanceof TextView) {
            text.append(((TextView) row).getText());
        } else if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(rowText(group.getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }
}
