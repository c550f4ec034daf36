/*
 * Runs SetRingtoneService's intent handler on the test thread against a ContentProvider registered
 * under the MediaStore authority, and records the local broadcasts the service sends. setUp
 * installs the provider and the receiver, and each test then calls set. set builds the service,
 * passes the audio item, folder and ringtone type as extras, and idles the main looper so queued
 * broadcasts reach the list. The one test expects an asset track named missing.ogg to produce only
 * the error broadcast and to leave the media rows empty.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService with a test media store (ScreensTest sets a sound through the screens). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; comparing it with a one-element list makes any extra or repeated
     * broadcast fail the test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    /** Stands in for the system media store: keeps the rows and a file per row. */
    public static class MediaProvider extends ContentProvider {
        /**
         * rows and files are parallel lists: the row at index i owns files[i], and its URI id is i
         * + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            try {
                // Each inserted row gets its own empty temp file, so openFile can hand out a
                // descriptor for it; the IOException is rethrown unchecked because insert cannot
                // declare it.
                files.add(File.createTempFile("media", null));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Ids start at 1: the first insert returns uri/1, which getType and openFile turn back
            // into index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id that was never handed out (0, or above the row count) throws
            // IndexOutOfBoundsException instead of returning null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the resolver's mode string, such as "w" or "rw", into the open flags
            // for the row's temp file.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Resolver calls to MediaStore URIs now reach this provider, and the returned instance
        // lets the tests read its rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts tagged with CATEGORY_DEFAULT through as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly skips the IntentService worker thread, so the service's
        // work is done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so the
        // receiver only fills broadcasts once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMissingTrackIsRefused() {
        set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), "Audio557387",
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // No insert must happen for a refused track, which would add a row here.
        assertTrue(media.rows.isEmpty());
    }
}
