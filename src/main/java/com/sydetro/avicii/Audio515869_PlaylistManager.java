/*
 * An IntentService worker that loads a playlist from file, expands the current playlist from
 * resource string arrays and saves it. It handles one intent at a time on the service's worker
 * thread. Each step writes a PlaylistStatus both to a field and to shared preferences, so the
 * static helpers can read it from other components, and each outcome is reported by local
 * broadcast. A static currentPlaylist links the actions: EXPAND and SAVE work on whatever LOAD,
 * EXPAND or setCurrentPlaylist stored last. CANCEL is acted on in onStartCommand, which flags
 * cancellation and marks the active loader and expander cancelled.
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

/**
 * Loads, expands and saves Audio515869 playlists. Progress is reported through
 * local broadcasts and a status kept in shared preferences.
 */
public class Audio515869_PlaylistManager extends IntentService {

    // Keeps a reference to the current Playlist object
    private static Playlist currentPlaylist;
    // Reads and writes playlist files
    private volatile Playlist.PlaylistStorage loader;
    // Builds the expanded playlist from resource arrays
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Flag set to true when a cancel request arrives.
    private volatile boolean cancelled;
    // Used to communicate status between the client and this class
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio515869_PlaylistManager() {
        super("Audio515869_PlaylistManager");
    }

    /**
     * Factory-method to create an Intent to load a playlist file.
     * @param context The context that creates the intent
     * @param filename The filename of the local playlist file
     * @return An Intent to load a playlist from file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sydetro.avicii.Audio515869.PlaylistManager.action.LOAD", null,
                context,
                Audio515869_PlaylistManager.class);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so intents from this factory
        // accept a file of any age.
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancellation or an error. A cancellation sets no status here; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
        // main thread, can mark an in-progress load as cancelled.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from the moment the load started. Example: with a max age of
                    // 1000, a load at 5000 and a file timestamp of 3500 give 1500, which is STALE;
                    // a timestamp later than the load time gives a negative age and is also STALE.
                    long fileAge = loadTime - loader.timestamp;
                    if (maxAgeInMillis > 0) {
                        if (fileAge < 0 || fileAge > maxAgeInMillis) {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // FRESH is set before the AudioService hand-off, so a reader of the status
                    // sees FRESH as soon as the playlist is handed over.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hands the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the previously-set status of the playlist manager from preferences.
     * @param context The ContextWrapper used to look up application preferences
     * @return The stored PlaylistStatus, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the same preferences file and STATUS key that setStatus writes. The stored text
        // goes through valueOf, so it must be the name of a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.sydetro.avicii.Audio515869.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences
                    .getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the preferences file name used by this class, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.sydetro.avicii.Audio515869.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save entirely and falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStorage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Tell local listeners that the playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);

                    // Broadcast back to the client
                    localBroadcastManager.sendBroadcast(intent);

                    // Returning here is what keeps a successful save from reaching the error path
                    // below.
                    return;
                }
                catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or after an IOException from save; the broadcast carries
        // the filename, if there is one, and no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together. commit() writes synchronously, so the static
     * getters in other components see the new value before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persists the status in shared preferences
        SharedPreferences preferences = getSharedPreferences("com.sydetro.avicii.Audio515869.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast back to the client
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so the answer reflects the last step this service recorded, even
     * when no intent is being handled.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every action ends in a broadcast, and onCreate runs before any intent is delivered, so
        // the manager is ready by the time onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load or save running under any other status is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state
                            = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }

        // Only an expander that has not finished is cancelled.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first so the static helpers report it while the file is read.
            if ("com.sydetro.avicii.Audio515869.PlaylistManager.action.LOAD".equals(action)) {
                // 1. Note that we are loading
                setStatus(PlaylistStatus.LOADING);

                // 2. Get the options for loading
                String filename = intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME");
                // This default max age is used only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                long maxAgeInMillis = intent.getLongExtra("com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Actually load the PlaylistStorage.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // If anything was cancelled, we don't proceed further.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keeps a reference to the loaded Playlist
                            Audio515869_PlaylistManager.currentPlaylist = playlist;
                            // Tells the client the filename of the playlist loaded
                            broadcastIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME",
                                    filename);
                            // Tell the client the ID of the loaded playlist
                            broadcastIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            // Broadcast back to the client
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loading returned no playlist without a cancellation.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast back to the client
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.sydetro.avicii.Audio515869.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist; when none is set, it ends with
                // ERROR_EXPANDING and an error broadcast with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist toBeExpanded = getCurrentPlaylist();

                if (toBeExpanded != null) {

                    final String playlistId = toBeExpanded.id;

                    // Each array id defaults to 0, so the intent must carry all four ids for the
                    // getStringArray calls below to find their arrays.
                    int filesArrayId = intent.getIntExtra("com.sydetro.avicii.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesArrayId = intent.getIntExtra("com.sydetro.avicii.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsArrayId = intent.getIntExtra("com.sydetro.avicii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesArrayId = intent.getIntExtra("com.sydetro.avicii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.sydetro.avicii.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // The cancel flag is checked only here, before expansion; a cancel during
                    // expansion is caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                        return;
                    }
                    else if (toBeExpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that a CANCEL handled on the main thread can
                            // reach the expander while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(toBeExpanded.id,
                                    toBeExpanded.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(
                                        filesArrayId);
                                final String[] titles = res.getStringArray(
                                        titlesArrayId);
                                final String[] descriptions = res.getStringArray(
                                        descriptionsArrayId);
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesArrayId);
                                // Copies the playlist-level metadata so the built playlist keeps
                                // it alongside the new tracks.
                                expander.description = toBeExpanded.description;
                                expander.author = toBeExpanded.author;
                                expander.genre = toBeExpanded.genre;
                                expander.artwork = toBeExpanded.artwork;
                                expander.ownerClassName = toBeExpanded.ownerClassName;
                                expander.shuffleMode = toBeExpanded.shuffleMode;
                                // The four arrays are passed in the same order as their ids were
                                // read: files, titles, descriptions, track types.
                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }

                    // A cancelled expander wins even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hands the expanded playlist to the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keeps a reference to the expanded Playlist
                            Audio515869_PlaylistManager.currentPlaylist = playlist;
                            // Tells the client the ID of the expanded playlist
                            broadcastIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            // Broadcast back to the client
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the final stored status
                        // becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.sydetro.avicii.Audio515869.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; it reports ERROR_SAVING when no current
                // playlist has been set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.sydetro.avicii.Audio515869.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sydetro.avicii.Audio515869.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread while the worker may be inside
                // onHandleIntent, which is why these fields are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state
                            = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander that is still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
