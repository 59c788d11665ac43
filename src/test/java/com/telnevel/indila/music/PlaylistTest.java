/*
 * Checks how the screen, Audio617857_PlaylistManager and Playlist save, load, expand, share and
 * step through tracks. Integration tests start Host online, offline or over a playlist file
 * written with a chosen age. They read the outcome through the manager's readStatus, and for loads
 * also through the manager's local broadcasts. save() writes the file normally, then rewrites its
 * timestamp to fake the age. Unit tests drive Playlist.advance and moveToPrevious across repeat
 * and shuffle modes, and compare isSameAs with equals.
 */
package com.telnevel.indila.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio617857_playlist.json";
    private static final String ID = "Audio617857/playlist_0";
    /**
     * Milliseconds in a day, used both as the load's maximum age and to age saved files.
     */
    private static final long DAY = 86400000L;
    private static final List<String> SHIPPED = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone");
    private Host host;

    @Test
    public void onlineTheManagerExpandsAndSavesAndRefreshAndOnStopDoItAgain() {
        host = Host.start();
        host.until("saved", () -> status() == PlaylistStatus.SAVED);
        assertEquals(SHIPPED, titles());
        File file = host.app.getFileStreamPath(FILE);
        long saved = timestamp(file);

        MenuItem refresh = shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        // While a refresh runs, its menu item shows an expanded action view. The test waits for it
        // to collapse and for a new save with a later timestamp.
        assertTrue(refresh.isActionViewExpanded());
        host.until("progress cleared, saved", () -> !refresh.isActionViewExpanded() && status() == PlaylistStatus.SAVED);
        assertTrue(timestamp(file) > saved);

        // Deleting the file and stopping the screen shows the playlist is saved again on stop.
        assertTrue(file.delete());
        host.controller.pause().stop();
        host.until("saved on stop", file::exists);
    }

    @Test
    public void offlineTheListIsBuiltAtOnceWithoutTheManager() {
        host = Host.start(() -> shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null));
        assertEquals(SHIPPED, titles());
        // Offline, the manager is not involved, so its status stays UNKNOWN and no refresh item is
        // offered.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertNull(shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aSavedPlaylistYoungerThanADayIsShownSharedAndPlayedFromARow() {
        // A file aged zero is fresh, so its two tracks replace the shipped ones. Row 0 is current
        // with the stopped marker and row 1 shows none.
        host = Host.start(() -> save(sample(), 0));
        host.until("loaded", () -> titles().equals(Arrays.asList("Song", "Other")));
        assertEquals(Arrays.asList(R.drawable.row_marker_stopped, 0), Arrays.asList(marker(0), marker(1)));

        // share from the menu (the current track) and from the second row's context menu
        shadowOf(host.activity).clickMenuItem(R.id.share);
        // Album, artist and year follow the title in parentheses, and Other has only its artist.
        assertEquals("Listening to Song (Live, Ann, 1999)", sharedText());
        host.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Other (Ann)", sharedText());

        // a tap plays the row; the marker follows
        host.rows().get(1).performClick();
        // until is needed because playback goes through the service before the markers change.
        host.until("row 1 playing, row 0 unmarked", () -> marker(1) == R.drawable.row_marker_playing && marker(0) == 0);
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAndSaved() {
        // A file two days old exceeds the maximum age, so the list is rebuilt from resources. It
        // is saved with a timestamp less than a day before now.
        host = Host.start(() -> save(sample(), 2 * DAY));
        host.until("expanded, saved", () -> status() == PlaylistStatus.SAVED && titles().equals(SHIPPED));
        assertTrue(System.currentTimeMillis() - timestamp(host.app.getFileStreamPath(FILE)) < DAY);
    }

    @Test
    public void managerLoadReportsEachFileStatusAndCancel() throws Exception {
        host = Host.start();
        host.until("saved", () -> status() == PlaylistStatus.SAVED);
        // Stopping the screen triggers its own save, and pump lets that finish before the receiver
        // starts recording.
        host.controller.pause().stop();
        host.pump();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR")) {
            filter.addAction("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so only the last
                // segment, such as PLAYLIST_LOADED, is kept.
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        try {
            Playlist sample = sample();
            // One hour old is under the one-day maximum, so the load succeeds and the status reads
            // FRESH.
            save(sample, 3600000L);
            assertEquals("PLAYLIST_LOADED FRESH", load(heard));
            // the one saved: tracks, order, current track, modes, state
            Playlist loaded = Audio617857_PlaylistManager.getCurrentPlaylist();
            assertEquals(sample, loaded);
            // equals alone is not relied on for the rest: shuffled order, index, modes and player
            // state are each checked directly.
            assertEquals(Arrays.asList(sample.items.get(1), sample.items.get(0)), loaded.shuffledItems);
            assertEquals(Arrays.asList(0, RepeatMode.ONE_TRACK, ShuffleMode.SHUFFLE, AudioService.State.Paused),
                    Arrays.asList(loaded.getCurrentIndex(), loaded.repeatMode, loaded.shuffleMode, loaded.playerState));

            // One day and one minute old is past the maximum, so the file is refused as STALE.
            save(sample, DAY + 60000L);
            assertEquals("PLAYLIST_NOT_LOADED STALE", load(heard));
            assertTrue(host.app.getFileStreamPath(FILE).delete());
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(heard));
            // Truncated JSON gives ERROR_LOADING, not NOT_FOUND.
            write("{\"timestamp\": 1, \"items\": [");
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(heard));

            // a cancelled manager reports the load and the expansion that follow as cancelled
            host.app.startService(new Intent(Audio617857_PlaylistManager.ACTION_CANCEL).setClass(host.app, Audio617857_PlaylistManager.class));
            assertEquals("ERROR CANCELLED_LOADING", load(heard));
            // An expand sent without resource extras is still reported as a cancelled expansion.
            host.app.startService(new Intent(Audio617857_PlaylistManager.ACTION_EXPAND).setClass(host.app, Audio617857_PlaylistManager.class));
            host.until("cancelled expand", () -> status() == PlaylistStatus.CANCELLED_EXPANDING);
        } finally {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void advanceAndMoveToPreviousFollowRepeatAndShuffleModes() {
        Playlist p = playlist(ID, "a", "b", "c");
        // OFF: from no track to the first; stops at both ends
        assertIndex(0, p.advance(AdvanceReason.MANUAL), p);
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        // At the last index, TRACK_END returns false, so the || also calls MANUAL. Both fail and
        // the index stays 2.
        assertFalse(p.advance(AdvanceReason.TRACK_END) || p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a track's end keeps the track; a manual move goes on and wraps
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertIndex(2, p.advance(AdvanceReason.TRACK_END), p);
        // From 2, a manual move wraps to 0 and the previous move wraps back to 2.
        assertIndex(0, p.advance(AdvanceReason.MANUAL), p);
        assertIndex(2, p.moveToPrevious(), p);
        // ALL_TRACKS: wraps both ways
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertIndex(0, p.advance(AdvanceReason.TRACK_END), p);
        assertIndex(2, p.moveToPrevious(), p);
        // SHUFFLE: the shuffled order c, a, b
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Indexes stay in item order while moves follow the shuffle: from c at 2, TRACK_END goes
        // to a at 0, then b at 1, then c at 2.
        p.shuffledItems = new ArrayList<>(Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1)));
        assertIndex(0, p.advance(AdvanceReason.TRACK_END), p);
        assertIndex(1, p.advance(AdvanceReason.MANUAL), p);
        assertIndex(2, p.advance(AdvanceReason.MANUAL), p);
        p.repeatMode = RepeatMode.OFF;
        // Repeat is off and c heads the shuffled order, so there is no previous. b at 1 ends the
        // shuffle, so there is no next, and its previous is a at 0.
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(1);
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertIndex(0, p.moveToPrevious(), p);
    }

    @Test
    public void isSameAsMatchesTheIdWhileEqualsAlsoNeedsTheTracks() {
        Playlist a = playlist(ID, "x", "y");
        Playlist b = playlist(ID, "x", "y");
        b.setCurrentIndex(1);
        b.playerState = AudioService.State.Playing;
        // Different current indexes and player states do not stop two playlists with the same id
        // and tracks from being equal.
        assertTrue(a.isSameAs(b) && a.equals(b));
        Playlist fewer = playlist(ID, "x");
        assertTrue(a.isSameAs(fewer) && !a.equals(fewer));
        Playlist other = playlist("other", "x", "y");
        assertFalse(a.isSameAs(other) || a.equals(other));
        // once the memo is cleared, equals sees the tracks as they are now
        fewer.items.add(b.items.get(1));
        // After the clear, fewer holds the same two tracks as a, so they compare equal.
        Playlist.clearCache();
        assertTrue(a.equals(fewer));
    }

    private static void assertIndex(int expected, boolean moved, Playlist p) {
        // Passes only when the move returned true and landed on the expected index.
        assertTrue(moved && expected == p.getCurrentIndex());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist p = new Playlist();
        p.playlistId = id;
        for (String title : titles) {
            // Each track is an asset whose URL is its title plus .wav, with no description.
            p.items.add(new AudioItem(title + ".wav", title, null, AudioItem.SourceType.ASSET));
        }
        return p;
    }

    /** Song (Live, Ann, 1999), current and paused, and Other (Ann). */
    private static Playlist sample() {
        Playlist p = playlist(ID, "Song", "Other");
        AudioItem song = p.items.get(0), other = p.items.get(1);
        song.url = "tone_a.wav";
        other.url = "tone_b.wav";
        song.album = "Live";
        song.artist = other.artist = "Ann";
        song.year = "1999";
        p.setCurrentIndex(0);
        p.playerState = AudioService.State.Paused;
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // This shuffled order is checked again after the load.
        p.shuffledItems = new ArrayList<>(Arrays.asList(other, song));
        return p;
    }

    /** Saves the playlist as if ageMillis ago. */
    private static void save(Playlist playlist, long ageMillis) {
        try {
            Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
            file.save(app(), FILE);
            // Rewrites the file as the playlist's JSON with its timestamp moved back by ageMillis
            // from the time the save recorded.
            write(playlist.toJson().put("timestamp", file.timestamp - ageMillis).toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void write(String text) throws Exception {
        Files.write(app().getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static long timestamp(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** LOAD (max age one day): the broadcast heard and the status read back. */
    private String load(List<String> heard) {
        // Only the first broadcast after this point is taken as the manager's answer to this load.
        int before = heard.size();
        Intent intent = Audio617857_PlaylistManager.createLoadIntent(host.app, FILE);
        intent.putExtra(Audio617857_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY);
        host.app.startService(intent);
        host.until("the manager's answer", () -> heard.size() > before);
        return heard.get(before) + " " + status();
    }

    private PlaylistStatus status() {
        return Audio617857_PlaylistManager.readStatus(host.app);
    }

    private String sharedText() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The row's current-track marker drawable, 0 when hidden. */
    private int marker(int row) {
        ImageView marker = host.rows().get(row).findViewById(R.id.row_current_marker);
        // A hidden marker counts as 0, and a visible one as the resource its drawable was created
        // from.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (View row : host.rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
