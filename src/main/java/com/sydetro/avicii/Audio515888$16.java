package com.sydetro.avicii;

/**
 * statuses -3 and -1 record the url as the last bad one; every other error status is ignored
 */
final class Audio515888$16 implements MetadataTask.PlaylistListener {
    final Audio515888 audio;
    final AudioItem item;

    Audio515888$16(Audio515888 audio, AudioItem item) {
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
