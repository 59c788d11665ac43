package com.telnevel.indila.music;

/**
 * One entry of the audio cache: what is known of a remote track's local copy.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public String filePath = "";
    /** True while the track's file is downloaded and kept for offline play. */
    public boolean keepOffline;
    public int progress;

    /**
     * A fresh item: status NONE, empty path, not kept offline, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changing the copy's fields leaves this item as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.filePath = filePath;
        item.keepOffline = keepOffline;
        item.progress = progress;
        return item;
    }
}
