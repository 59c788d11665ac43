/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.telnevel.indila.music;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    static void show(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
