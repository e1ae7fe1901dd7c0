/*
 * Immutable holder of three tag values, set once by the constructor in the order artist, album,
 * year.
 */
package com.sydetro.avicii;

/** A track's artist, album and year as its tags give them; a missing tag is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
