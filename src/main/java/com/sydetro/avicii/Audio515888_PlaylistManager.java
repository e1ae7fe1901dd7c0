/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, choosing the job
 * from the intent action in onHandleIntent and reporting each outcome through local broadcasts.
 * The playlist most recently loaded or expanded is held in a static field, so an expand or save
 * acts on whatever an earlier load, expand or setCurrentPlaylist call left there. Each step
 * records a PlaylistStatus both in a volatile field and in a private preferences file, which lets
 * the static helpers answer status questions for any context. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the running storage or expander so the worker
 * can see the cancellation.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515888_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last passed to setStatus. It is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the storage of the current or most recent load or save, so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Holds the expander of the current or most recent expand, so it can be cancelled from the
     * main thread. The load branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate and used for every broadcast, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_LOAD
            = "com.sydetro.avicii.Audio515888.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
            = "com.sydetro.avicii.Audio515888.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
            = "com.sydetro.avicii.Audio515888.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
            = "com.sydetro.avicii.Audio515888.PlaylistManager.action.CANCEL";

    private static final String PREFS_FILE
            = "com.sydetro.avicii.Audio515888.PlaylistManager";
    private static final String PREFS_STATUS_KEY
            = "STATUS";

    private static final String EXTRA_PREFIX
            = "com.sydetro.avicii.PlaylistManager.extra.";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Public so that receivers can read the playlist id from the loaded, expanded and error
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The broadcast actions are public so that receivers can build intent filters for them.
     */
    private static final String BROADCAST_PREFIX
            = "com.sydetro.avicii.Audio515888.PlaylistManager.";
    public static final String ACTION_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR
            = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance within the process. The next EXPAND or SAVE
     * intent works on whatever playlist is stored here.
     */
    private static Playlist currentPlaylist;

    public Audio515888_PlaylistManager() {
        super("Audio515888_PlaylistManager");
    }

    /**
     * Sets max age 0, and loadPlaylist only checks staleness when the max age is above 0, so this
     * load accepts a file of any age. Without this extra, onHandleIntent would fall back to
     * 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio515888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on the FRESH path, which is also the only path that notifies
     * AudioService. A cancellation, an error, a stale file or a missing file returns null, and the
     * status set here tells which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loaded = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return loaded;
        }

        try {
            // The clock is read before the load, so time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            // Returns null; a cancellation leaves the status at whatever was last set (LOADING
            // when called from onHandleIntent), an error sets ERROR_LOADING.
            if (storage.isCancelled() || storage.hasError()) {
                if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loaded;
            }
            long age = now - storage.timestamp;
            // For example, with a max age of 86400000 and a timestamp 90000000 ms before now, the
            // age exceeds the limit, so the result is STALE. A timestamp later than now gives a
            // negative age, which is also STALE.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            loaded = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING and an error broadcast. On
     * success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The storage is replaced before saving, so a cancel intent or onDestroy sees the storage
        // that is doing the save.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences write, so this instance's own reads of status see
     * the new value even if no preferences are returned.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is kept in preferences so getStatus can report it to
        // callers that only have a context.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREFS_STATUS_KEY, status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value.
            editor.commit();
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to tell receivers
     * which failure or cancellation happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, not the field, so it works from any component. It returns
     * UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getKeyPrefix() {
        return Audio515888_PlaylistManager.PREFS_FILE + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all go through getStatus, so they reflect the last status written by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load or save is marked CANCELLED unless the status is SAVING, so a save
        // that is underway is left to finish. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && (storage != null && (storage.isLoading() || storage.isSaving()))) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one queued intent at a time, so jobs
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole load attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result is used, so even a successfully loaded
                // playlist is dropped with CANCELLED_LOADING.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loaded == null) {
                        // Carries the status that loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent notifIntent = new Intent();
                        notifIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifIntent.putExtra(EXTRA_STATUS, status.name());
                        notifIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notifIntent);
                    } else if (loaded != null) {
                        Intent notifIntent = new Intent();
                        notifIntent.setAction(ACTION_PLAYLIST_LOADED);
                        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only when the load succeeds, so a
                        // failed load keeps the previous playlist.
                        currentPlaylist = loaded;
                        notifIntent.putExtra(EXTRA_FILENAME, filename);
                        notifIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcaster.sendBroadcast(notifIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an existing playlist, so a load or setCurrentPlaylist call must
                // come first.
                Playlist toBeExpanded = currentPlaylist;
                Playlist expanded = null;
                if (toBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toBeExpanded.id;
                // The four array resource ids default to 0, which names no resource.
                // getStringArray throws Resources.NotFoundException for such an id, so callers
                // must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs a non-empty filename and the flag. A null filename passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpanded.id);
                    return;
                } else if (toBeExpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the work starts, so a cancel
                        // intent arriving during addTracks can reach it.
                        expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's metadata, and only
                            // the tracks come from the resource arrays.
                            expander.description = toBeExpanded.description;
                            expander.author = toBeExpanded.author;
                            expander.genre = toBeExpanded.genre;
                            expander.artwork = toBeExpanded.artwork;
                            expander.ownerClassName = toBeExpanded.ownerClassName;
                            expander.shuffleMode = toBeExpanded.shuffleMode;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a built result, in the same way as in the load
                // branch.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is replaced with it just
                    // below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent notifIntent = new Intent();
                        notifIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later SAVE intent writes the
                        // expanded version.
                        currentPlaylist = expanded;
                        notifIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(notifIntent);
                    }
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // This is reached when no expanded playlist was built, for example because
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects
                // its input first.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before super queues the intent for
        // the worker. That is why a cancel can reach a job that is already running. The cancel
        // intent is still queued, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
