/*
 * Runs HTTP downloads queued as intents, one at a time on the IntentService worker thread, and
 * reports each step through local broadcasts. Each broadcast copies the request's extras, so
 * listeners can tell requests apart. Cancelling relies on shared state: onStartCommand, on the
 * main thread, records the latest cancel time per URI in a concurrent map. The worker checks that
 * map before it starts, after every read and after the copy ends. A request counts as cancelled
 * only if its own timestamp is at or before the recorded cancel time, so a request made after a
 * cancel still runs.
 */
package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread. Each request
 * ends in exactly one of the DOWNLOADED, CANCELLED or ERROR broadcasts (DOWNLOADING and PROGRESS
 * come before), each carrying the request's extras. The CANCEL action cancels the requests for
 * FROM_URI made up to its TIMESTAMP, queued or running (a running one stops at its next read).
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garberex.yegorcreedsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garberex.yegorcreedsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garberex.yegorcreedsongs.extra.";

    /** PROGRESS is sent after each this many bytes. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** Latest CANCEL time by URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once; it is still queued so the service stops after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the larger of the stored time and the new one, so an older cancel that arrives late
     * never narrows the window: with 200 stored, a cancel for 150 leaves 200. A null URI is
     * ignored because a ConcurrentHashMap rejects null keys.
     */
    private void cancel(String uri, long time) {
        if (uri == null)
            return;
        cancelTimes.merge(uri, time, new BiFunction<Long, Long, Long>() {
            @Override
            public Long apply(Long previous, Long latest) {
                return Math.max(previous, latest);
            }
        });
    }

    /**
     * A request is cancelled when its timestamp is no later than the URI's latest cancel. With a
     * cancel at 200, requests stamped 150 or 200 are cancelled and one stamped 250 goes ahead. A
     * missing TIMESTAMP extra reads as 0.
     */
    private boolean isCancelled(String uri, long time) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && time <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents need no work here, because onStartCommand has already recorded them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long time = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network work, so a request cancelled while still queued ends with
        // CANCELLED and never sends DOWNLOADING.
        if (isCancelled(fromUri, time)) {
            broadcast("CANCELLED", intent, null);
            return;
        }

        broadcast("DOWNLOADING", intent, null);

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request and waits for the status; any code other than 200
            // ends in ERROR, with the code and the URI in the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + code + " " + fromUri);
                return;
            }

            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameters is compared, after trimming and
            // lower-casing: "Audio/MPEG; charset=x" is checked as "audio/mpeg". The list entries
            // must therefore be lower-case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                file.delete();
                broadcast("ERROR", intent, "Refused content type " + type + " from " + fromUri);
                return;
            }

            // The value is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read and before the write, so a cancelled download stops
                    // within one 8 KiB buffer. The InterruptedIOException then takes the
                    // IOException path below, which deletes the partial file.
                    if (isCancelled(fromUri, time))
                        throw new InterruptedIOException();
                    out.write(buffer, 0, n);
                    done += n;
                    // A report goes out once at least 64 KiB more have arrived since the last one:
                    // with full 8 KiB reads, that is every eighth read.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // A cancel that lands during the last read or while the streams close still wins over
            // DOWNLOADED, and the finished file is deleted.
            if (isCancelled(fromUri, time))
                throw new InterruptedIOException();
            // A final PROGRESS is always sent, even when less than 64 KiB arrived since the last
            // report, so listeners see the final byte count.
            broadcastProgress(intent, done, total);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Any I/O failure removes the partial file. The cancel check then decides between
            // CANCELLED and ERROR, so a stream broken by a cancel is not reported as an error.
            file.delete();
            if (isCancelled(fromUri, time))
                broadcast("CANCELLED", intent, null);
            else
                broadcast("ERROR", intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = result("PROGRESS", request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent result = result(name, request);
        if (errorMessage != null)
            result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A broadcast carrying all the request's extras (FROM_URI, TO_PATH, AUTOPLAY, ...). */
    private static Intent result(String name, Intent request) {
        Intent result = new Intent(BROADCAST + name);
        // Copying the request's extras puts FROM_URI, TO_PATH and TIMESTAMP on every broadcast, so
        // a receiver can match it to its request without keeping other state.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }
}
