/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It keeps one
 * static current playlist that all of these actions share, and it reports each outcome twice: as a
 * status name stored in shared preferences and as a local broadcast. Load, expand and save intents
 * are queued for onHandleIntent and run one at a time. ACTION_CANCEL is acted on at once in
 * onStartCommand, which sets a flag and cancels whichever loader or expander is active. Static
 * helpers let other components read the stored status without binding to the service.
 */
package com.telnevel.indila.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio617857_PlaylistManager extends IntentService
{
	// IntentService can perform, e.g. ACTION_LOAD playlist
	public static final String ACTION_LOAD = "com.telnevel.indila.music.Audio617857.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.telnevel.indila.music.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra; zero or a negative value makes loadPlaylist accept a saved playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telnevel.indila.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = "com.telnevel.indila.music.Audio617857.PlaylistManager.action.EXPAND";
	/**
	 * This and the next two keys, plus EXTRA_TRACK_TYPES_RES_ID, carry ids of string-array
	 * resources that ACTION_EXPAND reads; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.telnevel.indila.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.telnevel.indila.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnevel.indila.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnevel.indila.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored, and treated as false, when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnevel.indila.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = "com.telnevel.indila.music.Audio617857.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand before the intent is queued, so it can interrupt work already
	 * running in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.telnevel.indila.music.Audio617857.PlaylistManager.action.CANCEL";
	
	// IntentService can send back broadcasts on completion
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.telnevel.indila.music.Audio617857.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds the name() of a PlaylistStatus, so receivers can rebuild it with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.telnevel.indila.music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.telnevel.indila.music.PlaylistManager.extra.PLAYLIST_ID";

	// IntentService status can be read
	public static final String PREF_NAME = "com.telnevel.indila.music.Audio617857.PlaylistManager";
	/**
	 * setStatus stores the status name under this key, and readStatus parses it back.
	 */
	public static final String PREF_STATUS = "STATUS";

	// Playlist maintained by PlaylistManager
	private static Playlist currentPlaylist = null;
	/**
	 * The loader and expander fields and the cancelled flag are volatile because the worker thread
	 * writes them, while onStartCommand and onDestroy read and change them from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
	 * so callers set it first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Max age 0 here means the file is accepted however old it is; an intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio617857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is young enough; every
	 * other path returns null with the reason left in status, except a cancelled load, which
	 * leaves status unchanged. The loader is kept in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try
		{
			// The time is read before load, so the time spent reading the file does not count
			// toward the age.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled()
					&& loader.state != Playlist.PlaylistFile.FileState.FAILED)
			{
				// Age of the saved playlist
				long delay = currentMillis - loader.timestamp;
				// Example: maxAgeMillis 86400000 and a file saved 7200000 ms ago gives FRESH. A
				// timestamp later than now makes delay negative, which gives STALE.
				if (maxAgeMillis <= 0 || (delay >= 0 && delay <= maxAgeMillis))
				{
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.state == Playlist.PlaylistFile.FileState.FAILED)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audio617857_PlaylistManager()
	{
		// Defer creation of broadcastManager until after context exists

		super("Audio617857_PlaylistManager");
	}
	
	/**
	 * PREF_NAME plus a dot, which is the prefix of every ACTION_ and BROADCAST_ constant but not
	 * of the EXTRA_ keys.
	 */
	public static String getActionPrefix()
	{
		return PREF_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and the preferences, so readStatus callers see the same value as this
	 * instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcasts playlist filename that has been saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio617857_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each id extra is added only when it is non-null; the status extra comes from the field.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * This check and the two below read the stored status rather than the field, so they work
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * LocalBroadcastManager needs a Context, which exists only from onCreate on.
	 */
	@Override
	public void onCreate()
	{
		// Create an instance of LocalBroadcastManager
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While status is SAVING, the loader is left running so the write can finish; a pending or
	 * running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null
					&& (loader.state == Playlist.PlaylistFile.FileState.PENDING
					|| loader.state == Playlist.PlaylistFile.FileState.RUNNING))
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to 24 hours
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded before
					// the cancel arrived is discarded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a successful load.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set inside loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) and tells receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the source
				// mid-expand.
				final Playlist current = currentPlaylist;
				if (current != null)
				{
					Playlist playlist = null;
					final String playlistId = current.playlistId;
					final int filesResId = intent.getIntExtra(
							Audio617857_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio617857_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio617857_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio617857_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							Audio617857_PlaylistManager.EXTRA_FILENAME);
					// Example: filename "" gives false; a null filename still reads the extra, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = ("".equals(filename) ? false
							: intent.getBooleanExtra(
									Audio617857_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);
					}
					else
					{
						final Resources res = getResources();
						// If there are no resources, playlist stays null and the code below
						// reports ERROR_EXPANDING.
						if (res != null)
						{
							// Stored in the field before build, so onStartCommand or onDestroy can
							// cancel it.
							this.expander = new Playlist.PlaylistExpander(
									current.playlistId,
									current.title);
							// All four ids must name string-array resources, because
							// getStringArray throws Resources.NotFoundException otherwise.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the current playlist's art, regions,
							// keywords and clustering.
							expander.artPath = current.artPath;
							expander.regions = current.regions;
							expander.keyWords = current.keyWords;
							expander.clustered = current.clustered;
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Only the expander's own flag is checked here; the cancelled field was
					// already checked before building.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread even while onHandleIntent is busy. The cancel intent is still passed
	 * to super and later reaches onHandleIntent, where it does nothing; stopSelf then leads to
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
