package com.telnevel.indila.music;

/**
 * The audio cache as its users see it: the items of remote tracks and their downloads.
 */
public interface IAudioCache {

    /**
     * Receives each new status along with the URI of its item.
     */
    interface StatusListener {
        void onStatusChanged(String audioUri, CacheItem.Status status);
    }

    /**
     * Every item method takes the track's remote URI as its key.
     */
    void setItemProgressStatus(String audioUri, int progress, CacheItem.Status status);

    void setItemProgress(String audioUri, int progress);

    /** Sets the item's downloaded (keep offline) flag. */
    void setItemFlag(String audioUri, boolean flag);

    void setItemStatus(String audioUri, CacheItem.Status status);

    boolean downloadItem(String audioUri);

    boolean deleteItem(String audioUri);

    CacheItem getItem(String audioUri);

    boolean isItemLoaded(String audioUri);

    boolean isItemCached(String audioUri);

    String getItemPath(String audioUri);

    String getItemName(String audioUri);

    String getCacheDirectory();
}
