/*
 * Passes metadata results for one audio item to the activity's track info display. On failure it
 * stores the raw response text on the activity only for the NOT_A_NUMBER and NO_VALUES parse
 * statuses; any other status is ignored.
 */
package com.sydetro.avicii;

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

    // Keeps the response text of a status page that could not be parsed.
    @Override
    public final void onFailure(String html, int parseStatus) {
        switch (parseStatus) {
            case StatusHtmlTask.NOT_A_NUMBER:
            case StatusHtmlTask.NO_VALUES:
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
