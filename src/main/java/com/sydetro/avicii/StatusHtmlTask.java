/*
 * StatusHtmlTask works as a TrackInfoTask. load() takes a stream URL, downloads its status page,
 * and returns parse()'s result, or throws. The overridden finished and failed hand the outcome to
 * the callback given at construction. That callback is the only state. parse() is static, so a
 * page's text can be parsed without a fetch. A page that cannot be parsed becomes a
 * BadPageException that keeps the page text and a status code.
 */
package com.sydetro.avicii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's Shoutcast status page, the stream URL followed by /7.html, and parses it.
 * The page's body holds seven comma-separated values: current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 */
class StatusHtmlTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** The page has no body holding the seven values. */
    static final int NO_VALUES = -1;
    /** The page could not be fetched. */
    static final int NOT_FETCHED = -2;
    /** A value that should be a number is not. */
    static final int NOT_A_NUMBER = -3;

    interface StatusHtmlTaskCallback {
        void failed(Exception exception);

        void finished(ShoutcastMetadata metadata);
    }

    /** A status page that could not be parsed: its text, and NO_VALUES or NOT_A_NUMBER. */
    static final class BadPageException extends IOException {
        final String html;
        final int status;

        BadPageException(String html, int status) {
            super("Not a Shoutcast status page (" + status + ")");
            this.html = html;
            this.status = status;
        }
    }

    private final StatusHtmlTaskCallback callback;

    StatusHtmlTask(StatusHtmlTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    final ShoutcastMetadata load(String streamUrl) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(streamUrl + "/7.html").openConnection();
        // A Shoutcast server answers a browser with the page and anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // The whole page is buffered in memory before parsing.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
        } finally {
            // Disconnects whether or not the read succeeded.
            connection.disconnect();
        }
        return parse(page.toString("UTF-8"));
    }

    static ShoutcastMetadata parse(String html) throws BadPageException {
        String lower = html.toLowerCase(Locale.US);
        // The tags are found case-insensitively in the lower-cased copy, and that copy's offsets
        // are used to cut the original text.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        // The limit of 7 keeps commas in the title. Example: "<body>12,1,30,100,9,128,Song, Part
        // 2</body>" gives six numbers and the title "Song, Part 2".
        String[] values = (start < 0 || end < 0) ? new String[0] :
                html.substring(start + "<body>".length(), end).split(",", 7);
        // A page without the tags, or with fewer than six commas in its body, fails with
        // NO_VALUES.
        if (values.length < 7) {
            throw new BadPageException(html, NO_VALUES);
        }
        try {
            // trim() allows spaces around each value. Any non-integer among the first six fails
            // with NOT_A_NUMBER.
            return new ShoutcastMetadata(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            throw new BadPageException(html, NOT_A_NUMBER);
        }
    }

    @Override
    final void finished(ShoutcastMetadata metadata) {
        // Passes the parsed metadata straight to the callback.
        callback.finished(metadata);
    }

    @Override
    final void failed(Exception exception) {
        // Receives whatever load() threw, for example a BadPageException or a network IOException.
        callback.failed(exception);
    }
}
