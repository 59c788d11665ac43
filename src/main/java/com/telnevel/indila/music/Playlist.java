package com.telnevel.indila.music;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes and the player
 * state shown for it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL) or the track finished (TRACK_END). */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /** Memo of each playlist's track hash, read by equals; cleared by clearCache. */
    private static final Map<Playlist, Integer> ITEMS_HASHES = new IdentityHashMap<>();

    public String playlistId;
    public String title;
    /** Assets folder prefix of asset tracks, "" when none. */
    public String folder = "";
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The items in shuffled order, or null until shuffle() runs. */
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String artPath;
    public String regions;
    public String keyWords;
    public boolean clustered;
    /**
     * -1 while there is no current track.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** The playlist a PlaylistFile has loaded. */
    public Playlist(PlaylistFile loader, Context context) {
        // The loader's lists are shared, not copied, so later changes to items show in both.
        Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        title = loaded.title;
        folder = loaded.folder;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        playerState = loaded.playerState;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        artPath = loaded.artPath;
        regions = loaded.regions;
        keyWords = loaded.keyWords;
        clustered = loaded.clustered;
        currentIndex = loaded.currentIndex;
    }

    /** True while the device has a connected network, so the playlist can be expanded. */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void clearCache() {
        // Every access locks the map because it is static and may be reached from more than one
        // thread.
        synchronized (ITEMS_HASHES) {
            ITEMS_HASHES.clear();
        }
    }

    /**
     * The hash is stored per instance on first use, so changes made to items afterwards go unseen
     * until clearCache(). The map keys by identity because equals calls this.
     */
    private static int itemsHash(Playlist playlist) {
        synchronized (ITEMS_HASHES) {
            Integer hash = ITEMS_HASHES.get(playlist);
            if (hash == null) {
                hash = playlist.items.hashCode();
                ITEMS_HASHES.put(playlist, hash);
            }
            return hash;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        // Also false for the -1 "no current track" index.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** An index with a track that has a url to play. */
    public boolean isPlayableIndex(int index) {
        String url = getUrl(index);
        // An empty url counts as not playable.
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No bounds check; an out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new shuffled order of the items. */
    public void shuffle() {
        // Shuffles a copy, so items keeps its order. Tracks added later join the shuffled order
        // only when shuffle() runs again.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The first SHUFFLE use creates the order lazily.
            if (shuffledItems == null) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK keeps the track; past the
     * last track ALL_TRACKS and ONE_TRACK wrap to the first, OFF returns false and stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at a track's end and only with a valid current track; a MANUAL
        // advance still moves.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && hasItem(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping to the last unless repeat is OFF. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        return step(-1);
    }

    private boolean step(int delta) {
        List<AudioItem> order = playOrder();
        // Position is found by equals, so duplicate tracks resolve to the first one. With no
        // current track, or one missing from the shuffled order, the position is -1: step(1) lands
        // on the first track in order, and step(-1) gives -2, which wraps to the last track or
        // fails when OFF.
        int position = hasItem(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
        int next = position + delta;
        if (next < 0 || next >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps to the other end: before the first goes to the last, and past the last goes to
            // the first.
            next = next < 0 ? order.size() - 1 : 0;
        }
        // Maps back to an index in items, again taking the first equal track.
        currentIndex = items.indexOf(order.get(next));
        return true;
    }

    /** The same playlist (same id), whatever its tracks, current track, modes or player state. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same instance.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** Same id and the same tracks. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The memoised hashes are compared first as a quick check before the full list comparison.
        return Objects.equals(playlistId, other.playlistId)
                && itemsHash(this) == itemsHash(other)
                && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // Id only. Equal playlists share an id, so this agrees with equals and stays fixed while
        // items change.
        return Objects.hashCode(playlistId);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("title", title);
        json.put("folder", folder);
        // Enums are stored by name. Renaming a constant makes valueOf throw when loading older
        // files, and load reports that as IOException.
        json.put("playerState", playerState.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("artPath", artPath);
        json.put("regions", regions);
        json.put("keyWords", keyWords);
        json.put("clustered", clustered);
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("url", item.url);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            entry.put("year", item.year);
            entry.put("sourceType", item.sourceType.name());
            array.put(entry);
        }
        json.put("items", array);
        if (shuffledItems != null) {
            JSONArray order = new JSONArray();
            for (AudioItem item : shuffledItems) {
                // Stored as indexes into items; duplicate tracks all map to the first index.
                order.put(items.indexOf(item));
            }
            json.put("shuffledOrder", order);
        }
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // put with a null value leaves the key out, and optString's null fallback brings the null
        // back.
        playlist.playlistId = json.optString("playlistId", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", "");
        // Required: a missing key throws JSONException, and an unknown name throws
        // IllegalArgumentException.
        playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.artPath = json.optString("artPath", null);
        playlist.regions = json.optString("regions", null);
        playlist.keyWords = json.optString("keyWords", null);
        playlist.clustered = json.optBoolean("clustered");
        // Not checked against the items; an out-of-range value makes getCurrentItem return null.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray array = json.getJSONArray("items");
        for (int n = 0; n < array.length(); n++) {
            JSONObject entry = array.getJSONObject(n);
            AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.SourceType.valueOf(entry.getString("sourceType")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffledOrder");
        if (order != null) {
            playlist.shuffledItems = new ArrayList<>();
            for (int n = 0; n < order.length(); n++) {
                // An index outside items throws IndexOutOfBoundsException, which load reports as a
                // bad file.
                playlist.shuffledItems.add(playlist.items.get(order.getInt(n)));
            }
        }
        return playlist;
    }

    /**
     * Builds a playlist from the track resource arrays: at once on the screen (state FILE) or on
     * the manager's worker thread, where cancel() stops it between tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, FILE, DONE, CANCELLED }

        /**
         * Volatile because cancel() is called from the main thread while build() runs on the
         * worker.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String key;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String ownerClass;
        public String artPath;
        public String regions;
        public String keyWords;
        public boolean clustered;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /** An expander for the screen's playlist, titled like the screen. */
        public PlaylistExpander(Context context) {
            // Only an Activity supplies a title; other contexts leave it null.
            if (context instanceof Activity) {
                CharSequence activityTitle = ((Activity) context).getTitle();
                title = activityTitle != null ? activityTitle.toString() : null;
            }
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Parallel arrays: asset file or url, title, description and track type of each track. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are not copied. titles, descriptions and types must be at least as long
            // as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist with the tracks set, or null when cancelled. */
        public Playlist build() {
            // Only PENDING becomes RUNNING, so a FILE or CANCELLED state is kept.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.title = title;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.artPath = artPath;
            playlist.regions = regions;
            playlist.keyWords = keyWords;
            playlist.clustered = clustered;
            for (int n = 0; n < files.length; n++) {
                // Checked before each track; a cancelled build returns no partial playlist.
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new AudioItem(files[n], titles[n], descriptions[n],
                        AudioItem.SourceType.fromName(types[n])));
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Only RUNNING becomes DONE; FILE stays FILE.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files, stamped
     * with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by the manager's main thread to cancel a load running on its worker thread. */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;
        /**
         * Package-private; the Playlist(PlaylistFile, Context) constructor reads it after load.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject json = playlist.toJson();
                // Stamped before writing, and load reads it back from the same file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                // JSONException is wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Set only after the stream has closed without error.
            state = FileState.DONE;
        }

        /**
         * Reads the playlist saved under name. A missing file throws FileNotFoundException; a file
         * that cannot be read or parsed sets FAILED and throws IOException.
         */
        public void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            String text;
            // Any read error, a missing file included, sets FAILED before it is rethrown.
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match save().
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel during reading returns without parsing. playlist keeps its old value and
            // the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
            // A cancel that arrived during parsing keeps CANCELLED, even though playlist is
            // already set.
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }
    }
}
