/*
 * Drives the Audio515869 screen end to end under Robolectric. Each test launches it as the
 * launcher would, runs the services it binds and starts through ScreenRunner, and checks the
 * screen's text, menus, dialogs and toasts and the services' state. Remote URLs point at a
 * LoopbackServer on localhost port 18089, which each test opens and closes. Media playback is
 * faked so every track lasts 10 seconds, which is why the control bars end in 0:10.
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

/** The jobs of the Audio515869 screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio515869Test {

	/**
	 * The URL of row 2, the remote track: its share text and its metadata lookup both use it.
	 */
	private static final String REMOTE = "http://localhost:18089/audio/remote.wav";

	private ScreenRunner system;
	private LoopbackServer server;
	private ActivityController<Audio515869> controller;
	private Audio515869 screen;

	@Before
	public void setUp() throws Exception {
		// Every asset file descriptor becomes a key of the form asset@offset, so a DataSource
		// built here from an asset's descriptor matches the one the screen's retriever makes for
		// the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source is reported as 10000 ms long and ready without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		server = new LoopbackServer();
		// The screen is built only after bindServices, and the services it starts during setup are
		// run once it exists.
		system = new ScreenRunner().bindServices();
		controller = Robolectric.buildActivity(Audio515869.class,
				ScreenRunner.launcherIntent("Audio515869")).setup();
		screen = controller.get();
		system.runStartedServices();
	}

	@After
	public void tearDown() {
		// Closed after every test, so each test starts with a server of its own.
		server.close();
	}

	private AudioService service() {
		// The bound AudioService, taken from ScreenRunner's map keyed by class.
		return (AudioService) system.bound.get(AudioService.class);
	}

	// The helpers the screens' tests share are ScreenRunner's.

	private void click(final int id) throws Exception {
		system.click(screen, id);
	}

	private View row(final int index) {
		return ScreenRunner.row(screen, index);
	}

	private void contextMenu(final int index, final int group) throws Exception {
		system.contextMenu(screen, index, group);
	}

	private Menu optionsMenu() {
		return ScreenRunner.optionsMenu(screen);
	}

	private void finishTasks() throws Exception {
		ScreenRunner.finishTasks(screen);
	}

	private void closeTrackInfo() {
		ScreenRunner.closeTrackInfo(screen);
		// Also checks that the screen no longer counts the dialog as shown.
		assertFalse(screen.showingTrackInfo);
	}

	private String dialogText(final int id) {
		return ScreenRunner.dialogText(id);
	}

	private String sharedText() {
		return ScreenRunner.sharedText(screen);
	}

	@Test
	public void opensWithTheTracksAndAnIdleControlBar() {
		// The star marks the selected row, which is Intro before anything plays; the bar reads
		// 0:00 / 0:00 because no track is loaded.
		assertEquals("Title: Tracks\n"
				+ "* Intro - The opening track\n"
				+ "  Outro - The closing track\n"
				+ "  Remote track - A track served by URL\n"
				+ "  Live radio - A live stream\n"
				+ "Control bar: [play] No track  0:00 / 0:00", ScreenRunner.describe(screen));
		// The toolbar's colour reaches the control bar through onToolbarSwatchReady
		assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls)
				.getBackground()).getColor());
	}

	@Test
	public void upLeadsToTheFirstOtherScreenOfTheParentClassNames() {
		// Up starts Audio515879 and finishes this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals("com.sydetro.avicii.Audio515879",
				shadowOf(screen.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playsPausesSkipsAndSeeksWithTheControlBarFollowing() throws Exception {
		row(0).performClick();
		system.runStartedServices();
		// 3.5 s of playback shows as 0:03, since the formatter drops the half second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(service().isPlaying());
		assertTrue(ScreenRunner.describe(screen).endsWith(
				"* Intro - The opening track\n"
				+ "  Outro - The closing track\n"
				+ "  Remote track - A track served by URL\n"
				+ "  Live radio - A live stream\n"
				+ "Control bar: [pause] Intro  0:03 / 0:10"));

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(ScreenRunner.describe(screen).endsWith("[play] Intro  0:03 / 0:10"));
		// While playback is paused, the elapsed time is expected to be hidden after half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// Skipping resumes play: the bar shows pause, the position restarts at 0:00 and the time
		// is visible again.
		click(R.id.next);
		assertEquals("Outro", service().getCurrentItem().title);
		assertTrue(ScreenRunner.describe(screen).endsWith("[pause] Outro  0:00 / 0:10"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser set to true, then idles so the
		// service's answer reaches the bar.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7000, service().getCurrentPosition());
		assertTrue(ScreenRunner.describe(screen).endsWith("[pause] Outro  0:07 / 0:10"));

		// At the track's end the service moves on by the modes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		system.runStartedServices();
		assertTrue(ScreenRunner.describe(screen).endsWith("[pause] Remote track  0:00 / 0:10"));

		click(R.id.prev);
		assertEquals("Outro", service().getCurrentItem().title);
		// Stop clears the track name, but the bar keeps the last duration of 0:10.
		shadowOf(screen).clickMenuItem(R.id.stop);
		system.runStartedServices();
		assertTrue(service().isStopped());
		assertTrue(ScreenRunner.describe(screen).endsWith("[play] No track  0:00 / 0:10"));
	}

	@Test
	public void shuffleAndRepeatToggleAndAreRestored() throws Exception {
		row(1).performClick();
		system.runStartedServices();

		// Each indicator click toggles a mode and announces it with a toast. The repeat indicator
		// goes from off to one track, and later from all tracks back to off.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

		// Both modes must survive recreation: the menu items come back checked, and the shuffle
		// mode is found stored as SHUFFLE under PLAYLIST_MODE.
		screen = controller.recreate().get();
		system.runStartedServices();
		// Forces the options menu to be built again from the restored state before it is
		// inspected.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.sydetro.avicii.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackFromTheMenuAndFromItsRow() throws Exception {
		// With nothing playing, the share names the starred row, Intro.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Intro", sharedText());

		// Group 4 of a row's context menu shares that row; the text for a URL track ends with its
		// URL.
		contextMenu(2, 4);
		assertEquals("Listening to Remote track " + REMOTE, sharedText());

		row(2).performClick();
		system.runStartedServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote track " + REMOTE, sharedText());
	}

	@Test
	public void showsTrackInfoOfAnAssetAUrlAndALiveStream() throws Exception {
		// Builds the same DataSource key that the screen's retriever uses for the Intro asset,
		// through the transform set in setUp.
		final AssetFileDescriptor intro = screen.getAssets().openFd("Audio515869/intro.wav");
		final DataSource asset = DataSource.toDataSource(intro.getFileDescriptor(),
				intro.getStartOffset(), intro.getLength());
		intro.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE,
				new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

		// Group 6 opens the track info: the dialog shows at once and is filled only when the tag
		// task finishes.
		contextMenu(0, 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		finishTasks();
		assertEquals("Intro", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		// No album was registered for the asset, so that dialog text is null.
		assertNull(dialogText(R.id.album_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertEquals("The opening track", dialogText(R.id.description_text));
		closeTrackInfo();

		// The remote track gets only the album registered for REMOTE, so its artist is null.
		contextMenu(2, 6);
		finishTasks();
		assertEquals("Album", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.artist_text));
		closeTrackInfo();

		contextMenu(3, 6);
		finishTasks();
		// For the live stream, the title adds the current song, and a status block comes from the
		// server's page.
		assertEquals("Live radio\n\nSome Artist - Some Song", dialogText(R.id.title_text));
		assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 500\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
		// Nothing is left waiting once the live lookup ends.
		assertNull(screen.pendingItem);
	}

	@Test
	public void aFailedStatusPageShowsTheInfoWithoutStreamDataAndIsNotFetchedAgain() throws Exception {
		// A page without status data: the dialog opens without stream lines, and the stream's base
		// URL is recorded in lastBadHtml.
		server.serve("/live/7.html", "text/html", "<html><body>no status here</body></html>");
		contextMenu(3, 6);
		finishTasks();
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("http://localhost:18089/live", screen.lastBadHtml);
		closeTrackInfo();

		server.serve("/live/7.html", "text/html", LoopbackServer.STATUS_PAGE);
		contextMenu(3, 6);
		// The good page is now served, but the recorded URL is not fetched again: no task starts
		// and no stream lines appear.
		assertNull(screen.trackInfoTask);
		finishTasks();
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setsARingtoneANotificationSoundAndAnAlarmButNotALiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(screen.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM};
		// Groups 1 to 3 set the row's sound as the ringtone, notification and alarm in the
		// matching types' order. The row index is group - 1, so Intro, Outro and Remote track are
		// used.
		for (int group = 1; group <= 3; group++) {
			contextMenu(group - 1, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
		}

		// Row 3 is the live stream, and the request is refused with a toast.
		contextMenu(3, 1);
		assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
		// Removing storage makes the same kind of request fail with a toast naming the missing
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, 3);
		assertEquals("Unable to set the alarm sound: there is no external storage",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWriteSettingsAndStoragePermissionStepsComeBeforeTheSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS denied, asking for a notification sound first shows a dialog. Its
		// positive button opens the system settings for this package, for a result.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("package:com.sydetro.avicii", settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// On return with the setting allowed, the next step is the storage permission request, and
		// the sound is still unset.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// The grant comes back under request code TYPE_NOTIFICATION; once the started services
		// run, the notification sound is set.
		screen.onRequestPermissionsResult(RingtoneManager.TYPE_NOTIFICATION,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		system.runStartedServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void theRefreshItemIsAbsentAndGoToCurrentTrackToasts() {
		assertNull(optionsMenu().findItem(R.id.refresh));
		assertNotNull(optionsMenu().findItem(R.id.share));

		// With nothing played yet, going to the current track only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsThePlayingTrackAndTheTrackInfoAcrossRecreation() throws Exception {
		row(1).performClick();
		system.runStartedServices();
		// Opens and fills the info dialog for Outro while it plays, so the test can check that
		// both survive recreation.
		contextMenu(1, 6);
		finishTasks();

		screen = controller.recreate().get();
		system.runStartedServices();
		assertTrue(ScreenRunner.describe(screen).endsWith(
				"* Outro - The closing track\n"
				+ "  Remote track - A track served by URL\n"
				+ "  Live radio - A live stream\n"
				+ "Control bar: [pause] Outro  0:00 / 0:10"));
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Outro", dialogText(R.id.title_text));
		assertEquals("The closing track", dialogText(R.id.description_text));

		// The cache service, bound again, has its states synced with the playing track
		finishTasks();
		// The playing Outro's cache item, keyed outro.wav, is marked PLAYING.
		assertEquals(CacheItem.State.PLAYING, ((AudioCacheService) system.bound.get(
				AudioCacheService.class)).getCacheItem("outro.wav").state);
	}
}
