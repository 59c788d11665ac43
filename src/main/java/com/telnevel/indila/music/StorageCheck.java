package com.telnevel.indila.music;

import android.os.Environment;

final class StorageCheck {
    /** True while external storage is mounted for writing. */
    static boolean isAvailable() {
        // A read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
