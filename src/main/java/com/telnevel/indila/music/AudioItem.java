package com.telnevel.indila.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the values of Audio617857_track_types name it. */
    public enum SourceType {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** Parses a track type resource value: "asset", "file" or "stream". */
        public static SourceType fromName(String name) {
            // Case-sensitive, so "Asset" throws. A null name throws a NullPointerException from
            // the switch.
            switch (name) {
                case "asset":
                    return ASSET;
                case "file":
                    return FILE;
                case "stream":
                    return LIVE_STREAM;
                default:
                    throw new IllegalArgumentException("Unknown track type: " + name);
            }
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public SourceType sourceType;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, SourceType sourceType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String type = in.readString();
        // A null type stays null; an unknown name throws IllegalArgumentException.
        sourceType = type != null ? SourceType.valueOf(type) : null;
    }

    /** An item with no url, matching no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", SourceType.FILE);
    }

    public boolean isLocalAsset() {
        return sourceType == SourceType.ASSET;
    }

    public boolean isStreamItem() {
        return sourceType == SourceType.LIVE_STREAM;
    }

    /** A remote file (http or https) that can be stored in the audio cache. */
    public boolean isDownloadable() {
        // Only FILE items qualify; assets and streams are never cached, even from an http URL.
        if (sourceType != SourceType.FILE || url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Url in a form fit for comparison: trimmed, without trailing slashes. Case is left alone;
     * callers compare ignoring it.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The same track: both null, or urls equal once normalized (ignoring case). */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Also covers both being null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.url == null || b.url == null) {
            return false;
        }
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, so the same track with other metadata is not equal; use isSameItem
        // for track identity.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, album, artist, year, sourceType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the order the Parcel constructor reads.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(sourceType != null ? sourceType.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
