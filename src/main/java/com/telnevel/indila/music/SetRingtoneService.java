package com.telnevel.indila.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its kind of sound, adds it to the MediaStore as that
 * kind and makes it the device's default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.telnevel.indila.music.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the service sets a ringtone. The type picks the folder, the
        // MediaStore flags and which default is replaced.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // ERROR is broadcast unless every step succeeds, including an insert that returns a uri.
        String action = PREFIX + "ERROR";
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // The result is ignored because an existing folder also gives false; a folder that cannot
        // be made shows up as an IOException when the file is opened.
        directory.mkdirs();
        // The file keeps the url's last path segment, so a track with the same name overwrites the
        // earlier copy in that folder.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        try {
            copyTrack(item, folder, file);
            Uri uri = addToMediaStore(file, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.url, e);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the asset (folder prefix + url) or the remote file to the given file. */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        if (item.isLocalAsset()) {
            // An empty folder reads the asset from the asset root. For example, folder "music" and
            // url "a.mp3" give "music/a.mp3".
            String path = folder.length() > 0 ? folder + "/" + item.url : item.url;
            in = getAssets().open(path);
        } else {
            in = new URL(item.url).openConnection().getInputStream();
        }
        // Nested finally blocks close out before in, and still close in when opening out throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension; it can be null for an unknown extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Read after the copy has finished, so it is the full length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Each flag follows the type, and IS_MUSIC is false, so the track is listed as a sound of
        // that kind and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // an entry left from setting the same file before is replaced
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // Null when the insert fails, and then the default sound is left unchanged.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Any type other than notification or alarm goes to the Ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
