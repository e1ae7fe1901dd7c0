package com.sydetro.avicii;

/**
 * Shows dialog 2 with only the item's title and description; all other track info fields are
 * empty.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audio515869 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio515869 client, AudioItem audioItem) {
        this.activity = client;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3: loading, dialog 2: track info
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here the controls are updated before showingTrackInfo becomes true.
        activity.updatePlayerControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
