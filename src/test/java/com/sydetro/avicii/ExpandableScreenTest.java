/*
 * Runs the same scenarios against each screen whose list its playlist manager expands.
 * ScreenRunner launches the screen, runs the services it starts and keeps the bound ones, and
 * LoopbackServer answers the remote tracks and the status page. The expected list text doubles as
 * the source of row titles through row(), so each assertion builds its titles from the parameter
 * rather than repeating them. Every source reports 10000 ms, which gives the control bar's "0:10"
 * and lets an 11-second idle end a track. start() and stopAndEdit() make a later start load a
 * saved list whose text a test has changed.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the screens whose list their playlist manager expands, one test body for each
 * screen. Each list: an asset track, an .m3u of an asset and a URL, a remote track, a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ExpandableScreenTest {

    /**
     * Each row holds the screen name, which also names the run; the text the screen shows for its
     * expanded list; and the asset file name of row 0.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio515888", "Title: Radio\n* Jingle - The station jingle\n  First show - \n"
                        + "  Show by URL - \n  Remote show - A show served by URL\n"
                        + "  Live radio - A live stream\n", "jingle.wav"},
                {"Audio515879", "Title: Mixes\n* First mix - The first mix\n  Second mix - \n"
                        + "  Mix by URL - \n  Remote mix - A mix served by URL\n"
                        + "  Live mix radio - A live stream\n", "mix1.wav"},
        });
    }

    /**
     * Gives the launcher intent, the saved-list file "<name>_playlist.json", the asset folder and
     * the playlist manager's broadcast action.
     */
    private final String name;
    /** What the screen shows above its control bar once its list is expanded. */
    private final String list;
    /**
     * Row 0's asset file, used as the cache service's key and to register tags for track info.
     */
    private final String asset;
    /**
     * Binds the services so tests can reach the running AudioService and AudioCacheService through
     * bound.
     */
    private final ScreenRunner system = new ScreenRunner().bindServices();
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    /**
     * Replaced on each start() and recreate, so tests read it after every restart.
     */
    private Activity screen;

    public ExpandableScreenTest(String name, String list, String asset) {
        this.name = name;
        this.list = list;
        this.asset = asset;
    }

    @Before
    public void setUp() throws Exception {
        // Asset sources compare by their offset, as in the audio service test.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source gets a length of 10000 ms, whatever its kind.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = new LoopbackServer();
        // Every test begins with the screen set up and its started services run.
        start();
    }

    /** The screen and the playback service end with the test: statics reach both. */
    @After
    public void tearDown() {
        server.close();
        // The screen ends first, then the service's onDestroy is called directly, so statics both
        // reach do not carry over to the next test.
        controller.pause().stop().destroy();
        system.bound.get(AudioService.class).onDestroy();
    }

    /** Starts the screen as the launcher does and runs the services it starts. */
    private void start() throws Exception {
        Intent intent = ScreenRunner.launcherIntent(name);
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // setup() takes the screen through create, start and resume, like a launch.
        screen = controller.setup().get();
        system.runStartedServices();
    }

    /** Ends the screen, which saves its list, then replaces text in the saved list. */
    private void stopAndEdit(String text, String replacement) throws Exception {
        // Destroying the screen saves its list. Running the started services lets the save finish
        // before the file is read.
        controller.pause().stop().destroy();
        system.runStartedServices();
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Rewrites the saved JSON as UTF-8. Replacing "" with "" leaves the text unchanged, so
        // stopAndEdit("", "") only stops the screen.
        Files.write(saved.toPath(), json.replace(text, replacement).getBytes("UTF-8"));
    }

    private String row(int index) {
        // Skips the "Title:" line, drops the two-character "* " or "  " marker, and keeps the text
        // before " - ". For example, "  Remote show - A show served by URL" gives "Remote show",
        // and "  First show - " gives "First show".
        return list.split("\n")[index + 1].substring(2).split(" - ")[0];
    }

    private AudioService service() {
        return (AudioService) system.bound.get(AudioService.class);
    }

    private boolean refreshing() {
        // The refresh item has an action view only while it shows progress.
        return ScreenRunner.optionsMenu(screen).findItem(R.id.refresh).getActionView() != null;
    }

    /** The info dialog's texts for a row, hidden ones as null. */
    private String trackInfo(int index) throws Exception {
        // Opens the row's context menu and picks item 6 to show track info, then lets the reading
        // tasks finish.
        system.contextMenu(screen, index, 6);
        ScreenRunner.finishTasks(screen);
        String texts = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            // Concatenation turns a hidden text's null into "null", so a row with only a title
            // reads like "Remote show|null|null|null|null|...".
            texts += ScreenRunner.dialogText(id) + "|";
        }
        ScreenRunner.closeTrackInfo(screen);
        return texts;
    }

    /** A first start finds no saved list, expands it and saves it; a later start loads it. */
    @Test
    public void aFirstStartExpandsAndSavesTheListALaterStartLoadsIt() throws Exception {
        // After the first start, the expanded list is shown above an idle control bar.
        assertEquals(list + "Control bar: [play] No track  0:00 / 0:00", ScreenRunner.describe(screen));
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());

        // Renames row 0 in the saved file, so the later start shows "Saved ..." only if it loads
        // the file instead of expanding again.
        stopAndEdit(row(0), "Saved " + row(0));
        start();
        assertTrue(ScreenRunner.describe(screen).startsWith(
                list.replace("* " + row(0), "* Saved " + row(0))));
    }

    /** The refresh item shows progress while the list expands, until EXPANDED or ERROR_EXPANDING. */
    @Test
    public void refreshShowsProgressUntilExpandedOrAnExpandingError() throws Exception {
        assertFalse(refreshing());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshing());
        // Running the expansion ends the progress.
        system.runStartedServices();
        assertFalse(refreshing());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The loop checks progress at the top of each pass, so ERROR_SAVING must leave it showing
        // and only ERROR_EXPANDING ends it.
        for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
            assertTrue(refreshing());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                    "com.sydetro.avicii." + name + ".PlaylistManager.broadcast.ERROR")
                    .putExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS", status));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(refreshing());
    }

    /**
     * A tapped row plays, also while the screen is away, and the cache service, bound again
     * on its return, has the track's state synced; Pause, Next, a seek-bar drag and Stop go
     * through the service.
     */
    @Test
    public void aTappedRowPlaysAndTheControlBarFollowsTheService() throws Exception {
        ScreenRunner.row(screen, 0).performClick();
        system.runStartedServices();
        // Takes the screen away and back while the track plays; the return binds the cache service
        // again.
        controller.pause().stop().restart().start().resume();
        system.runStartedServices();
        ScreenRunner.finishTasks(screen);
        // The cache entry for the playing asset is synced to PLAYING.
        assertEquals(CacheItem.State.PLAYING, ((AudioCacheService) system.bound.get(
                AudioCacheService.class)).getCacheItem(asset).state);
        assertTrue(service().isPlaying());
        // "0:10" is the 10000 ms every source reports.
        assertTrue(ScreenRunner.describe(screen).endsWith("[pause] " + row(0) + "  0:00 / 0:10"));

        system.click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(ScreenRunner.describe(screen).endsWith("[play] " + row(0) + "  0:00 / 0:10"));
        system.click(screen, R.id.next);
        assertEquals(row(1), service().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Sends a user drag to 3000 ms. The idle delivers it to the service, and the bar then
        // shows "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service().getCurrentPosition());
        assertTrue(ScreenRunner.describe(screen).endsWith("[pause] " + row(1) + "  0:03 / 0:10"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        system.runStartedServices();
        assertTrue(service().isStopped());
    }

    /**
     * A refresh while a URL row plays (from a saved list whose next title differs),
     * ending while the screen is away, leaves the service playing it from the newly expanded list,
     * so the track's end and Next move it on through that list.
     */
    @Test
    public void aRefreshWhileATrackPlaysKeepsTheServiceOnTheExpandedList() throws Exception {
        // Renaming row 3 in the saved list makes the next title differ between the saved list and
        // a fresh expansion.
        stopAndEdit(row(3), "Saved " + row(3));
        start();
        ScreenRunner.row(screen, 2).performClick();
        system.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The screen goes away before the refresh's services run, so the expansion ends while it
        // is gone.
        controller.pause().stop();
        system.runStartedServices();
        assertEquals(5, service().getPlaylist().size());
        assertEquals(row(2), service().getCurrentItem().title);
        // Eleven seconds passes the 10-second track. The next title is the expanded one, not
        // "Saved ...", which shows the service moved to the new list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(row(3), service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        controller.restart().start().resume();
        system.runStartedServices();
        // After the screen returns, Next continues through the expanded list to row 4.
        system.click(screen, R.id.next);
        assertEquals(row(4), service().getCurrentItem().title);
    }

    /** The playback notification opens the screen, after a first start and after a later one. */
    @Test
    public void thePlaybackNotificationOpensTheScreen() throws Exception {
        ScreenRunner.row(screen, 0).performClick();
        system.runStartedServices();
        assertEquals(screen.getClass().getName(), notificationTarget());

        // Stops without changing the saved list, so the second check runs on a loaded list rather
        // than an expanded one.
        stopAndEdit("", "");
        start();
        ScreenRunner.row(screen, 1).performClick();
        system.runStartedServices();
        assertEquals(screen.getClass().getName(), notificationTarget());
    }

    private String notificationTarget() {
        PendingIntent content = shadowOf(service()).getLastForegroundNotification().contentIntent;
        return shadowOf(content).getSavedIntent().getComponent().getClassName();
    }

    /** The indicators toggle shuffle and cycle repeat, the menu sets them, a later start restores them. */
    @Test
    public void shuffleAndRepeatAreSetAndRestored() throws Exception {
        // Tapping the shuffle indicator turns shuffle on; tapping repeat then selects ONE_TRACK,
        // and the menu switches it to ALL_TRACKS.
        system.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        system.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        stopAndEdit("", "");
        start();
        // The menu is prepared directly, so its checked items reflect the modes restored by the
        // later start.
        screen.onPrepareOptionsMenu(ScreenRunner.optionsMenu(screen));
        assertTrue(ScreenRunner.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenRunner.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    /** A row's Share and the menu's Share send the text the screen builds. */
    @Test
    public void sharesATrackFromItsRowAndFromTheMenu() throws Exception {
        // Context item 4 is Share. The remote row's text adds the track's address.
        system.contextMenu(screen, 0, 4);
        assertEquals("Listening to " + row(0), ScreenRunner.sharedText(screen));
        system.contextMenu(screen, 3, 4);
        assertEquals("Listening to " + row(3) + " http://localhost:18089/audio/remote.wav",
                ScreenRunner.sharedText(screen));
        // Menu Share, with no track played in this test, gives row 0's text.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + row(0), ScreenRunner.sharedText(screen));
    }

    /** Track info of an asset (its tags), a URL track and a live stream (its status page). */
    @Test
    public void showsTrackInfoOfAnAssetAUrlAndALiveStream() throws Exception {
        // Tags are registered under the same descriptor, offset and length triple that the
        // screen's reader uses for row 0's asset.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(name + "/" + asset)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        // The artist and year slots show the registered tags; the album stays hidden.
        assertTrue(trackInfo(0).startsWith(row(0) + "|Band|null|2001|null|"));
        assertTrue(trackInfo(3).startsWith(row(3) + "|null|null|null|null|"));
        // For the live stream, the title gets the current song appended, and the status page fills
        // the shoutcast text.
        assertTrue(trackInfo(4).startsWith(row(4) + "\n\nSome Artist - Some Song|null|null|null|"
                + "The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 500\nBitrate: 128 kbps|"));
    }

    /** Track info's failures: a bad status page (then not fetched again), a missing asset, no track. */
    @Test
    public void trackInfoFailuresEndInTheInfoDialogOrAToast() throws Exception {
        // An offline page leaves the status hidden. Serving the real page afterwards still leaves
        // it hidden, since the failed page is not fetched again.
        server.serve("/live/7.html", "text/html", "<html><body>offline</body></html>");
        assertTrue(trackInfo(4).startsWith(row(4) + "|null|null|null|null|"));
        server.serve("/live/7.html", "text/html", LoopbackServer.STATUS_PAGE);
        assertTrue(trackInfo(4).startsWith(row(4) + "|null|null|null|null|"));

        // Points row 0 at an asset that does not exist. Its info then shows only the title.
        stopAndEdit(asset, "missing.wav");
        start();
        assertTrue(trackInfo(0).startsWith(row(0) + "|null|null|null|null|"));

        // Showing the progress dialog with no track chosen ends in a toast.
        screen.showDialog(3);
        ScreenRunner.finishTasks(screen);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /** A ringtone and an alarm set through SetRingtoneService; the refusals' toasts. */
    @Test
    public void setsSoundsAndRefusesALiveStreamOrNoStorage() throws Exception {
        // Context items 1 and 3 set the ringtone and the alarm once storage is writable and
        // mounted.
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        system.contextMenu(screen, 0, 1);
        system.contextMenu(screen, 0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Item 2, the notification sound, is refused for a live stream and then refused again
        // without storage, so no notification URI is set.
        system.contextMenu(screen, 4, 2);
        assertEquals("Unable to set a live stream as the notification sound",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        system.contextMenu(screen, 0, 2);
        assertEquals("Unable to set the notification sound: there is no external storage",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Setting a ringtone, step by step: write settings, then the storage permission, then the refusal without a phone. */
    @Test
    public void theWriteSettingsAndStorageStepsResumeTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Denying write settings makes item 1 ask first; the dialog's positive button opens the
        // system write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        system.contextMenu(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, the result moves on to the storage permission request with code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A grant result of 0 is PERMISSION_GRANTED. With no phone, the ringtone is still refused,
        // with its toast.
        screen.onRequestPermissionsResult(1,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        assertEquals("Unable to set a ringtone on a device without a phone",
                ShadowToast.getTextOfLatestToast());
    }

    /** Go to current track gives its toast; a rotation keeps the info dialog and the list. */
    @Test
    public void goToCurrentTrackToastsAndARotationKeepsTheInfoDialog() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        system.contextMenu(screen, 4, 6);
        ScreenRunner.finishTasks(screen);

        // After a recreate, the live row's info dialog is still showing with its title and song,
        // and the list is shown again.
        screen = controller.recreate().get();
        system.runStartedServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(row(4) + "\n\nSome Artist - Some Song", ScreenRunner.dialogText(R.id.title_text));
        assertTrue(ScreenRunner.describe(screen).startsWith(list));

        // A rotation while an asset's info is still being read: Android shows the progress dialog
        // again (showDialog here) before the list is loaded again
        ScreenRunner.closeTrackInfo(screen);
        CountDownLatch reading = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back the info read
        // queued after it until after the recreate.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                reading.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        system.contextMenu(screen, 0, 6);
        screen = controller.recreate().get();
        reading.countDown();
        // The dialog is shown again by hand before the started services load the list, and the
        // read must still fill it with row 0's title.
        screen.showDialog(3);
        system.runStartedServices();
        ScreenRunner.finishTasks(screen);
        assertEquals(row(0), ScreenRunner.dialogText(R.id.title_text));
    }
}
