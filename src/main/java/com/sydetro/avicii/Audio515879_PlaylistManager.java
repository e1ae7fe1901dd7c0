/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and announces each outcome as a local broadcast. Each step is recorded through setStatus,
 * both in a field and in a private SharedPreferences file that the static getStatus helpers read
 * from other components. The static currentPlaylist is set by LOAD, read and replaced by EXPAND,
 * and read by SAVE, so a LOAD must succeed before EXPAND or SAVE has anything to work on. CANCEL
 * is handled in onStartCommand on the main thread, which flags the running job and stops the
 * service.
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

public class Audio515879_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance within the process and is the playlist that
     * EXPAND and SAVE operate on; other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and only to true, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio515879_PlaylistManager() {
        super("Audio515879_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sydetro.avicii.Audio515879.PlaylistManager.action.LOAD", null, context,
                Audio515879_PlaylistManager.class);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * returns null when the load is cancelled or fails, or the playlist is stale, missing or
     * unreadable; a cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field rather than a local so a CANCEL handled on the main thread can mark this
        // storage as cancelled while load is running.
        this.loader = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    if (this.loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age of the stored playlist when loading began; for example, a timestamp of 1000
                // and a start of 5000 gives 4000 ms, accepted only if the maximum age is at least
                // 4000. A timestamp later than the start gives a negative age, which counts as
                // stale unless the maximum age is non-positive.
                long durationMillis = startTime - this.loader.timestamp;
                // a non-positive maximum age accepts a stored playlist of any age
                if (maxAgeMillis <= 0 || (durationMillis >= 0 && durationMillis <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status that setStatus committed, so any process component can poll progress
     * without binding. setStatus always stores an enum name(), which valueOf turns back into the
     * same constant; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.sydetro.avicii.Audio515879.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getKeyPrefix() {
        // The same string as the preferences file name used by getStatus and setStatus, followed
        // by a dot.
        return "com.sydetro.avicii.Audio515879.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING and an error
     * broadcast without touching storage. A successful save sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can reach the save in progress, as it can a load.
        this.loader = new Playlist.PlaylistStorage(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Commits synchronously, so a component calling getStatus right after this returns sees the
     * new value. Callers that broadcast must call this first, because the broadcast STATUS extra
     * is read from the field set here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.sydetro.avicii.Audio515879.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out. Receivers tell the failure apart by the
     * STATUS extra, which reflects the last setStatus call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while the status is
        // SAVING, so a save under way is not interrupted by destruction.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null
                || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sydetro.avicii.Audio515879.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    notLoaded.putExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoaded);
                } else if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                }
            } else if ("com.sydetro.avicii.Audio515879.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio515879_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(
                            "com.sydetro.avicii.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.sydetro.avicii.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.sydetro.avicii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.sydetro.avicii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the
                    // filename is not empty. A missing filename with the flag set still selects
                    // saving, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(
                            "com.sydetro.avicii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        savePlaylist = true;
                    }
                    Playlist expandedPlaylist;
                    // A cancel flagged before expansion starts ends the job here with the current
                    // playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (this.expander != null) {
                                // Each resource id must name a string array; a missing extra
                                // leaves it at 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // The playlist-level fields are copied so the rebuilt playlist
                                // keeps the metadata of the one being expanded.
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation during addTracks or build takes priority over any result they
                    // produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // receives the expanded playlist; the static field is replaced with it
                        // just below
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio515879_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expanded.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see the expansion
                        // first and then a separate saved or error broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist has been loaded, so the error carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.sydetro.avicii.Audio515879.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if no LOAD or EXPAND has set it,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio515879_PlaylistManager.currentPlaylist, intent.getStringExtra(
                        "com.sydetro.avicii.PlaylistManager.extra.FILENAME"));
            } else {
                // By the time a CANCEL intent reaches the worker thread, onStartCommand has
                // already set the flag and cancelled the loader and expander, so there is no work
                // left here.
                if ("com.sydetro.avicii.Audio515879.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, unlike
        // onHandleIntent, which waits for earlier intents to finish. That is why cancellation is
        // applied here, where it can reach the job currently running.
        if (intent != null
                && "com.sydetro.avicii.Audio515879.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued like any other, reaching onHandleIntent
        // after the current job.
        return super.onStartCommand(intent, flags, startId);
    }
}
