package com.sydetro.avicii;

/**
 * statuses -3 and -1 record the url as the last failed one; every other error status is ignored
 */
final class Audio515879$16 implements MetadataTask.PlaylistListener {
    final Audio515879 audio;
    final AudioItem item;

    Audio515879$16(Audio515879 audio, AudioItem item) {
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
            case -3:
            case -1:
                this.audio.lastBadHtml = this.item.uri;
                return;
            default:
                return;
        }
    }
}
