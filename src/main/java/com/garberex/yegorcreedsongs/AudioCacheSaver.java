/*
 * Saves one registered cache map to its own private file on the IntentService worker thread, then
 * tells local listeners how it went. The map comes from AudioCacheService.getCacheMap by file
 * name, so the caller must register it before starting this service. The outcome is written into
 * the broadcast's action, which ends in SAVED or ERROR, and the file name is sent back so a
 * listener can tell saves apart. Intents are handled one at a time, and the foreground
 * notification is posted on every start.
 */
package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files on a worker thread and broadcasts SAVED, or ERROR when there is no map or the write
 * fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.garberex.yegorcreedsongs.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before the intent is queued, so the service is already in the
        // foreground while the worker thread writes.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a foreground service that writes a cache map file. */
    static Notification savingNotification(Context context) {
        // The notification is built on the "audio_cache" channel id and has only a title and a
        // stock sync icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the starting value, so a file name with no registered map ends in an ERROR
        // broadcast without touching the file.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the whole file, and try-with-resources closes the stream even
            // when write throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The action gets the outcome as its last word, for example
        // "...AudioCacheSaver.broadcast.SAVED".
        Intent broadcast = new Intent("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
