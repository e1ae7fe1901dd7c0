/*
 * IntentService that writes one held AudioCacheMap to a file on its worker thread and reports the
 * result by local broadcast. onStartCommand puts it in the foreground before the worker gets the
 * intent, and it shares its notification builder with AudioCacheUpdater. The map is looked up when
 * the intent is handled, not when it was sent, so changes made in between are saved too.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for FILENAME into that file of the app's private files,
 * then broadcasts SAVED, or CANCELLED when no map is held for the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.sydetro.avicii.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cache service starts it with startForegroundService from Android 8.0.
        startForeground(R.id.audio_cache_notification, notification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        // A name with no held map is not an error: nothing is written and CANCELLED is sent.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // save locks the map only while building the JSON, so other threads may change it
                // while the file is written.
                map.save(this, fileName);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // Receivers tell the outcome by the action's suffix SAVED, CANCELLED or ERROR; the file
        // name comes back in FILENAME.
        Intent broadcast = new Intent("com.sydetro.avicii.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the cache file services, on the channel the cache service makes.
     */
    static Notification notification(Context context) {
        // The "audio_cache" channel id must already exist on Android 8.0 and later, since this
        // builder does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
