/*
 * Tests Playlist itself: moving through tracks under each repeat and shuffle mode, a JSON round
 * trip through PlaylistStorage, and PlaylistExpander reading an .m3u served by a LoopbackServer,
 * including cancel. list(n) builds fixtures with the String-array addTracks form, without
 * resources. walk(p, moves) turns a run of moves into the digit string of indexes reached, which
 * only stays unambiguous while indexes are single digits, hence lists of at most 10 tracks.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A plain list of n asset tracks t0.wav .. t(n-1).wav. */
    private Playlist list(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; ++i) {
            // The same name serves as uri, title and description, which is why the round trip
            // reads "t1.wav" back as both uri and title.
            files[i] = "t" + i + ".wav";
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Becomes the playlist's id, with "Audio515869" as its audioFolder, as the storage test
        // shows.
        expander.name = "Audio515869/list";
        return expander.addTracks(files, files, files, types).build();
    }

    /** Moves by m (next, MANUAL), e (next, END_OF_TRACK) and p (previous); the indexes reached. */
    private static String walk(Playlist p, String moves) {
        StringBuilder reached = new StringBuilder();
        for (char move : moves.toCharArray()) {
            if (move == 'p') {
                p.previous();
            } else {
                p.next(move == 'm' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.END_OF_TRACK);
            }
            // Appended even when the move fails, so a move that cannot go on repeats the last
            // digit.
            reached.append(p.getCurrentIndex());
        }
        return reached.toString();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list(3);
        assertEquals(0, p.getCurrentIndex());
        // OFF stops at both ends; ONE_TRACK plays an ended track again and wraps a manual move;
        // ALL_TRACKS wraps an ended last track; without a current track the first becomes current.
        assertEquals("122", walk(p, "mee"));
        assertFalse(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        // Back from 2: 1, 0, then 0 again since previous stops at the start.
        assertEquals("100", walk(p, "ppp"));
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK from 0: e replays 0, p wraps back to 2, and m wraps forward to 0.
        assertEquals("020", walk(p, "epm"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps an ended last track at 2 to 0.
        assertEquals("0", walk(p, "e"));
        p.setCurrentIndex(-1);
        assertEquals("0", walk(p, "m"));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = list(10);
        Playlist other = list(10);
        // Two lists built alike match each other, and no list counts as the same list as null.
        assertTrue(p.matches(other) && !p.isSameList(null));
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // After shuffling, order and match differ from the unshuffled twin while the set of tracks
        // still counts as the same list.
        assertFalse(p.hasSameOrder(other) || p.matches(other) || !p.isSameList(other));
        // Index 4 plus ten END_OF_TRACK moves makes 11 digits: the first nine moves reach the
        // other nine tracks, and the tenth fails at the end of the order, so the digit at 9 is
        // repeated at 10.
        String played = "4" + walk(p, "eeeeeeeeee");
        // Ten distinct tracks from the current one, then the end of the order.
        assertEquals(10, played.chars().distinct().count());
        assertEquals(played.charAt(9), played.charAt(10));
        // previous goes back along the shuffled order, to the digit at 8.
        assertEquals(played.substring(8, 9), walk(p, "p"));
        // Sequential again: the list order, not the shuffled one.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        // Sequential from 4 goes to 5, the next in list order.
        assertEquals("5", walk(p, "m"));
        // indexOf with a uri string finds the track by its uri.
        assertEquals(5, p.indexOf("t5.wav"));
        // An item of another list, even with the same uri, is not found in this one.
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
        // Null here checks that a missing description survives the round trip as null.
        item.description = null;
        item.type = AudioItem.Type.LIVE;
        Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(p);
        saver.save(context, "list.json");

        Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        loader.load(context, "list.json");
        assertFalse(loader.hasError());
        // The loader reads back the timestamp the save wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist q = loader.getPlaylist(context);
        assertTrue(q.matches(p));
        // genre was never set, and String.join prints it as "null".
        assertEquals("Audio515869/list Audio515869 Title Author null com.sydetro.avicii.Audio515869"
                        + " AUTOMATIC ALL_TRACKS",
                String.join(" ", q.id, q.audioFolder, q.title, q.author, q.genre, q.ownerClassName,
                        q.loadPolicy.name(), q.repeatMode.name()));
        AudioItem back = q.getCurrentItem();
        assertEquals("t1.wav t1.wav null Album Artist 2001 LIVE", String.join(" ", back.uri,
                back.title, back.description, back.album, back.artist, back.year, back.type.name()));
    }

    @Test
    public void expanderReadsAPlaylistByUrlAndCanBeCancelled() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The #EXTINF title belongs to the next entry, show1.wav; the blank line adds nothing,
            // and the URL entry has no title.
            server.serve("/lists/a.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Remote one\nshow1.wav\n\nhttp://localhost:18089/audio/x.wav\n");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio515888/x", "X");
            Playlist p = expander.addTracks(
                    new String[] {"jingle.wav", "http://localhost:18089/lists/a.m3u"},
                    new String[] {"Jingle", "List"}, new String[] {"", ""},
                    new String[] {"file", "playlist"}).build();
            // jingle.wav plus the two .m3u entries, which take the place of the playlist entry
            // itself.
            assertEquals(3, p.size());
            assertEquals("Remote one", p.getItem(1).title);
            assertTrue(p.getItem(1).isAsset());
            assertNull(p.getItem(2).title);
            assertTrue(p.getItem(2).isDownloadable());

            // An entry that cannot be read fails the whole build.
            assertNull(new Playlist.PlaylistExpander("Audio515888/x", "X").addTracks(
                    new String[] {"http://localhost:18089/lists/none.m3u"}, new String[] {""},
                    new String[] {""}, new String[] {"playlist"}).build());

            // A cancelled expander builds nothing.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio515888/x", "X");
            cancelled.addTracks(new String[] {"http://localhost:18089/lists/a.m3u"},
                    new String[] {""}, new String[] {""}, new String[] {"playlist"});
            // addTracks alone leaves the expander pending; cancelling before build makes build
            // return null and ends cancelled rather than running.
            assertTrue(cancelled.isPending());
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled() && !cancelled.isRunning());
        }
    }
}
