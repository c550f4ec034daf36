package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garberex.yegorcreedsongs.server.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs of Audio557389 and Audio557395 that the shared screen tests do not cover: 395's expandable
 * playlist and live stream, and the track-info helpers' fallback and error paths on both.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens8995Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The actions (or service names) of the services started so far. */
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services as the system would; an IntentService handles on this thread. */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction();
            started.add(action != null ? action.substring(action.lastIndexOf('.') + 1) : type.getSimpleName());
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, started.size());
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            idle();
        }
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        opened.add(Robolectric.buildActivity(screen).setup());
        idle();
        runServices();
        return opened.get(opened.size() - 1).get();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(text(list(screen).getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static AudioItem item(Activity screen, int row) {
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(row);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row, picks track info and returns the info dialog's content. */
    private View trackInfo(Activity screen, int row) throws Exception {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, i);
                idle();
                runServices();
                return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            }
        }
        throw new AssertionError("no track info in the context menu");
    }

    @Test
    public void theExpandablePlaylistIsExpandedSavedReloadedAndRefreshedThroughItsManager() throws Exception {
        Activity activity = open(Audio557395.class);
        // No saved playlist yet: the tracks are expanded, and the manager saves them.
        started.remove("START");
        assertEquals(List.of("LOAD", "EXPAND"), started);
        assertTrue(app.getFileStreamPath("Audio557395_playlist.json").exists());
        assertEquals(List.of(app.getResources().getStringArray(R.array.Audio557395_track_titles)), rows(activity));

        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        started.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runServices();
        assertEquals(List.of("EXPAND"), started);
        assertNull(refresh.getActionView());

        // Reopened, the screen loads the saved playlist instead of expanding it again.
        started.clear();
        Activity reopened = open(Audio557395.class);
        assertTrue(started.contains("LOAD"));
        assertFalse(started.contains("EXPAND"));
        assertEquals(rows(activity), rows(reopened));
        // Audio557389 is built from its resources and has no refresh.
        assertNull(optionsMenu(open(Audio557389.class)).findItem(R.id.refresh));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusOrOnlyTitleAndDescription() throws Exception {
        File audioFile = File.createTempFile("stream", ".ogg");
        audioFile.deleteOnExit();
        Files.write(audioFile.toPath(), new byte[4000]);
        ShoutcastServer server = new ShoutcastServer(0, audioFile, audioFile.getParentFile(), 64, 20, "Evening Song");
        server.start();
        String nl = System.getProperty("line.separator");
        try {
            Activity activity = open(Audio557395.class);
            AudioItem stream = item(activity, 2);
            assertTrue(stream.trackType.isLiveStream());
            stream.uri = "http://localhost:" + server.getPort() + ShoutcastServer.STREAM_PATH;
            View info = trackInfo(activity, 2);
            assertEquals(stream.title + nl + nl + "Evening Song", text(info, R.id.title_text));
            assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
                    app.getString(R.string.metadata_current_listeners, 0, 0),
                    app.getString(R.string.metadata_peak_listeners, 0), app.getString(R.string.metadata_max_listeners, 20),
                    app.getString(R.string.metadata_bitrate, 64)), text(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            server.stop();
        }

        // A stream whose server does not answer gets its title and description only.
        Activity activity = open(Audio557395.class);
        AudioItem stream = item(activity, 2);
        try (ServerSocket closed = new ServerSocket(0)) {
            stream.uri = "http://localhost:" + closed.getLocalPort() + ShoutcastServer.STREAM_PATH;
        }
        View info = trackInfo(activity, 2);
        assertEquals(List.of(stream.title, stream.description),
                List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anUnreadableAssetShowsTitleAndDescriptionAndNoTrackGivesAToast() throws Exception {
        for (Class<? extends Activity> screen : List.of(Audio557389.class, Audio557395.class)) {
            Activity activity = open(screen);
            AudioItem track = item(activity, 0);
            track.uri = "missing.ogg";
            View info = trackInfo(activity, 0);
            assertEquals(List.of(track.title, track.description),
                    List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();

            // The progress dialog with no track to look up is removed with a toast.
            ShadowToast.reset();
            activity.showDialog(3);
            idle();
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
