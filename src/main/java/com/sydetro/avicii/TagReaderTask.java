/*
 * Reads four tags of a track on a worker thread and hands them to a Callback on the UI thread, so
 * a subclass only says how the retriever finds its source. load fills an array in the fixed order
 * title, album, artist, year. finished unpacks it by the same indexes, so the two must change
 * together.
 */
package com.sydetro.avicii;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's title, album, artist and year with MediaMetadataRetriever from the source that
 * a subclass sets.
 */
abstract class TagReaderTask<P> extends TrackInfoTask<P, String[]> {

    private final Callback callback;

    TagReaderTask(Callback callback) {
        this.callback = callback;
    }

    /** The tags go to the callback as a TrackInfo; when they cannot be read it gets null. */
    TagReaderTask(final TrackInfoCallback callback) {
        // Adapts a TrackInfoCallback: the title is dropped and the other three go into TrackInfo's
        // constructor in its order of artist, album, year.
        this(new Callback() {
            @Override
            public void failed(Exception exception) {
                callback.onTrackInfo(null);
            }

            @Override
            public void finished(String title, String album, String artist, String year) {
                callback.onTrackInfo(new TrackInfo(artist, album, year));
            }
        });
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    final String[] load(P source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // Runs even when setDataSource or extractMetadata throws, so the retriever is freed on
            // every path; the exception still reaches failed through TrackInfoTask.
            retriever.release();
        }
    }

    @Override
    final void finished(String[] tags) {
        callback.finished(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    final void failed(Exception exception) {
        callback.failed(exception);
    }
}
