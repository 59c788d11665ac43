package com.telnevel.indila.music;

import android.content.Context;

final class PodcastPreferences {
    /** The app's only player streams or plays files as they come. */
    static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
