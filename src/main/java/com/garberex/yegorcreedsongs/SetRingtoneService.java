/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, folder and sound type from the intent. setRingtone copies the audio through open and copy
 * into a new media store entry, then makes that entry the default for the type. Any missing extra,
 * null result or caught exception ends as false, and each request gets exactly one local
 * broadcast, RINGTONE_SET or ERROR.
 */
package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (a bundled
 * asset from AUDIO_FOLDER, a file or a web file) into the shared folder of that type, adds it to
 * the media store and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.garberex.yegorcreedsongs.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every path that doesn't reach a verified setting, so an intent with no
        // track or no uri still gets an ERROR broadcast.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra, the ringtone is set.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null) {
                try {
                    // Runtime failures from the media store, the settings or the stream code are
                    // caught as well as IOExceptions, so the broadcast below always goes out.
                    set = setRingtone(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Unable to set " + item.uri, e);
                }
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category of an intent must appear in a receiver's filter, so listeners must add
        // CATEGORY_DEFAULT to theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** @return true when the media store entry is now the default sound of the type */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // The name the copy gets: for a uri ending in /music/song.mp3 it is song.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        // For song.mp3 the extension is mp3, which maps to audio/mpeg; an unknown extension gives
        // null, and the default below is used.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one for the chosen type, and IS_MUSIC is
        // false so the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before anything is written, so a missing asset, file or page throws
        // here and leaves no entry or file behind.
        try (InputStream in = open(item, folder)) {
            // From API level Q, the entry is inserted first with a folder relative to shared
            // storage, and the audio is written through the uri the insert returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                // Below API level Q, the file is written straight into the public folder and then
                // registered with its path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result isn't checked; a folder that can't be made makes the FileOutputStream
                // below throw, which ends as ERROR.
                dir.mkdirs();
                // A file of the same name already in that folder is overwritten.
                File file = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the media table that holds that path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
        }
        // RingtoneManager ignores a uri it can't use, so the setting is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Compares the stored default with the new entry's uri; any mismatch returns false.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from the folder passed in the intent, as getAssetPath builds it.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        if (item.trackType == AudioItem.TrackType.FILE) {
            // A file: uri is turned into its path; any other string is used as a path as it
            // stands.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // Everything else is opened as a URL, e.g. an http web file.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; the callers' try-with-resources blocks
        // close both streams.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
