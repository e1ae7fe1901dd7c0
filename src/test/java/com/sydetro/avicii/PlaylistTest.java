package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A plain list of n asset tracks t0.wav .. t(n-1).wav. */
    private Playlist list(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; ++i) {
            files[i] = "t" + i + ".wav";
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio515869/list";
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list(3);
        assertEquals(0, p.getCurrentIndex());
        // OFF: stops at both ends.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertFalse(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: an ended track plays again; a manual move wraps.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS: an ended last track wraps to the first.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        // No current track: the first becomes current.
        p.setCurrentIndex(-1);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = list(10);
        Playlist other = list(10);
        assertTrue(p.isSameList(other));
        assertFalse(p.isSameList(null));
        assertTrue(p.matches(other));
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertFalse(p.hasSameOrder(other));
        assertFalse(p.matches(other));
        List<Integer> played = new ArrayList<>();
        do {
            played.add(p.getCurrentIndex());
        } while (p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(10, played.size());
        assertEquals(4, (int) played.get(0));
        assertTrue(p.previous());
        assertEquals(played.get(8), Integer.valueOf(p.getCurrentIndex()));
        // Sequential again: the list order, not the shuffled one.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
        assertEquals(5, p.indexOf("t5.wav"));
        assertEquals(-1, p.indexOf(other.getItem(5)));
    }

    @Test
    public void storageSavesAndLoadsEveryField() throws Exception {
        Playlist p = list(2);
        p.title = "Title";
        p.author = "Author";
        p.ownerClassName = "com.sydetro.avicii.Audio515869";
        p.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        AudioItem item = p.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        item.description = null;
        item.type = AudioItem.Type.LIVE;
        Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(p);
        saver.save(context, "list.json");

        Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        loader.load(context, "list.json");
        assertFalse(loader.hasError());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist q = loader.getPlaylist(context);
        assertTrue(q.matches(p));
        assertEquals("Audio515869/list", q.id);
        assertEquals("Audio515869", q.audioFolder);
        assertEquals("Title", q.title);
        assertEquals("Author", q.author);
        assertNull(q.genre);
        assertEquals(p.ownerClassName, q.ownerClassName);
        assertEquals(Playlist.LoadPolicy.AUTOMATIC, q.loadPolicy);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        AudioItem back = q.getCurrentItem();
        assertEquals("t1.wav", back.uri);
        assertEquals("t1.wav", back.title);
        assertNull(back.description);
        assertEquals("Album|Artist|2001", back.album + "|" + back.artist + "|" + back.year);
        assertTrue(back.type.isLiveStream());

        try {
            new Playlist.PlaylistStorage().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        bad.load(context, "bad.json");
        assertTrue(bad.hasError());
        assertNull(bad.getPlaylist(context));
    }

    @Test
    public void expanderReadsAPlaylistByUrlAndCanBeCancelled() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/lists/a.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Remote one\nshow1.wav\n\nhttp://localhost:18089/audio/x.wav\n");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio515888/x", "X");
            Playlist p = expander.addTracks(
                    new String[] {"jingle.wav", "http://localhost:18089/lists/a.m3u"},
                    new String[] {"Jingle", "List"}, new String[] {"", ""},
                    new String[] {"file", "playlist"}).build();
            assertEquals(3, p.size());
            assertEquals("Remote one", p.getItem(1).title);
            assertTrue(p.getItem(1).isAsset());
            assertNull(p.getItem(2).title);
            assertTrue(p.getItem(2).isDownloadable());

            // An entry that cannot be read fails the whole build.
            assertNull(new Playlist.PlaylistExpander("Audio515888/x", "X").addTracks(
                    new String[] {"http://localhost:18089/lists/none.m3u"}, new String[] {""},
                    new String[] {""}, new String[] {"playlist"}).build());

            // Cancelled from another thread while a long playlist is read.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 200000; ++i) {
                text.append("http://localhost:18089/audio/").append(i).append(".wav\n");
            }
            server.serve("/lists/long.m3u", "audio/x-mpegurl", text.toString());
            Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("Audio515888/x", "X");
            slow.addTracks(new String[] {"http://localhost:18089/lists/long.m3u"},
                    new String[] {""}, new String[] {""}, new String[] {"playlist"});
            assertTrue(slow.isPending());
            Playlist[] result = {p};
            Thread worker = new Thread(() -> result[0] = slow.build());
            worker.start();
            while (!slow.isRunning() && worker.isAlive()) {
                Thread.yield();
            }
            slow.cancel();
            worker.join();
            assertTrue(slow.isCancelled());
            assertNull(result[0]);
        }
    }
}
