/*
 * Turns a stream URL into its status. fetch builds the status page URL from the stream's scheme,
 * host and port and downloads it with timeouts and a size cap. parse strips the markup and splits
 * the line into six integers and a title. Both are static and keep no state; StreamInfoTask calls
 * them in order on a background thread and maps failures to the ERROR_ codes.
 */
package com.garberex.yegorcreedsongs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches and parses the status page (/7.html) of a live stream's server. */
final class TrackInfoLoader {

    /** onError codes: the request failed, the task was cancelled, the page is no status line. */
    static final int ERROR_REQUEST = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_STATUS = -3;

    /**
     * Used for both connecting and reading, 15 seconds each, so a silent server ends the request
     * with an IOException.
     */
    private static final int TIMEOUT_MS = 15000;
    /** A status page is one short line; more means the server sent something else (a stream). */
    private static final int MAX_PAGE_CHARS = 8192;

    /** Receives StreamInfoTask's outcome on the main thread. */
    interface LoadListener {

        /** The stream's status; TrackInfo2.empty() after an error. */
        void onLoaded(TrackInfo2 trackInfo);

        /** url is the stream URL given to the task; code is one of the ERROR_ values. */
        void onError(String url, int code);
    }

    private TrackInfoLoader() {
    }

    /**
     * Gets the status page at the scheme, host and port of the stream URL; an IOException when it
     * can't be had or the answer is not 200.
     */
    static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the page instead of the stream only to a browser's User-Agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so a connect or read timeout throws here as an
            // IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + statusPage);
            }
            StringBuilder page = new StringBuilder();
            try (InputStream in = connection.getInputStream();
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buffer = new char[1024];
                int n;
                // The cap is checked before each read, so the page can go past it by less than one
                // buffer: at most 8191 + 1024 = 9215 chars.
                while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, n);
                }
            }
            return page.toString();
        } finally {
            // Runs on every path, including the throw for an answer other than 200.
            connection.disconnect();
        }
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" inside the page's tags; the title
     * may hold commas. null when the page is not such a line.
     */
    static TrackInfo2 parse(String page) {
        // Tags are removed and the text is trimmed before splitting, and the limit 7 keeps every
        // comma after the sixth in the title: <body>12,1,40,100,30,128,Song, Part 2</body> gives
        // 12, 1, 40, 100, 30, 128 and "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each number is trimmed, so spaces around commas are allowed; one empty or
                // non-numeric field makes the whole page null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
