/*
 * Holds a screen's tracks, a current position, and the shuffle and repeat modes, and moves that
 * position forward or back through the play order. PlaylistExpander builds a Playlist from
 * parallel resource arrays on a worker thread. It reads each .m3u entry from assets or over HTTP
 * into plain file tracks, and cancel() may stop it from another thread. PlaylistStorage writes a
 * Playlist to a private JSON file and reads it back, and another thread can set its volatile state
 * to CANCELLED. Every entry point that is given a context stores it in the shared static
 * appContext, which readPlaylist needs to open assets.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the shuffle and repeat modes. Built by a
 * PlaylistExpander from the four parallel track arrays, saved and loaded by a PlaylistStorage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /** MANUAL: the user asked for the next track. END_OF_TRACK: the current track has ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * The application context. The manager's expander is made without one, yet expands .m3u
     * assets, so every entry point that is given a context keeps it here.
     */
    private static Context appContext;

    /** The expander's name, e.g. "Audio515869/playlist_954915_679314_515869". */
    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    /** The part of id before '/': the asset folder of asset tracks. */
    public String audioFolder;
    /** The screen that the playback notification reopens. */
    public String ownerClassName;
    public LoadPolicy loadPolicy;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's player state as last copied onto this list by a screen. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the given list itself. Indexes into it are what currentIndex and order
     * hold.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: track indexes, the current track first after shuffle(). */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Index into items, or -1 for an empty list. setCurrentIndex and load store any int without a
     * range check, and next() and previous() treat an out-of-range value as no current track.
     */
    private int currentIndex;

    /**
     * order starts as 0..n-1, so a list plays in list order until shuffle() is called.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        // An empty list has no current track, so getCurrentItem() returns null.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Keeps the application context, not an activity's, and each call replaces the last one.
     */
    private static void keepContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Example: "Audio1/list" gives "Audio1", "list" gives "", and null gives null. readPlaylist
     * treats null and "" alike as having no folder.
     */
    private static String folderOf(String name) {
        if (name == null) {
            return null;
        }
        int slash = name.indexOf('/');
        return slash >= 0 ? name.substring(0, slash) : "";
    }

    /**
     * Comparisons read each list's tracks, order and index directly; there is nothing to prepare.
     */
    public static void beginCompare() {
    }

    /** True when an entry of the track arrays is a playlist (.m3u) to expand into its tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The context is stored so that a later build() can open .m3u assets.
        keepContext(context);
        for (String type : context.getResources().getStringArray(typesRes)) {
            // A single playlist entry is enough for true.
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the item: its uri. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Compares by identity, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Entries with a null uri are skipped. A null argument never matches, because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Holding the same tracks in the same places; false for null. */
    public boolean isSameList(Playlist other) {
        // A size mismatch rules the lists out before any track is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            // Tracks are compared position by position with AudioItem.isSameAs.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks with the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // order is compared in every mode. A list that was once shuffled and then set back to
        // SEQUENTIAL still differs from a fresh one.
        return isSameList(other) && order.equals(other.order);
    }

    /** The same tracks, order and current track, so nothing needs carrying over. */
    public boolean matches(Object other) {
        // instanceof is false for null, so matches(null) is false.
        return other instanceof Playlist && hasSameOrder((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Example: current track 0 and shuffled order [1,2,0]. indexOf(0) is 2, and swapping
        // positions 0 and 2 gives [0,2,1].
        Collections.shuffle(order);
        // With no valid current track, the shuffled order is left as it is.
        if (isValidIndex(currentIndex)) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
    }

    /**
     * Maps a track index to its place in the play order. In SHUFFLE with order [2,0,1], track 0 is
     * at position 1. In SEQUENTIAL the place is the index itself.
     */
    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * The inverse of positionOf. In SHUFFLE with order [2,0,1], position 2 holds track 1.
     */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A track that ended under ONE_TRACK is played
     * again; past the last track the list wraps unless repeat is OFF. Without a current track the
     * first of the play order becomes current.
     * @return false when there is no next track (the current index is then unchanged)
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // No current track: the first track of the play order becomes current, whatever the repeat
        // mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // Under ONE_TRACK only an ended track repeats. A MANUAL advance still moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example in SHUFFLE with order [2,0,1] and current 1: position is 2+1=3, which equals
        // size 3. Under OFF this returns false. Otherwise position wraps to 0 and track 2 becomes
        // current.
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track the list wraps to the
     * last unless repeat is OFF.
     * @return false when there is no previous track (the current index is then unchanged)
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // As in next(), an out-of-range current index jumps to the first track of the play order.
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // Example in SHUFFLE with order [2,0,1] and current 2: position is 0-1=-1. Under OFF this
        // returns false. Otherwise it wraps to position 2, which holds track 1.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
     * build() expands each entry of type playlist (an .m3u, an asset of the audio folder or a URL)
     * into its tracks; it runs on the manager's worker thread while cancel() may come from another.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist's id. build() takes the asset folder from the part before '/'.
         */
        public String name;
        public String title;
        public String description;
        public String author;
        public String genre;
        public String artwork;
        public String ownerClassName;
        public LoadPolicy loadPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The entries as added. build() replaces each playlist entry with its tracks at the same
         * place.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * These fields are written on the build thread and read by cancel() and the status getters
         * on other threads, hence volatile.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The open .m3u download, kept so that cancel() can disconnect it. It is null between
         * downloads.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        /**
         * Keeps no context. Expanding an .m3u asset then depends on appContext having been stored
         * by some other entry point.
         */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            keepContext(context);
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The length of files sets the count. The other three arrays must be at least as long,
            // or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; ++i) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.of(trackTypes[i])));
            }
            return this;
        }

        public boolean isPending() {
            // True until build() is first called. It stays false after that, even when the build
            // fails or is cancelled.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops build(), which then returns null; an open playlist download is cut off. */
        public void cancel() {
            // The flag is set first, so the loops in build() and readPlaylist stop at their next
            // check.
            cancelled = true;
            // Read once into a local, because readPlaylist may set the field to null between the
            // check and disconnect().
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** @return the playlist, or null when cancelled or when a playlist entry cannot be read */
        public Playlist build() {
            started = true;
            running = true;
            try {
                String folder = folderOf(name);
                List<AudioItem> tracks = new ArrayList<>();
                for (AudioItem entry : entries) {
                    // Checked before each entry, so a cancel stops the build before the next
                    // playlist is opened.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        // Example: entries [a.mp3, list.m3u holding b and c, d.mp3] give the
                        // tracks [a, b, c, d].
                        readPlaylist(entry, folder, tracks);
                    } else {
                        tracks.add(entry);
                    }
                }
                // A cancel during the last readPlaylist ends its loop early with only some tracks
                // read. This check drops them.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(tracks);
                playlist.id = name;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.artwork = artwork;
                playlist.audioFolder = folder;
                playlist.ownerClassName = ownerClassName;
                playlist.loadPolicy = loadPolicy;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The list starts at track 0, so shuffle() keeps the first track first and
                // randomizes the rest.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every exit, including the cancelled returns and a thrown exception.
                running = false;
            }
        }

        /** Adds the tracks of an .m3u; #EXTINF gives the title of the entry after it. */
        private void readPlaylist(AudioItem entry, String folder, List<AudioItem> tracks)
                throws IOException {
            InputStream in;
            if (entry.isRemote()) {
                // Stored in the field before reading, so that cancel() can cut this download off.
                connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(
                        folder == null || folder.isEmpty() ? entry.uri : folder + "/" + entry.uri);
            }
            // The reader is closed here, which also closes the asset or HTTP stream under it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String trackTitle = null;
                String line;
                // cancelled is checked before every line, so a cancel leaves the loop without
                // reading further.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // Example: "#EXTINF:215,Artist - Song" sets trackTitle to "Artist - Song" for
                    // the next track line. An #EXTINF line without a comma clears the title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each track is a FILE with the line as its uri, so an .m3u listed inside
                        // an .m3u is not expanded further.
                        tracks.add(new AudioItem(line, trackTitle, null, AudioItem.Type.FILE));
                        // Cleared so that a title applies only to the one track line after its
                        // #EXTINF.
                        trackTitle = null;
                    }
                }
            } finally {
                // Cleared on every exit, so cancel() never disconnects a finished download.
                connection = null;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back. state is set from the
     * main thread to cancel a load.
     */
    public static class PlaylistStorage {

        public enum StorageState { READY, LOADING, SAVING, DONE, CANCELLED, ERROR }

        /**
         * Volatile because the main thread may write CANCELLED while load() runs on another
         * thread.
         */
        public volatile StorageState state = StorageState.READY;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or by a successful load(). It is null until then in a
         * storage made by the no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasError() {
            return state == StorageState.ERROR;
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            // Returns null unless a load() finished with DONE or a playlist was given to the
            // constructor.
            keepContext(context);
            return playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. Text that is not a saved
         * playlist leaves no playlist and the ERROR state.
         */
        public void load(Context context, String filename) throws IOException {
            keepContext(context);
            state = StorageState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                // A cancel is checked before each line, which stops the read early.
                while (state != StorageState.CANCELLED && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = StorageState.ERROR;
                throw e;
            }
            // A cancelled load leaves playlist and timestamp as they were.
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = text(json, "id");
                loaded.title = text(json, "title");
                loaded.description = text(json, "description");
                loaded.author = text(json, "author");
                loaded.genre = text(json, "genre");
                loaded.artwork = text(json, "artwork");
                loaded.audioFolder = text(json, "audioFolder");
                loaded.ownerClassName = text(json, "ownerClassName");
                // save() leaves loadPolicy out when it is null, so the key is optional here. The
                // mode keys are required.
                if (json.has("loadPolicy")) {
                    loaded.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
                }
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Stored as saved, with no check against the number of tracks.
                loaded.currentIndex = json.getInt("currentIndex");
                // The shuffle order is not saved, so a SHUFFLE list loads with a new random order
                // that has the saved current track first.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                // timestamp and playlist change only after every field has parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = StorageState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = StorageState.ERROR;
            }
        }

        /** Writes the playlist, its tracks, its current index and the save time. */
        public void save(Context context, String filename) throws IOException {
            keepContext(context);
            state = StorageState.SAVING;
            // MODE_PRIVATE replaces any earlier file with the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a storage built with a playlist. With none, this dereference throws
                // NullPointerException.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                // The save time is set before the write, so it changes even when the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre)
                        .put("artwork", playlist.artwork)
                        .put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("loadPolicy", playlist.loadPolicy == null ? null : playlist.loadPolicy.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = StorageState.DONE;
            } catch (JSONException | IOException e) {
                state = StorageState.ERROR;
                // A JSONException is wrapped, so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A string member, or null when the playlist had none (JSONObject drops null values). */
        private static String text(JSONObject json, String name) {
            // has() tells a missing member (null) apart from one that is present but empty.
            return json.has(name) ? json.optString(name) : null;
        }
    }
}
