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

import com.sydetro.avicii.Playlist.LoadPolicy;
import com.sydetro.avicii.Playlist.PlaylistExpander;
import com.sydetro.avicii.Playlist.RepeatMode;
import com.sydetro.avicii.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio515879 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled;
    private static AndromoActivity.ParentChecker parentChecker;

    // ── State ──────────────────────────────────────────────────────────────────
    int appTitleResId;
    private int toolbarColor;
    private String statusText;

    // ── Services ───────────────────────────────────────────────────────────────
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask syncTask;

    // ── Track info ─────────────────────────────────────────────────────────────
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    // ── Runtime flags ──────────────────────────────────────────────────────────
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // ── List / adapter ─────────────────────────────────────────────────────────
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // ── Menu ───────────────────────────────────────────────────────────────────
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefresh;

    // ── Dialogs ────────────────────────────────────────────────────────────────
    boolean showingTrackInfo;

    // ── Data ───────────────────────────────────────────────────────────────────
    private Playlist playlist;
    private CacheListener pendingCacheHandle;

    // ── Player UI refs ─────────────────────────────────────────────────────────
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // ── Misc ───────────────────────────────────────────────────────────────────
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int iconColor;
    private int inactiveIconColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    private final Handler handler;
    private int rotation;
    int autoPlayTrack;

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise the file
     * at the path the service maps it to must exist.
     */
    static boolean isCachedFileAvailable(Audio515879 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * -1 marks "unset" for the app title resource id, the pending permission action, the
     * rotation and the auto-play track.
     */
    public Audio515879() {
        appTitleResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = 0xDFFFFFFF;
        inactiveIconColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
    }

    // ── Services ───────────────────────────────────────────────────────────────

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // The service keeps its own playlist, so three cases apply. If it has none, or an
            // empty one, it takes ours without starting playback. If it holds the same list, we
            // adopt its instance so the UI shows its current index and state. If it holds a
            // different list, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist object. Later
                    // changes to the current index or the shuffle order through either reference
                    // are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the "AutoPlayTrack" intent extra wins over the generic
                // auto-play of track 0. Both requests are cleared after one use, so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed only once the service is known, because the mode getters can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio515879_cache.dat");

            syncTask = new CacheSyncTask();
            syncTask.activity = Audio515879.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    // ── Blinker / progress updater ──────────────────────────────────────────────

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible, which makes it blink
            // while paused. stopBlinking leaves it visible.
            if (currentTimeView != null) {
                int visibility = blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            position = audioService.getCurrentPosition();
            // -1 is the service's "no position" value. The label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // The updater reschedules itself every second only while playing, so it stops
                // after a pause or a stop.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    // ── Listeners ──────────────────────────────────────────────────────────────

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // Actions are added only for a valid row. Each entry's group id is its action code and its
        // item id is the row index, for onContextItemSelected.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio.
        if (ringtoneEnabled && hasCellRadio()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // ── Broadcast handlers ─────────────────────────────────────────────────────

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's list, so playback of
            // another list does not drive this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.sydetro.avicii.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sydetro.avicii.extra.STATE");
                intent.getIntExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant; valueOf throws if it
                // is missing or unknown.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again before it
                        // is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change, rows are redrawn so the playing indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sydetro.avicii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sydetro.avicii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.sydetro.avicii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sydetro.avicii.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track". While stopped, any other shown title is blanked
                // instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.sydetro.avicii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sydetro.avicii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.sydetro.avicii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sydetro.avicii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sydetro.avicii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This flag must be computed before the playlist field is replaced, because it
            // compares the service's list with the old one. It is also true when the service has
            // no playlist yet, and it can only be true when audioService is non-null, so the
            // dereference below holds.
            boolean servicePlayingSameList = false;

            if ("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    servicePlayingSameList = (currentServicePlaylist == null || currentServicePlaylist.isSameList(playlist))
                            ? true
                            : false;
                }

                // The stored repeat and shuffle modes are read before the swap and written back
                // onto the loaded list. This way a playlist file never overrides the modes the
                // user last chose.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515879_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The reloaded list is written back at once. The expansion path below does not
                    // save here, because its request already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (servicePlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file usable, the playlist is rebuilt from the resource arrays. The
                // reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    servicePlayingSameList = (currentServicePlaylist == null || currentServicePlaylist.isSameList(playlist))
                            ? true
                            : false;
                }

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515879_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh indicator is hidden even when the manager returned no playlist, so
                // it cannot stay spinning.
                hideRefreshProgress();
            } else if (!"com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sydetro.avicii.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must hold the name of a PlaylistStatus constant; valueOf
                    // throws on any other text. Only an expansion error needs UI work, to stop the
                    // refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ── Sync / cache helpers ───────────────────────────────────────────────────

    final class CacheSyncTask extends AsyncTask {
        Audio515879 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = ConnectivityUtils.isStorageReady();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // The current item is taken from the service only when it plays this same
                    // list. Otherwise AudioItem.none() is used, so isSameAs never matches a
                    // row here.
                    boolean servicePlayingSameList = activity.playlist.isSameList(servicePlaylist);
                    AudioItem currentServiceItem = servicePlayingSameList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.none();

                    int itemCount = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < itemCount; index++) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop at the next row without finishing the pass.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isNow = item.isSameAs(currentServiceItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A cached entry whose file is not found is marked uncached. The check
                            // only counts as found while storage is ready, so without it every
                            // cached entry is unmarked.
                            if (cacheItem.cached) {
                                boolean fileExists;

                                if (storageReady && Audio515879.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                } else {
                                    fileExists = false;
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fileExists;

                                if (storageReady && Audio515879.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                } else {
                                    fileExists = false;
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.State cacheItemState = cacheItem.state;

                            // Queued entries are only sent for download while some network is up,
                            // and only for non-live streams, since a live stream has no end to
                            // download.
                            if (downloadAllowed && cacheItemState == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (cacheItemState == CacheItem.State.PLAYING
                                    || cacheItemState == CacheItem.State.STREAMING) {
                                if (!servicePlayingSameList || !isNow) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row mirrors the service's state: STREAMING or PLAYING while
                        // it plays, PAUSED while it is paused. When it is stopped the entry is
                        // left untouched.
                        if (servicePlayingSameList && isNow) {
                            CacheItem.State targetState = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    targetState = CacheItem.State.STREAMING;
                                } else {
                                    targetState = CacheItem.State.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                targetState = CacheItem.State.PAUSED;
                            }

                            if (targetState != null) {
                                activity.audioCacheService.setItemState(uri, targetState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        if (cacheItem.cached) {
                            boolean fileExists;

                            if (storageReady && Audio515879.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                fileExists = true;
                            } else {
                                fileExists = false;
                            }

                            if (!fileExists) {
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            boolean fileExists;

                            if (storageReady && Audio515879.isCachedFileAvailable(activity, cacheItem.fileName)) {
                                fileExists = true;
                            } else {
                                fileExists = false;
                            }

                            if (fileExists) {
                                activity.audioCacheService.setCached(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                            }
                        } else {
                            continue;
                        }

                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;

            changed = (Boolean) result;

            // A cancelled task, or one whose list view is gone, does not touch the adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // ── Playlist / adapter helpers ──────────────────────────────────────────────

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginCompare() runs before the comparisons below.
                Playlist.beginCompare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list, so the adapter can draw
                // the right row state for it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call. Later calls swap its playlist instead, which keeps
     * the RecyclerView and its scroll state.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();

        if (existingAdapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515879));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This is the activity-private preferences file, which is separate from the file
        // getPrefs() opens. It holds only the list scroll position and the last player state.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track is played only when the service reports isActive, or when it is
            // paused on a different list. Otherwise the request is dropped, and it is cleared in
            // every case.
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlayingSameList = playlist.isSameList(servicePlaylist);

                if (audioService.isStopped()) {
                    playTrackAt(trackIndex);
                } else if (audioService.isPaused() && !servicePlayingSameList) {
                    playTrackAt(trackIndex);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlayingSameList = playlist.isSameList(servicePlaylist);

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !servicePlayingSameList) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // This is the first fully visible row. When no row is fully visible the result is
            // NO_POSITION, and it is stored as 0 so restoring the position scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously. This runs from onPause, so the values are on
                    // disk before the activity can be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The current index is moved even when the service is not bound, so the list highlights the
     * choice. Playback needs both an adapter item at that index and a service reference.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

        if (currentItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The whole list is handed over before the play intent. The service resolves TRACK_INDEX
        // against the list it holds, so this order matters.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.sydetro.avicii.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next refreshPlayerUi take the title from the
        // service instead of keeping the old text.
        trackTitleView = null;

        // When not bound yet, the play intent is also used to bind. The UI refresh then happens in
        // onServiceConnected.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    // ── Track info helpers ──────────────────────────────────────────────────────

    private void fillStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;

        // empty() is compared by reference, so only that shared instance counts as no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title goes under the station name after a blank line; for "Radio" and
            // "Song" this gives "Radio", an empty line, then "Song". With no song title, only the
            // item title is used.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // A stream gives no artist, album or year here. These fields are blanked so
        // onPrepareDialog hides their sections instead of showing values from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // These fields are cleared first, so cancelling the progress dialog later cannot cancel a
        // task that has already finished.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // the main thread even when called from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The "getting track info" progress dialog is removed before the info dialog
                    // is filled and shown, and the scroll offset is reset for the new content.
                    Audio515879.this.removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio515879.this.showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views when dialog 2 is shown; only the scroll offset is reset.
        trackInfoScrollY = 0;
    }

    void updatePlayerControls() {
        // The track-info paths leave the player controls as they are.
    }

    // ── Player helpers ──────────────────────────────────────────────────────────

    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // When there is no service, or it holds a different list, the player controls are reset to
        // an idle state for this screen.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            // The seek bar range is the track duration, in the same units as getPosition, so
            // progress values can go straight to seekTo.
            seekBar.setMax(audioService.getDuration());

            // The service title replaces the text only when no title view is cached or nothing
            // real is shown. Stream text or an error message already on screen is kept.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String currentTime;

            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int duration = audioService.getDuration();
            String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(totalTime);

            // The periodic updater is only started while playing. It stops itself once playback
            // stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while this list is the service's. The time label
                // still follows the thumb otherwise.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons end on the service's real play state, after any state forced above.
        updatePlayButtons(audioService.isPlaying());
    }

    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" text for a row. For title "Intro", artist "A" and album "B" it
     * gives "Intro (A, B)". With no title the URL is used, and with neither the text inside is
     * empty. When the item is remote, its URL is appended after a space.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing. It is saved in instance state and
        // compared against the "no track" string elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sydetro.avicii.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name wins, and OFF is used when the key is absent. valueOf throws for a
            // stored name that is not a RepeatMode constant. The playlist and service fallbacks
            // apply only when no preferences object is returned.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under the "PLAYLIST_MODE" key; setShuffleMode writes the
            // same key.
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or it holds
                // different content. When the content is the same, it is not shuffled a second
                // time.
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass a null message, so they change the mode silently. Button taps pass text,
        // which is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The repeat mode is pushed to the service as well as the list, so playback that is
        // already running follows the change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                // The shuffle icon uses the inactive colour when shuffle is off and the plain icon
                // colour when shuffle is on.
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.sydetro.avicii.Audio515879.PlaylistManager.action.SAVE",
                null, this, Audio515879_PlaylistManager.class);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", "Audio515879_playlist.json");
        // The file request carries only a file name. The playlist itself reaches the manager
        // through its static setter, so the setter has to run before startService.
        Audio515879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.sydetro.avicii.Audio515879.PlaylistManager.action.LOAD",
                null, this, Audio515879_PlaylistManager.class);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", "Audio515879_playlist.json");
        // Playlist files older than this age, in milliseconds, are handled by the manager.
        // onCreate and onRestart pass 24 hours, and onCreate passes 0 while a track-info dialog is
        // being restored.
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.sydetro.avicii.Audio515879.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio515879_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio515879/playlist_954915_679314_515879";
        expander.loadPolicy = LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio515879_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515879_track_files);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515879_track_titles);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515879_track_descriptions);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515879_track_types);
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.FILENAME", "Audio515879_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.sydetro.avicii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // ── Progress helpers ────────────────────────────────────────────────────────

    private void showRefreshProgress() {
        // Until the options menu exists, only the wish is recorded. onCreateOptionsMenu replays
        // it, and it survives recreation under "StartProgressWhenActionReady".
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    // ── Miscellaneous helpers ──────────────────────────────────────────────────

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same list, whatever its play state. Callers that
        // need playing must also check the state.
        return audioService != null && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so there is nothing
        // to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsAndSet(int type, int index) {
        // The pending action survives the trip to system settings and is resumed in
        // onActivityResult under request code 50. Any button other than positive, or a cancel,
        // drops it.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sydetro.avicii"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs the storage-permission step for a ringtone action. The menu type (1 to 3) is also the
     * permission request code, so onRequestPermissionsResult can tell which action to resume.
     */
    private void ensureStoragePermissionAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio515879.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu type 3 (alarm) maps to sound type 4. Types 1 and 2 pass through unchanged,
            // matching getSoundTypeName.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, 1);
                    break;

                case 2:
                    setRingtoneOrSound(index, 2);
                    break;

                case 3:
                    setRingtoneOrSound(index, 4);
                    break;

                default:
                    break;
            }

            // The pending action is cleared only after acting directly. When a request is still
            // open, it is cleared in onRequestPermissionsResult instead.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: storage mounted, a playlist exists, the index is valid, the item is not
     * live, and a phone radio exists for ringtones. Each failure shows a toast and stops.
     */
    private void setRingtoneOrSound(int index, int type) {
        String externalState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            String typeName = getSoundTypeName(type);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            String message = getString(
                    R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type (1) needs a phone radio. Notification and alarm sounds go ahead
        // on devices without one.
        if (!hasCellRadio()) {
            if (type == 1) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The service gets the item and the playlist folder. Its result comes back as RINGTONE_SET
        // or ERROR on the local broadcast manager.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.sydetro.avicii.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.sydetro.avicii.SetRingtoneService.AUDIO_FOLDER",
                playlist.audioFolder);
        intent.putExtra("com.sydetro.avicii.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button is shown only while playing and while this list is the service's. In
        // every other case the play button is shown.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL except the last one recorded in lastBadHtml. For that URL no
     * metadata fetch is started.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the types 1, 2 and 4 are accepted; any other value throws. The callers shown here only
     * pass those three.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void applyThemeColors(int themeTextColor) {
        // -1 means no text colour was supplied. The icon colour then comes from the toolbar theme,
        // and stays unchanged if the theme does not resolve.
        if (themeTextColor == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.loadTheme(this, themeStyle));
            }
        } else {
            iconColor = themeTextColor;
        }

        // The inactive colour starts as the icon colour and is replaced by a blend of it with the
        // theme's secondary text colour when a theme resolves. Shuffle and repeat indicators use
        // it, the other controls use iconColor.
        inactiveIconColor = iconColor;

        int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            inactiveIconColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, themeStyle), iconColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasCellRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager the device is assumed to have a radio.
        if (manager == null) {
            return true;
        }

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened above. If the permission is now
        // granted and an action is pending, the storage step runs next; otherwise the action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The list's current index is played, or 0 when there is no list. Without a bound
                // service the tap does nothing.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.sydetro.avicii.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, it moves the track itself. Otherwise only the
            // local current index moves, and the rows are redrawn to show it.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            // A button tap cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position and the group id the action, as set up in
        // onCreateItemContextMenu.
        int position = menuItem.getItemId();
        int groupId = menuItem.getGroupId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads pendingItem to start the metadata fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound first needs write-settings access, then storage access. Each
                    // step can detour through a system dialog and resume later.
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(1, position);
                    } else {
                        ensureStoragePermissionAndSet(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(2, position);
                    } else {
                        ensureStoragePermissionAndSet(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSet(3, position);
                    } else {
                        ensureStoragePermissionAndSet(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlayingText = getNowPlayingText(item);

                            if (nowPlayingText.length() == 0) {
                                String title = TitleResolver.getTitle(this, appTitleResId);
                                nowPlayingText = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);
                break;

            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // list. Any other row falls through to the common end.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    boolean updated = false;

                    // For the current track the live player is also rewound. In every case the
                    // stored cache position for the URL is reset to 0, which needs a bound cache
                    // service.
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String uri = playlist.getItemKey(position);
                            audioCacheService.setProgress(uri, 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getItemKey(position);
                        audioCacheService.setProgress(uri, 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Only non-live streams can be downloaded. When the cache service is not
                        // bound, the same request is sent as a startService intent.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.sydetro.avicii.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sydetro.avicii.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sydetro.avicii.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "com.sydetro.avicii.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sydetro.avicii.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Without it, a matching
                            // earlier one could be returned with its old extras, because
                            // PendingIntent matching ignores extras.
                            int playRequestCode = NotificationIds.next();

                            Playlist playlistRef = playlist;
                            String itemTitle = item.title;
                            int startIndex = position;

                            Intent playIntent = new Intent(
                                    "com.sydetro.avicii.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.sydetro.avicii.extra.TRACK_INDEX", startIndex);
                            playIntent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);

                            if (playlistRef != null) {
                                playIntent.putExtra("com.sydetro.avicii.extra.PLAYLIST_ID",
                                        playlistRef.id);
                            }

                            String keyPrefix = Audio515879_PlaylistManager.getKeyPrefix();
                            playIntent.putExtra("com.sydetro.avicii.extra.PLAYLIST_MANAGER_PREFIX",
                                    keyPrefix);
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.sydetro.avicii.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio515879_PlaylistManager.createLoadIntent(
                                    this, "Audio515879_playlist.json");
                            playIntent.putExtra("com.sydetro.avicii.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(), loadIntent, 0));

                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if (autoplayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // The play intent goes with the download as its autoplay intent,
                            // whether through the bound cache service or the DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.sydetro.avicii.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sydetro.avicii.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sydetro.avicii.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.sydetro.avicii.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515879_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated layout keeps its own id. onToolbarSwatchReady
            // looks it up by R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Player control buttons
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list view is required here; the code later reads recyclerView without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = TitleResolver.getTitleResId(this);
        }

        boolean hadTrackInfo = false;

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still busy, no new load is started; its broadcast will deliver the
        // list. Expandability is only computed on a fresh start, because it is restored from saved
        // state otherwise.
        if (Audio515879_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515879_track_types, R.array.Audio515879_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio515879_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515879_track_types, R.array.Audio515879_track_files);

            if (playlistExpandable) {
                long maxAgeMillis;
                // A restored or pending track-info dialog asks for a max age of 0 instead of 24
                // hours.
                if (!showingTrackInfo && !hadTrackInfo) {
                    maxAgeMillis = 86400000L; // 24 hours
                } else {
                    maxAgeMillis = 0L;
                }

                needRefresh = true;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A list with no expandable tracks is built directly from the resource arrays and
                // shown at once, without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio515879/playlist_954915_679314_515879";
                expander = expander.addTracks(this,
                        R.array.Audio515879_track_files,
                        R.array.Audio515879_track_titles,
                        R.array.Audio515879_track_descriptions,
                        R.array.Audio515879_track_types);
                expander.loadPolicy = LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The colours are taken from the theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by button or by cancel clears the flag, so
                                // the dialog is not rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only aborts a task that is still pending. showTrackInfo
                        // clears pendingTask before it shows the result.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio515879.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh action exists only for expandable playlists. Progress requested before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callback cannot reach a destroyed activity. The
        // service is unbound in onStop; here only the reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // on the new list.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist. Without one, the item is left to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // The share text prefers the service's track and falls back to the list's current
                // item. It ends with the app title when neither gives any text.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    String appName = TitleResolver.getTitle(this, appTitleResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved every time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Every section with empty text is hidden together with its heading and divider line.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to saved position after layout.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, because the new text has no layout height
                                // yet and scrollTo would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String itemUrl = item.uri;

                    // A URL recorded in lastBadHtml is not fetched again. The dialog is shown at
                    // once with empty metadata.
                    if (hasNewHtml(itemUrl)) {
                        pendingItem = item;
                        Audio515879_LiveStreamInfoCallback taskListener =
                                new Audio515879_LiveStreamInfoCallback(this, item);
                        MetadataTask task = new MetadataTask(taskListener);
                        pendingTask = task;
                        task.execute(new String[]{itemUrl});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback taskListener = new Audio515879_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(taskListener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // The list is null while it loads again after a rotation; the
                            // asset is then looked up without a folder.
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio515879_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(taskListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore, a runnable is posted to
                // report that no info is available.
                if (handler != null) {
                    handler.post(new Audio515879_MissingTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted. Pending types 1 to 3
                // map to sound types 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status means the list is
        // rebuilt again, and a SAVED status means it is reloaded from the file.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio515879_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is shown. Otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still pending. Both flags are
        // reset in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.sydetro.avicii.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.sydetro.avicii.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sydetro.avicii.broadcast.STATE_CHANGED");
            filter.addAction("com.sydetro.avicii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sydetro.avicii.broadcast.POSITION_CHANGED");
            filter.addAction("com.sydetro.avicii.broadcast.TRACK_CHANGED");
            filter.addAction("com.sydetro.avicii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sydetro.avicii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sydetro.avicii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.sydetro.avicii.Audio515879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable list is saved on stop unless the manager is already saving or
            // expanding it.
            if (!Audio515879_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again. A null seek bar also
        // ends the progress updater's loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour was chosen, so the controls keep their background and only
        // the text colour is applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    static {
        enabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }
}
