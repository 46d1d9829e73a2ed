/*
 * Handles one request per intent: validates the track, picks the public folder and MediaStore flag
 * for the requested sound type, copies the bytes there, registers the row, then sets it as the
 * system default. Before Android 10 the file is written to the folder first and its path put in
 * the row; from Android 10 the row is inserted first and the bytes written through its URI. Every
 * failure, including a null or live-stream item, is caught and reported as the ERROR broadcast
 * instead of the success broadcast.
 */
package com.torvelio.azc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, or a remote file) to the public ringtones,
 * notifications or alarms folder as a MediaStore audio row, and makes it RingtoneManager's default
 * sound for that type. Answers with the local broadcast RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.torvelio.azc.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.torvelio.azc.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.torvelio.azc.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.torvelio.azc.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.torvelio.azc.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.torvelio.azc.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // The IOException lands in the catch below, so the caller receives an ERROR broadcast
            // with this message.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound");
            }
            // Ringtone values are the default; any type other than notification or alarm keeps
            // them, for example TYPE_ALARM selects the Alarms folder and the IS_ALARM column.
            String directory = Environment.DIRECTORY_RINGTONES;
            String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            // The file keeps its source name, for example "songs/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The source is opened before any MediaStore row or file exists, so an unreachable
            // source fails without leaving either behind.
            InputStream in = open(item, folder);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            values.put(column, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore places the file in the public folder itself; the copy
                // is written through the new row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // Insert returns null when MediaStore refuses the row; nothing could be written
                // then, so this is reported as an error.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // The file must exist before its path goes into DATA, since the row describes an
                // existing file.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + file);
                }
            }
            // The new row's URI becomes the default sound only for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (Exception e) {
            // The message may be null when the exception carries none.
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is joined under the folder when one is given: folder "p1" with uri
            // "a.mp3" opens "p1/a.mp3"; a null or empty folder reads from the asset root.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // HttpURLConnection throws IOException here for error status codes, which the caller
        // reports as an error.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed in the finally, so callers hand over ownership of the streams
        // they pass.
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
