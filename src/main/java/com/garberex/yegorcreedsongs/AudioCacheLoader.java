/*
 * Handles one load request at a time on the IntentService worker thread: the caller passes a file
 * name in an EXTRA-prefixed extra, the stream is parsed by AudioCacheMap.read, and the result is
 * handed to AudioCacheService.putCacheMap. The outcome is reported only through a local broadcast.
 */
package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files on a worker thread, registers the map
 * with AudioCacheService.putCacheMap and then broadcasts LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix shared by the incoming extras and the broadcast's extras, so senders and receivers
     * use the same keys.
     */
    private static final String EXTRA = "com.garberex.yegorcreedsongs.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // FileNotFoundException extends IOException, so it must be caught before the multi-catch.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from read meeting an unknown state name; a truncated
            // file gives an EOFException, which is an IOException.
            result = "ERROR";
        }

        // The outcome is the action's last segment, for example ending in ".broadcast.LOADED", so
        // receivers filter by action.
        Intent broadcast = new Intent("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // An absent flag is sent on as false.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
