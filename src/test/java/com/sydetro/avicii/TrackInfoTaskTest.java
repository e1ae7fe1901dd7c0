/*
 * Robolectric tests for the metadata tasks: StatusHtmlTask and MetadataTask fetch and parse a
 * Shoutcast status page, while AssetMetadataTask and StreamInfoTask read tags through
 * MediaMetadataRetriever. Each test calls execute, then finish waits for the worker and idles the
 * main looper so the callback runs. The callbacks append to the shared calls list, and the
 * assertions check its order. Each test instance starts a LoopbackServer in its constructor and
 * stops it in tearDown, and ShadowMediaMetadataRetriever supplies tags keyed by data source.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * The tasks receive this stream URL and read its status page at /live/7.html, which a test can
     * replace with serve.
     */
    private static final String LIVE = "http://localhost:" + LoopbackServer.PORT + "/live";

    /**
     * Holds exceptions, ShoutcastMetadata, String[] tags, or, for each failure, an Integer status
     * followed by the page's html.
     */
    private final List<Object> calls = new ArrayList<>();
    private final LoopbackServer server;

    /**
     * JUnit builds a new instance for each test, and the port is fixed at 18089, so if tearDown
     * skipped close, the next bind would fail.
     */
    public TrackInfoTaskTest() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the task's worker, then runs its report on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // A worker exception comes back wrapped from get, and the timeout fails the test instead
        // of hanging it. The report is posted to the main looper, which is why it is idled next.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TrackInfoTask.Callback tags = new TrackInfoTask.Callback() {
        @Override
        public void failed(Exception exception) {
            calls.add(exception);
        }

        @Override
        public void finished(String title, String album, String artist, String year) {
            // Stored in parameter order, which the asset test checks.
            calls.add(new String[] {title, album, artist, year});
        }
    };

    private final MetadataTask.PlaylistListener listener = new MetadataTask.PlaylistListener() {
        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onFailure(String html, int parseStatus) {
            // Status first, then html, so each failure adds two entries before the empty metadata.
            calls.add(parseStatus);
            calls.add(html);
        }
    };

    @Test
    public void statusPageOfTheLiveStreamIsParsed() throws Exception {
        StatusHtmlTask task = new StatusHtmlTask(new StatusHtmlTask.StatusHtmlTaskCallback() {
            @Override
            public void failed(Exception exception) {
                calls.add(exception);
            }

            @Override
            public void finished(ShoutcastMetadata metadata) {
                calls.add(metadata);
            }
        });
        // Parsed as current 12, status 1, peak 40, max 500, unique 9 and bitrate 128; the rest,
        // comma included, is the song title, so the split stops after six fields.
        server.serve("/live/7.html", "text/html",
                "<HTML><BODY>12,1,40,500,9,128,Artist - Song, Live</BODY></HTML>");
        task.execute(LIVE);
        finish(task);

        ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
    }

    /** Each failure reports its status, keeps the page's text, then gives the empty metadata. */
    @Test
    public void badStatusPagesGoToTheFailurePathThenToEmptyMetadata() throws Exception {
        // "up" stands where the status number belongs, which gives NOT_A_NUMBER.
        String notNumbers = "<html><body>12,up,40,500,9,128,Song</body></html>";
        server.serve("/bad/7.html", "text/html", notNumbers);
        // Only three values, which gives NO_VALUES.
        server.serve("/short/7.html", "text/html", "<html><body>12,1,40</body></html>");
        // Port 1: the expected NOT_FETCHED with null html shows that no page was read.
        String[] streams = {LIVE.replace("live", "bad"), LIVE.replace("live", "short"),
                "http://localhost:1/live"};
        // An AsyncTask runs only once, so each stream needs a new task.
        for (String stream : streams) {
            MetadataTask task = new MetadataTask(listener);
            task.execute(stream);
            finish(task);
        }

        ShoutcastMetadata empty = ShoutcastMetadata.empty();
        assertEquals(
                Arrays.asList(StatusHtmlTask.NOT_A_NUMBER, notNumbers, empty,
                        StatusHtmlTask.NO_VALUES, "<html><body>12,1,40</body></html>", empty,
                        StatusHtmlTask.NOT_FETCHED, null, empty),
                calls);
        // empty() returns one shared instance.
        assertSame(empty, calls.get(2));
        assertEquals("", empty.getSongTitle());
    }

    @Test
    public void assetTagsAreReadInTitleAlbumArtistYearOrder() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio515869/intro.wav");
        // Built from the same descriptor, offset and length as the asset, so the shadow's tags are
        // tied to the key that the task's retriever call has to produce.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AssetMetadataTask task = new AssetMetadataTask(tags);
        task.execute(asset);
        finish(task);

        // The year arrives as the string "2001".
        assertArrayEquals(new String[] {"Intro", "First Album", "Band", "2001"},
                (String[]) calls.get(0));
    }

    /** A URL's tags reach a TrackInfoCallback; an unreadable URL gives it null. */
    @Test
    public void urlTagsReachATrackInfoCallbackAndAFailureGivesNull() throws Exception {
        String url = "http://localhost:" + LoopbackServer.PORT + "/audio/remote.wav";
        String bad = "http://localhost:" + LoopbackServer.PORT + "/audio/bad.wav";
        // Keyed by the URL with an empty header map; the task's retriever call must produce the
        // same key for the tags to be found.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Makes the retriever throw for the bad URL.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        };
        for (String track : new String[] {url, bad}) {
            StreamInfoTask task = new StreamInfoTask(callback);
            task.execute(track);
            finish(task);
        }

        assertEquals("Remote Artist", infos.get(0).artist);
        // The album was never added, and the shadow returns null for keys it doesn't hold.
        assertNull(infos.get(0).album);
        assertEquals("1999", infos.get(0).year);
        // A failure reaches the callback as a null TrackInfo, with no separate failure method.
        assertNull(infos.get(1));
    }
}
