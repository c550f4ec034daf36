package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs of Audio557392 that Screens9697Test does not cover: its expandable playlist and its live
 * stream. (Its other jobs, and Audio557394's, run in Screens9697Test.)
 */
@RunWith(RobolectricTestRunner.class)
public class Screens9294Test {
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

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextItem(Activity screen, int row, int titleRes) throws Exception {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                menu.performItemClick(null, i, i);
                idle();
                runServices();
                return;
            }
        }
        throw new AssertionError("no context menu item " + app.getString(titleRes));
    }

    /** The stream row of Audio557392, pointed at a server on this port. */
    private static AudioItem stream(Activity screen, int port) {
        AudioItem stream = ((PlaylistAdapter) list(screen).getAdapter()).getItem(2);
        assertTrue(stream.trackType.isLiveStream());
        stream.uri = "http://localhost:" + port + ShoutcastServer.STREAM_PATH;
        return stream;
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedReloadedAndRefreshedWithItsSpinner() throws Exception {
        Activity activity = open(Audio557392.class);
        // No saved playlist yet: the tracks are expanded, and the manager saves them.
        started.remove("START");
        assertEquals(List.of("LOAD", "EXPAND"), started);
        assertTrue(app.getFileStreamPath("Audio557392_playlist.json").exists());

        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        started.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runServices();
        assertEquals(List.of("EXPAND"), started);
        assertNull(refresh.getActionView());
        assertEquals(3, rows(activity).size());

        // Reopened, the screen loads the saved playlist instead of expanding it again.
        started.clear();
        Activity reopened = open(Audio557392.class);
        assertTrue(started.contains("LOAD"));
        assertFalse(started.contains("EXPAND"));
        assertEquals(rows(activity), rows(reopened));
        // A screen built from its resources has no refresh.
        assertNull(optionsMenu(open(Audio557394.class)).findItem(R.id.refresh));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        File audioFile = File.createTempFile("stream", ".ogg");
        audioFile.deleteOnExit();
        Files.write(audioFile.toPath(), new byte[4000]);
        ShoutcastServer server = new ShoutcastServer(0, audioFile, audioFile.getParentFile(), 64, 20, "Morning Song");
        server.start();
        try {
            Activity activity = open(Audio557392.class);
            AudioItem stream = stream(activity, server.getPort());
            contextItem(activity, 2, R.string.audio_context_menu_track_info);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            String nl = System.getProperty("line.separator");
            assertEquals(stream.title + nl + nl + "Morning Song", text(info, R.id.title_text));
            assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
                    app.getString(R.string.metadata_current_listeners, 0, 0),
                    app.getString(R.string.metadata_peak_listeners, 0), app.getString(R.string.metadata_max_listeners, 20),
                    app.getString(R.string.metadata_bitrate, 64)), text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamIsNeitherSetAsSoundNorLeftWithoutInfoWhenItsServerIsDown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open(Audio557392.class);
        contextItem(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(started.contains("SetRingtoneService"));

        // A stream whose server does not answer still gets its dialog, with title and description.
        AudioItem stream;
        try (ServerSocket closed = new ServerSocket(0)) {
            stream = stream(activity, closed.getLocalPort());
        }
        contextItem(activity, 2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(List.of(stream.title, stream.description),
                List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
