/*
 * AudioCacheMap.setState calls this after storing the new state, with the map's lock already
 * released.
 */
package com.sydetro.avicii;

/**
 * Told of each state change of an entry of an AudioCacheMap.
 */
public interface AudioCacheListener {
    void onStateChanged(String uri, CacheItem.State state);
}
