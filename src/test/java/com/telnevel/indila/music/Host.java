package com.telnevel.indila.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: creates the app's services, answers their
 * binds, hands them their started intents, answers MediaPlayer's data sources with a duration as a
 * device's decoder would, and runs the main looper.
 */
final class Host {
    /**
     * Every data source reports this length, so every track ends after three seconds.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio617857> controller;
    Audio617857 activity;
    /**
     * One instance per service class, created on first use. Binds, started intents and tests all
     * reach that same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    static Host start() {
        return start(null);
    }

    /** Runs before (if any), then opens the screen from its launcher intent. */
    static Host start(Runnable before) {
        // Set for every host, so each start begins with the plain duration provider.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Host host = new Host();
        // Registered before the screen opens, so its binds get these instances' binders.
        host.answerBind(AudioService.class, "com.telnevel.indila.music.audio.action.START");
        host.answerBind(AudioCacheService.class, "com.telnevel.indila.music.AudioCache.action.START");
        // Runs once the binds are in place but before launch, so it can change the network or the
        // files the screen reads when it starts.
        if (before != null) {
            before.run();
        }
        host.launch();
        return host;
    }

    private void answerBind(Class<? extends Service> cls, String action) {
        Service service = service(cls);
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    private void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio617857.class, launcher).setup();
        activity = controller.get();
        pump();
    }

    /** Stops and destroys the screen and opens a new one as the launcher would; services stay. */
    void restart() {
        controller.pause().stop().destroy();
        pump();
        launch();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Hands the started intents to their services and runs the main looper until all is quiet. */
    void pump() {
        int quietRounds = 0;
        // Stops after three quiet rounds in a row, or after 400 rounds. With the 5 ms sleep
        // between rounds, quiet must last at least 15 ms of real time.
        for (int round = 0; round < 400 && quietRounds < 3; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            sleep(5);
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Each delivery gets the next start id; flags are always 0.
            service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    void until(String what, BooleanSupplier condition) {
        // Wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pump();
            sleep(10);
        }
    }

    /** Moves the main looper's clock on, in steps of a tenth of a second. */
    void advance(long millis) {
        // Pumps after every step, so services and screen see each tick. For example, 3100 ms takes
        // 31 steps, and 250 ms takes 100, 100 and 50.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            pump();
        }
    }

    List<View> rows() {
        ViewGroup recycler = activity.findViewById(R.id.recycler);
        // The rows are the children of the recycler's first child, so only rows already laid out
        // are listed.
        ViewGroup rows = (ViewGroup) recycler.getChildAt(0);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            list.add(rows.getChildAt(i));
        }
        return list;
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Long-presses the row and picks the context menu entry with that title, as a user does. */
    void contextMenu(int row, int titleRes) {
        pick(row, titleRes);
        pump();
    }

    /** As contextMenu, but leaves what the pick started waiting on the main looper. */
    void pick(int row, int titleRes) {
        rows().get(row).performLongClick();
        pump();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        fail("no context menu entry " + title);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
