/*
 * Deletes the file at a path on a background thread and passes File.delete's result to the
 * callback on the main thread.
 */
package com.telnevel.indila.music;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and reports whether it went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleteResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
