package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garberex.yegorcreedsongs.server.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The screen jobs (playlist, playback, modes, share, track info, ringtone, refresh, stop) on 87 and 88. */
@RunWith(RobolectricTestRunner.class)
public class Screens8788Test {

    /** The screens the jobs run on. */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557387.class, Audio557388.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;

    private ActivityController<? extends Activity> opened;

    @After
    public void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    @Before
    public void setUp() {
        // Every track plays for a minute; background work runs when the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), audio.get().onBind(bind));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started as the system would: one bound AudioService, the rest one request each. */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            }
            idle();
        }
    }

    /** Opens a screen; the one open before goes to the background and is closed, as when the user leaves it. */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        close();
        opened = Robolectric.buildActivity(screen).setup();
        idle();
        runServices();
        return opened.get();
    }

    private String[] array(Activity screen, String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(Activity screen, int id) throws Exception {
        assertTrue(screen.findViewById(id).performClick());
        runServices();
    }

    private void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    private static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void contextMenu(Activity screen, int position, int title) throws Exception {
        assertTrue(row(screen, position).performLongClick());
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                shadowOf(list).performItemClick(i);
                idle();
                runServices();
                return;
            }
        }
        fail("no context-menu entry " + app.getString(title));
    }

    private String sharedText() {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachScreenShowsItsTitleAndTracks() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            assertEquals(app.getString(app.getResources().getIdentifier(type.getSimpleName() + "_activity_title",
                    "string", app.getPackageName())), screen.getTitle().toString());
            String[] titles = array(screen, "titles");
            assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
            }
        }
    }

    @Test
    public void aTappedTrackPlaysPausesBlinksSeeksAndMovesOn() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String[] titles = array(screen, "titles");
            assertTrue(row(screen, 0).performClick());
            runServices();
            AudioService service = audio.get();
            assertTrue(service.isPlaying());
            assertEquals(titles[0], text(screen, R.id.track_title));
            assertEquals("1:00", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("0:02", text(screen, R.id.time_current));
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            assertEquals(2, seekBar.getProgress() / 1000);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            idle();
            assertEquals(30000, service.getPosition());
            assertEquals("0:30", text(screen, R.id.time_current));

            click(screen, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            View time = screen.findViewById(R.id.time_current);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            int blink = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals("the paused time blinks", blink, time.getVisibility());

            click(screen, R.id.next);
            assertEquals(titles[1], service.getCurrentItem().title);
            assertEquals(titles[1], text(screen, R.id.track_title));
            click(screen, R.id.prev);
            assertEquals(titles[0], service.getCurrentItem().title);
            click(screen, R.id.play);
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenusAndAreRemembered() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_repeat);
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

            screen = open(type);
            assertTrue(toolbarMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(toolbarMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
            menu(screen, R.id.shuffle_mode_off);
            menu(screen, R.id.repeat_mode_single);
            screen.invalidateOptionsMenu();
            idle();
            assertTrue(toolbarMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(toolbarMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
            menu(screen, R.id.repeat_mode_off);
        }
    }

    @Test
    public void shareSendsListeningToWithTheTrack() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String[] titles = array(screen, "titles");
            String[] files = array(screen, "files");
            menu(screen, R.id.share);
            assertEquals("Listening to " + app.getString(R.string.app_name), sharedText());
            contextMenu(screen, 2, R.string.audio_context_menu_share);
            // Web tracks and streams add their address.
            assertEquals("Listening to " + titles[2] + " " + files[2], sharedText());
            assertTrue(row(screen, 1).performClick());
            runServices();
            menu(screen, R.id.share);
            assertEquals("Listening to " + titles[1], sharedText());
            menu(screen, R.id.stop);
        }
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfABundledAWebAndALiveTrack() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info instanceof AlertDialog && info.isShowing());
            assertEquals(array(screen, "titles")[0], dialogText(info, R.id.title_text));
            assertEquals(array(screen, "descriptions")[0], dialogText(info, R.id.description_text));
            assertNull("no tags in the bundled file", dialogText(info, R.id.artist_text));
            info.cancel();
        }

        // 88's third track is on the web: its tags are read.
        Activity screen = open(Audio557388.class);
        String url = array(screen, "files")[2];
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Singer", dialogText(info, R.id.artist_text));
        assertEquals("2019", dialogText(info, R.id.year_text));
        assertNull(dialogText(info, R.id.album_text));

        // 87's third track is a live stream: its status comes from the stand-in server.
        File audioFile = File.createTempFile("stream", ".mp3");
        audioFile.deleteOnExit();
        Files.write(audioFile.toPath(), new byte[2000]);
        ShoutcastServer server = new ShoutcastServer(0, audioFile, audioFile.getParentFile(), 64, 20, "Night Song");
        server.start();
        try {
            screen = open(Audio557387.class);
            RecyclerView recycler = screen.findViewById(R.id.recycler);
            ((PlaylistAdapter) recycler.getAdapter()).getItem(2).uri = "http://localhost:" + server.getPort()
                    + ShoutcastServer.STREAM_PATH;
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            String newLine = System.lineSeparator();
            assertEquals("Night Radio" + newLine + newLine + "Night Song", dialogText(info, R.id.title_text));
            String status = dialogText(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + newLine));
            assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 64)));
        } finally {
            server.stop();
        }

        // A stream whose status page is not one is remembered and not asked again.
        int[] hits = {0};
        HttpServer notShoutcast = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notShoutcast.createContext("/", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Welcome</html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        notShoutcast.start();
        try {
            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                    "http://localhost:" + notShoutcast.getAddress().getPort() + "/live";
            for (int i = 0; i < 2; i++) {
                // Robolectric prepares a managed dialog only when it creates it: start from a new one.
                screen.removeDialog(2);
                contextMenu(screen, 2, R.string.audio_context_menu_track_info);
                assertEquals("Night Radio", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
                assertNull(dialogText(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
            }
            assertEquals(1, hits[0]);
        } finally {
            notShoutcast.stop(0);
        }
    }

    /** Whether the user let the app modify system settings. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissionSteps() throws Exception {
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends Activity> type : SCREENS) {
            writeSettings(AppOpsManager.MODE_ERRORED);
            Activity screen = open(type);
            contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);

            // First the write-settings screen, after the user agrees.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.garberex.yegorcreedsongs", settings.getDataString());
            writeSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

            // Then the storage permission.
            int request = shadowOf(screen).getLastRequestedPermission().requestCode;
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            runServices();
            assertEquals(array(screen, "titles")[1], media.rows.get(media.rows.size() - 1)
                    .getAsString(android.provider.MediaStore.MediaColumns.TITLE));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Test
    public void expandablePlaylistIsExpandedSavedAndRefreshedWithItsSpinner() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String name = type.getSimpleName();
            boolean expandable = Playlist.isExpandable(app,
                    app.getResources().getIdentifier(name + "_track_types", "array", app.getPackageName()),
                    app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
            if (!expandable) {
                assertNull(toolbarMenu(screen).findItem(R.id.refresh));
                continue;
            }
            // Not on disk yet: the manager expanded the list and saved it.
            assertTrue(new File(app.getFilesDir(), name + "_playlist.json").isFile());
            assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                    "com.garberex.yegorcreedsongs." + name + ".PlaylistManager", 0).getString("STATUS", null));

            assertNull(MenuItemCompat.getActionView(toolbarMenu(screen).findItem(R.id.refresh)));
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertNotNull("spinner while expanding",
                    MenuItemCompat.getActionView(toolbarMenu(screen).findItem(R.id.refresh)));
            runServices();
            assertNull(MenuItemCompat.getActionView(toolbarMenu(screen).findItem(R.id.refresh)));
            assertEquals(array(screen, "titles").length,
                    ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void optionsStopEndsPlaybackAndGoToCurrentTrackAnswers() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            assertTrue(row(screen, 1).performClick());
            runServices();
            assertTrue(audio.get().isPlaying());
            menu(screen, R.id.stop);
            assertTrue(audio.get().isStopped());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            menu(screen, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }
}
