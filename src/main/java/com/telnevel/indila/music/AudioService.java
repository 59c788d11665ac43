/*
 * Plays a Playlist with one MediaPlayer, created anew for each track and released before the next.
 * A PLAY request for a playlist the service does not hold is stored and a load PendingIntent is
 * fired. The static onPlaylistLoaded and onPlaylistExpanded later reach the running instance and
 * post the playlist to the main thread. openTrack picks the source: an asset, a file cached in
 * audio_cache.dat, or the URL. prepareAsync then leads to onPrepared, which starts playback;
 * onCompletion advances the playlist and onError stops. Every state change goes through setState,
 * which mirrors the state onto the playlist and broadcasts it.
 */
package com.telnevel.indila.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telnevel.indila.music.Playlist.RepeatMode;
import com.telnevel.indila.music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with the framework's MediaPlayer. Driven by intents (start, play,
 * pause, stop, previous, next) and reports to the screen by local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Starts as Stopped. Preparing lasts from openTrack until onPrepared, and while Stopped no
     * player exists.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * These action strings are also returned by the get...Action methods, for callers that build
     * intents.
     */
    static final String ACTION_START = "com.telnevel.indila.music.audio.action.START";
    static final String ACTION_PLAY = "com.telnevel.indila.music.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.telnevel.indila.music.audio.action.PAUSE";
    static final String ACTION_STOP = "com.telnevel.indila.music.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.telnevel.indila.music.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.telnevel.indila.music.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.telnevel.indila.music.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.telnevel.indila.music.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telnevel.indila.music.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.telnevel.indila.music.broadcast.";
    private static final String EXTRA_PREFIX = "com.telnevel.indila.music.extra.";

    /** The cache the screen registers; a remote track downloaded into it plays from its file. */
    private static final String CACHE_NAME = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this service; it lets
     * the static hand-over methods reach the running service from any thread.
     */
    private static volatile AudioService instance;

    /** Which of the app's playlists the service holds; this app has one, so callers set 0. */
    int playlistIndex;

    /**
     * Bound to the main looper, so hand-overs run on the same thread as the intents and player
     * callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Callbacks compare their MediaPlayer with this field, so events from a player already
     * released are ignored.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private RepeatMode repeatMode = RepeatMode.OFF;

    // a PLAY request for a playlist not held yet: played once the manager hands that playlist over
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // A START without a track index does nothing.
            if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                startTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
            }
        } else if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlist != null && Equality.equal(playlist.playlistId, playlistId)) {
                startTrack(index);
            } else {
                // ask the playlist manager to load the playlist; onPlaylistLoaded plays it
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // With no load intent the request stays pending and is served by the next
                // hand-over of a playlist with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request; the stale id does no harm
                        // while autoPlay is false.
                        autoPlay = false;
                    }
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE that arrives while the track is still Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // The reason tells the playlist that this is a user skip; onCompletion passes
            // TRACK_END instead.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    /** Tells a running service about a playlist the manager loaded (any thread). */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Tells a running service about a playlist the manager re-expanded (any thread). */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        // The instance is read once into a local, so an onDestroy on another thread cannot null it
        // between the check and the post.
        final AudioService service = instance;
        if (service != null && handed != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(handed);
                }
            });
        }
    }

    private void takePlaylist(Playlist handed) {
        // Only a playlist matching the pending request is taken, so loads of other playlists never
        // replace the one being played.
        if (autoPlay && Equality.equal(pendingPlaylistId, handed.playlistId)) {
            autoPlay = false;
            setPlaylist(handed);
            startTrack(pendingTrackIndex);
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist receives the current state for its row marker, and its repeat mode becomes the
     * service's own.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            repeatMode = playlist.repeatMode;
        }
    }

    /** False cancels a PLAY request still waiting for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public RepeatMode getSavedRepeatMode() {
        return repeatMode;
    }

    public ShuffleMode getSavedShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the URL when the title is null or empty, and gives "" when no track has
        // been opened.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** Milliseconds into the track, -1 when no track is loaded. */
    public int getPosition() {
        // The player is only asked while it is prepared, because its position is undefined in the
        // other states.
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** Idle with nothing loaded, so a track may be started. */
    public boolean isPrepared() {
        return state == State.Stopped;
    }

    /** The loaded track plays from its URL rather than an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded and ready (playing or paused). */
    public boolean hasMedia() {
        return state == State.Playing || state == State.Paused;
    }

    public void seekTo(int millis) {
        if (hasMedia()) {
            player.seekTo(millis);
            Intent intent = newBroadcast("POSITION_CHANGED");
            // Broadcasts the millisecond value that was asked for, as given, not the position the
            // player reports.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getStartAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Resumes the loaded track when it is the one asked for; otherwise opens that track. */
    private void startTrack(int index) {
        if (playlist == null) {
            return;
        }
        // A negative index is clamped to the first track.
        if (index < 0) {
            index = 0;
        }
        // Tracks match by normalized URL, so a rebuilt playlist holding the loaded track resumes
        // it instead of reloading. If the loaded track is playing or preparing, only the index is
        // updated; if it is paused at index 2, a START for 2 restarts it.
        if (state != State.Stopped && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        openTrack(index);
    }

    /** After prev/next moved the playlist: plays the new track, or only redraws the rows when idle. */
    private void changeTrack() {
        if (state == State.Stopped) {
            // The state is rebroadcast unchanged so the screen redraws its rows for the new
            // current index.
            setState(State.Stopped);
        } else {
            openTrack(playlist.getCurrentIndex());
        }
    }

    private void openTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the current player untouched.
        if (item == null) {
            return;
        }
        // The old player is released first. The index and currentItem are set before the data
        // source, so a failure's message names this track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // The screen gets the Preparing state, the title and the new index before prepareAsync
        // begins.
        setState(State.Preparing);
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        Intent changed = newBroadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isLocalAsset()) {
            String path = item.url;
            if (playlist.folder != null && playlist.folder.length() > 0) {
                // An asset's URL is relative to the playlist folder; for example, folder "music"
                // and URL "a.mp3" give "music/a.mp3".
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor can be closed as soon as setDataSource has returned.
                fd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
        // A cached copy is used only when the map is registered and marks the URL as kept offline;
        // if its file has gone, the URL is streamed instead.
        if (cache != null && cache.isCached(item.url)) {
            String path = cache.getPath(item.url);
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        player.setDataSource(item.url);
        streaming = true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced or stopped during preparation must not start.
        if (mp == player && state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            openTrack(playlist.getCurrentIndex());
        } else {
            // When the playlist cannot advance, playback stops and the now-playing text is
            // cleared.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    /** The current track cannot be played: back to idle, then the error text for the title. */
    private void fail() {
        String title = getTrackTitle();
        // The screen receives the Stopped state and the empty text before ERROR arrives.
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        // currentItem is kept, so getTrackTitle still returns the last track; startTrack reopens
        // it because the state is Stopped.
        releasePlayer();
        streaming = false;
        setState(State.Stopped);
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", "");
        broadcastManager.sendBroadcast(text);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, copies it to the playlist (the rows' marker) and tells the screen. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The broadcast is sent even when the state does not change, and changeTrack relies on
        // this.
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers' filters must include the default category to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
