package com.telnevel.indila.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks extra.KEY downloaded at extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME (its registered map, else the file's contents) and writes that file;
 * broadcasts SAVED (with the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them) or ERROR.
 * It runs in the foreground while requests are pending, as it is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5A7F;
    /**
     * Raised in onStartCommand on the main thread and lowered in onHandleIntent on the worker,
     * both under this lock.
     */
    private int pending;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            pending++;
            startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnevel.indila.music.extra.AUDIO_CACHE_FILENAME");
        String audioUri = intent.getStringExtra("com.telnevel.indila.music.extra.KEY");
        String localPath = intent.getStringExtra("com.telnevel.indila.music.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no registered map, start from the file's contents so the write below keeps the
            // other items.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                // A missing file means a new cache. Any other read error skips the write and gives
                // ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Path and flag are set before the status, so a status listener on a registered map
            // sees the finished item.
            map.setPath(audioUri, localPath);
            map.setDownloaded(audioUri, true);
            map.setStatus(audioUri, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telnevel.indila.music.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the autoplay extras back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        synchronized (this) {
            if (--pending == 0) {
                stopForeground(true);
            }
        }
    }
}
