/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the extras, save()
 * copies the track and inserts its MediaStore row, and only a non-null uri makes it the default
 * sound and changes the broadcast from ERROR to RINGTONE_SET. Any IOException or RuntimeException
 * along the way is logged and still ends in the ERROR broadcast, so a sender always gets exactly
 * one answer per intent.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset under
 * AUDIO_FOLDER, or a URL) into the public folder of that kind of sound, adds it to the MediaStore
 * as that kind and makes it the default of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR when
 * a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and both broadcast actions share this prefix, as in PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.sydetro.avicii.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item throws NullPointerException in save(). It is caught below, so ERROR is
        // sent.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            Uri uri = save(item, folder, type);
            // A row the MediaStore refused leaves result at ERROR and changes no default.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A local broadcast reaches only receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track into the public folder for the type, under its own file name, and returns
     * its MediaStore uri (null when the MediaStore refuses it). Before Android 10 the file is
     * written there and added by its path; since then the MediaStore makes the file in that
     * folder and the track is written into it.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms. Every other type, the
        // default included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ?
                Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ?
                Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Example: a uri ending in "sounds/bell.mp3" gives the file name "bell.mp3", which is used
        // both on disk and as the display name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; it is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three kind flags is true for the known types. IS_MUSIC is false, so
        // the file is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so both paths read the same stream. The finally below
        // closes it.
        InputStream in = item.isAsset() ?
                getAssets().open(folder != null && !"".equals(folder) ?
                        folder + "/" + item.uri : item.uri) :
                new URL(item.uri).openStream();
        try {
            // Before Android 10 the app writes the public directory itself and records the path in
            // the DATA column.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored. If the directory cannot be made, the FileOutputStream
                // below throws.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // From Android 10 the MediaStore creates the file in RELATIVE_PATH, and the track is
            // written through the returned uri.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // A failed copy takes its row away, so no broken sound is left to choose.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Always closes out, even when a read or write fails. in stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
