/*
 * IntentService that, on its worker thread, turns one request naming a cache file into an
 * AudioCacheMap held by AudioCacheService. It replies with a local broadcast whose action ends in
 * the result. The request's FILENAME and MERGE_AND_DELETE extras come back in that broadcast, so a
 * receiver can match the reply to its request.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the private file FILENAME and stores it with AudioCacheService.putCacheMap,
 * then broadcasts LOADED, or FILE_NOT_FOUND, ERROR, or CANCELLED when no name is given. Each broadcast
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * AudioCacheSaver uses the same extra name, so both services take and answer with one key.
     */
    private static final String FILENAME = "com.sydetro.avicii.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.sydetro.avicii.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        String result = "LOADED";
        // An empty name counts as missing: nothing is read and CANCELLED is sent.
        if (fileName == null || fileName.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // The map reaches AudioCacheService only when load returns; on any exception
                // nothing is stored.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name that CacheItem.State lacks
                result = "ERROR";
            }
        }
        // Example: a missing file gives the action
        // com.sydetro.avicii.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.sydetro.avicii.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, fileName);
        // Defaults to false when the request lacked the extra.
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
