/*
 * Turns the outcome of a status-page fetch into calls on a PlaylistListener. The anonymous
 * callback handed to StatusHtmlTask reports a good page through onMetadata. A failure calls
 * onFailure and then onMetadata with the shared empty metadata, in that order.
 */
package com.sydetro.avicii;

/** The status page task for a PlaylistListener. */
final class MetadataTask extends StatusHtmlTask {

    interface PlaylistListener {
        void onMetadata(ShoutcastMetadata metadata);

        /**
         * The page failed: its text (null when none was read) and NO_VALUES, NOT_FETCHED or
         * NOT_A_NUMBER.
         */
        void onFailure(String html, int parseStatus);
    }

    MetadataTask(final PlaylistListener listener) {
        super(new StatusHtmlTaskCallback() {
            @Override
            public void failed(Exception exception) {
                // Only a BadPageException carries the page text and its parse status.
                if (exception instanceof BadPageException) {
                    BadPageException bad = (BadPageException) exception;
                    listener.onFailure(bad.html, bad.status);
                } else {
                    // Any other exception means no page text was read, so the status is
                    // NOT_FETCHED.
                    listener.onFailure(null, NOT_FETCHED);
                }
                // As the screens' own StatusHtmlTaskCallback does, the info then shows without
                // stream metadata, which closes the progress dialog.
                listener.onMetadata(ShoutcastMetadata.empty());
            }

            @Override
            public void finished(ShoutcastMetadata metadata) {
                listener.onMetadata(metadata);
            }
        });
    }
}
