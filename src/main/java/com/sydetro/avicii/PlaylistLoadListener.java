package com.sydetro.avicii;

/**
 * Passes metadata from a playlist load to the activity, tied to the audio item it was started for.
 */
final class PlaylistLoadListener implements MetadataTask.PlaylistListener {

    final Audio515869 activity;
    final AudioItem item;

    PlaylistLoadListener(Audio515869 client, AudioItem audioItem) {
        this.activity = client;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    // Keeps the response text for the failure statuses -3 and -1.
    @Override
    public final void onFailure(String html, int parseStatus) {
        switch (parseStatus) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            // Other failure statuses leave lastBadHtml as it was.
            default:
                break;
        }
    }

}
