/*
 * Runs AudioService under Robolectric. The shadow media player gives the two asset tracks a fixed
 * length and makes the remote source throw on open, and a local receiver records every broadcast
 * the service sends as a string. Each test hands the service a playlist, drives it with start
 * commands through onStartCommand, and advances the main looper so posted work and track
 * completion run. events() drains the record, so each assertion sees only the broadcasts sent
 * since the previous step. setUp registers the media info before it builds the service, so the
 * service never opens a source that has no entry.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in milliseconds of each asset track; idling this long while a track plays brings it
     * to its end.
     */
    private static final int LENGTH = 10000;
    /**
     * Source registered in setUp to throw an IOException when it is opened, so preparing it always
     * fails.
     */
    private static final String REMOTE = "http://localhost:18089/audio/remote.wav";

    private final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts received, as "ACTION" or "ACTION:extra". */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Asset sources are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered by descriptor, offset and length, the same triple the service's
        // data source is built from, so the service's source matches this entry;
        // try-with-resources closes the descriptor afterwards.
        for (String name : new String[] {"intro.wav", "outro.wav"}) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("Audio515869/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            }
        }
        // Opening this source fails with "refused", which drives the error test at the end.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.sydetro.avicii.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removes the package prefix so recorded events read as bare action names such as
                // "TRACK_CHANGED".
                String action = intent.getAction().substring("com.sydetro.avicii.broadcast.".length());
                // The extra key depends on the action: STATE_CHANGED reads STATE, giving
                // "STATE_CHANGED:Playing". An empty now-playing text gives
                // "NOW_PLAYING_TEXT_CHANGED:". An intent with no extras, or without that key, is
                // recorded as the bare action.
                Object extra = intent.getExtras() == null ? null : intent.getExtras().get(
                        "com.sydetro.avicii.extra." + (action.equals("STATE_CHANGED") ? "STATE"
                                : action.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                                : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
                events.add(extra == null ? action : action + ":" + extra);
            }
        }, filter);

        // Built after the receiver and the shadows are set up, so the service starts against the
        // registered media.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Uses each file name as title, uri and text, all of type "file". The owner class name is the
     * screen the playback notification reopens, as the first test checks.
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio515869/test", "Test");
        expander.ownerClassName = "com.sydetro.avicii.Audio515869";
        return expander.addTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        // idle(0) runs only the main-looper tasks already due, such as broadcasts and preparation,
        // without moving the clock.
        service.onStartCommand(new Intent(action).putExtra("com.sydetro.avicii.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void idle(int ms) {
        // Moves the paused main-looper clock forward. The shadow player's position advances with
        // it only while playing, so the first test reads 3000 after 3000 ms played and 3000 ms
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts since the last call. */
    private List<String> events() {
        // Copies before clearing, so the returned list is unaffected by later broadcasts.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        // The binder from onBind holds a reference back to this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        Playlist playlist = list("intro.wav", "outro.wav");
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:intro.wav",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("intro.wav", service.getNowPlayingText());
        // In the foreground, with a notification that reopens the owner screen.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals("com.sydetro.avicii.Audio515869", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Plays 3000 ms before the pause. The further 3000 ms idled while paused must not move the
        // position.
        idle(3000);
        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events());
        assertTrue(service.isPaused() && !service.isPlaying());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(3000);
        assertEquals(3000, service.getCurrentPosition());

        // PLAY on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events());
        service.seekTo(8000);
        // Runs the seek completion, which sends POSITION_CHANGED with the new position.
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED:8000"), events());
        assertEquals(8000, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("outro.wav", service.getCurrentItem().uri);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:outro.wav",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        // Drops the broadcasts from Previous so the stop assertion sees only its own.
        events();

        send(service.getStopAction(), 0);
        // Stopping first clears the now-playing text, which records as an empty extra, then
        // reports Stopped. With nothing prepared, position and duration read -1.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:", "STATE_CHANGED:Stopped"), events());
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void advancesAtTheEndOfATrackByTheRepeatMode() {
        Playlist playlist = list("intro.wav", "outro.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        // OFF: on to the next track, then a stop past the last.
        idle(LENGTH);
        assertEquals("outro.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        events();
        // The end of the last track stops playback and leaves the index on that track rather than
        // wrapping.
        idle(LENGTH);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:", "STATE_CHANGED:Stopped"), events());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK: the track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        events();
        // With ONE_TRACK, the completion replays outro.wav with the full track-change sequence,
        // and the index stays 1.
        idle(LENGTH);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:outro.wav",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        idle(LENGTH);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("intro.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aHandedOverListWithTheSameIdKeepsTheCurrentTrack() throws InterruptedException {
        service.setPlaylist(list("intro.wav", "outro.wav"));
        send(service.getPlayAction(), 1);
        events();

        // Built by list(), so it has the same id as the held list. The other list gets a different
        // id and must be ignored.
        Playlist loaded = list("intro.wav", "outro.wav");
        Playlist other = list("intro.wav");
        other.id = "Audio515888/other";
        // The callbacks come from a worker thread. join() waits for them, and idle(0) then runs
        // whatever they posted to the main looper.
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(loaded);
            AudioService.onPlaylistExpanded(other);
        });
        worker.start();
        worker.join();
        idle(0);

        // The held list is swapped for the loaded one, the current index 1 carries over, playback
        // continues, and no broadcast is sent.
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(new ArrayList<String>(), events());
    }

    @Test
    public void aPlayForAListNotHeldLoadsItThenPlays() {
        // The pending intent that loads a list the service does not hold; the play intent carries
        // it with the list's id and the track to start.
        Intent load = new Intent("load").setClassName(context, "com.sydetro.avicii.Audio515869_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.sydetro.avicii.extra.TRACK_INDEX", 1)
                .putExtra("com.sydetro.avicii.extra.PLAYLIST_ID", "Audio515869/test")
                .putExtra("com.sydetro.avicii.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        // Without the list, the service fires the load intent instead of playing, and stays
        // stopped.
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Delivering the list with the same id resumes the pending play at index 1, which is
        // outro.wav.
        AudioService.onPlaylistLoaded(list("intro.wav", "outro.wav"));
        idle(0);
        assertEquals("outro.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        service.setPlaylist(list(REMOTE));
        send(service.getPlayAction(), 0);
        // Failing to open the source yields Stopped, then ERROR carrying the app's error string;
        // no Preparing or Playing is expected.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped",
                "ERROR:" + context.getString(R.string.error_playing_track)), events());
        assertTrue(service.isStopped() && !service.isPlaying());
    }
}
