/*
 * Keeps, per URI, whether an audio file is cached, where it is stored, and its download state and
 * progress, and reads or writes that table as JSON in a private app file. Setters go through
 * itemFor, so writing any field of an unknown URI creates its item, while getters never add one.
 * setState tells the listener after the lock is released, and mergeFrom starts file deletions only
 * after both locks are released, so neither callback is reached while the map is locked. Items
 * keep insertion order, which save and load carry through the file.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per URI. The cache service changes it on the main
 * thread while the saver and the updater read or change it on theirs, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Gets, for each file mergeFrom deletes, the item's key, the deleted path and whether the
     * deletion succeeded.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean okay);
    }

    /**
     * A sentinel for "no map", compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setState call. It may be null.
     */
    public AudioCacheListener listener;
    /**
     * Told of the outcome of the file deletions this map performs itself (in mergeFrom). It may be null.
     */
    public DeleteCallback deleteCallback;

    /**
     * Keeps URIs in the order they were first added; every read and write holds this map's
     * monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item of uri, or an empty placeholder when the map has none.
     */
    public synchronized CacheItem getItem(String uri) {
        // The placeholder is not stored, so a lookup never adds an entry.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An item created only through setState or setPath still answers false until
        // setCached(uri, true).
        return item != null && item.cached;
    }

    public synchronized CacheItem.State getState(String uri) {
        // An unknown uri yields whatever state CacheItem.empty() carries.
        return getItem(uri).state;
    }

    /**
     * The file path stored for a key. An item's fileName also resolves, to itself. Never null: ""
     * when nothing is known.
     */
    public synchronized String getPath(String key) {
        // A direct key lookup comes first; failing that, a linear scan treats key as a file path.
        // Example: if key u1 has fileName p1, getPath("u1") and getPath("p1") both give p1, and
        // getPath("p2") gives "". A null key skips the scan through the key != null check.
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName != null ? item.fileName : "";
        }
        for (CacheItem other : items.values()) {
            if (key != null && key.equals(other.fileName)) {
                return key;
            }
        }
        return "";
    }

    public synchronized void setPath(String uri, String path) {
        // Like the other setters, this creates an item for an unknown uri and does not tell the
        // listener.
        itemFor(uri).fileName = path;
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * Sets the state of uri, adding the item if it is missing, and tells the listener.
     */
    public void setState(String uri, CacheItem.State state) {
        // Only the write is locked; the listener runs after the monitor is released, so other
        // threads are not held up while it runs.
        synchronized (this) {
            itemFor(uri).state = state;
        }
        // Read once into a local so a concurrent change to listener cannot turn it null between
        // the check and the call.
        AudioCacheListener l = listener;
        if (l != null) {
            l.onStateChanged(uri, state);
        }
    }

    /**
     * The download directory: the app's music folder on external storage, or in its private files
     * while there is no external storage. It needs the context handed to ConnectivityUtils.
     */
    public String getDirectory() {
        Context context = ConnectivityUtils.context;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null while external storage is unavailable; the fallback
        // folder under getFilesDir is not created here.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return dir.getPath();
    }

    /**
     * A file path in the download directory for uri: its last path segment, prefixed with the hash of
     * the whole URI so that URIs ending alike get different files.
     */
    public String createPath(String uri) {
        // getLastPathSegment is null for a URI with no path, which leaves only the hash and the
        // underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // Example: a uri whose hashCode is 255 and whose last segment is "my song.mp3" gives
        // "ff_my_song.mp3"; a negative hash gives eight hex digits.
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies every item of other into this map, over the item of the same URI. A cached file of a
     * replaced item that the copy no longer names is deleted, and deleteCallback is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Orphans are gathered under the locks but deleted after both are released, so no file
        // work runs while the maps are locked.
        List<String[]> orphans = new ArrayList<>();
        // Holding other's lock keeps its items from changing during the copy.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    // Items are copied, so later changes to other's items do not reach this map.
                    CacheItem copy = copyOf(entry.getValue());
                    CacheItem old = items.put(entry.getKey(), copy);
                    // Only a cached old item with a non-empty path that the copy does not share
                    // counts. Example: old u1 cached at p1 and copy at p2, so p1 is deleted; if
                    // the copy is also at p1, or the old item is not cached, nothing is deleted.
                    if (old != null && old.cached && old.fileName != null && old.fileName.length() > 0
                            && !old.fileName.equals(copy.fileName)) {
                        orphans.add(new String[] {entry.getKey(), old.fileName});
                    }
                }
            }
        }
        // Starts one FileDeleteTask per orphan; deleteCallback is read when each result arrives,
        // not when the task starts.
        for (final String[] orphan : orphans) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean okay) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        // orphan[0] is the item's key and orphan[1] the deleted path.
                        callback.onFileDeleted(orphan[0], orphan[1], okay);
                    }
                }
            }).execute(orphan[1]);
        }
    }

    /**
     * Reads the map saved in the app's private file fileName.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing, and the stream is closed even when
        // reading fails.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // The file holds one object whose "items" array lists each entry as uri, cached, fileName,
        // state and progress.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = json.getBoolean("cached");
            // A missing fileName reads back as null; every other field is required, and a missing
            // one throws JSONException.
            item.fileName = json.has("fileName") ? json.getString("fileName") : null;
            // valueOf throws IllegalArgumentException for a state name the enum lacks, which the
            // loader and updater services catch.
            item.state = CacheItem.State.valueOf(json.getString("state"));
            item.progress = json.getInt("progress");
            // A uri repeated in the file keeps the later entry, at the position of the first.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes this map into the app's private file fileName, replacing it.
     */
    void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only building the JSON is locked; the file is written after the lock is released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // org.json's put with a null value leaves the key out, so an item without a
                // fileName is saved without one and load reads it back as null.
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        }
        byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces the file; the bytes are fully built first, so a JSON failure
        // leaves the old file untouched.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * Callers must hold the monitor; every caller shown is synchronized or runs inside a
     * synchronized block.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A field-by-field copy into a new CacheItem, so two maps never share an item object.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
