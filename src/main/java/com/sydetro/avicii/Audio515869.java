/*
 * Shows a fixed list of audio tracks with a bottom control bar, and drives two bound services: one
 * for playback and one for the download cache. The list comes from resource arrays, either built
 * at once or loaded, expanded and saved through the playlist manager service, whose replies arrive
 * as local broadcasts. onStart binds the services and registers receivers, and onStop saves,
 * unbinds and unregisters. Taps, options and context-menu choices become intents to those
 * services, and state broadcasts from the playback service drive the seek bar, title and buttons.
 * The playlist field is the shared state, kept in step with the adapter and the service's own
 * list, while dialogs fetch track info and a permission chain sets ringtones.
 */
package com.sydetro.avicii;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as the item-click and context-menu
 * listener for the list adapter, which is why refreshPlaylistAdapter passes this activity three
 * times to the AudioListAdapter constructor.
 */
public class Audio515869 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings; only
	 * onActivityResult checks it, so it must stay distinct from the three codes below.
	 */
	protected static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Values 1 to 3 serve both as permission request codes passed to
	 * ActivityCompat.requestPermissions and as the ringtone-type selector held in
	 * pendingRequestCode; requestStorageAndSet and onRequestPermissionsResult switch on them.
	 */
	protected static final int REQUEST_SETTINGS_RINGTONE = 1;
	protected static final int REQUEST_SETTINGS_NOTIFICATION = 2;
	protected static final int REQUEST_SETTINGS_ALARM = 3;

	/**
	 * Ids for the managed-dialog API (showDialog, onCreateDialog, onPrepareDialog); they live
	 * apart from the request codes, so sharing the value 2 with REQUEST_SETTINGS_NOTIFICATION
	 * causes no clash.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enableFlag = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker sParentChecker =
			new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar swatch colour reported to onToolbarSwatchReady; it is painted onto the control
	 * bar background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved in instance state, and other methods compare
	 * it with the no_track string to decide whether the visible title may be overwritten.
	 */
	private String statusText;

	// Data and services
	private AudioService audioService;
	/**
	 * The three receivers are created and registered in onStart and set back to null in onStop
	 * after unregistering, so a null check is what prevents registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the bindService return value in onStart and set again when the connection arrives,
	 * so a bind that could not be requested is retried on the next onStart.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so the reconcile pass
	 * never outlives a visible session.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Track info dialog content
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is up. It is saved as a
	 * parcelable so a recreated activity knows a fetch was under way, and cleared when the fetch
	 * ends or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page fetch failed; isNewStatusHtml compares against
	 * it so that same URI is not fetched again and plain info is shown at once.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager; the list is then loaded, saved and
	 * expanded through that service and the refresh action is kept in the menu.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Action bar
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; it is saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is showing; its OK and cancel handlers clear it, and it is saved
	 * so a recreated activity can rebuild the dialog contents.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list. It may be swapped for the service's own instance when both hold the
	 * same tracks, or for the manager's current playlist on load and expand broadcasts, so code
	 * must not keep an old reference.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;

	// UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Title string resource id, resolved once in onCreate and used for fallback share text.
	 */
	int appTitleResId = -1;
	/**
	 * Together with pendingPermissionTrack, remembers one ringtone request across confirm dialogs,
	 * the settings screen and the permission prompt; -1 means none, and each exit path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start as opaque-ish white (alpha 0xDF) and are replaced by applyThemeColors;
	 * the shuffle and repeat indicators use the inactive colour when off.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection. onStart binds only
	 * when both are false, and onStop unbinds when either is true, so a bind that has not yet
	 * connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none; the service
	 * connection or refreshPlaylistAdapter consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder iBinder) {
			// The service object comes through a reference held by the binder and may be null,
			// which is why later steps check audioService before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the lists are reconciled so the seek bar and title
			// reflect the service as it stands.
			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Get the playlist from the service
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds a non-empty list with the same tracks, the
					// activity adopts the service's instance, and the adapter with it, so current
					// index and order are shared; an empty service list receives the activity's
					// list instead; a different non-empty list is left alone.
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start position 0 and auto-play off make the handover itself silent; only
						// an explicit play intent starts audio.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An index from the launching intent wins over the pending flag; either way the
				// request is cleared so a later reconnection does not replay it.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from whichever playlist was
			// adopted.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder iBinder) {
			// Same binder pattern as the playback connection; here the result is used without a
			// null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// The cache file is selected before the load is requested, and the reconcile task is
			// started only after both calls.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio515869_cache.dat");

			// The item states are reconciled with the files and the playback service.
			cacheSyncTask = new CacheSyncTask();
			// The task reads every field through this reference, so it must be set before execute.
			cacheSyncTask.activity = Audio515869.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			// Clearing the listener on disconnect drops any hook into the lost service.
			cacheListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each timer tick flips blinkVisible, so the current-time label alternates visible and
			// invisible; stopBlinking forces it back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position into the seek bar and label, and reposts itself after
			// 1000 ms only while the service reports playing, so a pause or stop ends the loop
			// until refreshPlayerUi starts it again.
			if (audioService != null) {
				// onStop sets seekBar to null, which also makes any queued update stop here.
				if (seekBar != null) {
					final int curPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the label shows 0:00 instead
					// of a formatted time.
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Update every second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		// Both analytics hooks report the fixed title resource and the type "Audio".
		return getString(R.string.Audio515869_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private static String getEventName() {
		// Lower-cases "Audio" to "audio" and appends the suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a resource array shared with other
		// screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.check(this, "material");
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio515869_activity_title);

		// Add the bottom control bar
		final ViewStub stub = findViewById(R.id.music_controls);
		// The control bar is inflated into the stub; NO_ID lets the inflated root keep the id from
		// its own layout rather than one given by the stub. If nothing inflates, the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if absent and wired to onClick, with null checks because
		// a layout may omit any of them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the recycler skip relayout of itself when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleResId == -1) {
			appTitleResId = TitleResolver.getTitleResId(this);
		}

		// A saved pendingItem shows an info fetch was in progress before recreation; it is then
		// treated like an open info dialog when choosing the playlist's allowed age.
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			// The restored title is written back to the view at once, so the control bar shows it
			// before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which the service connection treats as no auto-play
			// request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (! Audio515869_PlaylistManager.isLoadingOrExpanding(this)) {
			// No one else is using the PlaylistManager... check the playlist
			// status. If we're showing or getting track info, the persisted
			// playlist is accepted regardless of its age.
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio515869_track_types,
							R.array.Audio515869_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Otherwise a saved playlist older than 24 * 60 * 60 * 1000 = 86,400,000 ms (one
				// day) is not accepted.
				loadPlaylist( (showingTrackInfo || gettingInfo) ? 0 :
						(24L * 60 * 60 * 1000));
			} else {
				// Playlist is not expandable
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio515869/playlist_954915_679314_515869";
				final Playlist.PlaylistExpander expander =
						builder.addTracks(this, R.array.Audio515869_track_files,
								R.array.Audio515869_track_titles,
								R.array.Audio515869_track_descriptions,
								R.array.Audio515869_track_types);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getPlaylistModePref();
				expander.repeatMode = getRepeatModePref();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The PlaylistManager is working on the shared data. But this
			// activity could be restarted now, so we need to set a flag
			// indicating whether we're expandable.
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the same expandability result so the
				// refresh action survives this recreation.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio515869_track_types,
								R.array.Audio515869_track_files);
			}
			if (Audio515869_PlaylistManager.isExpanding(this)) {
				// We have to show the refresh icon in the action bar
				showRefreshAction();
			}
		}

		// We want the volume control keys to be connected to the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The ad is loaded into the content layout here and again in onDelayedAdLoad.
		AdHelper.loadContentAd(this, adLayout);

		final WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Rotation is taken from the default display when one is available; otherwise it stays -1.
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive icon colours from the toolbar theme until a real
		// swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, share is pinned to the action bar with its icon; otherwise the item is
		// removed from the inflated menu.
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The item is kept in a field so later show and hide calls can reach it; a spinner
			// requested before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			// With the item removed, showRefreshAction can only record refreshPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's menu overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {
		// Back from the system write-settings screen: if writing is now allowed and a ringtone
		// request is pending, the chain moves on to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					requestStorageAndSet(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is reloaded into the same layout once the delayed load fires.
		super.onDelayedAdLoad();

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set the correct state for Shuffle and Repeat
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		MenuItem submenuItem;
		if (shuffleItem != null) {
			final SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				submenuItem = submenu.findItem(
						getPlaylistModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode =
						getRepeatModePref();
				// OFF and any unlisted mode fall through to the off item.
				int submenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						submenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						submenuItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh: {
				// The scroll position and player state are saved before the expand request
				// replaces the list.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share: {
				// Build the desired share string, using the same text as
				// appears in the Listening To status bar
				String text = "";
				String t;
				// Share text is chosen in order: the service's now-playing text (unless empty or
				// no_track) plus a remote item's URI; else the activity list's current item; else
				// the app title.
				if (audioService != null && audioService.isPrepared()) {
					t = audioService.getNowPlayingText();
					if (t != null && t.length() > 0 && ! t.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, t);
					}

					// Add the current track's URL
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							TitleResolver.getTitle(this, appTitleResId));
				}
				final Intent shareIntent =
						new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// Both shuffle items leave handled false, so after the mode is applied the selection
			// still goes to the base class.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				handled = false;
				// Repeat items change mode only when a playlist exists, and count as handled only
				// then.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop: {
				// Stop is sent as an intent to the service's own class using the service's stop
				// action.
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null,
							Audio515869.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items, including both shuffle choices, go to the base class.
		if (! handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode,
								 final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When both lists are the same object, as after onServiceConnected adopts the
					// service's list, the first shuffle already gave them the same order and the
					// second is skipped; only a differing order is reshuffled.
					if (! serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}

		// Update shuffle indicator
		updateShuffleIndicator(mode);

		// Save the mode
		final SharedPreferences prefs = getPrefs();
		// Key must match the one read by getPlaylistModePref; the enum name is stored, e.g.
		// "SHUFFLE".
		final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
				// commit writes synchronously, so getPlaylistModePref sees the new mode as soon as
				// this returns.
				prefsEditor.commit();
			}
		}

		// Notify the user
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	private void setRepeatMode(final Playlist.RepeatMode mode,
							   final String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update repeat indicator
		updateRepeatIndicator(mode);

		// Save the mode
		final SharedPreferences prefs = getPrefs();
		final String REPEAT_MODE_PREF = "REPEAT_MODE";
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
				prefsEditor.commit();
			}
		}

		// Notify the user
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(
			final Playlist.ShuffleMode mode) {
		// Only SHUFFLE keeps the current drawable; the other cases reset it to the plain shuffle
		// icon before tinting.
		final ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int color;
			switch (mode) {
				// Sequential uses inactiveIconColor and shuffle uses defaultIconColor. A mode not
				// listed falls back to the plain icon in inactiveIconColor.
				case SEQUENTIAL:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;

				case SHUFFLE:
					color = defaultIconColor;
					break;

				default:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(
			final Playlist.RepeatMode mode) {
		final ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-colour filter is replaced by the setColorFilter after the
					// switch, so ALL_TRACKS ends up tinted with defaultIconColor like ONE_TRACK.
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;

				default:
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		// Both indicators are drawn from the saved preferences.
		updateShuffleIndicator(getPlaylistModePref());
		updateRepeatIndicator(getRepeatModePref());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each pause saves the list scroll position and player state to the activity preferences.
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists consult the manager: an EXPANDED status triggers a new expand, a
		// SAVED status reloads with a one-day age limit, and other statuses leave the list as is.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status =
					Audio515869_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The activity is being orientation-changed
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when a fetch is in progress, so onCreate sees null
		// otherwise.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on every start so a changed preference applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the player service, if necessary
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent =
					new Intent("com.sydetro.avicii.audio.action.START", null,
							Audio515869.this, AudioService.class);
			serviceIntent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			// bindService returns whether the bind could be requested, so cacheBound is false
			// after a failure and the next onStart tries again.
			cacheBound = bindService(new Intent("com.sydetro.avicii.AudioCache.action.START", null,
					Audio515869.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for state changes
		if (audioReceiver == null) {
			// All receivers are registered with the local broadcast manager, so only broadcasts
			// sent inside this process arrive; these five actions come from the playback service.
			final IntentFilter intentFilter =
					new IntentFilter("com.sydetro.avicii.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sydetro.avicii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sydetro.avicii.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sydetro.avicii.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sydetro.avicii.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			// Ringtone service results: the success and error actions.
			final IntentFilter intentFilter =
					new IntentFilter("com.sydetro.avicii.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sydetro.avicii.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// Replies from the playlist manager for load, not-loaded, save, expand and error.
			final IntentFilter intentFilter =
					new IntentFilter("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// If a service reference survives from before, the UI reflects it right away instead of
		// waiting for the new connection.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable &&
				! Audio515869_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background pass; onPostExecute also checks
			// isCancelled before touching the adapter.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the player service, but don't stop it from
		// running. The audioService reference is kept.
		if (serviceBound || serviceBinding) {
			// The reference is kept so refreshPlayerUi in the next onStart can use it before
			// reconnection.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver is unregistered and nulled so onStart registers a fresh one.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped and looked up again on demand; a null seekBar also ends the
		// progress loop.
		trackTitleView = null;
		seekBar = null;

		// The spinner is cleared on stop; if the manager is still expanding, onCreate shows it
		// again after recreation.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info task and clearing the pending item and service reference keep late
		// callbacks from reaching a finished activity's state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int bodyRgb) {
		// -1 means no swatch; the control bar then keeps its background, but icons are still
		// recoloured with the body colour.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			final LinearLayout layout =
					findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyRgb);
	}


	/**
	 * Reconciles cache-service item states with files on storage and with what the playback
	 * service is doing; doInBackground runs off the UI thread and returns a Boolean telling
	 * whether any state changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio515869 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// Runs on the UI thread; the list is redrawn only when the pass was not cancelled and
			// changed something.
			if (! isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Two passes share the file checks; only the one used while the playback service is
			// known also corrects playing, paused and streaming states.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both conditions are read once per pass, so a storage or network change midway is
				// seen on the next pass.
				final boolean storageReady = ConnectivityUtils.isStorageReady();
				final boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					final boolean playbackThisList =
							activity.playlist.isSameList(activity.audioService.getPlaylist());
					// With another list playing, a placeholder item is used so no item in this
					// list counts as being played.
					final AudioItem playingItem = playbackThisList ?
							activity.audioService.getCurrentItem() : AudioItem.none();

					final int numTracks = activity.playlist.size();
					// The loop also checks isCancelled, so onStop can end a long pass between
					// items.
					for (int index = 0;
						 index < numTracks && ! isCancelled();
						 ++index) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						final String url = item.uri;
						final boolean isBeingPlayed = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasItem(url)) {
							final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(url);

							// Sync up with cache item's cached state
							if (cacheItem.cached) {
								// A cached flag survives only if storage is ready and the file
								// exists. A DOWNLOADED item that is not flagged becomes cached
								// when its file is present, else drops back to NONE; both count as
								// a change.
								if (! (storageReady &&
										activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (storageReady &&
										activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
								}
								changed = true;
							}

							// Handle queued or playing cache items
							final CacheItem.State state = cacheItem.state;
							// Queued items are requested again when downloads are allowed, except
							// items that are not downloadable or are live streams.
							if (downloadAllowed && state == CacheItem.State.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									// Not a live stream, so request the download
									activity.audioCacheService.requestDownload(item.uri);
								}
							} else if ((state == CacheItem.State.PLAYING ||
									state == CacheItem.State.STREAMING) &&
									(! playbackThisList || ! isBeingPlayed)) {
								// The cache state says some other item is playing
								activity.audioCacheService.setItemState(url,
										CacheItem.State.STOPPED);
								// A PLAYING or STREAMING item that is not the one the service is
								// playing from this list is marked STOPPED.
								changed = true;
							}
						}

						// If we're playing the current track, make sure the
						// cache state indicates that
						if (playbackThisList && isBeingPlayed) {
							// Playing maps to STREAMING or PLAYING depending on the source, and
							// paused maps to PAUSED; in any other service state the item is
							// skipped without marking a change.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(url, CacheItem.State.STREAMING);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.State.PLAYING);
								}
							} else {
								if (! activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without the playback service only the cached and downloaded states are
					// checked against files; playback states are left as stored.
					final int numTracks = activity.playlist.size();
					for (int index = 0;
						 index < numTracks && ! isCancelled();
						 ++index) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						final String url = item.uri;
						if (activity.audioCacheService.hasItem(url)) {
							final CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(url);

							if (cacheItem.cached) {
								// The cache state says the item is cached. See if the file is
								// there.
								if (storageReady &&
										activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCached(url, false);
							} else {
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}
								if (storageReady &&
										activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService
											.setItemState(url, CacheItem.State.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}

			// The boxed result is unboxed by onPostExecute.
			return new Boolean(changed);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.sydetro.avicii.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.sydetro.avicii.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		private void onReceiveLoaded() {
			// Do we need to hand the playlist over to the service?
			final boolean autoPlay = audioService != null &&
					(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameList(playlist));

			// Get the loaded playlist and tailor it to this app
			final Playlist.RepeatMode repeatMode =
					getRepeatModePref();
			// Saved preferences override whatever modes the loaded list carried.
			final Playlist.ShuffleMode shuffleMode =
					getPlaylistModePref();
			final Playlist loadedPlaylist =
					Audio515869_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Sync the loaded playlist up with the active media playback
				// service
				syncServicePlaylist(playlist);
				refreshPlaylistAdapter();
				updateModeIndicators();

				// The adopted list is handed back to the manager and a save requested, as
				// savePlaylist does for any list.
				savePlaylist();

				// Only when autoPlay is true does the service receive the new list; otherwise it
				// keeps playing its own.
				if (autoPlay) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
				refreshPlayerUi();

				// A paused service that is on this list makes the current-time label blink, as
				// after a fresh connection.
				if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onReceiveLoaded();
			} else if ("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not loaded because one was not available...
				// we need to expand it
				expandPlaylist();
			} else if ("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Do we need to hand the playlist over to the service?
				final boolean autoPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist));

				// Get the expanded playlist and tailor it to this app
				final Playlist.RepeatMode repeatMode =
						getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode =
						getPlaylistModePref();
				final Playlist loadedPlaylist =
						Audio515869_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the loaded playlist up with the active media playback
					// service
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager has no playlist. Unlike the loaded
				// path, no save is requested here, since expandPlaylist already asked the manager
				// to save after expanding.
				hideRefreshAction();
			} else if ("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.sydetro.avicii.Audio515869.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; valueOf throws IllegalArgumentException for
				// an unknown name. Only ERROR_EXPANDING hides the spinner.
				final String statusName = intent
						.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshAction();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing a list with the same tracks
			// as this one, so another screen's playback never moves this UI.
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.sydetro.avicii.broadcast.STATE_CHANGED".equals(action)) {
				// Some sort of state change took place in the audio service.
				final String stateName =
						intent.getStringExtra("com.sydetro.avicii.extra.STATE");
				intent.getIntExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, which ends this onReceive
				// call.
				final AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, stops blinking and resets the position to
					// 0:00 while the title takes the service's text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// A stop clears the title unless it already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlayerUi restarts the progress loop, which ended when playback
						// last stopped or paused.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Any state change redraws the list so row icons follow the service.
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sydetro.avicii.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position extra defaults to 0 when absent.
					final int seekTo = intent.getIntExtra(
							"com.sydetro.avicii.extra.SEEK_POSITION", 0);
					// Update the seekbar
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
				}

			} else if ("com.sydetro.avicii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.sydetro.avicii.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() ==
									AudioService.PlayerState.Stopped) {
						// We are stopped. If status indicates 'No track
						// playing', then just stick with that. Otherwise, show
						// nothing
						if (statusText != null &&
								! statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.sydetro.avicii.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.sydetro.avicii.broadcast.ERROR".equals(action)) {
				// The error message replaces the title only when present.
				final String errorMessage = intent
						.getStringExtra("com.sydetro.avicii.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		// Play hands the activity list to the service and sends the list's current index, or 0
		// without a list; the index may be -1 if the list has no current item.
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play the file
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null,
						Audio515869.this, audioService.getClass());
				serviceIntent.putExtra(
						"com.sydetro.avicii.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null,
						Audio515869.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null,
						Audio515869.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service plays this list, prev and next go to the service; otherwise only
			// the activity list's cursor moves and the rows are redrawn, with no playback started.
			if (isPlayingThisPlaylist()) {
				final Intent serviceIntent = new Intent(
						audioService.getPreviousAction(), null,
						Audio515869.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent serviceIntent = new Intent(
						audioService.getNextAction(), null,
						Audio515869.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					// The MANUAL reason is passed to the list's own advance method.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			final Playlist.ShuffleMode mode =
					getPlaylistModePref();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Advance to the next repeat mode
			final Playlist.RepeatMode mode =
					getRepeatModePref();
			// Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
			// back to OFF, each with its own toast.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(final int itemIndex) {
		// Negative indices are dropped before playTrackAt, which would otherwise pass them to the
		// list and adapter.
		if (itemIndex < 0) {
			// Index out of range, just ignore it.
			return;
		}

		playTrackAt(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {

		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isGsmDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
		// base class.
		final int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Groups 1 to 3 first need write-settings access, then storage. E.g. group 2 on track 4
		// with settings writable calls requestStorageAndSet(2, 4); without it,
		// requestWriteSettings(2, 4) opens the confirm dialog.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SETTINGS_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_SETTINGS_RINGTONE, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SETTINGS_NOTIFICATION, index);
					} else {
						requestWriteSettings(REQUEST_SETTINGS_NOTIFICATION, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SETTINGS_ALARM, index);
					} else {
						requestWriteSettings(REQUEST_SETTINGS_ALARM, index);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					// The shared text is built from the selected item, not the current one; a
					// missing list or item only shows a toast.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										TitleResolver.getTitle(this, appTitleResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog matters: onPrepareDialog reads it
						// to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11: {
				// Download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.next(); PendingIntents whose intents differ only in
						// extras are matched by request code, so distinct codes keep each
						// download's index and title apart.
						final int notifId = NotificationIds.next();
						final Playlist playlistRef = this.playlist;
						final String audioTitle = audioItem.title;

						// Create an intent to start the service, playing the
						// item at the given index
						Intent intent = new Intent("com.sydetro.avicii.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra(
								"com.sydetro.avicii.extra.TRACK_INDEX", index);
						intent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);
						if (playlistRef != null) {
							intent.putExtra(
									"com.sydetro.avicii.extra.PLAYLIST_ID", playlistRef.id);
						}
						intent.putExtra("com.sydetro.avicii.extra.PLAYLIST_MANAGER_PREFIX",
								Audio515869_PlaylistManager.getKeyPrefix());
						if (audioTitle != null && ! audioTitle.isEmpty()) {
							intent.putExtra("com.sydetro.avicii.extra.TITLE",
									audioTitle);
						}
						final Intent loadIntent =
								Audio515869_PlaylistManager.createLoadIntent(this,
										"Audio515869_playlist.json");
						// A nested PendingIntent lets the playback service ask the manager to load
						// this screen's saved playlist file when it starts.
						intent.putExtra("com.sydetro.avicii.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						final PendingIntent startServiceIntent =
								PendingIntent.getService(this, notifId, intent, 0);

						if (startServiceIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is requested directly with the
						// start intent; otherwise the same request goes out as a DOWNLOAD intent
						// carrying the auto-play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false,
									true,
									startServiceIntent);
						} else {
							// Request the download from the AudioCacheService,
							// and start auto-play after the download has
							// completed.
							intent = new Intent(
									"com.sydetro.avicii.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sydetro.avicii.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.sydetro.avicii.extra.AUTOPLAY",
									true);
							intent.putExtra("com.sydetro.avicii.extra.AUTOPLAY_INTENT",
									startServiceIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				// Returns true even when the item cannot be downloaded, so the selection never
				// reaches the base class.
				return true;
			}

			case 12:
				// Just manually download
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Same bound-or-intent choice as group 11, but without an auto-play
							// intent.
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							final Intent intent = new Intent(
									"com.sydetro.avicii.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sydetro.avicii.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.sydetro.avicii.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 13:
				// Cancelling needs a bound cache service; otherwise nothing is sent.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem =
							playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				// Play the file
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause the current track
				if (audioService != null && playlist != null &&
						playlist.isSameList(audioService.getPlaylist()) &&
						playlist.isCurrent(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio515869.this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case 17:
				// Stop the current track
				if (audioService != null && playlist != null &&
						playlist.isSameList(audioService.getPlaylist()) &&
						playlist.isCurrent(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null,
							Audio515869.this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case 18: {
				// Reset the track position
				boolean progressReset = false;
				// On the current track of this list the service seeks to 0 and the stored progress
				// is zeroed; for any other track only the stored progress, keyed by getItemKey, is
				// zeroed.
				if (audioService != null && playlist != null) {
					if (playlist.isSameList(audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemKey(index), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemKey(index), 0);
						progressReset = true;
					}
					if (progressReset) {
						// Force update
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deleting goes to the bound cache service or, failing that, as a
							// DELETE intent.
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							final Intent intent =
									new Intent("com.sydetro.avicii.AudioCache.action.DELETE",
											null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sydetro.avicii.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached when a group's enabled flag is off or the share intent was not built.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		ProgressDialog progressDialog;
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Audio515869.this)
						.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder =
						new AlertDialog.Builder(Audio515869.this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(
									final DialogInterface dialog,
									final int which) {
								// Closing the dialog in either way clears the flag, so a recreated
								// activity does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(Audio515869.this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling acts only when a task is running: the task is cancelled, the
						// pending item cleared and the dialog removed so the next showDialog
						// builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				final TextView titleTextView =
						trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title string.
				if (titleTextView != null) {
					String titleText;
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(titleText);
				}

				View heading;
				View line;
				// The same visible-or-gone rule is applied below to album, year,
				// trackInfoShoutcast and description.
				final View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					heading = artistHeading;
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					line = artistLine;
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					heading = artistHeading;
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					line = artistLine;
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				final View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					heading = albumHeading;
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					line = albumLine;
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					heading = albumHeading;
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					line = albumLine;
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				final View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					heading = yearHeading;
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					line = yearLine;
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					heading = yearHeading;
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					line = yearLine;
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					heading = shoutcastHeading;
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					line = shoutcastLine;
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					heading = shoutcastHeading;
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					line = shoutcastLine;
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					heading = descriptionHeading;
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					line = descriptionLine;
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out the new
							// text; an immediate scrollTo could be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					heading = descriptionHeading;
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					line = descriptionLine;
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch a status page unless that URI failed last time, and a failure
			// records the URI and falls back to empty metadata. Assets read embedded tags, and
			// other items use a stream info task; all paths end by posting the info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewStatusHtml(item.uri)) {
						pendingItem = item;
						final StatusHtmlTask.StatusHtmlTaskCallback callback =
								new StatusHtmlTask.StatusHtmlTaskCallback() {
							@Override
							public void failed(
									final Exception exception) {
								lastBadHtml = item.uri;
								showTrackInfo(item,
										ShoutcastMetadata.empty());
							}

							@Override
							public void finished(
									final ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						final StatusHtmlTask task = new StatusHtmlTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A URI that already failed skips the network and shows plain info at once.
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}

				pendingItem = item;
				final TrackInfoTask.Callback callback =
						new TrackInfoTask.Callback() {
							@Override
							public void failed(
									final Exception exception) {
								// Failure clears the task and item at once and shows the info
								// dialog with only the item's own title and description.
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							@Override
							public void finished(final String title,
												 final String album,
												 final String artist,
												 final String year) {
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// An empty fetched title falls back to the item's
											// title; the description always comes from the item.
											trackInfoTitle = (title != null && title.length() > 0) ?
													title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
				if (item.isAsset()) {
					final AssetMetadataTask task =
							new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						final String filename = item.uri;
						// The list is null while the manager still loads it after a restart;
						// the asset is then looked up without a folder. An empty audioFolder
						// means the file sits at the asset root.
						final String audioFolder = playlist != null ? playlist.audioFolder : null;
						// E.g. audioFolder "music" and filename "a.mp3" give "music/a.mp3".
						final String path = (audioFolder != null && ! "".equals(audioFolder)) ?
								audioFolder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					return;
				}
				final StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, as after a recreation where the fetch already finished, the
			// progress dialog is removed on the next pass of the UI loop.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	private void fillTrackInfo(final AudioItem item,
							   final ShoutcastMetadata metadata) {
		final String lineseparator =
				System.getProperty("line.separator");
		// The comparison is by reference with the shared empty instance; null or that instance
		// gives the plain title and an empty block.
		if (metadata != null &&
				metadata != ShoutcastMetadata.empty()) {
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle =
						item.title +
								lineseparator + lineseparator +
								metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final StringBuilder builder =
					new StringBuilder();
			builder.append(getString((metadata.status != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline));
			builder.append(lineseparator);
			builder.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners));
			builder.append(lineseparator);
			builder.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners));
			builder.append(lineseparator);
			builder.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners));
			builder.append(lineseparator);
			builder.append(getString(R.string.metadata_bitrate,
					metadata.bitrate));
			trackInfoShoutcast = builder.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item,
					   final ShoutcastMetadata metadata) {
		// Task and item are cleared right away and the UI work is posted to the handler, so the
		// dialog changes happen on the UI thread.
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the pending track info task and item.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * The inline track info paths change no player control when they show the info, so neither
	 * does this.
	 */
	void updatePlayerControls() {
	}

	/**
	 * Starts the info dialog at its top; onPrepareDialog fills its views from the fields.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	private String buildNowPlayingText(final AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, e.g. title
		// "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". Remote items add a
		// space and the URI, and an untitled item uses its URI; the result always goes through the
		// listening_to format.
		String nowPlayingText = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				String text;
				final boolean hasAlbum =
						(album != null && album.length() > 0);
				final boolean hasArtist =
						(artist != null && artist.length() > 0);
				final boolean hasYear =
						(year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
				nowPlayingText = text;
			} else {
				final String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private void requestStorageAndSet(final int requestType,
									  final int index) {
		// The request is recorded first because the rationale dialog and permission callback read
		// it later. Without storage permission a rationale dialog or a direct request follows;
		// with it the sound is set at once and the pending request cleared.
		pendingRequestCode = requestType;
		pendingPermissionTrack = index;
		final String permission =
				Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The recorded code is reused as the permission request
										// code so onRequestPermissionsResult can tell which sound
										// type to set.
										ActivityCompat.requestPermissions(
												Audio515869.this,
												new String[]
														{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission},
						requestType);
			}
		} else {
			// Permission already granted...
			switch (requestType) {
				case REQUEST_SETTINGS_RINGTONE:
					startSetRingtone(index,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SETTINGS_NOTIFICATION:
					startSetRingtone(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SETTINGS_ALARM:
					startSetRingtone(index,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void startSetRingtone(final int index, final int ringtoneType) {
		// Checks run in order, each ending with a toast: mounted storage, a playlist, a valid
		// item, not a live stream, and phone support for the ringtone type only.
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (! isGsmDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the list's audio folder and the type go to the ringtone service; its result
		// comes back as the broadcasts registered in onStart.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.sydetro.avicii.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.sydetro.avicii.SetRingtoneService.AUDIO_FOLDER",
				playlist.audioFolder);
		intent.putExtra("com.sydetro.avicii.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
									final String[] permissions,
									final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SETTINGS_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track comes from pendingPermissionTrack, since the permission callback
					// carries only the request code.
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SETTINGS_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SETTINGS_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// The pending request is cleared after every result, granted, refused or unrelated.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	private void applyThemeColors(int bodyRgb) {
		// -1 takes the foreground colour of the toolbar theme; if that attribute does not resolve,
		// defaultIconColor keeps its previous value. A real body colour is used as is.
		if (bodyRgb == -1) {
			final int variantId =
					ThemeUtils.resolveResourceId(this,
							R.attr.toolbar_theme);
			if (variantId != 0) {
				bodyRgb = defaultIconColor =
						ThemeUtils.getForegroundColor(ThemeUtils.loadTheme(this, variantId));
			}
		} else {
			defaultIconColor = bodyRgb;
		}

		// Shuffle and repeat get inactiveIconColor here; updateModeIndicators recolours them by
		// mode.
		inactiveIconColor = defaultIconColor;
		// The inactive colour starts equal to the default and is blended with the toolbar theme
		// when one resolves.
		final int variantId =
				ThemeUtils.resolveResourceId(this,
						R.attr.toolbar_theme);
		if (variantId != 0) {
			inactiveIconColor = ThemeUtils.blendColor(
					ThemeUtils.loadTheme(this, variantId), defaultIconColor);
		}

		TextView textView;
		// Transport buttons and time labels take the default colour, while the shuffle and repeat
		// indicators take the inactive colour until updateModeIndicators recolours them.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
	}

	private void showConfirmDialog(final String message,
						   final DialogInterface.OnClickListener listener,
						   final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells positive from negative.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) the system grants write access with no runtime check, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(final int requestType, final int index) {
		// OK opens the system write-settings page for this package with startActivityForResult, so
		// the answer lands in onActivityResult under REQUEST_WRITE_SETTINGS; cancel or dismissal
		// drops the pending request.
		pendingRequestCode = requestType;
		pendingPermissionTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.sydetro.avicii"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	private String getRingtoneTypeLabel(final int ringtoneType) {
		int textId;
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(textId);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's list has the same tracks as the activity's
		// list.
		return (audioService != null && playlist != null &&
				playlist.isSameList(audioService.getPlaylist()));
	}

	private boolean isGsmDevice() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager or any other phone
		// type returns true.
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCachedFilePresent(final String fileName) {
		// A null or empty file name, or no cache service, counts as absent without touching the
		// file system.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private Playlist.ShuffleMode getPlaylistModePref() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode;
		final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
		if (prefs != null) {
			// A missing key defaults to SEQUENTIAL; a stored name that is not a ShuffleMode
			// constant makes valueOf throw.
			playlistMode =
					Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			playlistMode = null;
		}
		// Only without preferences does the mode come from the list, then the service, then
		// SEQUENTIAL.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatModePref() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		final String REPEAT_MODE_PREF = "REPEAT_MODE";
		if (prefs != null) {
			// A missing key defaults to OFF, with the same fallback chain as the shuffle mode.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_PREF,
							Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// Both mode keys live in this named file, apart from the activity-private preferences that
		// hold listIndex, playerState and currentTrack.
		return getSharedPreferences("com.sydetro.avicii.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private boolean isNewStatusHtml(final String url) {
		// A null URL never counts as new.
		return url != null && ! url.equals(lastBadHtml);
	}

	private void showToast(final String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void loadPlaylist(final long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved list fits
		// the age limit, which then triggers an expand.
		final Intent serviceIntent =
				new Intent("com.sydetro.avicii.Audio515869.PlaylistManager.action.LOAD", null,
						this, Audio515869_PlaylistManager.class);
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME",
				"Audio515869_playlist.json");
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	private void setTrackTitle(final String titleText) {
		// statusText is stored even when the view is missing, so the title survives in saved
		// state.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView =
					findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void resetProgress() {
		// Unlike refreshPlayerUi, this keeps an existing seek bar reference and only looks one up
		// if none is held.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void expandPlaylist() {
		// Create and start an intent to expand the playlist.
		final Intent serviceIntent = new Intent(
				"com.sydetro.avicii.Audio515869.PlaylistManager." +
						"action.EXPAND", null,
				getApplicationContext(),
				Audio515869_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio515869/playlist_954915_679314_515869";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getPlaylistModePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerClassName = getClass().getName();
		Audio515869_PlaylistManager
				.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
				"com.sydetro.avicii.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio515869_track_files);
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio515869_track_titles);
		serviceIntent.putExtra(
				"com.sydetro.avicii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio515869_track_descriptions);
		serviceIntent.putExtra(
				"com.sydetro.avicii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio515869_track_types);
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME",
				"Audio515869_playlist.json");
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);

		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		// The adapter is created on first use with this activity as all three listeners; later
		// calls swap its playlist. The saved scroll position is then restored and a pending
		// auto-play tried.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					Audio515869.this,
					Audio515869.this,
					Audio515869.this,
					playlist, R.layout.audio_list_row_audio515869));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList =
						playlist.isSameList(audioService.getPlaylist());
				// A request plays only if the service is stopped, or paused on another list; e.g.
				// if the service is playing another list, nothing plays and the index is still
				// dropped.
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (! autoPlayPending) {
					return;
				}
				final boolean sameList =
						playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrackAt(final int itemIndex) {
		// The list's current index is set first, and the item is then looked up through the
		// adapter, so a missing adapter or item means no play request.
		if (playlist != null) {
			// Select the new track
			playlist.setCurrentIndex(itemIndex);
		}

		// Find the current item
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

		if (item != null && audioService != null) {
			// Play the file
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent serviceIntent =
					new Intent(audioService.getPlayAction(),
							null, Audio515869.this,
							audioService.getClass());
			serviceIntent.putExtra(
					"com.sydetro.avicii.extra.TRACK_INDEX", itemIndex);
			startService(serviceIntent);
			// Clearing the cached title view makes the next title update look it up again.
			trackTitleView = null;

			// If not yet bound, the play intent is reused to bind; otherwise the UI is refreshed
			// from the live service.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call since onStop drops it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if the title view was dropped, nothing was shown
					// yet, or it reads no_track, so an error message stays visible.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(final SeekBar seekBar,
													  final int progress,
													  final boolean fromUser) {
							// Only user drags seek the service, and only while it plays this list;
							// the time label follows the thumb either way.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(
										TimeFormatter.format(progress));
							}
						}
						@Override
						public void onStartTrackingTouch(final SeekBar seekBar) { }
						@Override
						public void onStopTrackingTouch(final SeekBar seekBar) { }
					}
				);

				// With no service or another list playing, the bar is disabled and reset, the play
				// button shown, blinking stopped and the rows redrawn.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button appears only when playing and the service is on this list; in any other
		// case play is shown.
		final boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		// Create an intent to save the playlist
		final Intent serviceIntent =
				new Intent("com.sydetro.avicii.Audio515869." +
						"PlaylistManager.action.SAVE", null,
						Audio515869.this,
						Audio515869_PlaylistManager.class);
		serviceIntent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME",
				"Audio515869_playlist.json");
		Audio515869_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void showRefreshAction() {
		// Without the menu item the request is only recorded in refreshPending, and
		// onCreateOptionsMenu applies it once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// The spinner is removed and any recorded request discarded.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	private void syncServicePlaylist(final Playlist targetPlaylist) {
		// Hands the target list to the service, keeping its current track when the service's list
		// holds the same items. E.g. the service plays item B at index 2 of its order while the
		// target has B at index 5: the target's current index becomes 5.
		if (audioService != null && targetPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.beginCompare();
				// The check is against the activity's list field; if the service's list differs
				// from it and also from the target, the method returns before any handover.
				if (! currentPlaylist.matches(playlist)) {
					if (! currentPlaylist.isSameList(targetPlaylist)) {
						return;
					}
					// Both lists contain the same items; carry over the
					// current track
					int index = currentPlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it points at the service's
					// current item; otherwise the target is searched by item, then by URI, leaving
					// -1 when neither matches.
					if (index == -1 ||
							! AudioItem.areSame(
									currentPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = targetPlaylist.indexOf(curItem);
							if (index == -1) {
								index = targetPlaylist.indexOf(curItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (targetPlaylist.isValidIndex(index)) {
						targetPlaylist.setCurrentIndex(index);
					}
				}

				// The service's player state is copied so the adapter can show it for the current
				// row.
				targetPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(targetPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping forces the label visible, so it never stays hidden mid-blink; without a label
		// reference the timer is left running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaybackState() {
		// Save the scroll position of the recycler list
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is, and refreshPlaylistAdapter
			// scrolls back to it.
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save the playlist state
					if (playlist != null) {
						// The player state name and current index are saved with the scroll
						// position in a single commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
}
