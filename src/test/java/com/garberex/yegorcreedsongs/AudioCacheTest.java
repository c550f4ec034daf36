/*
 * Drives AudioCacheService without the system: tests create it with a ServiceController and call
 * onStartCommand or its methods directly, while a local HttpServer serves the downloads. Downloads
 * run on other threads and report back through local broadcasts and through services they start.
 * await therefore idles the main looper, runs any service the code started and checks a condition,
 * again and again, until the condition holds or 20 seconds pass. A receiver collects the
 * AudioCache broadcasts into received, and awaitBroadcast consumes them one at a time.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService through its intents; FileDownloader fetches from a local HTTP server, and the
 * services it starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the actions and extras the tests build, such as P + "extra.FROM_URI".
     */
    private static final String P = "com.garberex.yegorcreedsongs.";
    /**
     * The audio body; at 100,000 bytes, slow.mp3 can stop halfway at 50,000.
     */
    private static final byte[] SONG = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists: accepts is filled on server threads while the test reads it, and
     * received is iterated and trimmed by awaitBroadcast while the receiver adds to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Counted down once slow.mp3 has sent its first half, so a test knows that download is under
     * way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets slow.mp3 send its second half; tearDown also counts it down so no server thread keeps
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * One instance per service class name, as the system keeps at most one running instance of a
     * service.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Each exchange gets its own thread, so a held slow.mp3 doesn't block other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Passed as the AUTOPLAY_INTENT; played() checks whether it was sent.
     */
    private final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // A non-zero byte, so the byte-for-byte check of a downloaded file can't pass on a file of
        // zeros.
        SONG[7] = 42;
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // A filter matches an intent only if it lists all of the intent's categories, so DEFAULT
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow.mp3 that is still waiting, before the services and the server go away.
        release.countDown();
        for (ServiceController<?> controller : controllers)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        serverThreads.shutdownNow();
        // Puts null under every cache file name these tests use, so no map kept by name outlives
        // the test.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "Audio557388_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    /** page.html is HTML, the rest audio; slow.mp3 sends half and waits for release. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Records the Accept header of every request in arrival order; the tests check its value
        // and how many requests came.
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        boolean html = path.endsWith(".html");
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // page.html answers 200 with an HTML body, so only the content type tells it apart from
        // audio.
        byte[] body = html ? "<html>Not found</html>".getBytes() : SONG;
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // slow.mp3 sends 50,000 of the 100,000 bytes, flushes so the client sees them, then
            // waits up to 20 seconds for release.
            int half = path.startsWith("/slow") ? body.length / 2 : body.length;
            out.write(body, 0, half);
            if (half < body.length) {
                out.flush();
                slowStarted.countDown();
                release.await(20, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            }
        } catch (IOException | InterruptedException e) {
            // the downloader hung up
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private static void send(AudioCacheService cache, String action, String extra, String value) {
        // Calls onStartCommand directly, as the system would, with flags 0 and start id 1; the
        // action and extra names are built from P.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private static void download(AudioCacheService cache, String uri, PendingIntent play) {
        // AUTOPLAY is true only when a PendingIntent is given; with null, the service gets no
        // intent to send.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", play != null).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
    }

    /** Runs the services started so far, one instance per class, as the system would. */
    private void runStartedServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so every start runs once,
        // including starts made while running earlier ones.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // Created with the first intent for its class; later intents for that class reuse
                // the instance.
                ServiceController<?> controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                controllers.add(controller);
                services.put(name, controller.get());
            }
            services.get(name).onStartCommand(intent, 0, controllers.size());
        }
    }

    /** Idles the main looper and runs started services until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // The deadline is 20 seconds from the first check.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            // Runs main-looper work that the background threads posted, such as broadcast
            // deliveries, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean())
                return;
            // Fails the test with "timed out" once the deadline has passed and the condition still
            // doesn't hold.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /** Awaits the AudioCache broadcast whose extra has the value (any, for a null extra). */
    private Intent awaitBroadcast(String name, String extra, String value) throws Exception {
        List<Intent> found = new ArrayList<>();
        // found fills only during the pass that ends the wait, since await returns as soon as it
        // is non-empty.
        await(() -> {
            for (Intent intent : received)
                if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                        && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra))))
                    found.add(intent);
            return !found.isEmpty();
        });
        // Removed from received, so a later wait for the same broadcast needs a new one.
        received.remove(found.get(0));
        return found.get(0);
    }

    private boolean played() {
        // The shadow application keeps every broadcast sent, so this turns true once the service
        // has fired the play intent.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (P + "test.PLAY").equals(i.getAction()));
    }

    private String downloadSong(AudioCacheService cache, PendingIntent play) throws Exception {
        String uri = url("/song.mp3");
        download(cache, uri, play);
        // Waits for the DOWNLOADED broadcast of this URI and checks that the file at TO_PATH holds
        // exactly SONG.
        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        return uri;
    }

    @Test
    public void downloadStoresTheFilePinsTheEntryAndPlays() throws Exception {
        AudioCacheService cache = startCache();
        String uri = downloadSong(cache, play);
        // The entry of the URI, which the download has pinned.
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // Here the path is looked up by the entry's fileName.
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
        assertEquals("audio/*", accepts.get(0));
        assertTrue(played());
    }

    @Test
    public void aCachedTrackLeavesTheForegroundAndTracksCachedBeforeTheFirstFileStayInIt() throws Exception {
        AudioCacheService cache = startCache();
        String uri = downloadSong(cache, null);
        // A second download of a URI that is already cached ends at once and stops the foreground
        // state.
        download(cache, uri, null);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The switch broadcasts ERROR, and the track cached before any file was set stays cached.
        cache.changeFile("audio_cache.dat");
        awaitBroadcast("ERROR", null, null);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void anHtmlAnswerIsRefusedAndLeavesNoFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url("/page.html");
        download(cache, uri, null);
        // The HTML content type is refused, and the error message names text/html.
        assertTrue(awaitBroadcast("ERROR", null, null).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        // No file remains for the refused download.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        AudioCacheService cache = startCache();
        String slow = url("/slow.mp3");
        String queued = url("/song.mp3");
        download(cache, slow, null);
        download(cache, queued, null);
        // Waits until slow.mp3 has sent its first half and its entry is DOWNLOADING; song.mp3 is
        // still queued behind it.
        await(() -> slowStarted.getCount() == 0 && cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(slow);
        cache.cancelDownload(queued);
        // Runs any service the cancels started.
        runStartedServices();
        // The server can now finish slow.mp3, so its thread doesn't wait for tearDown.
        release.countDown();
        await(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED
                && cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(new File(cache.getFilePath(queued)).exists());
        // Only slow.mp3 was ever requested; the queued download was dropped before fetching.
        assertEquals(1, accepts.size());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        AudioCacheService cache = startCache();
        String uri = downloadSong(cache, null);
        String path = cache.getFilePath(uri);

        // DELETE is sent as an intent, as the system would deliver it.
        send(cache, "DELETE", "FROM_URI", uri);
        // The DELETED broadcast carries the path of the removed file.
        assertEquals(path, awaitBroadcast("DELETED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertFalse(cache.getItem(uri).pinned);
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheEntry() throws Exception {
        AudioCacheService cache = startCache();
        String uri = downloadSong(cache, null);
        // A progress value that must survive the save and the reload.
        cache.setProgress(uri, 1234);
        String path = cache.getFilePath(uri);
        send(cache, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        awaitBroadcast("SAVED", "FILENAME", "audio_cache.dat");
        // controllers[0] is the first service; destroying it and dropping the map kept under the
        // name makes the new service read the file.
        controllers.remove(0).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService next = startCache();
        // Loading starts by switching to the saved file, and LOADED reports it done.
        next.changeFile("audio_cache.dat");
        awaitBroadcast("LOADED", "FILENAME", "audio_cache.dat");
        CacheItem loaded = next.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.pinned);
        assertEquals(1234, loaded.progress);
        // The restored entry points to the same file.
        assertEquals(path, next.getFilePath(uri));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedByTheUpdaterAndPlays() throws Exception {
        AudioCacheService cache = startCache();
        // Switching to a.dat, which has no file yet, ends in ERROR.
        cache.changeFile("a.dat");
        awaitBroadcast("ERROR", null, null);
        String uri = url("/slow.mp3");
        download(cache, uri, play);
        // The download starts while a.dat is current and is held halfway.
        await(() -> slowStarted.getCount() == 0);

        // Switching to b.dat saves a.dat while the entry is still downloading.
        cache.changeFile("b.dat");
        awaitBroadcast("SAVED", "FILENAME", "a.dat");
        // Lets the download finish after its cache file has changed.
        release.countDown();
        String path = awaitBroadcast("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");
        assertTrue(played());
        // The finished entry is not in the current map for b.dat.
        assertFalse(cache.isInCache(uri));
        // a.dat on disk now records the entry as downloaded and cached, with the broadcast path.
        try (InputStream in = app.openFileInput("a.dat")) {
            AudioCacheMap saved = AudioCacheMap.read(in);
            assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
            assertTrue(saved.isCached(uri));
            assertEquals(path, saved.getFilePath(uri));
        }
    }

    @Test
    public void aScreenCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String uri = url("/song.mp3");
        // A map like one a screen would have saved: one DOWNLOADED entry with a path from
        // createFilePath, written to Audio557388_cache.dat.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
        screenMap.setFilePath(uri, screenMap.createFilePath(uri));
        try (OutputStream out = app.openFileOutput("Audio557388_cache.dat", Context.MODE_PRIVATE)) {
            screenMap.write(out);
        }

        AudioCacheService cache = startCache();
        // The service's own file is audio_cache.dat; switching to it broadcasts ERROR here.
        cache.changeFile("audio_cache.dat");
        awaitBroadcast("ERROR", null, null);
        // Loading the screen's file merges it into the current map; the file is deleted
        // afterwards, which the await below waits for.
        cache.loadInBackground("Audio557388_cache.dat");
        awaitBroadcast("LOADED", "FILENAME", "Audio557388_cache.dat");
        await(() -> !app.getFileStreamPath("Audio557388_cache.dat").exists());
        // The merged entry keeps its state and its file path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(screenMap.getFilePath(uri), cache.getFilePath(uri));
    }
}
