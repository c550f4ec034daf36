package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The screen jobs on Audio557392 and Audio557394, through the screens and the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Screens9294Test {
    /** The screens whose jobs run here. */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557392.class, Audio557394.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions (or service names) of the services started so far. */
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track plays for 90 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The broadcast manager is a process-wide singleton that Robolectric does not reset.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started as the system would; AudioService is the bound one. */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction();
            started.add(action != null ? action.substring(action.lastIndexOf('.') + 1) : type.getSimpleName());
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            idle();
        }
    }

    /** Opens a screen bound to a new AudioService. */
    private ActivityController<? extends Activity> start(Class<? extends Activity> screen) throws Exception {
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        idle();
        runServices();
        return controller;
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        return start(screen).get();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        idle();
        runServices();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextItem(Activity screen, int row, int titleRes) throws Exception {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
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

    private static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(Activity screen, int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        idle();
        runServices();
    }

    private String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachScreenShowsItsTitleAndTracks() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String nn = screen.getSimpleName();
            int titles = app.getResources().getIdentifier(nn + "_track_titles", "array", app.getPackageName());
            assertEquals(nn, List.of(app.getResources().getStringArray(titles)), rows(activity));
            assertEquals(app.getString(app.getResources().getIdentifier(nn + "_activity_title", "string",
                    app.getPackageName())), activity.getTitle().toString());
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            List<String> titles = rows(activity);
            tap(list(activity).getChildAt(0));
            AudioService service = audio.get();
            assertTrue(service.isPlaying());
            View controls = activity.getWindow().getDecorView();
            assertEquals(titles.get(0), text(controls, R.id.track_title));
            assertEquals("1:30", text(controls, R.id.time_total));
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            assertEquals(90000, seekBar.getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("0:03", text(controls, R.id.time_current));
            assertTrue(seekBar.getProgress() >= 3000);

            tap(activity.findViewById(R.id.next));
            assertEquals(titles.get(1), text(controls, R.id.track_title));
            tap(activity.findViewById(R.id.prev));
            assertEquals(titles.get(0), text(controls, R.id.track_title));
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
            idle();
            assertEquals(60000, service.getPosition());
            assertEquals("1:00", text(controls, R.id.time_current));

            // Paused, the play button is back and the time blinks.
            tap(activity.findViewById(R.id.pause));
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            HashSet<Integer> seen = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                seen.add(time.getVisibility());
            }
            assertEquals(screen.getSimpleName(), 2, seen.size());
            tap(activity.findViewById(R.id.play));
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptWhenReopened() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            app.getSharedPreferences(app.getPackageName() + ".AudioActivity", 0).edit().clear().commit();
            ActivityController<? extends Activity> controller = start(screen);
            Activity activity = controller.get();
            tap(activity.findViewById(R.id.indicator_shuffle));
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            tap(activity.findViewById(R.id.indicator_repeat));
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            option(activity, R.id.repeat_mode_all);
            controller.pause().stop().destroy();

            Activity reopened = open(screen);
            Menu menu = optionsMenu(reopened);
            assertTrue(screen.getSimpleName(), menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            tap(reopened.findViewById(R.id.indicator_repeat));
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            option(reopened, R.id.shuffle_mode_off);
            tap(reopened.findViewById(R.id.indicator_shuffle));
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            List<String> titles = rows(activity);
            option(activity, R.id.share);
            assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
            tap(list(activity).getChildAt(0));
            option(activity, R.id.share);
            assertEquals("Listening to " + titles.get(0), sharedText());
            contextItem(activity, 1, R.string.audio_context_menu_share);
            assertEquals("Listening to " + titles.get(1), sharedText());
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // Every bundled track is read as one data source here, with the tags of the row asked about.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String title = rows(activity).get(1);
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, screen.getSimpleName());
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            contextItem(activity, 1, R.string.audio_context_menu_track_info);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals(List.of(title, "Tone Maker", screen.getSimpleName(), "2019", ((PlaylistAdapter) list(activity).getAdapter())
                    .getItem(1).description), List.of(text(info, R.id.title_text), text(info, R.id.artist_text),
                    text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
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
            // The screen's stream is on the stand-in server, here on a free port.
            AudioItem stream = ((PlaylistAdapter) list(activity).getAdapter()).getItem(2);
            assertTrue(stream.trackType.isLiveStream());
            stream.uri = "http://localhost:" + server.getPort() + ShoutcastServer.STREAM_PATH;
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
    public void setAsRingtoneGoesThroughBothPermissionStepsAndSetsTheSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        String writeSettings = AppOpsManager.OPSTR_WRITE_SETTINGS;
        for (Class<? extends Activity> screen : SCREENS) {
            appOps.setMode(writeSettings, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
            Activity activity = open(screen);
            contextItem(activity, 0, R.string.audio_context_menu_ringtone);

            // First the confirm dialog leads to the screen that lets the app write system settings.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            appOps.setMode(writeSettings, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            idle();

            // Then the storage permission is asked for.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();
            runServices();
            assertEquals(screen.getSimpleName(), "SetRingtoneService", started.get(started.size() - 1));
            assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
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
    public void stopEndsPlaybackAndGotoCurrentTrackSaysThereIsNone() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            tap(list(activity).getChildAt(1));
            assertTrue(audio.get().isPlaying());
            option(activity, R.id.stop);
            assertTrue(audio.get().isStopped());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            option(activity, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamIsNeitherSetAsSoundNorLeftWithoutInfoWhenItsServerIsDown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open(Audio557392.class);
        AudioItem stream = ((PlaylistAdapter) list(activity).getAdapter()).getItem(2);
        contextItem(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(started.contains("SetRingtoneService"));

        // A stream whose server does not answer still gets its dialog, with title and description.
        try (ServerSocket closed = new ServerSocket(0)) {
            stream.uri = "http://localhost:" + closed.getLocalPort() + ShoutcastServer.STREAM_PATH;
        }
        contextItem(activity, 2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(List.of(stream.title, stream.description),
                List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
