package com.telnevel.indila.music;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by track URL, least recently used first. Past the capacity the oldest entry is
 * dropped and its file deleted. All access is synchronized, so a background saver can write it
 * while the main thread changes it; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String audioUri, String localPath, boolean success);
    }

    /**
     * Capacity 0: anything put into this map is trimmed at once, and its file is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Access order: get() in isCached, getItem, getStatus, getPath and obtain moves an item to the
     * end, but containsKey in isLoaded does not. Iteration starts at the least recently used item,
     * which trim drops first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    public volatile IAudioCache.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isLoaded(String audioUri) {
        return items.containsKey(audioUri);
    }

    /** True when the track's file has been downloaded and is kept. */
    public synchronized boolean isCached(String audioUri) {
        CacheItem item = items.get(audioUri);
        return item != null && item.keepOffline;
    }

    /** A copy of the item, or an empty item for an unknown URL. */
    public synchronized CacheItem getItem(String audioUri) {
        CacheItem item = items.get(audioUri);
        // A copy, so callers cannot change the map's item outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String audioUri) {
        CacheItem item = items.get(audioUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getPath(String audioUri) {
        CacheItem item = items.get(audioUri);
        return item != null ? item.filePath : "";
    }

    /** The file name of the item's local copy, "" if it has none. */
    public String getName(String audioUri) {
        String path = getPath(audioUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Audio617857").getPath();
    }

    /**
     * A path in getDirectory() for the URL's file name that no file and no other item uses yet.
     */
    public synchronized String createPath(String audioUri) {
        String name = audioUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // After the prefix the dot is never at 0; a name with no dot takes the counter at its end
        // ("audio" gives "audio_1").
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up ("My_Song_1.mp3", "My_Song_2.mp3", ...) until no file exists there and no
        // other URL holds the path. The URL's own item does not block its path, and a path is not
        // reserved until setPath stores it.
        for (int n = 1; file.exists() || isTaken(file.getPath(), audioUri); n++) {
            file = new File(getDirectory(), base + "_" + n + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String path, String audioUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(audioUri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    public void setPath(String audioUri, String path) {
        synchronized (this) {
            // Null is stored as "", so getPath and writeUTF, which throws on null, never see a
            // null path.
            obtain(audioUri).filePath = path != null ? path : "";
        }
        // Trimmed after the lock is released, so file deletion and the delete listener run
        // unlocked.
        trim();
    }

    public void setStatus(String audioUri, CacheItem.Status status) {
        setProgressStatus(audioUri, -1, status);
    }

    public void setProgress(String audioUri, int progress) {
        synchronized (this) {
            obtain(audioUri).progress = progress;
        }
        trim();
    }

    /** Sets the status (and the progress unless it is negative); the status listener is told of a change. */
    public void setProgressStatus(String audioUri, int progress, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(audioUri);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Worked out inside the lock; the listener is called only after the lock and the trim.
            changed = item.status != status;
            item.status = status;
        }
        trim();
        // The volatile field is read once, so a concurrent change cannot null it between the check
        // and the call.
        IAudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(audioUri, status);
        }
    }

    public void setDownloaded(String audioUri, boolean downloaded) {
        synchronized (this) {
            obtain(audioUri).keepOffline = downloaded;
        }
        trim();
    }

    /** Copies the other map's items into this one; they replace items of the same URL. */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        // The copies are taken under the other map's lock and put under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll on an access-ordered map makes the merged items the most recent, in the other
            // map's order.
            items.putAll(copies);
        }
        trim();
    }

    private CacheItem obtain(String audioUri) {
        CacheItem item = items.get(audioUri);
        if (item == null) {
            item = new CacheItem();
            items.put(audioUri, item);
        }
        return item;
    }

    /** Drops the least recently used items past the capacity and deletes their files. */
    private void trim() {
        // One eldest item is removed per lock hold, and its file is deleted outside the lock.
        while (true) {
            String audioUri;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                audioUri = eldest.getKey();
                path = eldest.getValue().filePath;
            }
            File file = new File(path);
            // An item with no path or no file on disk is dropped without a listener call; being
            // kept offline does not protect it.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(audioUri, path, success);
                }
            }
        }
    }

    /**
     * Format: an int count, then per item the URL, status name and path as UTF, a boolean and an
     * int progress. readFrom reads in this same order. A string over 65535 encoded bytes throws
     * UTFDataFormatException.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Stored by enum name, so renaming a Status makes older files fail to read.
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.keepOffline);
            out.writeInt(item.progress);
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    /** Adds the items written by writeTo. */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
        // A count of zero or less reads no items.
        for (int n = in.readInt(); n > 0; n--) {
            String audioUri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status fails the whole read.
                throw new IOException("Unknown cache item status", e);
            }
            item.filePath = in.readUTF();
            item.keepOffline = in.readBoolean();
            item.progress = in.readInt();
            read.put(audioUri, item);
        }
        // Items are added only after the whole stream is read, so a truncated or bad file adds
        // nothing.
        synchronized (this) {
            items.putAll(read);
        }
        trim();
    }
}
