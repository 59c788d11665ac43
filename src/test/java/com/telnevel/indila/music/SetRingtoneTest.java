/*
 * Tests, under Robolectric, the context-menu entries that make a playlist track the ringtone,
 * notification sound or alarm sound. A fake media provider records every inserted row and answers
 * each insert with the collection URI plus the row's 1-based position. That lets a system
 * setting's URI be traced back to its row and then to the copied file named in its DATA column.
 * setUp puts the app in a state where setting a sound is allowed and requires three playlist rows.
 * Each test then turns one condition back: write-settings permission, a live-stream item,
 * unmounted storage, an unwritable target or a remote URL served by a local HTTP server. It checks
 * the outcome through settings, rows, toasts and the service's local broadcasts.
 */
package com.telnevel.indila.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.Settings.System.ALARM_ALERT;
import static android.provider.Settings.System.NOTIFICATION_SOUND;
import static android.provider.Settings.System.RINGTONE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix for the service's action names and extra keys; it ends with a dot, so appending
     * "ERROR", "RINGTONE_SET", "AUDIO_ITEM" or "RINGTONE_TYPE" gives the full name.
     */
    private static final String SERVICE = "com.telnevel.indila.music.SetRingtoneService.";

    /** The system's media provider: keeps the inserted rows; an entry's id is its row number. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Position i holds the entry whose id is i + 1; each entry is copied, so later changes to
         * the caller's ContentValues do not show here.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The first insert into the external audio collection returns that URI ending in /1,
            // the second /2; entry() subtracts 1 again to index this list.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only inserts are recorded: delete and update report zero rows, query gives no cursor and
         * getType no type, so the provider looks empty apart from what insert returned.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private MediaProvider media;
    private Host host;

    @Before
    public void setUp() {
        // Registered under the authority "media", which is MediaStore's authority, so MediaStore
        // URIs used by the app reach this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission, mounted storage and permission to write settings make up the allowed
        // starting state that the tests below selectively undo.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        setCanWriteSettings(true);
        host = Host.start();
        // Three rows let the tests use indexes 0 to 2, which the assertions map to tone_a.wav,
        // tone_b.wav and tone_c.wav.
        host.until("the playlist", () -> host.rows().size() == 3);
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfThatKind() throws Exception {
        host.contextMenu(0, R.string.audio_context_menu_ringtone);
        host.contextMenu(1, R.string.audio_context_menu_notification_sound);
        host.contextMenu(2, R.string.audio_context_menu_alarm_sound);
        // Both parts are needed: three inserted rows can exist before the last setting is written,
        // and the alarm was requested last.
        host.until("three sounds set", () -> media.rows.size() == 3 && setting(ALARM_ALERT) != null);

        // Each kind must land in its own public folder with its own flag, so a mix-up between
        // kinds fails one of these three checks.
        assertSet(RINGTONE, "tone_a.wav", DIRECTORY_RINGTONES, IS_RINGTONE);
        assertSet(NOTIFICATION_SOUND, "tone_b.wav", DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        assertSet(ALARM_ALERT, "tone_c.wav", DIRECTORY_ALARMS, IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsTheRequestComesFirstAndOnlyAGrantSetsTheSound() throws Exception {
        // With the write-settings app op denied, each menu entry shows the permission request
        // dialog first instead of setting the sound.
        setCanWriteSettings(false);

        // declining in the dialog asks nothing more
        host.contextMenu(0, R.string.audio_context_menu_ringtone);
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        // Declining starts no activity, so there is no settings screen to return from.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        // returning from the settings screen without the grant sets nothing
        host.contextMenu(1, R.string.audio_context_menu_notification_sound);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The settings screen is started for result with request code 50, and the result below is
        // delivered with the same intent.
        assertEquals(50, request.requestCode);
        // A cancelled result with the op still denied must set nothing; the row count at the end
        // proves it.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.pump();

        // returning with the grant sets the sound
        host.contextMenu(2, R.string.audio_context_menu_alarm_sound);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        request = shadowOf(host.activity).getNextStartedActivityForResult();
        // The op is allowed before the result arrives, as when a user grants on the settings
        // screen and comes back.
        setCanWriteSettings(true);
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.until("the alarm sound", () -> setting(ALARM_ALERT) != null);

        assertSet(ALARM_ALERT, "tone_c.wav", DIRECTORY_ALARMS, IS_ALARM);
        // One row means the declined ringtone and the cancelled notification request inserted
        // nothing.
        assertEquals(1, media.rows.size()); // nothing else was set
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefusedWithTheirMessage() throws Exception {
        // getDeclaredField with setAccessible reads the activity's playlist whatever the field's
        // access.
        Field field = Audio617857.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(host.activity)).items.get(0).sourceType = AudioItem.SourceType.LIVE_STREAM;
        host.contextMenu(0, R.string.audio_context_menu_notification_sound);
        // The toast text is compared literally, so this test depends on the English strings.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Storage is unmounted only after the first check, so the second refusal uses a different
        // row and kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCopyBroadcastsErrorAndSetsNothingWhileARemoteFileIsFetchedOverHttp() throws Exception {
        // Actions are collected in arrival order; the final assertion depends on that order.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // IntentFilter.match rejects an intent carrying any category the filter lacks, so the
        // default category is accepted here as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // the ringtone file cannot be written: a folder stands in its place
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_RINGTONES), "tone_a.wav").mkdirs());
        // The target path already exists as a directory, so the copy fails and the service must
        // broadcast ERROR.
        host.contextMenu(0, R.string.audio_context_menu_ringtone);
        host.until("the error", () -> results.size() == 1);
        // The failed copy leaves the ringtone setting unset.
        assertNull(setting(RINGTONE));

        // a remote file is fetched over HTTP; one the server lacks is an error
        byte[] body = asset("tone_b.wav");
        // Port 0 lets the system pick a free port, read back below from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone_b.wav");
            // Only /tone_b.wav is served with the asset's bytes; any other path gets 404, where a
            // length of -1 means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // missing.wav gets the 404, which must be the second ERROR.
            startService(base + "missing.wav");
            host.until("the second result", () -> results.size() == 2);
            // tone_b.wav downloads and is stored as the notification sound, so the result is
            // RINGTONE_SET whatever the kind.
            startService(base + "tone_b.wav");
            host.until("the third result", () -> results.size() == 3);
        } finally {
            // Stopping in finally frees the port even when a wait above fails.
            server.stop(0);
        }
        assertEquals(List.of(SERVICE + "ERROR", SERVICE + "ERROR", SERVICE + "RINGTONE_SET"), results);
        assertSet(NOTIFICATION_SOUND, "tone_b.wav", DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        // One row: neither the failed copy nor the 404 inserted an entry.
        assertEquals(1, media.rows.size());
    }

    /**
     * Starts the service directly with an item of type FILE whose source is the given URL, asking
     * for the notification sound.
     */
    private void startService(String url) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(url, "Remote", "", AudioItem.SourceType.FILE));
        intent.putExtra(SERVICE + "RINGTONE_TYPE", android.media.RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        host.pump();
    }

    private void clickLatestDialog(int button) {
        // The message is checked first, so an unexpected dialog fails the test instead of being
        // clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.pump();
    }

    /** What the system's "modify system settings" screen sets. */
    private static void setCanWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Settings.System.canWrite consults this app op; MODE_ERRORED stands for the user having
        // turned the permission off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String setting(String name) {
        // Gives null when the setting was never written.
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    /** The media entry the setting names. */
    private ContentValues entry(String name) {
        Uri uri = Uri.parse(setting(name));
        // The setting must point into the external audio collection, not only at some row id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        // For example, a setting ending in /3 gives rows.get(2), the third insert.
        return media.rows.get((int) ContentUris.parseId(uri) - 1);
    }

    /**
     * Follows the setting to its row, checks the row's path is the asset's name in the public
     * folder for that kind, that the file holds the asset's exact bytes and that the kind's flag
     * is true.
     */
    private void assertSet(String name, String asset, String folder, String flag) throws Exception {
        ContentValues entry = entry(name);
        File file = new File(entry.getAsString(DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), asset), file);
        assertArrayEquals(asset(asset), Files.readAllBytes(file.toPath()));
        assertTrue(entry.getAsBoolean(flag));
    }

    private byte[] asset(String name) throws Exception {
        // Reads the whole packaged asset, the same source the copied file is compared against.
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
