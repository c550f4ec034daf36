/*
 * Plays tracks from the shared Playlist with one MediaPlayer at a time. Screens start it with
 * action intents and bind to it for queries and settings. Every track starts by releasing the old
 * player, creating a new one and preparing it asynchronously. The listeners then move the state
 * from Preparing to Playing, to the next track on completion, or to Stopped with an error
 * broadcast. State changes are mirrored into playlist.playerState and sent as local broadcasts. A
 * play request for another playlist parks the track index, asks the playlist manager to load that
 * playlist, and resumes when the manager's broadcast arrives.
 */
package com.garberex.yegorcreedsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared Playlist with MediaPlayer: bundled assets (from the playlist's audio folder),
 * files, web files and live streams. Screens bind to it and steer it with started intents; it
 * keeps the playlist's current index and player state and reports through local broadcasts.
 */
public class AudioService extends Service {

    /** What the player is doing; screens read it by name. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.garberex.yegorcreedsongs.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The playlist a manager loaded last, picked up by a service waiting for it. */
    private static volatile Playlist loadedPlaylist;

    /** Track index that auto-start plays when a playlist is handed over. */
    public int startIndex;
    private boolean autoStart;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Kept together with playlist.playerState by setState, so screens reading either see the same
     * value.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Holds the repeat mode while there is no playlist, and is copied into each playlist set
     * later.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release, so the player is never asked for position
     * or duration before it is prepared.
     */
    private boolean prepared;

    /** A download-and-play waiting for its playlist to be loaded by the manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    /** Called by a playlist manager, on its worker thread, with the playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Only a reference is stored here. The waiting receiver reads it when the manager's LOADED
        // broadcast arrives.
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager, on its worker thread, with the new playlist that an expansion
     * has just built: a loaded copy of that playlist (same id) is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // The field is read once into a local, so the check and the clear both use the same
        // playlist even if another thread writes meanwhile.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && playlist != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but still returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Next and previous act only when the playlist moved. At the end of the list the
            // current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service after killing it, and no pending play request
        // is redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting receiver is unregistered first, so a late manager broadcast cannot reach a
        // destroyed service.
        endWaiting();
        releasePlayer();
        super.onDestroy();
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** The current track comes from the web rather than from the device. */
    public boolean isStreaming() {
        // URL tracks count as streaming even though they are files, because they are read from the
        // web.
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL
                || currentItem.trackType.isLiveStream());
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very object: the screen and the service share it. */
    public void setPlaylist(Playlist playlist) {
        // Copies the current state into the playlist. With auto-start on, it plays startIndex,
        // which can be out of range: play(int) then picks a track itself.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoStart) {
                play(startIndex);
            }
        }
    }

    /** With auto-start on, a playlist handed over starts playing at startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track the player holds, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the track in ms, -1 when no track is prepared. */
    public int getPosition() {
        // MediaPlayer is asked only after prepare, and this returns -1 otherwise.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The current track's title, the title of a track waiting to play, or no_track. */
    public String getNowPlayingText() {
        // A stopped service shows the pending title while it waits for a playlist, and "no track"
        // after that.
        if (currentItem != null && state != PlayerState.Stopped) {
            return currentItem.title != null && !currentItem.title.isEmpty()
                    ? currentItem.title : currentItem.uri;
        }
        if (pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    public void seekTo(int position) {
        if (prepared) {
            // The position broadcast goes out only for a prepared track. Without one, nothing
            // seeks and nothing is sent.
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins once one is set, because setRepeatMode writes both.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: plays TRACK_INDEX of the playlist. A download-and-play names its playlist; when the
     * service holds another one it loads that first through PLAYLIST_LOAD_INTENT and waits for
     * the manager (PLAYLIST_MANAGER_PREFIX) to report it, showing TITLE meanwhile.
     */
    private void play(Intent intent) {
        // A missing index gives -1, which play(int) treats as "resume, or the current track, or
        // the first".
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // All three manager extras are needed. For example, with playlist "a" held and an intent
        // naming "b", the service waits. If the intent names "a", or a manager extra is missing,
        // the index plays on the current playlist.
        if (playlistId != null && managerPrefix != null && load != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, managerPrefix, intent.getStringExtra(EXTRA_TITLE), load);
        } else {
            play(index);
        }
    }

    /**
     * Plays a track of the playlist. Its own track, when already playing, plays on and, when
     * paused, resumes. An index outside the list resumes a paused track, or plays the current
     * track, or else the first in play order.
     */
    private void play(int index) {
        // With no playlist nothing happens, and the request is lost rather than queued.
        if (playlist == null) {
            return;
        }
        // Example with index -1: a paused track resumes. Otherwise the current item plays, or
        // next() picks the first in play order. An empty list, where next() fails, returns
        // silently.
        if (!playlist.isValidIndex(index)) {
            if (state == PlayerState.Paused) {
                resume();
                return;
            }
            if (playlist.getCurrentItem() == null && !playlist.next(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // The index is recorded before starting, so completion and next/previous move from this
        // track.
        playlist.setCurrentIndex(index);
        // The same track in Preparing or Playing is left alone instead of restarting. A paused one
        // resumes.
        if (item.matches(currentItem) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        start(item);
    }

    /** Starts a track from its beginning. */
    private void start(AudioItem item) {
        // Releasing first also clears prepared, so position queries return -1 until the new track
        // is ready.
        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        // The state is already Preparing here, so the text is the new item's title, or its uri
        // when the title is empty.
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before start(), so a position query in between already reads the
                // player.
                prepared = true;
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When next() gives no track, for example at the end without repeat, stop() also
                // ends the started service.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                    start(playlist.getCurrentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(currentItem);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and skip to the next track.
                return true;
            }
        });
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.audioFolder : null;
            // The asset's descriptor points into the app package, so the start offset and length
            // pick out just this file. The descriptor is closed once the data source is set.
            try (AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(folder))) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (item.trackType == AudioItem.TrackType.FILE && item.uri.startsWith("file:")) {
            player.setDataSource(android.net.Uri.parse(item.uri).getPath());
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** Reports that a track can't be played, and stops. */
    private void fail(AudioItem item) {
        // The name is the title, or the uri when the title is empty, or an empty string when there
        // is no item.
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        // Stopping first means the Stopped state broadcast goes out before the error message.
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored, so pause and resume only act on a
        // prepared, started player.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started state. The service stays alive while screens are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type extra is always PlayerType.STREAM's ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Asks the playlist manager to load the playlist and listens for its answer: when the loaded
     * playlist is the one waited for, it becomes the service's and the track plays.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title,
            PendingIntent load) {
        // A newer request replaces an older wait, so only the last requested playlist is awaited.
        endWaiting();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // The manager's action names are built from its prefix. For example, prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist playlist = loadedPlaylist;
                if (loaded.equals(intent.getAction())) {
                    // A LOADED broadcast for another playlist, or with no playlist stored, is
                    // ignored and the wait goes on.
                    if (playlist != null && pendingPlaylistId.equals(playlist.id)) {
                        int index = pendingTrackIndex;
                        // The wait ends before setPlaylist and play, so the pending title no
                        // longer replaces the real track's title.
                        endWaiting();
                        setPlaylist(playlist);
                        play(index);
                    }
                } else {
                    // A NOT_LOADED or ERROR broadcast from the manager ends the wait and reports
                    // that the playlist was not loaded.
                    endWaiting();
                    Intent error = broadcast(BROADCAST_ERROR);
                    error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_playlist_not_loaded));
                    broadcastManager.sendBroadcast(error);
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so even a fast answer finds
        // it.
        broadcastManager.registerReceiver(managerReceiver, filter);
        // The service is still stopped here, so this sends the pending title.
        sendNowPlayingText();
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load ends the wait silently, and no error is broadcast.
            endWaiting();
        }
    }

    private void endWaiting() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
    }
}
