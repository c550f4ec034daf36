package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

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

import com.garberex.yegorcreedsongs.server.ShoutcastServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen jobs on Audio557392 and Audio557394, driven through the screens with the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Screens9294Test {

    /** The screens whose jobs run here. */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557392.class, Audio557394.class);

    private static final String PKG = "com.garberex.yegorcreedsongs";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private int startId;
    /** The actions (or the service names) of the services started so far. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        IBinder binder = audio.get().onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started as the system would: AudioService is the bound one. */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            started.add(intent.getAction() != null ? intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    : type.getSimpleName());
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

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        runServices();
        return controller.get();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
        runServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            recycler.getChildAt(0).performClick();
            idle();
            runServices();
            AudioService service = audio.get();
            List<String> titles = rows(activity);
            assertTrue(service.isPlaying());
            assertEquals(titles.get(0), text(activity, R.id.track_title));
            assertEquals("1:30", text(activity, R.id.time_total));
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            assertEquals(90000, seekBar.getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            // Three seconds on, the clock and the seek bar have moved with the track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("0:03", text(activity, R.id.time_current));
            assertTrue(seekBar.getProgress() >= 3000);

            click(activity, R.id.next);
            assertEquals(titles.get(1), text(activity, R.id.track_title));
            click(activity, R.id.prev);
            assertEquals(titles.get(0), text(activity, R.id.track_title));

            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
            idle();
            assertEquals(60000, service.getPosition());
            assertEquals("1:00", text(activity, R.id.time_current));

            // Paused, the play button is back and the time blinks.
            click(activity, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            List<Integer> blinks = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                blinks.add(time.getVisibility());
            }
            assertEquals(screen.getSimpleName(), 2, new java.util.HashSet<>(blinks).size());

            click(activity, R.id.play);
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());
            service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
            idle();
        }
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextItem(Activity screen, int row, int titleRes) throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(row).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                list.performItemClick(null, i, i);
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
        Menu menu = optionsMenu(screen);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(id)) || id == R.id.shuffle_mode_on
                || id == R.id.shuffle_mode_off);
        idle();
        runServices();
    }

    private String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptWhenReopened() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            app.getSharedPreferences(PKG + ".AudioActivity", 0).edit().clear().commit();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            idle();
            runServices();
            Activity activity = controller.get();
            click(activity, R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(activity, R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            option(activity, R.id.repeat_mode_all);
            controller.pause().stop().destroy();

            Activity reopened = open(screen);
            Menu menu = optionsMenu(reopened);
            assertTrue(screen.getSimpleName(), menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            click(reopened, R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            option(reopened, R.id.shuffle_mode_off);
            click(reopened, R.id.indicator_shuffle);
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

            RecyclerView recycler = activity.findViewById(R.id.recycler);
            recycler.getChildAt(0).performClick();
            idle();
            runServices();
            option(activity, R.id.share);
            assertEquals("Listening to " + titles.get(0), sharedText());
            contextItem(activity, 1, R.string.audio_context_menu_share);
            assertEquals("Listening to " + titles.get(1), sharedText());
            audio.get().onStartCommand(new Intent(audio.get().getStopAction()), 0, 0);
            idle();
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // Every bundled track is read as one data source here, given the tags of the tapped row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String title = rows(activity).get(1);
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, screen.getSimpleName());
            ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            contextItem(activity, 1, R.string.audio_context_menu_track_info);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(List.of(title, "Tone Maker", screen.getSimpleName(), "2019"),
                    List.of(text(dialog, R.id.title_text), text(dialog, R.id.artist_text),
                            text(dialog, R.id.album_text), text(dialog, R.id.year_text)));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            assertEquals(adapter.getItem(1).description, text(dialog, R.id.description_text));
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
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The screen's stream is on the stand-in server, here on a free port.
            AudioItem stream = adapter.getItem(2);
            assertTrue(stream.trackType.isLiveStream());
            stream.uri = "http://localhost:" + server.getPort() + ShoutcastServer.STREAM_PATH;
            contextItem(activity, 2, R.string.audio_context_menu_track_info);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String nl = System.getProperty("line.separator");
            assertEquals(stream.title + nl + nl + "Morning Song", text(dialog, R.id.title_text));
            assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
                    app.getString(R.string.metadata_current_listeners, 0, 0),
                    app.getString(R.string.metadata_peak_listeners, 0),
                    app.getString(R.string.metadata_max_listeners, 20),
                    app.getString(R.string.metadata_bitrate, 64)), text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsAndSetsTheSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        for (Class<? extends Activity> screen : SCREENS) {
            appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(screen);
            contextItem(activity, 0, R.string.audio_context_menu_ringtone);

            // First the system settings may be written: the confirm dialog leads to that screen.
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + PKG, settings.intent.getDataString());
            appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            idle();

            // Then the storage permission is asked for, with the ringtone as its request code.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();
            runServices();
            assertEquals(screen.getSimpleName(), "SetRingtoneService", started.get(started.size() - 1));
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertTrue(ringtone != null && ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
        }
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedReloadedAndRefreshedWithItsSpinner() throws Exception {
        Activity activity = open(Audio557392.class);
        // No saved playlist yet: the screen has its tracks expanded, and the manager saves them.
        started.remove("START");
        assertEquals(List.of("LOAD", "EXPAND"), started);
        assertTrue(app.getFileStreamPath("Audio557392_playlist.json").exists());
        assertEquals(3, rows(activity).size());

        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        started.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runServices();
        assertEquals(List.of("EXPAND"), started);
        assertEquals(null, refresh.getActionView());
        assertEquals(3, rows(activity).size());

        // Reopened, the screen loads the saved playlist instead of expanding it again.
        started.clear();
        Activity reopened = open(Audio557392.class);
        assertFalse(started.contains("EXPAND"));
        assertTrue(started.contains("LOAD"));
        assertEquals(rows(activity), rows(reopened));

        // A screen built from its resources has no refresh.
        assertEquals(null, optionsMenu(open(Audio557394.class)).findItem(R.id.refresh));
    }

    @Test
    public void stopEndsPlaybackAndGotoCurrentTrackSaysThereIsNone() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
            idle();
            runServices();
            assertTrue(audio.get().isPlaying());
            option(activity, R.id.stop);
            assertTrue(audio.get().isStopped());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            option(activity, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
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
}
