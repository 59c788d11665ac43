package com.telnevel.indila.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year of the track at a URL (remote or a local path) and
 * hands them to the callback; all null when nothing can be read.
 */
class FileInfoTask extends TrackInfoLoader<String, String[]> {
    private final Audio617857.InfoCallback callback;

    FileInfoTask(Audio617857.InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the headers form accepts http(s) URLs as well as file paths
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            return new String[4];
        } finally {
            try {
                // Runs on every path, so the retriever is freed even when reading failed.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        // On the main thread; the order is title, album, artist, year.
        callback.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
