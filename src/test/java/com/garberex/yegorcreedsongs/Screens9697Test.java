package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The screen jobs on the screens of SCREENS, driven through the screens with the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Screens9697Test {

    /** The screens whose jobs run here. */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557396.class, Audio557397.class,
            Audio557391.class, Audio557392.class, Audio557394.class, Audio557389.class, Audio557395.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private int startId;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track plays for 90 s; a bundled track's tags are keyed by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown() {
        // Stopped screens unregister from LocalBroadcastManager, which outlives the test.
        for (ActivityController<? extends Activity> screen : opened) {
            screen.pause().stop().destroy();
        }
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services the screen started as the system would; AudioService is the bound one, and
     * an IntentService (a playlist manager, SetRingtoneService) handles the intent on this thread.
     */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                handle(intent);
            } else {
                assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
                audio.withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    private static void handle(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity open(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        idle();
        runServices();
        return controller.get();
    }

    private static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(View view) {
        view.performClick();
        idle();
        runServices();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
        runServices();
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextItem(Activity screen, int index, int title) {
        assertTrue(row(screen, index).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                runServices();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String[] tracks(Activity screen) {
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_track_titles", "array", screen.getPackageName()));
    }

    @Test
    public void eachScreenShowsItsTitleAndTracks() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = tracks(activity);
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            assertEquals(titles.length, recycler.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], text(row(activity, i), R.id.row_title));
            }
            assertEquals(app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                    "string", app.getPackageName())), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = tracks(activity);
            click(row(activity, 0));
            AudioService service = audio.get();
            assertTrue(service.isPlaying());
            assertEquals(titles[0], text(activity, R.id.track_title));
            assertEquals("1:30", text(activity, R.id.time_total));
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            assertEquals(90000, seekBar.getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("0:03", text(activity, R.id.time_current));
            assertTrue(seekBar.getProgress() >= 3000);
            click(activity.findViewById(R.id.next));
            assertEquals(titles[1], text(activity, R.id.track_title));
            click(activity.findViewById(R.id.prev));
            assertEquals(titles[0], text(activity, R.id.track_title));
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
            idle();
            assertEquals(60000, service.getPosition());

            // Paused, the play button is back and the time blinks; play resumes.
            click(activity.findViewById(R.id.pause));
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            HashSet<Integer> blinks = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                blinks.add(time.getVisibility());
            }
            assertEquals(2, blinks.size());
            click(activity.findViewById(R.id.play));
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());

            // Options-menu stop resets the controls; there is no current track to go to.
            menu(activity, R.id.stop);
            assertTrue(service.isStopped());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals("", text(activity, R.id.track_title));
            menu(activity, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusAreRememberedOnReopening() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            menu(activity, R.id.shuffle_mode_off);
            menu(activity, R.id.repeat_mode_off);
            click(activity.findViewById(R.id.indicator_shuffle));
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(activity.findViewById(R.id.indicator_repeat));
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            menu(activity, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

            Activity reopened = open(screen);
            Menu options = ((Toolbar) reopened.findViewById(R.id.toolbar)).getMenu();
            reopened.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(options.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
            click(row(reopened, 0));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
            menu(reopened, R.id.stop);
        }
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheLongPressedTrack() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = tracks(activity);
            menu(activity, R.id.share);
            assertEquals("Listening to Yegor Creed Songs", shared(activity));
            click(row(activity, 0));
            menu(activity, R.id.share);
            assertEquals("Listening to " + titles[0], shared(activity));
            contextItem(activity, 1, R.string.audio_context_menu_share);
            assertEquals("Listening to " + titles[1], shared(activity));
            menu(activity, R.id.stop);
        }
    }

    private static String shared(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = tracks(activity);
            String[] files = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                    screen.getSimpleName() + "_track_files", "array", activity.getPackageName()));
            AssetFileDescriptor afd = app.getAssets().openFd(screen.getSimpleName() + "/" + files[1]);
            DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[1]);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Singer");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");

            contextItem(activity, 1, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(titles[1], text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals("Test Singer", text(info.getWindow().getDecorView(), R.id.artist_text));
            assertEquals("Test Album", text(info.getWindow().getDecorView(), R.id.album_text));
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier(screen.getSimpleName()
                    + "_track_descriptions", "array", app.getPackageName()))[1], text(info.getWindow().getDecorView(),
                    R.id.description_text));
            info.dismiss();
        }
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsAndSetsTheSound() {
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        for (Class<? extends Activity> screen : SCREENS) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(screen);
            String[] titles = tracks(activity);
            int set = media.rows.size();
            contextItem(activity, 0, R.string.audio_context_menu_ringtone);

            // First the write-settings screen, after the app's explanation.
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.garberex.yegorcreedsongs", settings.getDataString());
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

            // Then the storage permission, asked for the ringtone's request code.
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertEquals(set, media.rows.size());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();
            runServices();

            assertEquals(set + 1, media.rows.size());
            assertEquals(titles[0], media.rows.get(set).getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, set + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
