package com.telnevel.indila.music;

/**
 * A stream server's status as read from its 7.html page.
 */
class StreamInfo {
    /**
     * A parsed page with all-zero fields matches this in content but is a different object, so
     * identity checks still tell the two apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Taken from the page's last field, as sent, and it may hold commas.
     */
    private final String name;

    StreamInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** The current song title. */
    String getName() {
        return name;
    }

    /** The one shared "no info" instance (callers compare by identity). */
    static StreamInfo empty() {
        return EMPTY;
    }
}
