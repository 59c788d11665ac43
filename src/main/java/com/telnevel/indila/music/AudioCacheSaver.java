/*
 * Writes a registered cache map to private storage on the service's worker thread and reports the
 * outcome by local broadcast. onStartCommand runs on the main thread: it raises a pending count
 * and re-enters the foreground. onHandleIntent writes the map and lowers the count, and leaves the
 * foreground once the count reaches zero.
 */
package com.telnevel.indila.music;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.getCache) to that file in
 * the app's private storage; broadcasts SAVED, CANCELLED (no such map) or ERROR. It runs in the
 * foreground while requests are pending, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;
    /**
     * Counts requests that were accepted but not yet written; it is changed on the main and worker
     * threads, so every change holds this service's lock.
     */
    private int pending;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's background services, on the "audio_cache" channel. */
    static Notification foregroundNotification(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once, and only on Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_updating))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            pending++;
            // Each start re-enters the foreground, because a service begun with
            // startForegroundService must call startForeground soon after it is started.
            startForeground(NOTIFICATION_ID, foregroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no map registered under the name, the file is left untouched.
        String result = "CANCELLED";
        if (map != null) {
            // MODE_PRIVATE replaces the file's old contents, and the map's synchronized writeTo
            // holds off other threads' changes while it writes.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.telnevel.indila.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        synchronized (this) {
            // Only the last pending request removes the notification, so a request that finishes
            // early does not end the foreground for requests still queued.
            if (--pending == 0) {
                stopForeground(true);
            }
        }
    }
}
