package com.sydetro.avicii;

/**
 * Shows the track info dialog with only the item's title and description; all other track info
 * fields are empty.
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
        activity.removeDialog(Audio515869.DIALOG_GETTING_TRACK_INFO);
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
        activity.showDialog(Audio515869.DIALOG_TRACK_INFO);
    }
}
