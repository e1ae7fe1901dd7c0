package com.sydetro.avicii;

/**
 * Marks the service that keeps the audio cache. Its callers use AudioCacheService's own methods.
 */
public interface CacheServiceHandle {
}
