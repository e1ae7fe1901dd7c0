/*
 * Runs MediaPlayer playback of a Playlist as a service that is both bound and started. Actions
 * arrive in onStartCommand and reach startTrack, either through onPlay and play or through the
 * playlist's previous and next. startTrack rebuilds the player and prepares it asynchronously, and
 * then onPrepared, onCompletion and onError move the state through Stopped, Preparing, Playing and
 * Paused. Every state or title change goes out as a local broadcast and moves the service into or
 * out of the foreground. Lists loaded on the manager's worker thread reach the running instance
 * through a main-thread post, where takePlaylist either completes a waiting PLAY or swaps in a new
 * copy of the list being played.
 */
package com.sydetro.avicii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind it (START) to read its state and start it with
 * the actions below; it answers with local broadcasts. Being started as well as bound, it keeps
 * playing after a screen unbinds, in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra and read back with valueOf, so they are case-sensitive. */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.sydetro.avicii.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sydetro.avicii.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sydetro.avicii.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.sydetro.avicii.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.sydetro.avicii.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the managers' hand-overs. Read and written on the main thread only. */
    private static AudioService instance;

    /** Where the next track starts, in ms. */
    public int startPosition;

    /**
     * Taken once per service object, so every startForeground call and the notification's
     * PendingIntent request code use the same id.
     */
    private final int notificationId = NotificationIds.next();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Set to true in onPrepared and cleared by releasePlayer. The position, duration and isPlaying
     * getters check it so they never ask a player that has not been prepared.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * A PLAY for a list the service does not hold waits for the manager to load it: the list's id and
     * the track to play. setAutoPlay(false) drops the wait.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // A hand-over posted while instance is null is dropped, so this is set before anything
        // else.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and the channel must be created there
        // before startForeground can post its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() returns false nothing changes and the current track keeps playing.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // The screens bind with START and need nothing more from it. Being started by these
        // actions, not only bound, keeps the service playing after the screens unbind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check keeps this call from clearing a newer instance that has already taken the
        // static field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Hands a list the playlist manager loaded (on its worker thread) to the running service.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Hands a list the playlist manager expanded (on its worker thread) to the running service.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        // Posting to the main looper moves the worker thread's list onto the thread that reads and
        // writes instance and the playback state. instance is checked when the post runs, not when
        // it is made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && list != null) {
                    instance.takePlaylist(list);
                }
            }
        });
    }

    /**
     * A list awaited by a PLAY is played from the requested track. A list with the id of the one
     * playing replaces it only when it holds the current track, which stays current.
     */
    private void takePlaylist(final Playlist list) {
        // The waiting case is checked first. autoPlay is cleared before play, so a second delivery
        // of the same list falls to the replace branch instead of restarting the track.
        if (autoPlay && list.id != null && list.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = list;
            play(pendingIndex);
        } else if (playlist != null && playlist.id != null && playlist.id.equals(list.id)) {
            // currentItem is the track the player holds. The list's own current item is used only
            // before any track has started.
            final AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            if (item != null) {
                // When the item lookup returns -1, the uri lookup is tried next. For example, if
                // the current track sits at 4 in the old list and is found at 3 in the new one,
                // the new list becomes current at 3 and playback goes on without a restart. If
                // both lookups fail, the held list stays.
                int index = list.indexOf(item);
                if (index == -1) {
                    index = list.indexOf(item.uri);
                }
                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                    playlist = list;
                }
            }
        }
    }

    private void onPlay(final Intent intent) {
        // With no index extra, playback starts at track 0.
        final int index = intent.getIntExtra("com.sydetro.avicii.extra.TRACK_INDEX", 0);
        final String playlistId = intent.getStringExtra("com.sydetro.avicii.extra.PLAYLIST_ID");
        // A PLAY without a playlist id, or for the list already held, plays from the held list at
        // once.
        if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
            // The list is not held (no screen has handed it over): the manager loads it and hands
            // it over through onPlaylistLoaded, which then plays the track.
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            final PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.sydetro.avicii.extra.PLAYLIST_LOAD_INTENT");
            try {
                // There is no null check, so a PLAY that carries a PLAYLIST_ID must also carry
                // PLAYLIST_LOAD_INTENT.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing autoPlay keeps a later delivery of this list from starting playback.
                autoPlay = false;
                sendError();
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or resumes it when it is the paused track.
     */
    private void play(final int index) {
        // With no list, or with an invalid index, the request is ignored and nothing is broadcast.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // For the same track while Preparing or Playing, nothing restarts; while Paused, the
        // player resumes from where it stopped. Any other track, or any track once Stopped, starts
        // afresh.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(final AudioItem item) {
        // releasePlayer also clears prepared, so the getters report -1 until the new player's
        // onPrepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An empty audio folder means the file sits at the asset root.
                final String audioFolder = playlist.audioFolder;
                final String path = (audioFolder != null && ! "".equals(audioFolder)) ?
                        audioFolder + "/" + item.uri : item.uri;
                // For example, audioFolder "audio" and uri "a.mp3" open "audio/a.mp3". openFd
                // works only for assets stored uncompressed in the APK.
                final AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the descriptor once setDataSource returns,
                // so the asset descriptor can be closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later; until then
            // the state is Preparing.
            player.prepareAsync();
        } catch (IOException e) {
            // fail() releases the player and broadcasts Stopped and ERROR. No TRACK_CHANGED is
            // sent for a track that could not be opened.
            fail();
            return;
        }
        broadcastManager.sendBroadcast(broadcast("com.sydetro.avicii.broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title);
        setState(PlayerState.Preparing);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // startPosition is never reset here, so it applies to every later track as well until a
        // caller changes it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes; past the end of a list
     * that does not repeat, playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentItem());
        } else {
            // stop() also calls stopSelf, so after the last track the service ends once no screen
            // is bound.
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // A pause while Preparing does nothing, and the track still starts once it is prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        // Unlike stop(), this keeps the now-playing text and does not call stopSelf.
        setState(PlayerState.Stopped);
        sendError();
    }

    private void sendError() {
        final Intent intent = broadcast("com.sydetro.avicii.broadcast.ERROR");
        intent.putExtra("com.sydetro.avicii.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(final PlayerState newState) {
        state = newState;
        final Intent intent = broadcast("com.sydetro.avicii.broadcast.STATE_CHANGED");
        intent.putExtra("com.sydetro.avicii.extra.STATE", newState.name());
        // PLAYER_TYPE is sent as an ordinal, so receivers must read it against the same PlayerType
        // order.
        intent.putExtra("com.sydetro.avicii.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);

        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            // startForeground is repeated on each Preparing and Playing change, which also
            // refreshes the notification with the new title.
            startForeground(notificationId, buildNotification());
        } else {
            // A paused track keeps its notification; a stopped one takes it away.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        final Intent intent = broadcast("com.sydetro.avicii.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.sydetro.avicii.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /** The screens' receivers add CATEGORY_DEFAULT, so every broadcast carries it. */
    private static Intent broadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Tapping the notification reopens the screen that owns the list. */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            final Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fromNotification", true);
            // With notificationId as the request code and FLAG_UPDATE_CURRENT, a later
            // notification for the same owner class reuses the PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared, or for a stream of unknown length. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track comes over the network rather than from the APK. */
    public boolean isStreaming() {
        // startTrack sets currentItem just before it creates the player, and releasePlayer nulls
        // the player but leaves currentItem as it was.
        return player != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The modes belong to the list played; with none, they read as the defaults. */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // With no list the mode is not stored anywhere, so getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(final int ms) {
        // Before preparation a seek is ignored and no POSITION_CHANGED is sent. startPosition sets
        // where the next track begins.
        if (prepared) {
            player.seekTo(ms);
            final Intent intent = broadcast("com.sydetro.avicii.broadcast.POSITION_CHANGED");
            intent.putExtra("com.sydetro.avicii.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
