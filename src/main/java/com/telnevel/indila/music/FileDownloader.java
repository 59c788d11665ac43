/*
 * Downloads each request on IntentService's single worker thread and reports every stage as a
 * local broadcast carrying the request's own extras. Cancels are recorded by onStartCommand on the
 * main thread into a concurrent map of URI to cancel time. The worker checks that map before a
 * download starts and after each buffer read. A download stops when the recorded time is at or
 * after its own TIMESTAMP.
 */
package com.telnevel.indila.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request after the other, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL
 * action stops a queued or running download of that URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.telnevel.indila.music.extra.";
    private static final String BROADCAST = "com.telnevel.indila.music.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.telnevel.indila.music.FileDownloader.action.CANCEL";
    /**
     * Minimum milliseconds between PROGRESS broadcasts, so at most about four go out per second.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /** The time of the latest cancel request by URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String audioUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (audioUri != null) {
                // Recorded here rather than on the worker, so a download already running sees it
                // at its next read; without a TIMESTAMP the cancel takes the current time.
                cancelTimes.put(audioUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // a cancel is queued too (and skipped there), so the service stops only once all requests are done
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String audioUri, long timestamp) {
        Long cancelTime = cancelTimes.get(audioUri);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, while one stamped 1001
        // runs; a later cancel overwrites the stored time.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String audioUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String localPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel time of zero or more stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(audioUri, timestamp)) {
            // The entry is consumed, so a further queued request of this URI no longer finds it.
            cancelTimes.remove(audioUri);
            broadcast(intent, "CANCELLED", 0, 0, null);
            return;
        }
        File file = new File(localPath);
        // With OVERWRITE the old file stays until a 2xx response with an accepted type arrives,
        // because the output stream opens only after those checks.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "ERROR", 0, 0, getString(R.string.download_error_file_exists, localPath));
            return;
        }
        broadcast(intent, "DOWNLOADING", 0, 0, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(audioUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcast(intent, "ERROR", 0, 0, getString(R.string.download_error_server, code));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused types must be
                // lowercase and have no parameters; with no content type the check is skipped.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    broadcast(intent, "ERROR", 0, 0, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }
            // -1 when the server sends no length, passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at zero makes the first chunk report progress at once.
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // A cancel takes effect within one 8192-byte chunk; the chunk just read is not
                    // written.
                    if (isCancelled(audioUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcast(intent, "PROGRESS", done, total, null);
                    }
                }
            }
            // Both streams are closed by now, so the partial file is closed before it is deleted.
            if (cancelled) {
                cancelTimes.remove(audioUri);
                file.delete();
                broadcast(intent, "CANCELLED", 0, 0, null);
                return;
            }
            broadcast(intent, "DOWNLOADED", 0, 0, null);
        } catch (IOException e) {
            // Any I/O failure, even while connecting, deletes the target path, which with
            // OVERWRITE may still be the previous file.
            file.delete();
            broadcast(intent, "ERROR", 0, 0, e.toString());
        } finally {
            // Runs on every way out of the try, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is BROADCAST plus the event name; byte counts are added only for PROGRESS, and
     * the message only when non-null.
     */
    private void broadcast(Intent request, String name, long progress, long total, String message) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras such as FROM_URI, TO_PATH and TIMESTAMP, so receivers can
        // match each broadcast to its request.
        intent.putExtras(request);
        if ("PROGRESS".equals(name)) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
