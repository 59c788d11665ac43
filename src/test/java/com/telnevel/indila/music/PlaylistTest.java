package com.telnevel.indila.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevel.indila.music.Playlist.AdvanceReason;
import com.telnevel.indila.music.Playlist.RepeatMode;
import com.telnevel.indila.music.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio617857_playlist.json";
    private static final String ID = "Audio617857/playlist_0";
    private static final long DAY = 86400000L;
    private static final List<String> SHIPPED = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone");

    @Test
    public void onlineTheManagerExpandsSavesRefreshesAndOnStopSaves() throws Exception {
        Host host = Host.start();
        host.until("saved", () -> status(host) == PlaylistStatus.SAVED);
        assertEquals(SHIPPED, titles(host));
        File file = host.app.getFileStreamPath(FILE);
        long saved = timestamp(file);

        MenuItem refresh = shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.until("progress cleared, saved", () -> !refresh.isActionViewExpanded() && status(host) == PlaylistStatus.SAVED);
        assertTrue(timestamp(file) > saved);
        assertEquals(SHIPPED, titles(host));

        assertTrue(file.delete());
        host.controller.pause().stop();
        host.until("saved on stop", file::exists);
    }

    @Test
    public void offlineTheListIsBuiltAtOnceWithoutRefresh() {
        Host host = Host.start(() -> shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null));
        assertEquals(SHIPPED, titles(host));
        assertEquals(PlaylistStatus.UNKNOWN, status(host));
        assertNull(shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aSavedPlaylistYoungerThanADayIsShownSharedAndPlayedFromARow() {
        Host host = Host.start(() -> save(app(), sample(), 0));
        host.until("loaded", () -> titles(host).equals(Arrays.asList("Song", "Other")));
        assertEquals(R.drawable.row_marker_stopped, marker(host, 0));
        assertEquals(0, marker(host, 1));

        // share from the menu (the current track) and from the second row's context menu
        shadowOf(host.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Song (Live, Ann, 1999)", sharedText(host));
        host.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Other (Ann)", sharedText(host));

        // a tap plays the row, and the marker follows
        host.rows().get(1).performClick();
        host.until("row 1 playing", () -> marker(host, 1) == R.drawable.row_marker_playing);
        assertEquals(0, marker(host, 0));
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAndSaved() throws Exception {
        Host host = Host.start(() -> save(app(), sample(), 2 * DAY));
        host.until("saved", () -> status(host) == PlaylistStatus.SAVED && titles(host).equals(SHIPPED));
        assertTrue(System.currentTimeMillis() - timestamp(host.app.getFileStreamPath(FILE)) < DAY);
    }

    @Test
    public void managerLoadReportsEachFileStatusAndCancel() throws Exception {
        Host host = Host.start();
        host.until("saved", () -> status(host) == PlaylistStatus.SAVED);
        host.controller.pause().stop();
        host.pump();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio617857_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio617857_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio617857_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        Playlist sample = sample();
        save(host.app, sample, 3600000L);
        assertEquals("PLAYLIST_LOADED", load(host, heard));
        assertEquals(PlaylistStatus.FRESH, status(host));
        Playlist loaded = Audio617857_PlaylistManager.getCurrentPlaylist();
        assertEquals(sample, loaded);
        assertEquals(Arrays.asList(sample.items.get(1), sample.items.get(0)), loaded.shuffledItems);
        assertEquals("1999", loaded.items.get(0).year);
        assertEquals(0, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.State.Paused, loaded.playerState);

        save(host.app, sample, DAY + 60000L);
        assertEquals("PLAYLIST_NOT_LOADED", load(host, heard));
        assertEquals(PlaylistStatus.STALE, status(host));

        assertTrue(host.app.getFileStreamPath(FILE).delete());
        assertEquals("PLAYLIST_NOT_LOADED", load(host, heard));
        assertEquals(PlaylistStatus.NOT_FOUND, status(host));

        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED", load(host, heard));
        assertEquals(PlaylistStatus.ERROR_LOADING, status(host));

        host.app.startService(new Intent(Audio617857_PlaylistManager.ACTION_CANCEL, null, host.app,
                Audio617857_PlaylistManager.class));
        assertEquals("ERROR", load(host, heard));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(host));
        Intent expand = new Intent(Audio617857_PlaylistManager.ACTION_EXPAND, null, host.app,
                Audio617857_PlaylistManager.class);
        host.app.startService(expand);
        host.until("cancelled expand", () -> status(host) == PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void advanceAndMoveToPreviousFollowRepeatAndShuffleModes() {
        Playlist p = playlist(ID, "a", "b", "c");
        // OFF: from no track to the first, stops at both ends
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceReason.TRACK_END));
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a track's end keeps the track, a manual move goes on and wraps
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS: wraps both ways
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(AdvanceReason.TRACK_END));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        // SHUFFLE: the shuffled order c, a, b
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffledItems = new ArrayList<>(Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1)));
        assertTrue(p.advance(AdvanceReason.TRACK_END));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        assertFalse(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        // a new shuffle keeps every track once
        p.shuffle();
        assertEquals(3, p.shuffledItems.size());
        assertTrue(p.shuffledItems.containsAll(p.items));
    }

    @Test
    public void isSameAsMatchesTheIdWhileEqualsAlsoNeedsTheTracks() {
        Playlist a = playlist(ID, "x", "y");
        Playlist b = playlist(ID, "x", "y");
        b.setCurrentIndex(1);
        b.playerState = AudioService.State.Playing;
        b.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(a.isSameAs(b) && a.equals(b));
        Playlist fewer = playlist(ID, "x");
        assertTrue(a.isSameAs(fewer));
        assertFalse(a.equals(fewer));
        Playlist other = playlist("other", "x", "y");
        assertFalse(a.isSameAs(other) || a.equals(other));
        // once the memo is cleared, the comparison sees the tracks as they are now
        fewer.items.add(item("y"));
        Playlist.clearCache();
        assertTrue(a.equals(fewer));
    }

    private static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static AudioItem item(String title) {
        return new AudioItem(title.toLowerCase() + ".wav", title, null, AudioItem.SourceType.ASSET);
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist p = new Playlist();
        p.playlistId = id;
        for (String title : titles) {
            p.items.add(item(title));
        }
        return p;
    }

    /** Song (album Live, artist Ann, 1999) and Other (artist Ann); Song current and paused. */
    private static Playlist sample() {
        Playlist p = playlist(ID, "Song", "Other");
        AudioItem song = p.items.get(0);
        song.album = "Live";
        song.artist = "Ann";
        song.year = "1999";
        p.items.get(1).artist = "Ann";
        p.setCurrentIndex(0);
        p.playerState = AudioService.State.Paused;
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffledItems = new ArrayList<>(Arrays.asList(p.items.get(1), song));
        return p;
    }

    /** Saves the playlist as if ageMillis ago. */
    private static void save(Context context, Playlist playlist, long ageMillis) {
        try {
            new Playlist.PlaylistFile(playlist).save(context, FILE);
            File file = context.getFileStreamPath(FILE);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - ageMillis);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row's current-track marker drawable, 0 when hidden. */
    private static int marker(Host host, int row) {
        ImageView marker = host.rows().get(row).findViewById(R.id.row_current_marker);
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    private static long timestamp(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
    }

    /** Sends LOAD (max age one day) and returns the broadcast it answers with. */
    private static String load(Host host, List<String> heard) {
        int before = heard.size();
        Intent intent = Audio617857_PlaylistManager.createLoadIntent(host.app, FILE);
        intent.putExtra(Audio617857_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY);
        host.app.startService(intent);
        host.until("the manager's answer", () -> heard.size() > before);
        return heard.get(before);
    }

    private static PlaylistStatus status(Host host) {
        return Audio617857_PlaylistManager.readStatus(host.app);
    }

    private static String sharedText(Host host) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<String> titles(Host host) {
        List<String> titles = new ArrayList<>();
        for (View row : host.rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
