package com.garberex.yegorcreedsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the shared Playlist.
 */
public class AudioService extends Service {

    /** What the player is doing; screens read it by name. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The playlist a manager loaded last, picked up by a service waiting for it. */
    private static volatile Playlist loadedPlaylist;

    /** Called by a playlist manager, on its worker thread, with the playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has just expanded
     * into a new one: a loaded copy of that playlist is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && playlist != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
