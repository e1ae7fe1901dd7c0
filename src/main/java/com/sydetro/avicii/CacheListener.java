package com.sydetro.avicii;

/**
 * The type of a screen's cache listener; the screens only drop theirs when the cache service
 * disconnects, so it has no members.
 */
interface CacheListener {
}
