/*
 * Shows a playlist of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. onCreate either builds the playlist at once
 * from four resource arrays or asks the Audio617857_PlaylistManager service to load or expand a
 * saved JSON copy. That service answers with local broadcasts; PlaylistManagerReceiver turns each
 * answer into a new playlist, and syncServicePlaylist pushes it into the audio service. Player
 * state reaches the screen through AudioServiceReceiver broadcasts, refreshPlayerUi and a progress
 * runnable that fires once a second. Shuffle and repeat modes are stored in SharedPreferences and
 * copied onto both the activity's and the service's playlist. Services are bound and receivers
 * registered in onStart and released in onStop, and the two track-info dialogs keep their fields
 * across recreation through the saved instance state.
 */
package com.telnevel.indila.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevel.indila.music.Playlist.RepeatMode;
import com.telnevel.indila.music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Gets transport-button clicks through onClick, and row clicks and context-menu requests from
 * PlaylistAdapter; refreshPlaylistView hands this activity to the adapter for those roles. Context
 * menu actions come back through onContextItemSelected, keyed by the group numbers that onItemMenu
 * assigns.
 */
public class Audio617857 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /**
     * Shared by every instance; only isParentReachable consults it, asking whether "material" is
     * available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Position of this class within the activity_000_classes resource array, found once in
     * onCreate by comparing fully qualified names. It stays -1 when no entry matches, and it is
     * passed to ActivityNames.getTitle for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * The list the adapter shows. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and it becomes the service's own object when onServiceConnected finds
     * that both describe the same list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint for the transport buttons and time texts; applyThemeColors overwrites this and
     * secondaryColor during onCreate and again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, taken from the toolbar theme
     * with primaryColor as the fallback.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Set from the return value of bindService in onStart and again on connection, so it is
     * already true while a bind is still pending; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession pendingCacheService;

    private boolean retainingInstance;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call already made. onStart checks both so a pending connection is not bound twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private TextView titleView;
    /**
     * Last text written to the track title, kept even when the view is missing. It is saved in the
     * instance state and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches for the context menu. All four start true, and each one gates both the menu
     * entry in onItemMenu and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Request to start track 0 once the service and the playlist are both ready;
     * onServiceConnected or refreshPlaylistView consumes and clears it.
     */
    private boolean needsInitialPlay;
    /**
     * True when the playlist goes through the manager service instead of being built in place. It
     * governs saving in onStop and reloading in onRestart, and it survives recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position, held across the
     * permission dialogs, the system settings screen and the permission callback. A value of -1 in
     * either means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Contents of the track info dialog (id 2) and whether it is open. All of these are written to
     * the saved state so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL that isNewBadHtml compares against. A live item whose URL equals it skips the stream
     * query and shows empty stream info. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item that dialog 3 is fetching information for; non-null means a fetch is pending. It is
     * saved as a parcelable and restored in onCreate, where it also changes the maximum age of the
     * playlist load.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Background task behind dialog 3, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it with interruption.
     */
    TrackInfoLoader trackInfoTask;

    private int displayRotation = -1;

    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     * startProgressWhenReady records a spinner request made before that item existed, so menu
     * creation can start the spinner late.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Track position passed in the AutoPlayTrack extra. Whichever of onServiceConnected and
     * refreshPlaylistView first finds both a playlist and a service plays it once, then resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until setCurrentTimeText has looked up the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started afresh on each cache-service connection and cancelled in onStop; only the latest
     * reference is kept.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created together with the activity on the main thread, so posted runnables run on the UI
     * thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch value of -1 means no colour was found. The control bar then keeps its background,
     * and applyThemeColors treats a -1 accent as a request to take the tint from the toolbar
     * theme. Example: swatch colours (-1, X) leave the background alone but tint the controls with
     * X.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the activity_000_classes names; onCreate searches the same array to find
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isAvailable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617857_activity_title);

        // The controls sit in a ViewStub. Passing NO_ID tells the stub not to replace the id of
        // the inflated root view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport control is looked up and wired to onClick only when the layout provides
        // it, so a layout without a control simply lacks that action.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required, because later code dereferences it without checks.
        // setHasFixedSize lets the list skip measuring itself again when rows change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Builds the fully qualified name of each entry and compares it with this class's name.
        // Example: package "com.telnevel.indila.music" plus the entry "Audio617857" gives
        // "com.telnevel.indila.music.Audio617857", which matches and sets activityIndex to that
        // entry's position.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int count = activityClasses.length;
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0; i < count; i += 1) {
                String activityClass = prefix + activityClasses[i];
                if (className.equals(activityClass)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Becomes true when recreation interrupted a track-info fetch; together with
        // showingTrackInfo it decides the maximum playlist age requested below.
        boolean getTrackInfo = false;
        // Restores the dialog texts, the title text and the refresh-action flags saved by
        // onSaveInstanceState; the keys must match the ones written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitleText stores the text in statusText and also writes it into the title
            // view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, which means no track starts on its own.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        needsInitialPlay = false;

        // While the manager is already working, no second load is started. Its result arrives
        // later through PlaylistManagerReceiver, which onStart registers.
        boolean managerRunning = Audio617857_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning) {
            // manager is idle: either load the saved playlist or build it from the resources
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist can be refreshed, so the refresh action is kept in the
                // options menu.
                needRefreshAction = true;
                boolean loadNewPlaylist = true;
                if (showingTrackInfo || getTrackInfo) {
                    loadNewPlaylist = false;
                }
                long maxAgeMillis = 0;
                if (loadNewPlaylist) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // build the playlist from the resources synchronously
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The key and the FILE state identify this activity's playlist. The four resource
                // arrays are parallel: entry n of each one describes track n.
                playlistExpander.key = "Audio617857/playlist_0";
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.FILE;
                Resources resources = getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio617857_track_files),
                        resources.getStringArray(R.array.Audio617857_track_titles),
                        resources.getStringArray(R.array.Audio617857_track_descriptions),
                        resources.getStringArray(R.array.Audio617857_track_types));
                // The modes come from getShuffleMode and getRepeatMode, so saved preferences win
                // over anything in the resources.
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                playlist = playlistExpander.build();
                // Creates the adapter for the freshly built list and restores the saved scroll
                // position.
                refreshPlaylistView();
            }
        } else {
            // the manager is already loading or expanding; its result arrives via the broadcast receiver
            if (savedInstanceState == null) {
                // Only a fresh start computes these; after recreation the values restored above
                // are kept.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it through startProgressWhenReady while the
            // menu does not exist yet.
            if (Audio617857_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adContainer);

        // Records the current screen rotation once per creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A -1 accent makes applyThemeColors take its colours from the toolbar theme until a
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The binder carries a reference to the service object, and all code below null-checks
     * audioService before use. On connection the service's playlist is matched with the
     * activity's, and any requested first play is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Draws the player controls for the current service state first; if the service is
            // paused on this playlist, the time text starts blinking again.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }

            // update the player's playlist
            if (playlist != null && audioService != null) {
                // Three cases. A service with no tracks gets the activity's list. A service
                // holding the same list keeps its own object, which the activity and the adapter
                // then adopt so both read one live list. A service playing some other list is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Index 0 and auto-play off are written every time this activity hands the
                    // service a playlist.
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // keep the service's (live) playlist
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track wins over the initial-play request. Both are
                // cleared, so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // The indicators are redrawn last, because getShuffleMode and getRepeatMode may fall
            // back to the playlist or service that is now known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Makes sure the cache service has the shared cache file loaded, merges the activity's own
     * cache file into it, and then starts a CacheSyncTask to bring cache entries in line with the
     * files and the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            AudioCacheService cache = audioCacheService;
            String passedName = "audio_cache.dat";
            // Three cases for the shared file. If a differently named file is loaded, it is saved
            // before switching. If a cache is loaded without a name, it is switched with the flag
            // true. If nothing is loaded yet, the file is loaded for the first time.
            if (passedName.length() > 0) {
                if (cache.currentCache != null) {
                    if (!(passedName.equals(cache.cacheFileName))) {
                        if (cache.cacheFileName != null && cache.cacheFileName.length() > 0) {
                            // save and reload
                            AudioCacheService.saveCache(cache.cacheFileName, cache.currentCache);
                            cache.saveCache(cache.cacheFileName);
                            cache.switchCache(passedName, false);
                        } else {
                            // just reload
                            cache.switchCache(passedName, true);
                        }
                    }
                } else {
                    // first time load
                    cache.switchCache(passedName, false);
                }
            }

            // merge the activity's own cache file into the loaded cache
            String internalFile = "Audio617857_cache.dat";
            // The per-activity file is merged only when the cache service has not marked it as not
            // found and it is not the file already loaded; the loader is told to delete it after
            // merging.
            if (internalFile.length() > 0) {
                if (!AudioCacheService.isNotFound(cache, internalFile)) {
                    if (!(internalFile.equals(cache.cacheFileName))) {
                        Intent intent = new Intent(cache, AudioCacheLoader.class);
                        intent.putExtra("com.telnevel.indila.music.extra.FILENAME", internalFile);
                        intent.putExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE", true);
                        cache.startService(intent);
                    }
                }
            }
            // Each connection starts a new sync. The activity reference must be set before
            // execute, because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio617857.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheService = null;
        }
    };

    /**
     * Runs on the seek bar's message queue once a second and reschedules itself only while the
     * service reports playing. A pause ends the loop until refreshPlayerUi queues it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // check to make sure activity has not been destroyed
            if (audioService == null) {
                return;
            }
            // onStop clears seekBar, so a tick still pending after the stop ends here.
            if (seekBar == null) {
                return;
            }

            // A position of -1 means none is known; the bar receives that value and the text shows
            // 0:00.
            int curr = audioService.getPosition();
            if (curr != -1) {
                seekBar.setProgress(curr);
                setCurrentTimeText(TimeFormatter.format(curr));
            } else {
                seekBar.setProgress(curr);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Copies service broadcasts onto the player controls, but only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // don't update the activity state if the service is not playing the current playlist
                return;
            }
            if ("com.telnevel.indila.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telnevel.indila.music.extra.STATE");
                intent.getIntExtra("com.telnevel.indila.music.extra.PLAYER_TYPE", 0);
                // The state name must match a State constant exactly; valueOf throws for any other
                // text.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the new title and the pause button, stops the blink, and
                    // resets the position to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already reads no_track, so the
                    // placeholder text survives a stop.
                    case Stopped:
                        resetSeekBar();

                        // set play button state
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // set the track and total time
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: shows the play button and starts the current time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change, so the per-track play markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telnevel.indila.music.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is absent.
                if (seekBar != null) {
                    int currPos = intent.getIntExtra("com.telnevel.indila.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currPos);
                    setCurrentTimeText(TimeFormatter.format(currPos));
                }
            } else if ("com.telnevel.indila.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes no_track. A non-empty title that arrives while
                // the service is stopped is blanked, unless the screen already shows no_track.
                // Example: the service is stopped and the screen shows "Song A"; a broadcast of
                // "Song B" sets the title to "".
                String title = intent.getStringExtra("com.telnevel.indila.music.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            } else if ("com.telnevel.indila.music.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.telnevel.indila.music.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.telnevel.indila.music.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager service. A loaded or expanded playlist replaces the shown one, a
     * missing saved file triggers a full expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or one matching the current list, so the service can safely receive
                // the new list afterwards.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so the new playlist carries the user's
                // stored choices instead of those saved in the file.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistHolder = Audio617857_PlaylistManager.getCurrentPlaylist();
                if (playlistHolder != null) {
                    playlist = playlistHolder;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist carries the service's current track position into the
                    // new list before the adapter and the indicators are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager, which gets it
                    // from setCurrentPlaylist.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        // The service receives the new list only when it had none or was playing
                        // the old one, and its index is reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except the expanded list is not saved
                // here; the expand request already asks the manager to save afterwards.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistHolder = Audio617857_PlaylistManager.getCurrentPlaylist();
                if (playlistHolder != null) {
                    playlist = playlistHolder;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // Stops the refresh spinner whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field. It holds a PlaylistStatus
                // name, and valueOf throws for any other text.
                String statusText = intent.getStringExtra("com.telnevel.indila.music.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // clear the throbber
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telnevel.indila.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telnevel.indila.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // brings the given playlist into the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. Returns early, leaving the service untouched,
        // when the service is playing a list that is not the same as newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // When the activity's list is the service's list itself or equal to it, the index
                // work is skipped. Otherwise the new list must describe the same playlist, or the
                // method stops here.
                if (!(playlist == servicePlaylist || Equality.equal(servicePlaylist, playlist))) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // calculate the current track index in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if its item still matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first with equals and then by URL ignoring case. Example: the service
                    // plays "a.mp3", which sits at position 3 of the new list; if equals fails,
                    // the URL pass finds 3.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            // first search by equality
                            if (newPlaylist.items != null && item != null) {
                                for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                    AudioItem testItem = newPlaylist.items.get(n);
                                    if (item.equals(testItem)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // if failed, search by url
                            if (index == -1) {
                                String playUrl = item.url;
                                if (newPlaylist.items != null && playUrl != null) {
                                    for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                        String listUrl = newPlaylist.items.get(n).url;
                                        if (playUrl.equalsIgnoreCase(listUrl)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A position becomes the new list's current index only if the new list accepts
                    // it; a -1 from a failed search leaves the list's own index.
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's player state before the service switches to
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service had no list or the lists match; the service then always
            // gets newPlaylist with playlistIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Fills dialogs just before they appear. Dialog 2 copies the trackInfo fields into the
     * inflated view and hides each section (heading, divider, text) whose field is null or empty.
     * Dialog 3 starts the background fetch that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // The fields are applied only while showingTrackInfo is set and the view from
                // onCreateDialog exists; an empty title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, so it runs after
                            // the view has been laid out with the description text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Runs each time dialog 3 is about to appear, so every showing starts a new fetch.
            case 3: // getting track info
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    // Live streams are asked for listener data, and other items have their tags
                    // read from the asset or file. Each path stores its task in trackInfoTask so
                    // that cancelling dialog 3 can stop it.
                    if (item.sourceType.isLive()) {
                        // only ask for shoutcast data if there is no bad html
                        if (isNewBadHtml(item.url)) {
                            // The URL is not the remembered lastBadHtml, so the stream is queried;
                            // otherwise the dialog opens at once with empty stream info.
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoCallback callback = new InfoCallback(this, item);
                        if (item.isLocalAsset()) {
                            // read the metadata from an asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            // Assets are opened relative to the playlist folder. Example: folder
                            // "tracks" and URL "song.mp3" open "tracks/song.mp3"; with no folder
                            // the URL is used as it is.
                            trackInfoTask = assetTask;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd returns the asset as a file descriptor and throws
                                // IOException for a missing asset or one stored compressed in the
                                // package.
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the basic info is shown through a posted runnable, which runs
                                // after onPrepareDialog returns.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new InfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            // read the metadata from the track's url
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            // Items that are neither live nor assets have their tags read from the
                            // URL.
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to describe, the posted runnable removes dialog 3 and shows an
                    // error toast.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Posted by onPrepareDialog when dialog 3 is prepared without an item.
     */
    class NoItemRunnable implements Runnable {
        Audio617857 activity;

        NoItemRunnable(Audio617857 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the asset cannot be opened; shows whatever the playlist item itself holds.
     */
    class InfoFailedRunnable implements Runnable {
        Audio617857 activity;
        AudioItem item;

        InfoFailedRunnable(Audio617857 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // fall back to the information the playlist already has
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives tag data for items that are not live. onTrackInfo clears the fetch state, drops the
     * progress dialog and fills the fields, using the item title when the tag title is empty. It
     * then shows dialog 2 scrolled to the top.
     */
    class InfoCallback {
        Audio617857 activity;
        AudioItem item;

        public InfoCallback(Audio617857 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        void onTrackInfo(String title, String album, String artist, String year) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);

            activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            // Items that are not live have no stream block, and the description always comes from
            // the playlist item.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Stream variant: its results go through showTrackInfo, which posts the dialog change to the
     * handler.
     */
    class StreamInfoCallback extends InfoCallback {
        public StreamInfoCallback(Audio617857 activity, AudioItem item) {
            super(activity, item);
        }

        void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * A null info, or the StreamInfo.empty() object (compared by identity), shows only the item
     * title. Otherwise the stream name follows the title after a blank line, and the stream block
     * lists online status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getName().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
            } else {
                trackInfoTitle = item.title;
            }
            // Example: stream info with a non-zero online status and the name "Radio" gives the
            // title, a blank line and "Radio", plus a five-line block that starts with the online
            // text.
            trackInfoShoutcast = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once but does the dialog work on the handler: it drops progress
     * dialog 3, fills the fields, resets the scroll, marks the dialog as showing and opens dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // clear the active task before showing the info dialog
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3, rather than dismissing it, makes the next fetch build a
                    // fresh progress dialog through onCreateDialog.
                    removeDialog(3);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, so that
     * live item shows empty stream info without a query.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Share becomes a permanent toolbar action when it is visible and is removed otherwise. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only here, so later show and hide calls reach the item only when
        // refresh is offered.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio states are recomputed from the stored modes every time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts at the off entry, so an unexpected mode still checks one item.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result records whether this method handled the item; while it stays false, the selection
        // also goes to the superclass.
        boolean result = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Saving the scroll first lets refreshPlaylistView bring the list back to the same
                // row once the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                result = true;

                // track action
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Order of preference for the share text: the service's current media title (plus
                // the stream URL for stream items), then the current item of the activity's list,
                // then the activity title. Example: title "Song" on a stream gives the
                // listening_to text for "Song", a space and the stream URL.
                String nowPlaying = "";
                if (audioService != null && audioService.hasMedia()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isStreamItem()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the current item of the activity's own list is
                    // described through getNowPlayingText.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                // If nothing was found at all, the text names the activity through activityIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;

            // Stops playback by sending the service its stop action as a command, rather than
            // calling the service directly.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle menu entries call setShuffleMode without a toast and leave result false.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "Title (Album, Artist, Year)", leaving out missing parts, and leaves out the brackets
     * when all three are missing. Stream items get their URL appended, and an item without a title
     * uses its URL. The result is always wrapped in the listening_to text. Example: title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isStreamItem()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to both the activity's list and the service's list, refreshes the indicator
     * and stores the mode under PLAYLIST_MODE. The toast shows only for a non-empty message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling the activity's list produces the shuffledItems order that the service list
            // may copy below.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // reuse the activity's shuffle order when the track counts match
                boolean shuffleSet = false;
                // The service list copies the activity's shuffle order when the activity has one
                // and the service list is empty or the same size, so the screen and the player
                // follow one order; otherwise the service shuffles on its own. Example: 10
                // shuffled entries against 10 service items are copied; against 12 the service
                // reshuffles.
                if (playlist != null) {
                    if (playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffleSet = true;
                    }
                }

                if (!shuffleSet) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning; getShuffleMode reads this key first.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on tints the icon with primaryColor; sequential, and any other value, resets the
     * icon and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This one preference file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.telnevel.indila.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Tells the service first, then updates the activity's list, the indicator and the REPEAT_MODE
     * preference. The toast shows only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF tints the indicator with secondaryColor, and ONE_TRACK switches to the repeat-one icon.
     * ONE_TRACK and ALL_TRACKS both end tinted with primaryColor through the call after the
     * switch. Unknown values take the default branch, which returns before that call.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int shutoffColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shutoffColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    shutoffColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    shutoffColor = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(shutoffColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The preference wins. The playlist, then the service, then SEQUENTIAL are used only if the
     * preference lookup yields null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getSavedShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Because the default is SEQUENTIAL, the name is non-null whenever the preferences
            // exist, so the fallbacks in getShuffleMode apply only when there are no preferences.
            String shuffleName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            if (shuffleName != null) {
                shuffleMode = ShuffleMode.valueOf(shuffleName);
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the preference, then the playlist, then the service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getSavedRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key reads as OFF; an unknown stored name makes valueOf throw.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            if (repeatName != null) {
                repeatMode = RepeatMode.valueOf(repeatName);
            }
        }
        return repeatMode;
    }

    /**
     * First step when the app may not write system settings. It records the pending request, then
     * asks the user to open the system settings screen. Request code 50 brings the answer back to
     * onActivityResult; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsThenSetRingtone(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // pass control to app permission settings activity
                        Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this package's own entry.
                        permissionRequestIntent.setData(Uri.parse("package:com.telnevel.indila.music"));
                        startActivityForResult(permissionRequestIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // before API level 23 the permission is granted at install time
        boolean canWriteSettings = true;

        // On API level 23 and later, the system reports the current grant.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * The request code equals the sound type, because requestSavePermissionThenSave passes the
     * type as the code. Only the first grant result is checked. The pending values are cleared
     * afterwards whatever the outcome, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step, which needs write access to external storage. If access is already granted, the
     * sound is set at once and the pending values are cleared. Otherwise it either explains first
     * with a dialog or requests directly, and the pending values stay set until
     * onRequestPermissionsResult uses and clears them.
     */
    private void requestSavePermissionThenSave(final int type, final int trackIndex) {
        // save the parameters
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Write access to external storage is the runtime permission checked before any sound is
        // set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user has denied the permission before. The
            // rationale dialog's OK button then requests the permission with pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // explicitly request the permission
                                ActivityCompat.requestPermissions(Audio617857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // explicitly request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // we have permission to save so set the sound directly
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the two managed dialogs: id 2 holds the track info view, and id 3 is the
     * indeterminate progress shown while the info is fetched.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the next save no
                                // longer marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch, forgets its item and
                // removes the dialog, so the dialog is rebuilt next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * onItemMenu adds every entry with the row position as the item id and the action as the group
     * id, so both are read back here. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and opens dialog 3; onPrepareDialog then starts the fetch.
            case 6: // track info
                if (playlist != null) {
                    // A missing item does nothing.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneEnabled) {
                    // If settings are already writable, the flow goes straight to the storage
                    // permission. Otherwise the settings screen comes first, and onActivityResult
                    // resumes the flow.
                    if (canWriteSettings()) {
                        requestSavePermissionThenSave(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermissionThenSave(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermissionThenSave(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                // Shares the row's formatted text; a missing playlist or item shows an error toast
                // instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: { // play after caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live. The PLAY intent is wrapped in a
                    // PendingIntent so the cache service can start playback once the download
                    // ends. It carries the track index, the playlist id, the manager prefix, the
                    // title and a second PendingIntent that reloads the saved playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        // create a pending intent for audio service
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        // The PLAY intent targets AudioService with the row index and player type
                        // 0.
                        Intent playIntent = new Intent("com.telnevel.indila.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telnevel.indila.music.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.telnevel.indila.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.telnevel.indila.music.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.telnevel.indila.music.extra.PLAYLIST_MANAGER_PREFIX", Audio617857_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.telnevel.indila.music.extra.TITLE", itemTitle);
                        }
                        Intent expIntent = Audio617857_PlaylistManager.createLoadIntent(this, "Audio617857_playlist.json");
                        // Each PendingIntent takes its own code from RequestCodes.next(). Intents
                        // for the same component that differ only in their extras would otherwise
                        // match one existing PendingIntent.
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), expIntent, 0);
                        playIntent.putExtra("com.telnevel.indila.music.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playNowIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        // A bound cache service is called directly; otherwise the download is
                        // started by intent with the autoplay extras.
                        if (playNowIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playNowIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telnevel.indila.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.telnevel.indila.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telnevel.indila.music.extra.AUTOPLAY_INTENT", playNowIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads only items that are downloadable and not live. A bound cache
                    // service is called directly; otherwise a DOWNLOAD intent starts the service.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.telnevel.indila.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.telnevel.indila.music.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadItem(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs a bound cache service. The request goes to the downloader only
                // for queued or downloading items, together with the URL, the current time and the
                // cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String url = audioItem.url;
                        if (service.currentCache != null && url != null && url.length() > 0) {
                            // The status is read from the cache service's current cache.
                            CacheItem.Status status = service.currentCache.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.telnevel.indila.music.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.telnevel.indila.music.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.telnevel.indila.music.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.telnevel.indila.music.extra.AUDIO_CACHE_FILENAME", service.cacheFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: // play
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the position is
                // playable; playlistIndex and auto-play are reset before the command.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: { // resume from start
                // When the service holds this list, it seeks to 0 and zeroes the stored progress.
                // Otherwise only the cache progress is reset, and only with a bound cache service.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) moves the playing track back to its start.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service when one is available, and
                        // through a DELETE intent otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.telnevel.indila.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that an item
     * exists at the position, that it is not a live stream, and that there is a phone for the
     * ringtone type. Each failure shows its own toast. Items that pass go to SetRingtoneService
     * with the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // hasItem guards getItem, so a stale position leads to the "could not get selected
                // item" toast.
                AudioItem audioItem = playlist.hasItem(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.sourceType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are allowed without a phone; only the
                        // ringtone type needs one.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telnevel.indila.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.telnevel.indila.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.telnevel.indila.music.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Without a telephony manager the device is treated as having a phone; otherwise any phone
     * type other than NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the dialog shows; otherwise the key is absent and the restore falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers and redraws the controls. Each step is guarded, so a second onStart without an
     * onStop does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type from the podcast preferences is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind carries the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.telnevel.indila.music.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.telnevel.indila.music.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a refused bind is retried on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.telnevel.indila.music.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receivers
        if (audioServiceReceiver == null) {
            // The receivers are registered with the local broadcast manager, so only broadcasts
            // sent through it inside this app reach them. onStop unregisters them and nulls the
            // fields.
            IntentFilter playerFilter = new IntentFilter("com.telnevel.indila.music.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.telnevel.indila.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.telnevel.indila.music.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.telnevel.indila.music.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.telnevel.indila.music.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telnevel.indila.music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telnevel.indila.music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Saves the list position so the next adapter refresh can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's private preferences. A -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }

        int currIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currIndex == -1) {
            currIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * the receivers. The cached title and seek bar views are dropped, so the progress runnable
     * ends at its seekBar check and the views are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && !Audio617857_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again by their setters and by refreshPlayerUi.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs when the activity comes back from a stop. For an expandable playlist, the manager's
     * stored status decides between a full expand and reloading the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio617857_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // do the full expand
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is older than a day
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The manager loads the saved playlist file; maxAgeMillis is one day (DAY_IN_MILLIS), or 0 when
     * the track info is being shown.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles while it is registered.
        Intent intent = new Intent("com.telnevel.indila.music.Audio617857.PlaylistManager.action.LOAD", null, this, Audio617857_PlaylistManager.class);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.FILENAME", "Audio617857_playlist.json");
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Cancels a pending info fetch and drops the service reference, so a progress tick that fires
     * later ends at its first check.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE command, under the
     * same file name that the load uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telnevel.indila.music.Audio617857.PlaylistManager.action.SAVE", null, this, Audio617857_PlaylistManager.class);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.FILENAME", "Audio617857_playlist.json");
        Audio617857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores in the manager a starting playlist built only from the key, the modes and the owner
     * class. It then passes the resource ids of the four track arrays and asks for a save after
     * expanding, and finally starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telnevel.indila.music.Audio617857.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio617857_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio617857/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio617857_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617857_track_files);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617857_track_titles);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617857_track_descriptions);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617857_track_types);
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.FILENAME", "Audio617857_playlist.json");
        intent.putExtra("com.telnevel.indila.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Starts the spinner on the refresh item when that item exists; otherwise records the request
     * so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startWhenReady = false;
        } else {
            // menu not created yet; start the progress once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettingsThenSetRingtone. If writing
        // is now allowed and a request is pending, the storage-permission step follows; otherwise
        // the pending values are dropped.
        if (requestCode == 50) {
            // returning from user granting or not granting WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermissionThenSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the transport and indicator clicks; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service and starts at its current index,
                // or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                intent.putExtra("com.telnevel.indila.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.telnevel.indila.music.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list, prev and next are sent as service commands.
            // Otherwise only the cursor of the activity's list moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // with a toast.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemMenu(ContextMenu menu, int position) {
        // Builds the row's context menu with the row position as every entry's id and the action
        // as its group, matching onContextItemSelected. Nothing is added when the position is not
        // in the playlist.
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // ringtone is only offered if there is a phone
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Without a cache service or an item, the status counts as NONE, so no cancel entry
            // appears.
            CacheItem.Status cacheStatus = audioItem != null && audioCacheService != null ? audioCacheService.getItem(audioItem.url).status : CacheItem.Status.NONE;
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (audioItem != null && audioCacheService != null && audioCacheService.isItemCached(audioItem.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only when the service holds this list and the row is
            // playable. Play-from-start also needs the audio service, plus either that condition
            // or a bound cache service.
            boolean playerHasTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(position);
            if (playerHasTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && (playerHasTrack || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
        }
    }

    /**
     * Stores the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The time views are looked up once and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the bar up again when onStop has dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a service or a list; otherwise the answer comes from Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    /**
     * A path counts only with a bound cache service, a non-empty path and a file that exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Posts the first tick after the timer's interval; the running flag keeps repeated calls from
     * stacking ticks.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops the ticks and forces the time text visible, so it is not left hidden in the middle of
     * a blink. Nothing happens before the time view has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the position as current. Then, when the adapter has an item there and the service
     * exists, it gives the service the list and sends the start command. titleView is cleared so
     * refreshPlayerUi reads the title from the service again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null adapter or a null item at the position starts nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            intent.putExtra("com.telnevel.indila.music.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            // A play before the connection completes binds with the same intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Two outcomes. Without a service, or with another list in it, the bar is disabled and every
     * field is reset to 0:00 and no_track. Otherwise the bar is enabled, sized to the duration and
     * filled from the service, and while playing the progress runnable is queued.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, because onStop nulls the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without media the bar is enabled but left at 0.
                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());
                    // set the title text if not set yet (configuration change or app just started)
                    if (titleView == null || statusText == null || statusText.equals((getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    // set position and total time
                    int curr = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setCurrentTimeText(TimeFormatter.format(curr));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing service starts the once-a-second progress runnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener forwards only user drags, and seeks only while the service holds
                // this list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing some other list counts as not playing here.
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a single Toast, so quick repeats replace its text instead of queueing new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A -1 accent takes the contrast colour of the toolbar theme, leaving primaryColor unchanged
     * when no theme is found; any other value is used as it is. secondaryColor is the toolbar
     * theme's colour, with primaryColor as the fallback. Primary tints the transport buttons and
     * texts, and secondary tints the indicators until their own update runs.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // no swatch color: derive it from the toolbar theme
            int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // A theme id of 0 from getThemeAttr is treated as no theme, so no colour is read from
            // it.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeById(this, toolbarThemeId));
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeById(this, toolbarThemeId), primaryColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then restores the
     * saved row. A pending auto-play or initial play runs only when the service is prepared, or
     * when it is paused on another list, because && binds tighter than ||.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // create the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // update the current adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another list makes isPaused() && !isSame true, so
                // the track plays; a service paused on this list, with isPrepared() false, does
                // not play.
                if (audioService.isPrepared() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the play condition fails, so the request is not retried.
                autoPlayTrack = -1;
            } else if (needsInitialPlay) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPrepared() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // needsInitialPlay is cleared only after one of the two branches has run.
            needsInitialPlay = false;
        }
    }

    // brings the cache entries of the playlist in line with the files and the player state
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * The task reads activity fields from its background thread, so this field must be set
         * before execute. doInBackground returns whether any cache entry changed, and
         * onPostExecute then redraws the rows unless the task was cancelled.
         */
        Audio617857 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Works off the UI thread over every playlist item and stops early if the task is
            // cancelled.
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean isCacheReadable = false;
                // A read-only mount still counts as readable.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    isCacheReadable = true;
                }

                // Read once per pass; auto-download applies only to queued items.
                boolean autoCache = DownloadSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // When the service holds this list, its current item is compared with each row
                    // by normalised URL, ignoring case; otherwise AudioItem.empty() is used as the
                    // player item.
                    boolean servicePlayerItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    if (servicePlayerItem) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int n = 0; n < count && !isCancelled(); n += 1) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String itemUrl = item.url;
                            boolean playerIsEqual;
                            // A missing URL on either side counts as no match.
                            if (playerItem != null && item.url != null && playerItem.url != null) {
                                playerIsEqual = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(playerItem.url));
                            } else {
                                playerIsEqual = false;
                            }

                            // For items the cache knows: a keep-offline item whose file is missing
                            // loses the flag, and a downloaded item gains the flag if its file
                            // exists or goes back to NONE if it does not.
                            if (activity.audioCacheService.isItemLoaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.keepOffline) {
                                    if (!(isCacheReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isCacheReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started. A PLAYING or STREAMING status left on an
                                // item the service is not playing becomes STOPPED.
                                if (autoCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLive()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!servicePlayerItem || !playerIsEqual)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING, or PAUSED
                            // when the service is paused.
                            if (servicePlayerItem && playerIsEqual) {
                                // update item status from service
                                CacheItem.Status playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, continue
                                    // skips the status update for this row.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrl, playerStatus);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: keep-offline items whose file is
                    // missing lose the flag, and downloaded items gain the flag or go back to
                    // NONE.
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int n = 0; n < count && !isCancelled(); n += 1) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String itemUrl = item.url;
                            if (activity.audioCacheService.isItemLoaded(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.keepOffline) {
                                    if (isCacheReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The adapter is refreshed only after a run that finished without being cancelled and
            // changed something.
            if (!isCancelled() && status && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
