/*
 * Runs an action on the main looper every half second while running is set, by a task that reposts
 * itself after each run.
 */
package com.telnevel.indila.music;

import android.os.Handler;
import android.os.Looper;

/** While running, runs its action every interval on the main thread. */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Drops the queued post at once; the running check alone would end the chain only at the
        // next run.
        handler.removeCallbacks(task);
    }
}
