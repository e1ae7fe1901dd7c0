/*
 * Robolectric tests that run SetRingtoneService's onHandleIntent with an audio item, a folder and
 * a ringtone type, then check the result in three places: the broadcast action suffixes, the
 * default sound URI that RingtoneManager returns, and the MediaStore row and bytes behind that
 * URI. Each test goes through setAs, which runs the service on the test thread and then idles the
 * main looper, so every broadcast has arrived before the assertions. The success test compares the
 * copied bytes with the asset WAV, and each failure test expects one ERROR broadcast and nothing
 * stored.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions share this prefix, and the receiver strips it so that
     * broadcasts holds only suffixes.
     */
    private static final String PREFIX = "com.sydetro.avicii.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order; JUnit makes a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An IntentFilter matches only if every category on the intent is in the filter, so adding
        // DEFAULT lets broadcasts that carry it through, as well as broadcasts with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "com.sydetro.avicii.SetRingtoneService.ERROR" is stored as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * The tests pass either a bare file name, looked for under the asset folder Audio515869, or an
     * http URL to download.
     */
    private void setAs(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM",
                        new AudioItem(uri, "Intro", "The opening track", AudioItem.Type.FILE))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio515869")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs onCreate, and onHandleIntent is then called directly, so the whole job
        // finishes before setAs goes on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through a main-thread handler, so without
        // idling here broadcasts would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type: its MediaStore folder and kind, and the copied bytes. */
    private byte[] checkDefault(int type, String folder, String kindColumn) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
            // One row is expected; if the URI matched none, the reads that follow would throw and
            // fail the test.
            row.moveToFirst();
            assertEquals("Intro", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(folder,
                    row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The kind flag must be 1 and IS_MUSIC must be 0, so the sound is filed only as that
            // kind.
            assertEquals(1, row.getInt(row.getColumnIndex(kindColumn)));
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC)));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void assetBecomesRingtoneAndUrlBecomesNotificationSound() throws Exception {
        // The path is relative to the module directory the tests run from.
        byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/Audio515869/intro.wav"));
        setAs("intro.wav", RingtoneManager.TYPE_RINGTONE);
        // The server is open only for the URL case; it serves intro.wav for any /audio/ path, so
        // both defaults must equal wav.
        try (LoopbackServer server = new LoopbackServer()) {
            setAs("http://localhost:" + LoopbackServer.PORT + "/audio/intro.wav",
                    RingtoneManager.TYPE_NOTIFICATION);
        }

        assertArrayEquals(wav, checkDefault(RingtoneManager.TYPE_RINGTONE, "Ringtones",
                MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(wav, checkDefault(RingtoneManager.TYPE_NOTIFICATION, "Notifications",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingTrackSendsErrorAndSetsNothing() {
        setAs("nothing.wav", RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }

    /** A transfer that breaks off after the MediaStore row is made leaves no row behind. */
    @Test
    public void brokenTransferSendsErrorAndLeavesNoRow() throws Exception {
        // Port 0 picks a free port, with a backlog of 1 and bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // One read takes in the request before the reply is sent; the request is not
                    // parsed.
                    client.getInputStream().read(new byte[8192]);
                    // The header promises 100000 bytes but only 4 are sent, so the service sees a
                    // short body.
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nRIFF".getBytes());
                    // The pause gives the service time to make its row and start copying before
                    // the connection dies.
                    Thread.sleep(200);
                    // Linger with a timeout of 0 makes the close at the end of the try send a
                    // reset instead of a clean end of stream.
                    client.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            setAs("http://localhost:" + server.getLocalPort() + "/audio/cut.wav",
                    RingtoneManager.TYPE_RINGTONE);
        }

        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // Querying the whole external audio table finds any leftover row, whatever its id.
        try (Cursor rows = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
