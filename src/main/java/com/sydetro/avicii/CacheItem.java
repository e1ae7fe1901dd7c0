/*
 * Holds the mutable state of one cached URI, and callers write its fields directly. A new item
 * starts uncached, with state NONE, no file and zero progress.
 */
package com.sydetro.avicii;

/**
 * One entry of an AudioCacheMap: the state of a URI and, once downloaded, the file holding it.
 */
public class CacheItem {
    /**
     * Download and playback states of an entry. The cache service broadcasts them by name().
     */
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * True while the file at fileName holds the downloaded URI.
     */
    public boolean cached;
    /**
     * The path of the downloaded file, or null before a path is set.
     */
    public String fileName;
    public State state = State.NONE;
    /**
     * The stored playback progress.
     */
    public int progress;

    /**
     * A placeholder for callers that have no map to ask: not cached, state NONE.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so changes made by one caller never reach another.
        return new CacheItem();
    }
}
