package com.garberex.yegorcreedsongs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast v1 server, which can't be had here. On localhost it streams one audio
 * file over and over to every client of STREAM_PATH, answers /7.html with the status line
 * computed from its own state (connected listeners, 1, peak, max, unique listeners, bitrate, song
 * title), and serves the plain files of a folder for URL tracks and downloads. The app never
 * starts it: it is started by hand (main) or by tests.
 */
public final class ShoutcastServer {

    public static final String STREAM_PATH = "/stream";

    private final File audioFile;
    private final File folder;
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Connected stream listeners per client address; guarded by this. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /** port 0 takes a free port; bitrate is in kbit/s and paces the stream. */
    public ShoutcastServer(int port, File audioFile, File folder, int bitrate, int maxListeners,
            String songTitle) throws IOException {
        this.audioFile = audioFile;
        this.folder = folder;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    /** Stops serving and ends every open stream. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(STREAM_PATH)) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + statusLine() + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, page);
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                send(exchange, Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusLine() {
        // The second field is always 1 here, whereas a SHOUTcast v1 server puts 0 in that
        // stream-status place while no source is connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listeners.size() + "," + bitrate + "," + songTitle;
    }

    /** Sends the file in a loop, a tenth of a second of it at the bitrate every 100 ms. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(audioFile.toPath());
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        join(address);
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(audioFile.getName()));
            // A length of 0 makes HttpServer send an HTTP/1.1 status with chunked transfer
            // encoding; a SHOUTcast v1 server answers a stream request with an ICY 200 OK line and
            // icy- headers and sends the raw audio unchunked.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            int position = 0;
            while (true) {
                int n = Math.min(chunk, data.length - position);
                out.write(data, position, n);
                out.flush();
                position = (position + n) % data.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away.
        } finally {
            leave(address);
        }
    }

    private synchronized void join(String address) {
        listeners.merge(address, 1, Integer::sum);
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    private synchronized void leave(String address) {
        listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
        currentListeners--;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "application/octet-stream";
    }

    /**
     * Arguments: the audio file to stream, and the folder of plain files (default: the audio
     * file's folder). System properties: shoutcast.port (8000), shoutcast.bitrate (128),
     * shoutcast.max (32), shoutcast.title.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ShoutcastServer <audio file> [<folder of plain files>]");
            System.exit(2);
        }
        File audio = new File(args[0]).getAbsoluteFile();
        File folder = args.length > 1 ? new File(args[1]).getAbsoluteFile() : audio.getParentFile();
        ShoutcastServer server = new ShoutcastServer(Integer.getInteger("shoutcast.port", 8000),
                audio, folder, Integer.getInteger("shoutcast.bitrate", 128),
                Integer.getInteger("shoutcast.max", 32),
                System.getProperty("shoutcast.title", "Stand-in stream"));
        server.start();
        System.out.println("Stream: http://localhost:" + server.getPort() + STREAM_PATH
                + "  status: http://localhost:" + server.getPort() + "/7.html"
                + "  files: http://localhost:" + server.getPort() + "/<name>  (Ctrl-C stops)");
    }
}
