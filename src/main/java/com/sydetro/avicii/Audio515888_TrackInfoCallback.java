/*
 * Fills the track info fields of an Audio515888 from a TrackInfo result for one AudioItem and then
 * opens dialog 2, treating a null result as no info. The order is fixed: dialog 3 is removed, the
 * fields are reset and refilled, the views and player controls are updated, and only then does
 * dialog 2 open.
 */
package com.sydetro.avicii;

final class Audio515888_TrackInfoCallback implements TrackInfoCallback {
    final Audio515888 audio;
    final AudioItem item;

    Audio515888_TrackInfoCallback(Audio515888 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * closes dialog 3 before opening dialog 2; a null result leaves artist, album and year as
     * empty strings rather than null, while title and description always come from the item
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not a result arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.updatePlayerControls();
        this.audio.showDialog(2);
    }
}
