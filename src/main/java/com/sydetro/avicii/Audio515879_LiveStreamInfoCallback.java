/*
 * Hands the outcome of one metadata request for an AudioItem back to Audio515879. Metadata goes
 * straight to showTrackInfo together with the item captured at construction, while a failure may
 * only record that item's uri in lastBadHtml.
 */
package com.sydetro.avicii;

/**
 * statuses NOT_A_NUMBER and NO_VALUES record the url as the last failed one; every other error
 * status is ignored
 */
final class Audio515879_LiveStreamInfoCallback implements MetadataTask.PlaylistListener {
    final Audio515879 audio;
    final AudioItem item;

    Audio515879_LiveStreamInfoCallback(Audio515879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFailure(String url, int status) {
        switch (status) {
            case StatusHtmlTask.NOT_A_NUMBER:
            case StatusHtmlTask.NO_VALUES:
                // The url argument is not used here; the item's uri is what gets stored.
                this.audio.lastBadHtml = this.item.uri;
                return;
            default:
                return;
        }
    }
}
