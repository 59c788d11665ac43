/*
 * Caches remote audio files on local storage and tracks each item's state in an AudioCacheMap,
 * working as both a bound and a started Android service. Requests arrive as start intents or
 * binder calls and are handed to separate worker services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater); their results come back as local broadcasts to four inner
 * receivers, which update currentCache and rebroadcast the outcome. pendingDownloads and
 * activeDownloads decide when the foreground notification can go, while savingFile and loadingFile
 * keep one save and one load in flight. The static cacheMaps registry keeps maps by cache file
 * name beyond the life of this service. Receivers are registered in onCreate and removed in
 * onDestroy, which also starts a save if anything changed.
 */
package com.telnevel.indila.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements IAudioCache so bound clients and start intents reach the same cache operations.
 */
public class AudioCacheService extends Service implements IAudioCache
{
	/**
	 * Capacity given to every AudioCacheMap this service creates; also returned by
	 * defaultCapacity().
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	/**
	 * URIs of downloads this instance has handed off or seen start. Created lazily by addPending
	 * and set back to null when its last entry goes, so it is either null or non-empty.
	 */
	private Set<String> pendingDownloads;
	/* package */ String cacheFileName = "";
	private long lastSavedTime;
	/**
	 * Stamped by startSaving and copied into lastSavedTime only when the saver confirms that same
	 * file, so a cancelled or failed save leaves hasChanged() true.
	 */
	private long savingStartTime;
	private long lastChangedTime;
	/**
	 * Given to each AudioCacheMap this service adopts; a successful deletion becomes a DELETED
	 * broadcast, a failed one an ERROR broadcast carrying the path in its message. onDestroy
	 * detaches it.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String audioUri, String localPath, boolean success)
		{
			if(success)
			{
				broadcastDeleted(audioUri, localPath);
			}
			else
			{
				broadcastErrorFor(audioUri, getString(R.string.unable_to_delete_file, localPath));
			}
		}
	};
	/* package */ AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
	/**
	 * Name of the save in flight, or empty when none; startSaving skips a save of this same name
	 * and the saver receiver ignores results for other names.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight, or empty; loadFile drops a repeat request for it and the loader
	 * receiver clears it on any result for that name.
	 */
	private String loadingFile;
	/**
	 * A load waiting for the current save to end; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when it starts that name.
	 */
	private String queuedLoadFile = "";
	/**
	 * Downloads counted into the foreground state and not yet finished; only when it drops to zero
	 * does the service save and leave the foreground.
	 */
	private int activeDownloads;
	/* package */ LocalBroadcastManager localBroadcastManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates edit the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Each call counts one more download; reusing one notification id makes a repeat call replace
	 * the notification instead of adding one.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Optional outside listener; itemListener forwards each status change to it after
	 * broadcasting.
	 */
	private IAudioCache.StatusListener statusListener;
	/**
	 * Process-wide registry of maps by cache file name, created lazily as a ConcurrentHashMap by
	 * the static saveCache; it outlives any one service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioBinder<>(this);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Sets up the notification channel (Android O and up) and registers each receiver only if its
	 * field is null, so a receiver is never registered twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channel id "audio_cache" must match the id given to the builder in
			// getNotificationBuilder; low importance, no badge, lights or vibration, and hidden on
			// the lock screen.
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A fresh map replaces the shared EMPTY map so the listener assigned next is not attached
		// to that shared instance.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
		// Every status change the map reports then stamps lastChangedTime and sends a
		// STATUS_CHANGE broadcast.
		currentCache.statusListener = itemListener;
		if(downloaderReceiver == null)
		{
			// All five downloader outcomes go to one receiver, which tells them apart by action.
			IntentFilter filter = new IntentFilter("com.telnevel.indila.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telnevel.indila.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telnevel.indila.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telnevel.indila.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telnevel.indila.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnevel.indila.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telnevel.indila.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telnevel.indila.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// A new saver receiver starts with no save in flight.
			savingFile = "";
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnevel.indila.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telnevel.indila.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telnevel.indila.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telnevel.indila.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnevel.indila.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telnevel.indila.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telnevel.indila.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed first so no broadcast reaches this instance while it is being torn
		// down.
		if(downloaderReceiver != null)
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is cleared, because startSaving needs the map to register
		// and save it.
		saveIfChanged();
		if(currentCache != null)
		{
			// The map stays in the static registry after this instance ends, so its listeners are
			// cleared to stop it calling back into a destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Returning true asks Android to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only makes sure the service is running, SET_ITEM and unknown actions are ignored,
		// and START_NOT_STICKY keeps Android from restarting the service after it is killed.
		String action = intent.getAction();
		if(!action.equals("com.telnevel.indila.music.AudioCache.action.START"))
		{
			if(action.equals("com.telnevel.indila.music.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				// An empty or missing FILENAME falls back to the current cache file; if both are
				// empty, startSaving does nothing.
				if((filename == null || filename.length() == 0) &&
					(cacheFileName != null && cacheFileName.length() > 0))
					filename = cacheFileName;
				// With ONLY_IF_CHANGED the save runs only if a status change happened after the
				// start of the last confirmed save.
				if(!intent.getBooleanExtra("com.telnevel.indila.music.extra.ONLY_IF_CHANGED", false) || hasChanged())
					saveCache(filename);
			}
			else if(action.equals("com.telnevel.indila.music.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				if((filename == null || filename.length() == 0) &&
					(cacheFileName != null && cacheFileName.length() > 0))
					filename = cacheFileName;
				// loadFile ignores an empty name and a name that is already loading.
				loadFile(filename);
			}
			else if(!action.equals("com.telnevel.indila.music.AudioCache.action.SET_ITEM"))
			{
				if(action.equals("com.telnevel.indila.music.AudioCache.action.DOWNLOAD"))
				{
					// Passes the caller's overwrite flag and optional PendingIntent to be sent
					// once the file is downloaded.
					download(intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI"),
						intent.getBooleanExtra("com.telnevel.indila.music.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.telnevel.indila.music.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.telnevel.indila.music.extra.AUTOPLAY_INTENT"));
				}
				else if(action.equals("com.telnevel.indila.music.AudioCache.action.DELETE"))
				{
					deleteItem(intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the URI is already pending, already cached with its file present, or
	 * handed to FileDownloader; returns false for a null or empty URI, no current map, or
	 * unavailable storage.
	 */
	public final boolean download(String audioUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Checked first so a repeat request neither starts a second download nor raises
		// activeDownloads twice.
		if(isPending(audioUri))
			return true;
		if(currentCache != null && audioUri != null && audioUri.length() > 0)
		{
			if(!forceOverwrite && currentCache.isCached(audioUri))
			{
				String localPath = currentCache.getPath(audioUri);
				// A cached entry whose file is gone falls through to a new download instead of
				// reporting ALREADY_IN_CACHE.
				if(new File(localPath).exists())
				{
					currentCache.setStatus(audioUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(audioUri, localPath);
					return true;
				}
			}
			if(StorageCheck.isAvailable())
			{
				// Setting QUEUED goes through itemListener, so clients see the queued state before
				// the download starts.
				currentCache.setStatus(audioUri, CacheItem.Status.QUEUED);
				// Creates the cache directory so the downloader can write into it; the mkdirs
				// result is not checked.
				new File(currentCache.getDirectory()).mkdirs();
				// The new path is stored in the map first and then read back from it for TO_PATH.
				String localPath = currentCache.createPath(audioUri);
				currentCache.setPath(audioUri, localPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioUri);
				intent.putExtra("com.telnevel.indila.music.extra.TO_PATH", currentCache.getPath(audioUri));
				intent.putExtra("com.telnevel.indila.music.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.telnevel.indila.music.extra.AUTOPLAY", autoplay);
				// Stamps the download with the cache file it belongs to; FileDownloaderReceiver
				// compares this with cacheFileName to decide whether the result updates
				// currentCache or must be handed to AudioCacheUpdater.
				intent.putExtra("com.telnevel.indila.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
				intent.putExtra("com.telnevel.indila.music.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("com.telnevel.indila.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.telnevel.indila.music.extra.OVERWRITE", false);
				ArrayList<String> strings = new ArrayList<>();
				strings.add("text/html");
				intent.putStringArrayListExtra("com.telnevel.indila.music.extra.UNACCEPTABLE_MIME_TYPES", strings);
				// Foreground is entered (raising activeDownloads) only for a download really handed
				// to FileDownloader, whose completion, cancel or error broadcast lowers the count.
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(intent);
				// Added after the hand-off; results for this URI later remove it and lower
				// activeDownloads.
				addPending(audioUri);
				return true;
			}
		}
		return false;
	}
	
	/* package */ final boolean isPending(String audioUri)
	{
		// False for a null URI and when no download is pending.
		return pendingDownloads != null && audioUri != null && pendingDownloads.contains(audioUri);
	}
	
	/**
	 * The set ignores duplicates, so adding a URI that is already pending changes nothing.
	 */
	private void addPending(String audioUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(audioUri);
	}
	
	private boolean hasChanged()
	{
		// Compares wall-clock times: lastChangedTime is set on every status change, and
		// lastSavedTime is the start of the last save the saver confirmed, so a change made while
		// that save ran still counts.
		return lastChangedTime > lastSavedTime;
	}
	
	/**
	 * Saves to the current cache file; with an empty cacheFileName startSaving does nothing.
	 */
	private void saveIfChanged()
	{
		if(hasChanged())
		{
			startSaving(cacheFileName, currentCache);
		}
	}
	
	/* package */ final void saveCache(String filename)
	{
		// Saves whether or not anything changed; startSaving still skips a name that is already
		// being saved.
		startSaving(filename, currentCache);
	}
	
	@Override
	public final void setItemProgressStatus(String audioUri, int progress, CacheItem.Status status)
	{
		// These setters delegate to the map and do nothing once onDestroy has cleared
		// currentCache.
		if(currentCache != null)
			currentCache.setProgressStatus(audioUri, progress, status);
	}
	
	@Override
	public final void setItemProgress(String audioUri, int progress)
	{
		if(currentCache != null)
			currentCache.setProgress(audioUri, progress);
	}
	
	@Override
	public final void setItemFlag(String audioUri, boolean flag)
	{
		if(currentCache != null)
			currentCache.setDownloaded(audioUri, flag);
	}
	
	@Override
	public final void setItemStatus(String audioUri, CacheItem.Status status)
	{
		if(currentCache != null)
			currentCache.setStatus(audioUri, status);
	}
	
	/**
	 * Installed as the status listener of each map this service adopts. Stamps lastChangedTime
	 * before broadcasting so a save started from the broadcast still sees the change, then sends
	 * the status name and URI and forwards both to statusListener.
	 */
	private IAudioCache.StatusListener itemListener = new IAudioCache.StatusListener()
	{
		@Override
		public void onStatusChanged(String audioUri, CacheItem.Status status)
		{
			lastChangedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telnevel.indila.music.extra.STATUS", status.name());
			intent.putExtra("com.telnevel.indila.music.extra.FILE", audioUri);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener != null)
				statusListener.onStatusChanged(audioUri, status);
		}
	};
	
	@Override
	public final boolean downloadItem(String audioUri)
	{
		// The binder path: no forced overwrite and no autoplay.
		return download(audioUri, false, false, null);
	}
	
	/**
	 * Returns true when storage is available and the URI is cached, even when its stored path is
	 * empty and nothing is changed; returns false otherwise. An existing file is deleted on a
	 * FileDeleteTask and the item updated from its callback; a missing file just marks the item
	 * not downloaded and READY, without a DELETED broadcast.
	 */
	@Override
	public final boolean deleteItem(final String audioUri)
	{
		if(currentCache != null &&
			audioUri != null && audioUri.length() > 0)
		{
			if(StorageCheck.isAvailable() &&
				currentCache.isCached(audioUri))
			{
				final String localPath = currentCache.getPath(audioUri);
				if(localPath != null && localPath.length() > 0)
				{
					if(new File(localPath).exists())
					{
						FileDeleteTask asyncTask = new FileDeleteTask(
							new FileDeleteTask.Callback()
						{
							@Override
							public void onDeleteResult(boolean success)
							{
								if(success)
								{
									// On success the entry is kept but marked not downloaded and
									// READY, so it can be downloaded again.
									currentCache.setDownloaded(audioUri, false);
									currentCache.setStatus(audioUri, CacheItem.Status.READY);
									broadcastDeleted(audioUri, localPath);
								}
								else
								{
									broadcastErrorFor(audioUri, getString(R.string.unable_to_delete_file, localPath));
								}
							}
						}
						);
						asyncTask.execute(localPath);
					}
					else
					{
						currentCache.setDownloaded(audioUri, false);
						currentCache.setStatus(audioUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final CacheItem getItem(String audioUri)
	{
		// After onDestroy there is no map, so CacheItem.empty() stands in for the item.
		if(currentCache != null)
			return currentCache.getItem(audioUri);
		return CacheItem.empty();
	}
	
	@Override
	public final boolean isItemLoaded(String audioUri)
	{
		if(currentCache != null)
			return currentCache.isLoaded(audioUri);
		return false;
	}
	
	@Override
	public final boolean isItemCached(String audioUri)
	{
		if(currentCache != null)
			return currentCache.isCached(audioUri);
		return false;
	}
	
	@Override
	public final String getItemPath(String audioUri)
	{
		// Empty string when no map exists, as for the name and directory below.
		if(currentCache != null)
			return currentCache.getPath(audioUri);
		return "";
	}
	
	@Override
	public final String getItemName(String audioUri)
	{
		if(currentCache != null)
			return currentCache.getName(audioUri);
		return "";
	}
	
	@Override
	public final String getCacheDirectory()
	{
		if(currentCache != null)
			return currentCache.getDirectory();
		return "";
	}
	
	public AudioCacheService()
	{
		super();
	}
	
	static int defaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}
	
	/* package */ final void broadcastCancelled(String filename)
	{
		// Sent when a save or load this service started is cancelled, with the name of that cache
		// file.
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/* package */ final void broadcastError()
	{
		// The general error carries an empty FILE and no message, unlike broadcastErrorFor.
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/* package */ final void broadcastErrorFor(String audioUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.telnevel.indila.music.extra.FILE", audioUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String audioUri, String localPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioUri);
		intent.putExtra("com.telnevel.indila.music.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/* package */ final void broadcastDeleted(String audioUri, String localPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioUri);
		intent.putExtra("com.telnevel.indila.music.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/* package */ final void broadcastDownloaded(String audioUri, String localPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioUri);
		intent.putExtra("com.telnevel.indila.music.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/* package */ final void loadFile(String filename)
	{
		// A request for the file already loading is dropped. loadingFile is set before the loader
		// starts and stays set until the loader receiver handles a result for that name.
		if(filename != null &&
			filename.length() > 0 &&
			!filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if(filename.equals(queuedLoadFile))
				queuedLoadFile = "";
		}
	}
	
	/* package */ final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.telnevel.indila.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Ongoing with alert-once, so repeated progress updates refresh the notification without
		// alerting again.
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}
	
	/**
	 * Non-null only while registered; onCreate and onDestroy test it to avoid double registration.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Handles downloader results. A result updates currentCache when its cache file stamp matches
	 * cacheFileName or the URI is already loaded in the current map. Example: a download started
	 * under cache "a" finishes after a switch to "b"; forCurrentCache is false, the "b" map is
	 * updated only if it has the URI loaded, and the result is then passed to the updater for "a".
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This local shadows the field of the same name, so the current file is read as
			// AudioCacheService.this.cacheFileName.
			String cacheFileName = intent.getStringExtra("com.telnevel.indila.music.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = cacheFileName != null &&
				cacheFileName.equals(AudioCacheService.this.cacheFileName);
			if("com.telnevel.indila.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI");
				if(audioUri != null && audioUri.length() > 0 &&
					(forCurrentCache || currentCache.isLoaded(audioUri)))
				{
					String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.TO_PATH");
					currentCache.setStatus(audioUri, CacheItem.Status.DOWNLOADING);
					// Marks the URI pending even when this instance did not start it, so later
					// download() calls for it return early and its result lowers activeDownloads.
					addPending(audioUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.telnevel.indila.music.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telnevel.indila.music.extra.FROM_URI", audioUri);
					broadcast.putExtra("com.telnevel.indila.music.extra.TO_PATH", localPath);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			if("com.telnevel.indila.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI");
				if(audioUri != null && audioUri.length() > 0)
				{
					// Left empty on purpose: the map is not touched, but the hand-off to the
					// updater below still runs.
					if(!forCurrentCache && !currentCache.isLoaded(audioUri))
					{
						//not an item of the current cache
					}
					else
					{
						String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.TO_PATH");
						// The downloaded flag is set before the DOWNLOADED status, so the status
						// broadcast sees the flag already set.
						currentCache.setDownloaded(audioUri, true);
						currentCache.setStatus(audioUri, CacheItem.Status.DOWNLOADED);
						boolean isPending = false;
						// A result for another cache file is played and announced once, when the
						// updater's SAVED broadcast for it arrives.
						if(forCurrentCache && intent.getBooleanExtra("com.telnevel.indila.music.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.telnevel.indila.music.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e) { }
							}
						}
						// A result counts as this instance's work when it belongs to the current
						// cache file or its URI is pending here.
						if(!forCurrentCache && !isPending(audioUri))
						{
							//not handled by this object
						}
						else
							isPending = true;
						// Removing the URI and dropping an empty set keeps pendingDownloads either
						// null or non-empty.
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(audioUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						if(forCurrentCache)
							broadcastDownloaded(audioUri, localPath);
						// Example: two downloads raise activeDownloads to 2; the first result
						// lowers it to 1 and the notification stays; the second lowers it to 0,
						// saves any changes and removes the notification. The clamp keeps the
						// count at zero if more results arrive than downloads were counted.
						if(isPending)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the URI was loaded in the current map. AudioCacheUpdater gets
					// all downloader extras plus the cache file name, key and path, and its SAVED
					// broadcast reaches AudioCacheUpdaterReceiver; a result missing any of the
					// three values is dropped here.
					if(!forCurrentCache)
					{
						//hand the result to the updater of the cache file the download was started for
						String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.TO_PATH");
						if(cacheFileName != null && !cacheFileName.isEmpty() &&
							audioUri != null && !audioUri.isEmpty() &&
							localPath != null && !localPath.isEmpty())
						{
							Intent updateIntent = new Intent(
								"com.telnevel.indila.music.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.telnevel.indila.music.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updateIntent.putExtra("com.telnevel.indila.music.extra.KEY", audioUri);
							updateIntent.putExtra("com.telnevel.indila.music.extra.PATH", localPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.telnevel.indila.music.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI");
				if(audioUri != null && audioUri.length() > 0 &&
					(forCurrentCache || currentCache.isLoaded(audioUri)))
				{
					// Byte counts are cast to int for setProgress, so sizes above
					// Integer.MAX_VALUE do not fit the notification's progress bar.
					long progressBytes = intent.getLongExtra("com.telnevel.indila.music.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.telnevel.indila.music.extra.TOTAL_BYTES", 0);
					String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.TO_PATH");
					String filePath = "";
					if(localPath != null)
					{
						// Keeps the part after the last '/' or, failing that, the last '\'; for
						// example "/x/y/song.mp3" gives "song.mp3", and a path with no separator
						// is used whole.
						int index = localPath.lastIndexOf('/');
						if(index < 0)
							index = localPath.lastIndexOf('\\');
						if(index >= 0)
							filePath = localPath.substring(index + 1);
						else
							filePath = localPath;
					}
					Notification notification = getNotificationBuilder()
						.setContentText(filePath)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.telnevel.indila.music.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI");
				if(audioUri != null && audioUri.length() > 0 &&
					(forCurrentCache || currentCache.isLoaded(audioUri)))
				{
					// A cancelled download gets the same pending and foreground bookkeeping as a
					// finished one.
					currentCache.setStatus(audioUri, CacheItem.Status.CANCELLED);
					boolean isPending = false;
					if(!forCurrentCache && !isPending(audioUri))
					{
						//not handled by this object
					}
					else isPending = true;
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(audioUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if(isPending)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.telnevel.indila.music.FileDownloader.broadcast.ERROR".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.FROM_URI");
				if(audioUri != null && audioUri.length() > 0 &&
					(forCurrentCache || currentCache.isLoaded(audioUri)))
				{
					currentCache.setStatus(audioUri, CacheItem.Status.ERROR);
					// A non-empty message goes out with the URI; otherwise the general error with
					// an empty FILE is sent.
					String message = intent.getStringExtra("com.telnevel.indila.music.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
					{
						broadcastErrorFor(audioUri, message);
					}
					else
					{
						broadcastError();
					}
					boolean isPending = false;
					if(!forCurrentCache && !isPending(audioUri))
					{
						//not handled by this object
					}
					else isPending = true;
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(audioUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if(isPending)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of AudioCacheUpdater, started for downloads that finished under another
	 * cache file. URIs come in the KEY extra, and currentCache is not touched here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.telnevel.indila.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.KEY");
				if(audioUri == null || audioUri.length() <= 0)
					return;
				String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.PATH");
				boolean isPending = false;
				// For downloads belonging to another cache file, autoplay happens here rather than
				// in FileDownloaderReceiver.
				if(intent.getBooleanExtra("com.telnevel.indila.music.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent =
						intent.getParcelableExtra("com.telnevel.indila.music.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch(PendingIntent.CanceledException e) { }
					}
				}
				if(!isPending(audioUri))
				{
					//not handled by this object
				}
				else isPending = true;
				if(pendingDownloads != null)
				{
					pendingDownloads.remove(audioUri);
					if(pendingDownloads.isEmpty())
						pendingDownloads = null;
				}
				// DOWNLOADED is broadcast whether or not the URI was pending here.
				broadcastDownloaded(audioUri, localPath);
				if(isPending)
				{
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.KEY");
				if(audioUri != null && audioUri.length() > 0)
				{
					boolean isPending = false;
					if(!isPending(audioUri))
					{
						//not handled by this object
					}
					else isPending = true;
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(audioUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if(isPending)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.KEY");
				if(audioUri != null && audioUri.length() > 0)
				{
					boolean isPending = false;
					if(!isPending(audioUri))
					{
						//not handled by this object
					}
					else isPending = true;
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(audioUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if(isPending)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Non-null only while registered, like the other receiver fields.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Reacts only to the save named in savingFile; whatever the outcome, a queued load is started
	 * once that save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.telnevel.indila.music.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					// Example: a save starts at 100 ms, a status change comes at 150 ms and SAVED
					// arrives at 200 ms; lastSavedTime becomes 100, so 150 > 100 keeps
					// hasChanged() true and the next saveIfChanged saves again.
					lastSavedTime = savingStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.telnevel.indila.music.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if(queuedLoadFile != null &&
						queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if(queuedLoadFile != null &&
						queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(queuedLoadFile != null &&
						queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Only stores the map in memory under the file name, or removes it when the map is null; empty
	 * names are ignored. startSaving registers a map here before starting AudioCacheSaver with
	 * only the file name.
	 */
	public static void saveCache(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if(map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}
	
	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for a null or empty name, before anything is registered, or when nothing is
		// registered under the name.
		if(filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	/**
	 * Flags are stored in this private preferences file under "notfound_" plus the cache file
	 * name.
	 */
	private static final String NOT_FOUND_PREF_NAME = "AudioCacheService";
	private static final String NOTFOUND_KEY_PREFIX = "notfound_";
	
	/* package */ static boolean isNotFound(Context context, String filename)
	{
		// The name must not be null; it is dereferenced before the check. Returns false for an
		// empty name or one that was never marked.
		boolean errorExists = false;
		if(filename.length() > 0)
		{
			SharedPreferences preferences =
				context.getSharedPreferences(NOT_FOUND_PREF_NAME, Context.MODE_PRIVATE);
			if(preferences != null)
				errorExists = preferences.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
		}
		return errorExists;
	}
	
	/**
	 * apply() writes the flag in the background; a null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences preferences =
				context.getSharedPreferences(NOT_FOUND_PREF_NAME, Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Handles loader results. A plain load is adopted only when it is for the current cache file;
	 * a load marked MERGE_AND_DELETE folds another file's map into the current one and then
	 * deletes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.telnevel.indila.music.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				if(filename == null || filename.length() == 0)
					return;
				// Stays false unless a map for the loaded file is found in the registry and
				// merged.
				boolean mergedAndDeleted = false;
				if(intent.getBooleanExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE", false))
				{
					if(!filename.equals(cacheFileName))
					{
						AudioCacheMap anotherCache = getCache(filename);
						if(anotherCache != null)
						{
							anotherCache.deleteListener = deleteListener;  //overwrite with this service's handler
							anotherCache.statusListener = itemListener;
							//merge the current entries into the loaded map
							if(anotherCache != currentCache && currentCache != null)
								anotherCache.merge(currentCache);
							currentCache = anotherCache;
							// Registered under the current name, so later saves of cacheFileName
							// write the merged entries.
							saveCache(cacheFileName, currentCache);
							// The merged file lives in the app's private files directory; the
							// delete runs in the background and its result is ignored.
							File fileToDelete = getFileStreamPath(filename);
							final String path = fileToDelete.getAbsolutePath();
							if(fileToDelete.exists())
							{
								new FileDeleteTask(new FileDeleteTask.Callback()
								{
									@Override
									public void onDeleteResult(boolean success)
									{
										//the result is not used
									}
								}).execute(path);
							}
							//remember the merged file as gone
							markNotFound(AudioCacheService.this, filename);
							if(cacheMaps != null)
								cacheMaps.remove(filename);
							mergedAndDeleted = true;
						}
					}
					if(mergedAndDeleted)
					{
						// Stamped so the next saveIfChanged writes out the merged entries.
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else
				{
					// A load for any file other than the current one is ignored, and loadingFile
					// stays set.
					if(filename.equals(cacheFileName))
					{
						// Adopts the map registered for the file and merges the previous entries
						// into it; loadingFile is cleared only after the switch.
						switchCache(filename, true);
						if(filename.equals(queuedLoadFile))
							queuedLoadFile = "";
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				// Only a cancel of the load in flight is reported and clears loadingFile.
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if("com.telnevel.indila.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				// For a merge request a missing file is only recorded, with no error broadcast;
				// for a plain load it is an error only if it is the load in flight.
				if(intent.getBooleanExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE", false))
				{
					//remember the missing file
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if("com.telnevel.indila.music.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
				// Errors of merge requests are ignored; a plain load error is reported only for
				// the load in flight.
				if(!intent.getBooleanExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE", false))
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Non-null only while registered with the updater actions.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		// Ignores an empty name, a null map and a name already being saved. Starting a different
		// name while a save is in flight replaces savingFile, so the earlier save's SAVED result
		// is ignored and lastSavedTime is not moved forward for it.
		if(filename != null && filename.length() > 0 &&
			cacheMap != null &&
			!filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			saveCache(filename, cacheMap);
			intent.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
			savingFile = filename;
			// Stamped before the hand-off so changes made while the save runs count as unsaved.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/* package */ final void switchCache(String filename, boolean loadOld)
	{
		// With no map registered for the name, an empty map is created, registered and a load
		// requested, and loadOld has no effect. Otherwise the registered map gets this service's
		// listeners and, when loadOld is set, the current entries merged into it.
		AudioCacheMap anotherCache = getCache(filename);
		if(anotherCache == null)
		{
			currentCache = new AudioCacheMap(
				DEFAULT_CAPACITY,
				deleteListener
			);
			currentCache.statusListener = itemListener;
			saveCache(filename, currentCache);
			loadFile(filename);
		}
		else
		{
			anotherCache.deleteListener = deleteListener;  //overwrite with service's handler
			anotherCache.statusListener = itemListener;
			if(loadOld)
			{
				//merge the current entries into the cached map
				if(currentCache != null &&
					anotherCache != currentCache)
					anotherCache.merge(currentCache);
			}
			currentCache = anotherCache;
		}
		// Set last, after the map switch; downloads started from now on are stamped with the new
		// name.
		cacheFileName = filename;
	}
}
