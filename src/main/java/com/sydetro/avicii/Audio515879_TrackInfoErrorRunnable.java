/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, setting
 * artist, album, year and shoutcast to empty strings.
 */
package com.sydetro.avicii;

final class Audio515879_TrackInfoErrorRunnable implements Runnable {
    final Audio515879 audio;
    final AudioItem item;

    Audio515879_TrackInfoErrorRunnable(Audio515879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Unlike the track info callback, this updates player controls before the fields are set
        // and before showingTrackInfo becomes true.
        this.audio.updatePlayerControls();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
