package com.telnevel.indila.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through the screen against a local HTTP server, so downloads really go
 * over a socket.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String X = "com.telnevel.indila.music.extra.";
    private static final String SCREEN_CACHE = "Audio617857_cache.dat";
    /**
     * Of these 48 KiB, slow.mp3 sends the first 16384 bytes and then waits for the gate.
     */
    private final byte[] body = new byte[48 * 1024];
    /**
     * Counted down by tests and again in stopServing, so a held handler always ends.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Entries read "ACTION FILENAME", for example "SAVED copy.dat"; a broadcast without a file
     * name gives "ALREADY_IN_CACHE null".
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed seed gives the same bytes on every run.
        new Random(8).nextBytes(body);
        // Port 0 takes a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/broken")) {
                // -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
            } else if (path.startsWith("/page")) {
                byte[] page = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                // slow.mp3 sends its first part, then waits for the test to open the gate
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the answer chunked, so the client cannot know the size in
                // advance.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 16384);
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the catch cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(body, 16384, body.length - 16384);
            }
            exchange.close();
        });
        // A cached pool lets other requests be answered while a slow.mp3 handler is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServing() {
        // Releases any handler still held before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The screen with the given remote files as its playlist, put in as the manager does. */
    private Host open(String... names) {
        Host host = Host.start();
        // Waits for the three default rows, so the swap below does not race the first load.
        host.until("the playlist", () -> host.rows().size() == 3);
        Playlist playlist = new Playlist();
        playlist.playlistId = host.service(AudioService.class).getPlaylist().playlistId;
        for (String name : names) {
            playlist.items.add(new AudioItem(url(name), name, "", AudioItem.SourceType.FILE));
        }
        Audio617857_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio617857_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        host.until("the remote rows", () -> host.rows().size() == names.length);
        // Registered only after the screen is set up, so heard holds just the broadcasts caused by
        // the test itself.
        IntentFilter filter = new IntentFilter("com.telnevel.indila.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.telnevel.indila.music.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the action's last dot: "...broadcast.SAVED" becomes
                // "SAVED".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(X + "FILENAME"));
            }
        }, filter);
        return host;
    }

    private static Intent cacheIntent(Host host, String action) {
        return new Intent("com.telnevel.indila.music.AudioCache.action." + action, null, host.app,
                AudioCacheService.class);
    }

    private static android.app.Notification downloadNotification(Host host) {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Null when no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadStoresTheFileWithANotificationWhileItRunsAndTheRowThenPlaysTheFile() throws IOException {
        Host host = open("slow.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.contextMenu(0, R.string.audio_context_menu_download);
        host.until("downloading", () -> cache.getItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        assertNotNull(downloadNotification(host));

        // Lets the server send the rest of the body.
        gate.countDown();
        host.until("downloaded", () -> cache.getItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADED);
        CacheItem item = cache.getItem(url("slow.mp3"));
        assertTrue(item.keepOffline);
        assertEquals(cache.getCacheDirectory(), new File(item.filePath).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(item.filePath).toPath()));
        assertNull(downloadNotification(host));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // back on the screen, its cache sync finds the downloaded file and keeps it
        host.controller.pause().stop();
        host.pump();
        host.controller.restart().resume();
        host.pump();
        assertTrue(cache.isItemCached(url("slow.mp3")));

        host.contextMenu(0, R.string.audio_context_menu_play);
        AudioService player = host.service(AudioService.class);
        host.until("playing", player::isPlaying);
        assertEquals(url("slow.mp3"), player.getCurrentItem().url);
        // Played from the file, not streamed.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndDeletingItMakesTheItemReady() {
        Host host = open("song.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Started directly with an intent, not from the menu.
        host.app.startService(cacheIntent(host, "DOWNLOAD").putExtra(X + "FROM_URI", url("song.mp3")));
        host.until("downloaded", () -> cache.isItemCached(url("song.mp3")));
        File file = new File(cache.getItemPath(url("song.mp3")));
        assertTrue(file.exists());

        // a second download answers ALREADY_IN_CACHE and leaves no download notification behind
        host.contextMenu(0, R.string.audio_context_menu_download);
        assertTrue(heard.contains("ALREADY_IN_CACHE null"));
        assertNull(downloadNotification(host));

        host.contextMenu(0, R.string.audio_context_menu_delete);
        host.until("deleted", () -> cache.getItem(url("song.mp3")).status == CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url("song.mp3")));
    }

    @Test
    public void playAfterDownloadingPlaysTheTrackFromItsFileOnceDownloaded() {
        Host host = open("slow.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        host.contextMenu(0, R.string.audio_context_menu_play_after_download);
        host.until("downloading", () -> cache.getItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        // Half a second passes with the download still held, and playback must not start yet.
        host.advance(500);
        assertFalse(player.isPlaying());

        gate.countDown();
        host.until("playing", player::isPlaying);
        assertEquals(url("slow.mp3"), player.getCurrentItem().url);
        assertFalse(player.isStreaming());
        assertTrue(cache.isItemCached(url("slow.mp3")));
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() {
        Host host = open("slow.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.contextMenu(0, R.string.audio_context_menu_download);
        host.until("downloading", () -> cache.getItem(url("slow.mp3")).status == CacheItem.Status.DOWNLOADING);
        File partial = new File(cache.getItemPath(url("slow.mp3")));

        host.contextMenu(0, R.string.audio_context_menu_cancel_download);
        // The cancel is sent before the rest of the body is released, so the download is stopped
        // mid-file.
        gate.countDown();
        host.until("cancelled", () -> cache.getItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(cache.isItemCached(url("slow.mp3")));
        assertNull(downloadNotification(host));
    }

    @Test
    public void anHtmlAnswerOrAServerErrorEndsInError() {
        Host host = open("page.mp3", "broken.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (String name : new String[] {"page.mp3", "broken.mp3"}) {
            host.app.startService(cacheIntent(host, "DOWNLOAD").putExtra(X + "FROM_URI", url(name)));
            // page.mp3 answers 200 with an HTML page and broken.mp3 answers 500; both end in ERROR
            // and leave no file behind.
            host.until(name + " failing", () -> cache.getItem(url(name)).status == CacheItem.Status.ERROR);
            assertFalse(cache.isItemCached(url(name)));
            assertFalse(new File(cache.getItemPath(url(name))).exists());
        }
        assertNull(downloadNotification(host));
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameItems() {
        Host host = open("song.mp3", "broken.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.contextMenu(0, R.string.audio_context_menu_download);
        host.contextMenu(1, R.string.audio_context_menu_download);
        host.until("both ended", () -> cache.isItemCached(url("song.mp3"))
                && cache.getItem(url("broken.mp3")).status == CacheItem.Status.ERROR);
        // The map in use before any save.
        AudioCacheMap saved = AudioCacheService.getCache("audio_cache.dat");

        host.app.startService(cacheIntent(host, "SAVE_CACHE").putExtra(X + "FILENAME", "copy.dat"));
        host.until("saved", () -> heard.contains("SAVED copy.dat"));
        // Saving under a new name puts the same map object under that name.
        assertTrue(AudioCacheService.getCache("copy.dat") == saved);
        host.app.startService(cacheIntent(host, "LOAD_CACHE").putExtra(X + "FILENAME", "copy.dat"));
        // Loading puts a new object under the name, so the check is by identity.
        host.until("loaded", () -> AudioCacheService.getCache("copy.dat") != saved);
        AudioCacheMap loaded = AudioCacheService.getCache("copy.dat");
        // Compared field by field, since loaded and saved are different objects.
        for (String name : new String[] {"song.mp3", "broken.mp3"}) {
            CacheItem before = saved.getItem(url(name));
            CacheItem after = loaded.getItem(url(name));
            assertEquals(before.status, after.status);
            assertEquals(before.filePath, after.filePath);
            assertEquals(before.keepOffline, after.keepOffline);
            assertEquals(before.progress, after.progress);
        }
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveIfChanged() throws InterruptedException {
        Host host = open("song.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Called on the test thread so the save starts first; the short sleep lets it get under
        // way before the change.
        cache.onStartCommand(cacheIntent(host, "SAVE_CACHE"), 0, 0);
        Thread.sleep(5);
        cache.setItemStatus(url("song.mp3"), CacheItem.Status.ERROR);
        host.until("saved", () -> heard.contains("SAVED audio_cache.dat"));
        heard.clear();
        // The change made during the running save still counts as unsaved, so this save must
        // write.
        host.app.startService(cacheIntent(host, "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.pump();
        assertTrue(heard.contains("SAVED audio_cache.dat"));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeletedAndAMissingOneIsNotAskedForAgain() throws IOException {
        Host host = Host.start();
        // On the first start the screen's own cache file is missing, and that is recorded.
        host.until("marked not found", () -> AudioCacheService.isNotFound(host.app, SCREEN_CACHE));

        // the file turns up later: it is not asked for again
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPath(url("kept.mp3"), "/sdcard/kept.mp3");
        old.setDownloaded(url("kept.mp3"), true);
        old.setStatus(url("kept.mp3"), CacheItem.Status.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput(SCREEN_CACHE, Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        host.restart();
        assertTrue(host.app.getFileStreamPath(SCREEN_CACHE).exists());
        // Its items were not merged, because the mark stops the file from being read.
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isLoaded(url("kept.mp3")));

        // with the mark cleared, its items join "audio_cache.dat" and the file goes
        host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        host.restart();
        host.until("merged", () -> !host.app.getFileStreamPath(SCREEN_CACHE).exists());
        AudioCacheMap merged = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(merged.isCached(url("kept.mp3")));
        assertEquals("/sdcard/kept.mp3", merged.getPath(url("kept.mp3")));
        // Once merged and deleted, the file is marked not found again.
        assertTrue(AudioCacheService.isNotFound(host.app, SCREEN_CACHE));
    }
}
