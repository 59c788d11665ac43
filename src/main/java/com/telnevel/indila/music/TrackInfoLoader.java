package com.telnevel.indila.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the screen's running track info task, so it can be cancelled whatever it
 * reads.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, album, artist and year from a retriever whose data source is set.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // Always four entries in this order; a key the source does not have gives null in its
        // slot.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
