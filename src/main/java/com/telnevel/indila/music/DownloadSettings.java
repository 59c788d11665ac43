package com.telnevel.indila.music;

/**
 * Settings are read through static methods; no instance holds state.
 */
final class DownloadSettings {
    /** The app has no automatic downloads: queued tracks wait for the user's download. */
    static boolean isAutoDownload() {
        return false;
    }
}
