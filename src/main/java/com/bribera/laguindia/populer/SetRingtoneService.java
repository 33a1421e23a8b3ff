/*
 * Runs on the IntentService worker thread, one request at a time. It reads a track, an optional
 * asset folder and a RingtoneManager type from the intent, then opens the track's bytes from the
 * bundled assets, the player's cache or over HTTP. Those bytes are copied into the public folder
 * for that type. The copy is entered in the MediaStore, replacing any earlier row for the same
 * path, and its content URI is made the default sound of that type. Every non-null intent ends in
 * finish, which broadcasts RINGTONE_SET or ERROR locally and shows a toast.
 */
package com.bribera.laguindia.populer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * MediaStore and makes it the default sound of that kind. The result is broadcast and shown as a
 * toast, because the screens' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys for the track, the asset folder its uri is relative to, and the sound type.
     */
    public static final String AUDIO_ITEM = "com.bribera.laguindia.populer.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.bribera.laguindia.populer.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast actions for success and failure. The broadcast carries no extras, so the message
     * reaches the user only as a toast.
     */
    public static final String RINGTONE_SET = "com.bribera.laguindia.populer.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.bribera.laguindia.populer.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone. Any type other than alarm or notification also gets the
        // ringtone name and folder, but is still passed unchanged to RingtoneManager.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : R.string.ringtone);

        if (item == null) {
            finish(ERROR, getString(R.string.ringtone_service_error, typeName));
            return;
        }
        // A live stream has no end, so there is no file to copy.
        if (item.type.isLive()) {
            finish(ERROR, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        try {
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The result is not checked; a folder that cannot be made makes the copy fail and the
            // error path run.
            dir.mkdirs();
            // The copy is named after the last path segment of the uri, e.g. songs/intro.mp3
            // becomes intro.mp3 in that folder. A track set twice therefore overwrites its earlier
            // copy.
            File file = new File(dir, new File(item.uri).getName());
            copy(openSource(item, folder), file);

            Uri contentUri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
            finish(RINGTONE_SET, getString(R.string.ringtone_service_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            finish(ERROR, getString(R.string.ringtone_service_error, typeName));
        }
    }

    // The bundled asset, else the cached copy, else the remote file.
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder tracks and uri intro.mp3 open tracks/intro.mp3; a null or empty
            // folder opens the uri itself as the asset path.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        File cached = AudioService.getCachedFile(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Only a 200 reply is read; any other code becomes an IOException and takes the error
        // path.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks and closes both streams, closing the input even when the output file
     * cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    // Replaces any row for the same file, so setting a track twice leaves one entry.
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        // The MIME type comes from the file's extension, with audio/mpeg when the extension is
        // unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Only the flag for the chosen type is set, and IS_MUSIC is cleared so the copy is not
        // listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = getContentResolver().insert(tableUri, values);
        if (contentUri == null) {
            throw new IllegalStateException("MediaStore refused " + path);
        }
        return contentUri;
    }

    private void finish(String action, final String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
