/*
 * Tests the track-info dialog for playlist tracks. Packaged assets show metadata registered with
 * Robolectric's metadata retriever, or else the playlist's title and description. A live stream
 * shows status figures read from a local HTTP server's page, and an unusable page marks the stream
 * so it is not requested again. Other tests cover cancelling the progress dialog and recreating
 * the screen. The fields hold the server, its request count, the page it serves and a latch that
 * can hold answers back, and stopServer releases that latch before stopping the server.
 */
package com.telnevel.indila.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog texts are expected with the system line separator between lines.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Counts requests to the status page, from the server's thread.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile String page = "";
    /**
     * Holds answers back until counted down, but only for a server started with waitForAnswer.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Releasing the latch first lets a handler still blocked in await return.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTracksShowTheirMetadataOrElseThePlaylistText() throws IOException {
        Host host = Host.start();
        host.until("the playlist", () -> host.rows().size() == 3);
        // the asset data source is told apart by its start offset in the packaged assets
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // tone_a.wav gets the key "asset@" plus its offset, so the metadata below belongs to that
        // asset only.
        String source = "asset@" + host.app.getAssets().openFd("tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Aubade");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daybreak");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");

        Dialog dialog = trackInfo(host, 0);
        assertEquals("Aubade", text(dialog, R.id.title_text));
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("Daybreak", text(dialog, R.id.album_text));
        assertEquals("2014", text(dialog, R.id.year_text));
        // The description still comes from the playlist even when the file has metadata.
        assertEquals("A high tone, one second long", text(dialog, R.id.description_text));
        close(host, dialog);

        // no metadata in the file
        dialog = trackInfo(host, 1);
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("A middle tone, one second long", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_text) || shown(dialog, R.id.album_text)
                || shown(dialog, R.id.year_text) || shown(dialog, R.id.shoutcast_text));
        close(host, dialog);

        // an asset the app does not ship
        showPlaylist(host, "missing.wav", "asset");
        dialog = trackInfo(host, 0);
        assertEquals("Extra Track", text(dialog, R.id.title_text));
        assertEquals("Added by the test", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_text) || shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void theScreenRecreatedWhileReadingAnAssetReadsItBeforeItsPlaylistIsBack() {
        Host host = Host.start();
        host.until("the playlist", () -> host.rows().size() == 3);
        host.pick(1, R.string.audio_context_menu_track_info);
        // host.activity must point at the new instance, since the old one is gone after recreate.
        host.activity = host.controller.recreate().get();
        // the framework restores the shown progress dialog here, before the playlist is back;
        // Robolectric's activity does not, so the test shows it again as the restore does
        host.activity.showDialog(3);
        host.until("the track info", () -> host.activity.showingTrackInfo);
        // The dialog still shows row 1's title, so the read started before recreation finished
        // after it.
        assertEquals("Evening Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsServerStatusAndABadPageIsNotAskedAgain() throws IOException {
        Host host = Host.start();
        host.until("the playlist", () -> host.rows().size() == 3);
        String url = startServer(false);
        showPlaylist(host, url, "stream");
        // Comma-separated figures in the body: 12 and 9 fill current listeners, 40 peak, 100 max
        // and 128 bitrate, and the song title is everything after the sixth comma, its own comma
        // kept.
        page = "<html><body>12,1,40,100,9,128,Song One, Part Two</body></html>";

        Dialog dialog = trackInfo(host, 0);
        // The title line is the playlist title, a blank line, then the song from the page.
        assertEquals("Extra Track" + NL + NL + "Song One, Part Two", text(dialog, R.id.title_text));
        assertEquals(host.app.getString(R.string.metadata_status_online) + NL
                + host.app.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + host.app.getString(R.string.metadata_peak_listeners, 40) + NL
                + host.app.getString(R.string.metadata_max_listeners, 100) + NL
                + host.app.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        close(host, dialog);

        // a page without the seven fields: plain title, and the stream is not asked again
        page = "<html><body>12,1,40,busy</body></html>";
        for (int i = 0; i < 2; i++) {
            dialog = trackInfo(host, 0);
            assertEquals("Extra Track", text(dialog, R.id.title_text));
            assertFalse(shown(dialog, R.id.shoutcast_text));
            assertEquals("Added by the test", text(dialog, R.id.description_text));
            close(host, dialog);
        }
        // Two hits: one for the good page, one for the first bad read; the second open after it
        // asked nothing.
        assertEquals(2, hits.get());
        // The stream's URL is remembered as the bad one.
        assertEquals(url, host.activity.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws IOException {
        Host host = Host.start();
        host.until("the playlist", () -> host.rows().size() == 3);
        // This server holds its answer until the latch is counted down.
        showPlaylist(host, startServer(true), "stream");
        page = "not a status page";

        host.contextMenu(0, R.string.audio_context_menu_track_info);
        // The request has reached the server, whose handler is now blocked.
        host.until("the request", () -> hits.get() == 1);
        // The task is captured before cancelling, so it can still be checked after the activity's
        // field changes.
        TrackInfoLoader<?, ?> task = host.activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The answer is released only after the cancel, so it arrives at a cancelled task.
        answer.countDown();
        host.until("the task to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(host.activity.showingTrackInfo);
        // an answer arriving after the cancel does not mark the stream as bad
        assertNull(host.activity.lastBadHtml);
    }

    /** A local status server; its 7.html answers the current page (after the test allows it). */
    private String startServer(boolean waitForAnswer) throws IOException {
        // Port 0 picks a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix; only this one exists, so the hit count shows
        // the app asks /7.html on the stream's server.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            if (waitForAnswer) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The track URL's path is /stream, which has no handler of its own.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Puts a one-track playlist in the screen as the playlist manager does after expanding. */
    private static void showPlaylist(Host host, String url, String type) {
        // Parallel one-element arrays give the URL, title, description and source type, "asset" or
        // "stream".
        Playlist playlist = new Playlist.PlaylistExpander("info", "Info").setTracks(new String[]{url},
                new String[]{"Extra Track"}, new String[]{"Added by the test"}, new String[]{type}).build();
        Audio617857_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio617857_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        // A single row shows the screen took up the new playlist.
        host.until("the new playlist", () -> host.rows().size() == 1);
    }

    private static Dialog trackInfo(Host host, int row) {
        host.contextMenu(row, R.string.audio_context_menu_track_info);
        host.until("the track info", () -> host.activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Host host, Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(host.activity.showingTrackInfo);
        // the framework prepares a shown dialog each time, Robolectric only when it creates one
        host.activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view fails here instead of returning whatever text it still holds.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
