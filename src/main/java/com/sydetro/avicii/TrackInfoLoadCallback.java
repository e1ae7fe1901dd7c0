/*
 * Takes a track info result for one audio item and shows it on the activity. Title and description
 * always come from the item. Artist, album and year come from the result, or are blank when it is
 * null, and the shoutcast field is always blank. resetTrackInfo runs before the fields are set and
 * updateTrackInfoViews after them, so the views hold the new values before showingTrackInfo is set
 * and the dialog opens.
 */
package com.sydetro.avicii;

/**
 * Closes the loading dialog, fills the activity's track info fields from the result and opens
 * the track info dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio515869 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio515869 client, AudioItem audioItem) {
        this.activity = client;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio515869.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updatePlayerControls();
        activity.showDialog(Audio515869.DIALOG_TRACK_INFO);
    }
}
