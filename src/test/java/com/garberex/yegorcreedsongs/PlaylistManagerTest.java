/*
 * Exercises nine playlist manager services, each named by a two-digit suffix, through reflection.
 * start loads the class for a suffix, registers a receiver for its five broadcast actions and
 * creates the service. handle builds an action intent with typed extras, runs onHandleIntent on
 * the test thread, idles the main looper and returns each broadcast as its last action segment
 * plus any STATUS extra. call reaches each manager's static playlist getter or setter under
 * whichever of two names that class declares. Each test loops over all nine suffixes, and every
 * request's broadcasts gather in one shared list that handle clears.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The nine playlist managers: save, load, stale files, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.garberex.yegorcreedsongs";
    /**
     * Extra keys share one prefix across all managers, while action and broadcast names carry the
     * manager's suffix.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** Each manager's static methods, found under the names it declares. */
    private static Object call(Class<?> cls, String[] names, Object... args) throws Exception {
        // Takes the first declared method whose name is any of names and whose parameter count
        // equals args.length. Parameter types aren't checked, so a wrong argument type surfaces as
        // an exception from invoke. The null receiver works only for static methods, and
        // setAccessible lets private ones be called.
        for (Method m : cls.getDeclaredMethods()) {
            for (String name : names) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(cls.getSimpleName() + "." + names[0]);
    }

    /**
     * For suffix "87" this loads com.garberex.yegorcreedsongs.Audio557387_PlaylistManager and
     * listens under the prefix com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.
     */
    private IntentService start(String nn) throws Exception {
        @SuppressWarnings("unchecked")
        Class<IntentService> cls = (Class<IntentService>) Class.forName(PKG + ".Audio5573" + nn + "_PlaylistManager");
        String prefix = PKG + ".Audio5573" + nn + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        // The five broadcasts any manager may send; the default category is listed so that
        // broadcasts carrying it still match.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate runs; requests reach the manager through handle, not through start
        // commands.
        return Robolectric.buildService(cls).create().get();
    }

    /** Runs one request on the manager as its worker thread would; returns the broadcasts it sent. */
    private List<String> handle(IntentService manager, String nn, String action, Object... extras) throws Exception {
        Intent intent = new Intent(PKG + ".Audio5573" + nn + ".PlaylistManager.action." + action);
        // Extras come as name/value pairs, and the value's class picks the putExtra overload. A
        // maximum age must therefore be a Long (DAY or 0L) to be stored as a long, resource ids
        // from array() go in as ints, and anything else is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) v);
            else if (v instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) v);
            else intent.putExtra(EXTRA + extras[i], (String) v);
        }
        // Calling onHandleIntent directly skips IntentService's worker thread, so the request
        // finishes before the next line. getDeclaredMethod finds it only because each manager
        // class declares it itself.
        Method m = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // Local broadcasts sent during the request are delivered on the main looper, so it is
        // idled before reading them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent r : received) {
            String status = r.getStringExtra(EXTRA + "STATUS");
            // An action ending in ".PLAYLIST_NOT_LOADED" with status STALE becomes
            // "PLAYLIST_NOT_LOADED STALE"; without a status only the action name remains.
            names.add(r.getAction().substring(r.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        received.clear();
        return names;
    }

    private int array(String nn, String name) {
        // For suffix "87" and name "files" this looks up Audio557387_track_files; getIdentifier
        // returns 0 when no such array exists.
        return context.getResources().getIdentifier("Audio5573" + nn + "_track_" + name, "array", PKG);
    }

    private static List<String> items(Playlist playlist) {
        // One string per item, joining uri, title, description and type, so two playlists compare
        // by content rather than identity.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            result.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.trackType);
        }
        return result;
    }

    @Test
    public void everyManagerSavesAndLoadsAndTurnsDownAStaleFile() throws Exception {
        // Each screen expands and saves through its manager (ScreensTest); here the SAVE request
        // and the age limit of a saved file.
        String[] getters = {"getCurrentPlaylist", "getLoadedPlaylist"};
        for (String nn : new String[] {"87", "88", "89", "91", "92", "94", "95", "96", "97"}) {
            IntentService manager = start(nn);
            Class<?> cls = manager.getClass();
            String file = "Audio5573" + nn + "_playlist.json";
            // The manager's own resource arrays give a playlist like the one its screen shows.
            Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, array(nn, "files"),
                    array(nn, "titles"), array(nn, "descriptions"), array(nn, "types")).build();
            // Index 1 rather than the default, so the load can be checked to restore it.
            playlist.setCurrentIndex(1);
            call(cls, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, playlist);
            assertEquals(nn, List.of("PLAYLIST_SAVED"), handle(manager, nn, "SAVE", "FILENAME", file));
            assertEquals(nn, List.of("PLAYLIST_LOADED"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY));
            // The load replaces the static playlist with a new object holding the same items and
            // index.
            Playlist loaded = (Playlist) call(cls, getters);
            assertNotSame(playlist, loaded);
            assertEquals(items(playlist), items(loaded));
            assertEquals(1, loaded.getCurrentIndex());

            // A file saved 25 hours ago is stale for the one-day limit; a limit of 0 takes any age.
            File saved = context.getFileStreamPath(file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // Now − 86400000 − 3600000 ms puts the saved time 25 hours back, older than the
            // one-day limit.
            json.put("lastModified", System.currentTimeMillis() - DAY - 3600000L);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY));
            assertEquals(nn, List.of("PLAYLIST_LOADED"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 0L));

            // A file cut short is no playlist: the load ends in an error, not in loading.
            Files.write(saved.toPath(), json.toString().substring(0, 40).getBytes(StandardCharsets.UTF_8));
            // This LOAD has no maximum age, so only the broken content can turn it down.
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, nn, "LOAD", "FILENAME", file));
            // The status is also kept in the manager's shared preferences under STATUS.
            assertEquals(nn, "ERROR_LOADING", status(nn));
        }
    }

    private String status(String nn) {
        // Returns null when the manager never wrote a status.
        return context.getSharedPreferences(PKG + ".Audio5573" + nn + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void aCancelledManagerReportsLaterLoadsAndExpansionsAsCancelledOnce() throws Exception {
        for (String nn : new String[] {"87", "88", "89", "91", "92", "94", "95", "96", "97"}) {
            IntentService manager = start(nn);
            Class<?> cls = manager.getClass();
            // CANCEL goes through onStartCommand rather than handle, so it acts as soon as it
            // arrives and the manager stops itself.
            Intent cancel = new Intent(PKG + ".Audio5573" + nn + ".PlaylistManager.action.CANCEL", null, context, cls);
            manager.onStartCommand(cancel, 0, 1);
            assertTrue(shadowOf(manager).isStoppedBySelf());
            // Each later request yields exactly one ERROR broadcast with a cancel status, and no
            // load result.
            assertEquals(nn, List.of("ERROR CANCELLED_LOADING"), handle(manager, nn, "LOAD", "FILENAME", "Audio5573" + nn + "_playlist.json"));
            // An empty playlist is handed over first, so the manager already holds a playlist when
            // EXPAND arrives.
            call(cls, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, new Playlist.PlaylistExpander(context).build());
            assertEquals(nn, List.of("ERROR CANCELLED_EXPANDING"), handle(manager, nn, "EXPAND", "FILES_RES_ID", array(nn, "files"),
                    "TITLES_RES_ID", array(nn, "titles"), "DESCRIPTIONS_RES_ID", array(nn, "descriptions"),
                    "TRACK_TYPES_RES_ID", array(nn, "types")));
            // The stored status is the last one written, from the expansion.
            assertEquals(nn, "CANCELLED_EXPANDING", status(nn));
        }
    }
}
