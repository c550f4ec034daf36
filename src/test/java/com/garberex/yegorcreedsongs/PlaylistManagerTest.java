package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The nine playlist managers (load, expand, save, stale files, cancel) and the PlaylistAdapter. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.garberex.yegorcreedsongs";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** Each manager's static methods, found under the names it declares. */
    private static Object call(Class<?> cls, String[] names, Object... args) throws Exception {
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

    private IntentService start(String nn) throws Exception {
        @SuppressWarnings("unchecked")
        Class<IntentService> cls = (Class<IntentService>) Class.forName(PKG + ".Audio5573" + nn + "_PlaylistManager");
        String prefix = PKG + ".Audio5573" + nn + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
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
        return Robolectric.buildService(cls).create().get();
    }

    /** Runs one request on the manager as its worker thread would; returns the broadcasts it sent. */
    private List<String> handle(IntentService manager, String nn, String action, Object... extras) throws Exception {
        Intent intent = new Intent(PKG + ".Audio5573" + nn + ".PlaylistManager.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) v);
            else if (v instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) v);
            else intent.putExtra(EXTRA + extras[i], (String) v);
        }
        Method m = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent r : received) {
            String status = r.getStringExtra(EXTRA + "STATUS");
            names.add(r.getAction().substring(r.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        received.clear();
        return names;
    }

    private int array(String nn, String name) {
        return context.getResources().getIdentifier("Audio5573" + nn + "_track_" + name, "array", PKG);
    }

    private static List<String> items(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            result.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.trackType);
        }
        return result;
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensTracks() throws Exception {
        String[] getters = {"getCurrentPlaylist", "getLoadedPlaylist"};
        String[] statuses = {"readStatus", "getStatus"};
        for (String nn : new String[] {"87", "88", "89", "91", "92", "94", "95", "96", "97"}) {
            IntentService manager = start(nn);
            Class<?> cls = manager.getClass();
            String file = "Audio5573" + nn + "_playlist.json";
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY));

            // The screen hands over an empty named playlist, then asks for EXPAND with its arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            expander.name = "Audio5573" + nn + "/playlist_1000116_683406_5573" + nn;
            expander.ownerClassName = PKG + ".Audio5573" + nn;
            call(cls, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, expander.build());
            assertEquals(nn, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, nn, "EXPAND",
                    "FILES_RES_ID", array(nn, "files"), "TITLES_RES_ID", array(nn, "titles"),
                    "DESCRIPTIONS_RES_ID", array(nn, "descriptions"), "TRACK_TYPES_RES_ID", array(nn, "types"),
                    "FILENAME", file, "SAVE_AFTER_EXPANDING", true));
            Playlist expanded = (Playlist) call(cls, getters);
            String[][] arrays = new String[4][];
            String[] names = {"files", "titles", "descriptions", "types"};
            for (int a = 0; a < 4; a++) {
                arrays[a] = context.getResources().getStringArray(array(nn, names[a]));
            }
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < arrays[0].length; i++) {
                expected.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + AudioItem.TrackType.parse(arrays[3][i], null));
            }
            assertEquals(expected, items(expanded));
            assertEquals("Audio5573" + nn, expanded.audioFolder);
            assertEquals(PlaylistStatus.SAVED, call(cls, statuses, context));

            assertEquals(nn, List.of("PLAYLIST_LOADED"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY));
            Playlist loaded = (Playlist) call(cls, getters);
            assertNotSame(expanded, loaded);
            assertEquals(items(expanded), items(loaded));
            assertEquals(PKG + ".Audio5573" + nn, loaded.id);
            assertEquals(PlaylistStatus.FRESH, call(cls, statuses, context));

            // A file saved 25 hours ago is stale for the one-day limit; a limit of 0 takes any age.
            File saved = context.getFileStreamPath(file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            json.put("lastModified", System.currentTimeMillis() - DAY - 3600000L);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(nn, List.of("PLAYLIST_NOT_LOADED STALE"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", DAY));
            assertEquals(nn, List.of("PLAYLIST_LOADED"), handle(manager, nn, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 0L));

            // SAVE writes the current playlist as it is now.
            ((Playlist) call(cls, getters)).setCurrentIndex(1);
            assertEquals(nn, List.of("PLAYLIST_SAVED"), handle(manager, nn, "SAVE", "FILENAME", file));
            handle(manager, nn, "LOAD", "FILENAME", file);
            assertEquals(1, ((Playlist) call(cls, getters)).getCurrentIndex());
        }
    }

    @Test
    public void cancelStopsTheManagerAndLaterRequestsReportCancelled() throws Exception {
        IntentService manager = start("95");
        Intent cancel = new Intent(PKG + ".Audio557395.PlaylistManager.action.CANCEL", null, context, manager.getClass());
        manager.onStartCommand(cancel, 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(manager, "95", "LOAD", "FILENAME", "Audio557395_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio557395_PlaylistManager.getStatus(manager));
    }

    @Test
    public void adapterShowsTitlesAndReportsTapsAndLongPresses() {
        List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity, R.array.Audio557394_track_files,
                R.array.Audio557394_track_titles, R.array.Audio557394_track_descriptions, R.array.Audio557394_track_types).build();
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> menu.add(0, position, 0, "menu " + position), playlist, R.layout.audio_list_row_audio557394);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(List.of("First Note", "Second Note", "Third Note"), titles);
        assertEquals("Second Note", adapter.getItem(1).title);
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());

        recycler.getChildAt(2).performClick();
        assertTrue(recycler.getChildAt(1).performLongClick());
        assertEquals(List.of("click 2"), calls);
        // The context menu that the long press opened holds what the listener added for row 1.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("menu 1", menu.getListView().getAdapter().getItem(0).toString());
    }
}
