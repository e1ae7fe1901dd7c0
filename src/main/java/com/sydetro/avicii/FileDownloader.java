/*
 * Handles download requests in an IntentService, whose single worker thread takes the queued
 * intents in order. onStartCommand runs on the main thread as each request arrives and records
 * CANCEL URIs in a synchronized set. The worker checks that set before a download starts and again
 * after each read. The body streams into a .part file that is renamed to the target path only once
 * it is complete, and every outcome is broadcast with the request's cache and autoplay extras
 * echoed back.
 */
package com.sydetro.avicii;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED). The CANCEL action stops the download of its
 * URI that runs or waits ahead of it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.sydetro.avicii.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.sydetro.avicii.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sydetro.avicii.extra.";

    /**
     * URIs whose CANCEL has arrived but has not yet been taken from the queue. A download of one of
     * them, running or still queued, stops with CANCELLED.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is seen at once by the running download; it is queued too, so that once its turn
        // comes it forgets the URI whose download had ended before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time a CANCEL reaches its turn, every earlier request for the URI has been
            // handled, so a leftover entry is dropped and cannot cancel a later request.
            cancelled.remove(uri);
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // remove both tests and uses up the cancel, so one CANCEL stops at most one download.
        if (cancelled.remove(uri)) {
            send("CANCELLED", intent, uri, path, null);
            return;
        }
        send("DOWNLOADING", intent, uri, path, null);
        // The body goes to a side file first, so a failed download leaves no partial file at path.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx: 200 and 206 give 2, while 304 gives 3 and 404
            // gives 4.
            if (code / 100 != 2) {
                send("ERROR", intent, uri, path, "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // For example, "audio/MPEG; charset=x" becomes "audio/mpeg". Parameters and case
                // are dropped before the lookup, so the refused list must hold lower-case types.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    send("ERROR", intent, uri, path, "Unacceptable type " + mime + ": " + uri);
                    return;
                }
            }
            // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled.remove(uri)) {
                        // out is closed before the delete so the file is not held open. The
                        // try-with-resources close that follows has no further effect on a closed
                        // FileOutputStream.
                        out.close();
                        part.delete();
                        send("CANCELLED", intent, uri, path, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // About one PROGRESS per 64 KB
                    if (done - reported >= 65536) {
                        reported = done;
                        sendProgress(intent, uri, path, done, total);
                    }
                }
            }
            // This last PROGRESS reports the full count, even for a body under 64 KB.
            sendProgress(intent, uri, path, done, total);
            // renameTo returns false instead of throwing, so the failure becomes an IOException
            // and takes the ERROR path, which deletes the .part file.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Cannot write " + path);
            }
            send("DOWNLOADED", intent, uri, path, null);
        } catch (IOException e) {
            // Only the side file is removed; an existing file at path is left as it was.
            part.delete();
            send("ERROR", intent, uri, path, e.toString());
        } finally {
            if (connection != null) {
                // This runs on every exit, including the early ERROR and CANCELLED returns.
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, String uri, String path, long done, long total) {
        Intent progress = broadcast("PROGRESS", request, uri, path);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void send(String what, Intent request, String uri, String path, String message) {
        Intent broadcast = broadcast(what, request, uri, path);
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A broadcast about one request, echoing its cache file and autoplay extras.
     */
    private static Intent broadcast(String what, Intent request, String uri, String path) {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", uri);
        broadcast.putExtra(EXTRA + "TO_PATH", path);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // AUTOPLAY reads as false when the request has none.
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcast;
    }
}
