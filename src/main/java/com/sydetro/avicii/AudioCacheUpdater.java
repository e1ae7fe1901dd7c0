/*
 * IntentService that records one finished download in a cache file. On its worker thread it picks
 * a map, marks the key, writes the whole map back and answers with a local broadcast. A held map
 * is changed in place, so the map AudioCacheService holds sees the change too. It shows the same
 * foreground notification as AudioCacheSaver from onStartCommand.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the map AudioCacheService holds for it, else the one saved in the file, else a new one) and saves
 * that map into the file. Broadcasts SAVED with KEY, PATH and the echoed autoplay extras, else
 * CANCELLED when an extra is missing, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Prefix of every extra name; for example EXTRA + "KEY" is com.sydetro.avicii.extra.KEY, the
     * same prefix the other cache services' FILENAME uses.
     */
    private static final String EXTRA = "com.sydetro.avicii.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cache service starts it with ContextCompat.startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        // File name, key and path must all be non-empty; otherwise nothing is touched and
        // CANCELLED is sent.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // A held map comes first, so its listener hears the change and later saves of that
                // map keep this item.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // The file was never saved: this item starts it
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and cached are set before the state, so when the listener hears DOWNLOADED
                // the other two fields are already in place.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // If this write fails, a held map keeps the change while the file does not.
                map.save(this, fileName);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException here comes from a state name in the loaded file that
                // the enum lacks.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.sydetro.avicii.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's values are echoed even on CANCELLED, where some of them may be null.
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when present, so
        // receivers must allow for its absence.
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
