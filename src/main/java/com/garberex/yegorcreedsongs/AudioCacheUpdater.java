/*
 * Marks one cache entry as downloaded and pinned, and saves the map on the IntentService worker
 * thread. It prefers the map registered with AudioCacheService and otherwise reads the file
 * itself, so it also works when no live map exists. The broadcast carries every extra of the
 * request, so the listener gets KEY, PATH and any autoplay data back unchanged. One foreground
 * notification is shared with AudioCacheSaver.
 */
package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file that is no longer current (SET_DOWNLOADED): the
 * entry KEY of AUDIO_CACHE_FILENAME's map (the registered one, else the file's, else a new one)
 * gets the file PATH, pinned and DOWNLOADED, the map is saved to that file, and SAVED is
 * broadcast with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR if the file
 * cannot be read or written. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.garberex.yegorcreedsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // SAVED is the starting value, and any exception caught below switches it to ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map, the file on disk is used, or a new empty map when the file
            // does not exist yet.
            if (map == null)
                map = readMap(filename);

            // All three changes are made to the same map before the single write, so the file gets
            // them together or, if the write throws, not as a full set.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including AUDIO_CACHE_FILENAME, so the receiver can
        // match the answer to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A missing file is not an error: it gives an empty map built with null, so the first download
     * creates the file. Other read errors still propagate as IOException.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
