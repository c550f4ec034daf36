/*
 * Checks the track info code without a device: parsing a sample status page, a StreamInfoTask
 * cancelled while its HTTP fetch is in progress, and the metadata tasks reading tags registered
 * with Robolectric's MediaMetadataRetriever shadow. Recorder implements both listener interfaces
 * and logs every callback in one ordered list, so each test asserts on a single list. The @Before
 * hook makes AsyncTask background work run inline on the test thread, while results are still
 * delivered only when the main looper is idled.
 */
package com.garberex.yegorcreedsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Track info: the status line, a cancelled fetch and file tags (ScreensTest asks a server through the screens). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records every listener call in order: results as they are, errors as "url code". */
    private static final class Recorder implements TrackInfoLoader.LoadListener, TrackInfoListener {
        /**
         * Holds TrackInfo2 and TrackInfo results, nulls, and error strings, all in the order the
         * calls arrived.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onLoaded(TrackInfo2 trackInfo) {
            calls.add(trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // Errors become a string so they can be compared in the same list as results, for
            // example url + " -2".
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    @Before
    public void runBackgroundWorkInline() {
        // Runnable::run executes doInBackground on the calling test thread; onPostExecute is still
        // posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static List<Object> streamInfo(String url) {
        Recorder recorder = new Recorder();
        new StreamInfoTask(recorder).execute(url);
        assertTrue("delivered on the main looper only", recorder.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.calls;
    }

    @Test
    public void statusLineParsing() {
        // The body text is split on commas, and the test expects the title field to keep its own
        // commas: "Band, The - Song, Part 2" stays whole after the sixth comma.
        TrackInfo2 info = TrackInfoLoader.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>7,0,9,100,5,192,Band, The - Song, Part 2</body></html>");
        // The expected order of the fields is current listeners, status, peak, max, unique
        // listeners, bitrate, then the title.
        assertEquals(asList(7, 0, 9, 100, 5, 192, "Band, The - Song, Part 2"),
                asList(info.currentListeners, info.status, info.peakListeners, info.maxListeners,
                        info.uniqueListeners, info.bitrate, info.getSongTitle()));
        // An empty seventh field is expected to give an empty title, not null.
        assertEquals("", TrackInfoLoader.parse("<body>1,1,1,1,1,128,</body>").getSongTitle());
        // Six fields with no title field are expected to make parse return null.
        assertNull("too few fields", TrackInfoLoader.parse("<body>7,1,9,100,5,192</body>"));
        assertNull("not a number", TrackInfoLoader.parse("<body>7,1,nine,100,5,192,Song</body>"));
    }

    @Test
    public void cancelDuringTheFetchDeliversNoResult() throws Exception {
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // With the inline executor, the fetch runs on the test thread, so cancel(true) from
            // the server thread interrupts that thread during the request.
            task.cancel(true); // the dialog is cancelled while the page is on its way
            byte[] page = "<body>1,1,1,10,1,128,Song</body>".getBytes(StandardCharsets.UTF_8);
            // The full valid page is still sent, so any result that arrives shows a cancel that
            // was ignored.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/live";
        try {
            // execute returns only after the inline fetch has finished, with the task already
            // cancelled.
            task.execute(url);
            Thread.interrupted(); // cancel(true) interrupted this thread, which ran the fetch
            shadowOf(Looper.getMainLooper()).idle();
            // The expected outcome is exactly one error call with code -2 and no onLoaded, even
            // though the page was valid.
            assertEquals(asList(url + " -2"), recorder.calls);
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void metadataTasksDeliverTheTagsOfABundledAndAUrlTrack() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        track.deleteOnExit();
        // The 1000 zero bytes are never decoded: the shadow looks tags up by data source, not by
        // content.
        Files.write(track.toPath(), new byte[1000]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1000);
        // The tags are keyed by afd's descriptor, offset 0 and length 1000, so only a
        // setDataSource with those same values finds them.
        DataSource bundled = DataSource.toDataSource(afd.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(bundled, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(bundled, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(bundled, METADATA_KEY_ALBUM, "Album");
        // The URL is never fetched; the shadow keys these tags by the plain string.
        String url = "http://localhost/music/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote song");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2019");
        // Registering an exception makes setDataSource on this path throw it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("unreadable"));

        Recorder recorder = new Recorder();
        new AssetMetadataTask(recorder).execute(afd);
        new FileMetadataTask(recorder).execute(url);
        new FileMetadataTask(recorder).execute("/sdcard/broken.mp3");
        // All three tasks ran inline when execute was called; idling delivers their results in
        // execute order, and the indexes below depend on that order.
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo asset = (TrackInfo) recorder.calls.get(0);
        // A tag that was not registered, such as the asset's year, is expected as an empty string,
        // not null.
        assertEquals(asList("Song", "Singer", "Album", ""),
                asList(asset.title, asset.artist, asset.album, asset.year));
        TrackInfo remote = (TrackInfo) recorder.calls.get(1);
        assertEquals(asList("Remote song", "", "", "2019"),
                asList(remote.title, remote.artist, remote.album, remote.year));
        // An unreadable file is expected to deliver null through onTrackInfo rather than an error
        // string.
        assertNull(recorder.calls.get(2));
        assertEquals(3, recorder.calls.size());
    }
}
