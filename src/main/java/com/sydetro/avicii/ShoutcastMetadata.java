/*
 * Carries the values of one Shoutcast status page as immutable fields. StatusHtmlTask.parse fills
 * it, and MetadataTask hands the shared empty instance to a listener when the page fails.
 */
package com.sydetro.avicii;

/** What a live stream's Shoutcast status page tells: listeners, status, bitrate and the song playing. */
final class ShoutcastMetadata {

    /**
     * Built once, so reference comparison works. A real page whose values are all zero still gives
     * a different object.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream's source is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private, with a getter, unlike the public counts.
     */
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no metadata; callers compare with it by reference. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the page names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
