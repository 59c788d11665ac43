/*
 * Drives the music screen and its AudioService end to end under Robolectric, through Host, which
 * creates the services, hands them their started intents and runs the main looper. Each test
 * starts from offline(), which clears the active network before the screen opens and waits for the
 * three shipped rows. The tests then act through row clicks, button taps and options-menu items,
 * and check both the visible controls and the service's own state. The clock moves only through
 * Host.advance, so a track of Host.TRACK_MILLIS (3000 ms) ends when endTrack moves the looper past
 * that length. Some tests replace ShadowMediaPlayer's media info provider to schedule errors or to
 * record the data sources handed to the player.
 */
package com.telnevel.indila.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void tapPlaysTheRowAndPauseResumeSeekAndMenuStopDriveTheControls() {
        // The service plays Evening Tone from row 1, and the controls switch from play to pause.
        Host host = offline();
        playRow(host, 1);
        assertEquals("Evening Tone", host.text(R.id.track_title));
        // The total comes from the 3000 ms duration that Host gives every data source, shown as
        // minutes and seconds.
        assertEquals("0:03", host.text(R.id.time_total));
        assertTrue(shows(host, R.id.pause));
        assertFalse(shows(host, R.id.play));
        assertEquals(View.VISIBLE, marker(host, 1));
        assertEquals(View.INVISIBLE, marker(host, 0));
        SeekBar bar = host.activity.findViewById(R.id.seekbar);
        host.advance(1500);
        // The check accepts any progress from 1000 ms up to, but not including, 1500 ms, so the
        // bar may trail the clock by up to half a second. The elapsed 1500 ms shows as 0:01, so
        // partial seconds are dropped.
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 1500);
        assertEquals("0:01", host.text(R.id.time_current));

        tap(host, R.id.pause);
        assertTrue(shows(host, R.id.play));
        // The position is recorded here so the next steps can show that it does not move while
        // paused.
        int pausedAt = service(host).getPosition();
        View time = host.activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, service(host).getPosition());

        tap(host, R.id.play);
        assertTrue(shows(host, R.id.pause));
        host.advance(500);
        int resumedAt = service(host).getPosition();
        // After resuming, 500 ms of clock must move the position at least 500 ms past the pause
        // point and less than 1000 ms past it.
        assertTrue(resumedAt >= pausedAt + 500 && resumedAt < pausedAt + 1000);
        assertEquals("Evening Tone", host.text(R.id.track_title));

        // Calling the bar's listener with fromUser true acts as a drag to 2500 ms, and pump lets
        // the seek reach the service. The label then shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.pump();
        assertEquals(2500, service(host).getPosition());
        assertEquals("0:02", host.text(R.id.time_current));

        // Stop from the menu clears the title, shows play, and resets the bar and the time to
        // zero.
        menu(host, R.id.stop);
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(shows(host, R.id.play));
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void prevAndNextMoveOnlyTheCurrentRowIdleAndChangeTheTrackWhilePlaying() {
        Host host = offline();
        // Next and prev while stopped only move the current-row marker. The first next goes from
        // no track to row 0 and the second to row 1. The state stays Stopped and no title is
        // shown.
        tap(host, R.id.next);
        tap(host, R.id.next);
        assertEquals(View.VISIBLE, marker(host, 1));
        tap(host, R.id.prev);
        assertEquals(View.VISIBLE, marker(host, 0));
        assertEquals(View.INVISIBLE, marker(host, 1));
        assertEquals(AudioService.State.Stopped, service(host).getState());
        assertEquals("No track", host.text(R.id.track_title));

        playRow(host, 0);
        tap(host, R.id.next);
        // While playing, next and prev change the track, and until waits because the switch takes
        // several looper turns.
        host.until("next track", () -> service(host).isPlaying() && host.text(R.id.track_title).equals("Evening Tone"));
        tap(host, R.id.prev);
        host.until("previous track", () -> service(host).isPlaying() && host.text(R.id.track_title).equals("Morning Tone"));
        // before the first track with repeat off: stays
        tap(host, R.id.prev);
        assertTrue(service(host).isPlaying());
        // Playback goes on and the index stays 0.
        assertEquals(0, service(host).getPlaylist().getCurrentIndex());
    }

    @Test
    public void atTrackEndOffStopsAfterTheLastAllTracksWrapsOneTrackRepeats() {
        Host host = offline();
        // With repeat off, the end of row 1 moves on to Night Tone. The end of that last track
        // stops playback, and the playlist records Stopped.
        playRow(host, 1);
        endTrack(host);
        assertEquals("Night Tone", host.text(R.id.track_title));
        assertTrue(service(host).isPlaying());
        endTrack(host);
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(shows(host, R.id.play));
        assertEquals(AudioService.State.Stopped, service(host).getPlaylist().playerState);

        // With repeat all, the end of the last row wraps to Morning Tone at row 0.
        menu(host, R.id.repeat_mode_all);
        playRow(host, 2);
        endTrack(host);
        assertEquals("Morning Tone", host.text(R.id.track_title));
        assertTrue(service(host).isPlaying());

        menu(host, R.id.repeat_mode_single);
        // With repeat single, the track restarts. endTrack moved the clock 3100 ms, so a position
        // under 1000 ms shows playback began again from the start.
        endTrack(host);
        assertEquals("Morning Tone", host.text(R.id.track_title));
        assertEquals(0, service(host).getPlaylist().getCurrentIndex());
        assertTrue(service(host).isPlaying() && service(host).getPosition() < 1000);
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
        Host host = offline();
        // Turning shuffle on fills shuffledItems, and its titles are captured as the expected play
        // order.
        menu(host, R.id.shuffle_mode_on);
        Playlist list = service(host).getPlaylist();
        List<String> order = new ArrayList<>();
        for (AudioItem item : list.shuffledItems) {
            order.add(item.title);
        }
        // indexOf maps the first shuffled item back to its row in the unshuffled items, so
        // playback starts at the head of the shuffled order.
        playRow(host, list.items.indexOf(list.shuffledItems.get(0)));
        List<String> heard = new ArrayList<>();
        // With repeat off, the loop ends when playback stops after the last shuffled item.
        // Matching the captured order then shows each track played once.
        while (service(host).isPlaying()) {
            heard.add(host.text(R.id.track_title));
            endTrack(host);
        }
        assertEquals(order, heard);
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedOrFailsShowsTheErrorAndLeavesTheControlsIdle() {
        Host host = offline();
        // The URL points to a file that cannot be opened. The row is clicked directly, not through
        // playRow, because that would wait for playback that never starts.
        service(host).getPlaylist().items.get(1).url = "missing.wav";
        host.rows().get(1).performClick();
        host.pump();
        assertIdleWith(host, "Unable to play Evening Tone");

        // Every data source now reports an error 500 ms in. The track starts, then fails once the
        // clock passes 600 ms.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        playRow(host, 0);
        host.advance(600);
        assertIdleWith(host, "Unable to play Morning Tone");
    }

    @Test
    public void aRemoteTrackPlaysFromItsCachedFileElseStreamsFromItsUrl() throws Exception {
        Host host = offline();
        List<DataSource> sources = new ArrayList<>();
        // Each data source handed to MediaPlayer is recorded so the test can check which one
        // played last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        });
        String url = "https://media.example/song.mp3";
        AudioItem item = service(host).getPlaylist().items.get(2);
        // A FILE item with a remote URL and no cache entry is streamed from the URL itself.
        item.url = url;
        item.sourceType = AudioItem.SourceType.FILE;
        playRow(host, 2);
        assertTrue(service(host).isStreaming());
        assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));

        // A cache entry marked downloaded and pointing at an existing file makes the next play use
        // that file's path instead of streaming.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertNotNull(cache);
        File file = new File(host.app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.setPath(url, file.getPath());
        cache.setDownloaded(url, true);
        menu(host, R.id.stop);
        playRow(host, 2);
        assertFalse(service(host).isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        // a cache entry whose file is gone streams again
        assertTrue(file.delete());
        menu(host, R.id.stop);
        playRow(host, 2);
        assertTrue(service(host).isStreaming());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsOrExpandsItThroughTheManagerThenPlays() throws Exception {
        Host host = offline();
        Resources res = host.app.getResources();
        // A playlist "other" is built from the shipped resource arrays and saved to the file that
        // the manager's load intent reads.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").setTracks(
                res.getStringArray(R.array.Audio617857_track_files), res.getStringArray(R.array.Audio617857_track_titles),
                res.getStringArray(R.array.Audio617857_track_descriptions), res.getStringArray(R.array.Audio617857_track_types))
                .build();
        new Playlist.PlaylistFile(other).save(host.app, "Audio617857_playlist.json");

        // The play intent names a playlist the service does not hold, with track index 2 and a
        // PendingIntent that makes the manager load the saved file. The service plays once that
        // playlist is loaded.
        Intent play = new Intent("com.telnevel.indila.music.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.telnevel.indila.music.extra.TRACK_INDEX", 2);
        play.putExtra("com.telnevel.indila.music.extra.PLAYLIST_ID", "other");
        Intent load = Audio617857_PlaylistManager.createLoadIntent(host.app, "Audio617857_playlist.json");
        play.putExtra("com.telnevel.indila.music.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.until("the loaded playlist plays", () -> service(host).isPlaying());
        assertEquals("other", service(host).getPlaylist().playlistId);
        assertEquals("Night Tone", service(host).getCurrentItem().title);
        assertEquals(2, service(host).getPlaylist().getCurrentIndex());

        // a playlist the manager expands from the resources is played once expanded (no screen
        // open to hand it over)
        host.controller.pause().stop();
        // An empty playlist "more" is set as the manager's current one. The expand intent carries
        // the resource arrays it is built from, and the same play intent is reused with the new
        // id.
        Playlist bare = new Playlist();
        bare.playlistId = "more";
        Audio617857_PlaylistManager.setCurrentPlaylist(bare);
        Intent expand = new Intent(Audio617857_PlaylistManager.ACTION_EXPAND, null, host.app, Audio617857_PlaylistManager.class)
                .putExtra(Audio617857_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio617857_track_files)
                .putExtra(Audio617857_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio617857_track_titles)
                .putExtra(Audio617857_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio617857_track_descriptions)
                .putExtra(Audio617857_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio617857_track_types);
        play.putExtra("com.telnevel.indila.music.extra.PLAYLIST_ID", "more");
        play.putExtra("com.telnevel.indila.music.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 2, expand, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.until("the expanded playlist", () -> "more".equals(service(host).getPlaylist().playlistId));
        // After expansion the list holds the three shipped tracks, and index 2 gives Night Tone.
        assertEquals(3, service(host).getPlaylist().size());
        assertEquals("Night Tone", service(host).getCurrentItem().title);
    }

    @Test
    public void modesChosenByIndicatorAndMenuSurviveARestart() {
        Host host = offline();
        // Tapping the repeat indicator from off selects single-track repeat, as the menu check
        // after restart shows.
        tap(host, R.id.indicator_repeat);
        menu(host, R.id.shuffle_mode_on);
        host.restart();
        Menu menu = shadowOf(host.activity).getOptionsMenu();
        // onPrepareOptionsMenu is called so the checked items reflect the modes the restarted
        // screen reads back.
        host.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // and they apply to what plays
        playRow(host, 0);
        // Single-track repeat still applies, so the end of Morning Tone plays it again.
        endTrack(host);
        assertEquals("Morning Tone", host.text(R.id.track_title));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(host).getSavedShuffleMode());
    }

    /**
     * With no active network, the screen builds the list at once instead of waiting for the
     * playlist manager.
     */
    private static Host offline() {
        Host host = Host.start(() -> shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null));
        host.until("the playlist", () -> host.rows().size() == 3);
        return host;
    }

    /**
     * Host keeps one instance per service class, so state carries over between calls.
     */
    private static AudioService service(Host host) {
        return host.service(AudioService.class);
    }

    /**
     * Fails through until if playback has not begun within ten seconds.
     */
    private static void playRow(Host host, int row) {
        host.rows().get(row).performClick();
        host.until("playing", () -> service(host).isPlaying());
    }

    /**
     * Moves 100 ms past the track length so the player reports completion.
     */
    private static void endTrack(Host host) {
        host.advance(Host.TRACK_MILLIS + 100);
    }

    /**
     * pump runs any started intents and looper messages, so the assertions see their effects.
     */
    private static void tap(Host host, int id) {
        host.activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * The item is fetched from the options menu and passed to the activity's handler as a menu
     * selection would be.
     */
    private static void menu(Host host, int id) {
        host.activity.onOptionsItemSelected(shadowOf(host.activity).getOptionsMenu().findItem(id));
        host.pump();
    }

    private static boolean shows(Host host, int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int marker(Host host, int row) {
        return host.rows().get(row).findViewById(R.id.row_current_marker).getVisibility();
    }

    /**
     * Checks that the error message replaces the title and that the controls and service are back
     * to stopped.
     */
    private static void assertIdleWith(Host host, String title) {
        assertEquals(title, host.text(R.id.track_title));
        assertTrue(shows(host, R.id.play));
        assertFalse(shows(host, R.id.pause));
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(AudioService.State.Stopped, service(host).getState());
    }
}
