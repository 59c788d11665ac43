/*
 * Reads track metadata from an asset descriptor in the loader's background step, then passes the
 * four values to the InfoCallback.
 */
package com.telnevel.indila.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, album, artist and year and hands them to the callback; all null when
 * nothing can be read.
 */
class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, String[]> {
    private final Audio617857.InfoCallback callback;

    AssetInfoTask(Audio617857.InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and the task closes it.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            // When the retriever rejects the data, four nulls are returned so the callback still
            // runs.
            return new String[4];
        } finally {
            // The retriever and the descriptor are released on success and on failure; a close
            // error is ignored because the result is already decided.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        callback.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
