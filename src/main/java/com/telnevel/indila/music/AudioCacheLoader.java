package com.telnevel.indila.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file extra.FILENAME from the app's private storage into a new map and registers
 * it under that name (AudioCacheService.saveCache); broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnevel.indila.music.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            // This map has no delete listener, so files dropped when the read exceeds the capacity
            // are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.readFrom(in);
            AudioCacheService.saveCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telnevel.indila.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telnevel.indila.music.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back; this service neither merges nor deletes.
        broadcast.putExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telnevel.indila.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
