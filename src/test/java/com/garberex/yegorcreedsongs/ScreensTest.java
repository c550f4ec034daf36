/*
 * Drives each of the nine playlist screens under Robolectric against one AudioService per test.
 * The service's binder is registered with the shadow application, so every screen binds to the
 * same instance the assertions read. Every open, click, menu pick and context-menu pick ends in
 * the same step: it idles the main looper, then drains the queue of started services. AudioService
 * commands go through its controller, and any IntentService has its onHandleIntent called
 * directly, so all effects are visible before the next assertion. The expected data for each
 * screen comes from string arrays named after the screen class. Every opened controller is torn
 * down after the test.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The screen jobs on all nine screens, then the playlist, stream and track-info cases that only
 * some screens reach, driven through the screens with the app's services. The screen is tall
 * enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ScreensTest {

    /**
     * Order matters: the set-as-a-sound test picks the sound by index mod 3, so the first, fourth
     * and seventh screens set a ringtone, the next ones a notification sound and the last ones an
     * alarm sound.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557387.class, Audio557388.class,
            Audio557389.class, Audio557391.class, Audio557392.class, Audio557394.class, Audio557395.class,
            Audio557396.class, Audio557397.class);
    /**
     * The track-info texts are compared as lines joined with the platform separator, so the
     * expected strings use this rather than a literal newline.
     */
    private static final String NL = System.lineSeparator();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen launched in a test is kept here for tearDown, including reopened and recreated
     * ones.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The last part of each started service's action (or the service's name), in order. */
    private final List<String> started = new ArrayList<>();
    /**
     * Built once per test and created but never started by setUp; start commands reach it only
     * through runServices, and binds reach it through the registration in setUp.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        // AsyncTasks run inline on submission, so a background lookup such as track info finishes
        // within the click that started it; the rotation test swaps in a queueing executor for a
        // while and then restores this one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track plays for 90 s; a bundled track's tags are keyed by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // toDataSource in the bundled-track test goes through this same transform, so the key it
        // registers tags under matches the one the retriever gets when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audio = Robolectric.buildService(AudioService.class).create();
        // Must be registered before any screen is opened, or a screen's bindService would find no
        // service to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown() {
        // Stopped screens unregister from LocalBroadcastManager, which outlives the test.
        for (ActivityController<? extends Activity> screen : opened) {
            // Controllers from setup() are resumed, so the lifecycle is walked back in order:
            // pause, then stop, then destroy.
            screen.pause().stop().destroy();
        }
        // Clears the static transform so it does not carry over into later tests.
        DataSource.reset();
    }

    private static void idle() {
        // Runs only tasks already due; delayed posts such as position updates and blinking need
        // idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services as the system would: AudioService is the bound one, an IntentService handles here. */
    private void runServices() throws Exception {
        Intent intent;
        // Drains the queue until it is empty; any service started while one is handled is queued
        // and picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction();
            // Keeps the text after the last dot, so an action ending in ".EXPAND" is recorded as
            // "EXPAND"; with no action the class's simple name is recorded instead.
            started.add(action != null ? action.substring(action.lastIndexOf('.') + 1) : type.getSimpleName());
            if (type == AudioService.class) {
                // The start id is the entry's position in started, so each command gets a larger
                // id than the one before it.
                audio.withIntent(intent).startCommand(0, started.size());
            } else {
                // getDeclaredMethod finds only a method the class itself declares, so every other
                // started service must override onHandleIntent directly; it is protected, which is
                // why accessibility is forced.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // A fresh service instance is built and created for each intent, and the intent is
                // handled on the test thread, not on a worker thread.
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(),
                        intent);
            }
            // Lets broadcasts and posts from this service reach the screens before the next queued
            // service runs.
            idle();
        }
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        // The controller is still recorded in opened by launch, so tearDown destroys this screen
        // too.
        return launch(screen, null).get();
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> screen, Intent intent)
            throws Exception {
        // setup() drives the screen through create, start, resume and visible, so it binds to the
        // service before the loop below runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        // Runs the services the screen started while opening, such as loading or expanding its
        // playlist.
        runServices();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int index) {
        // A child index equals the adapter position only because the tall screen lays out every
        // row and nothing is scrolled away.
        return list(screen).getChildAt(index);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            // Reads only rows that are laid out; with the tall screen that is every track.
            titles.add(text(row(screen, i), R.id.row_title));
        }
        return titles;
    }

    private static AudioItem item(Activity screen, int index) {
        // The tests change fields on the returned item and expect the next lookup to use them.
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(index);
    }

    private String[] array(Class<?> screen, String name) {
        // For example, Audio557387 with "titles" looks up the array named
        // Audio557387_track_titles; a missing name gives identifier 0, and getStringArray then
        // throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    private static Menu optionsMenu(Activity screen) {
        // The screens' menus live on the Toolbar, so items are found there and not through the
        // activity's own menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(View view) throws Exception {
        assertTrue(view.performClick());
        idle();
        runServices();
    }

    private void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        idle();
        runServices();
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextItem(Activity screen, int index, int title) throws Exception {
        // A long press must report it was handled; the context menu then shows as an AlertDialog
        // whose list holds the entries.
        assertTrue(row(screen, index).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their shown text, so the lookup does not depend on their
            // order in the menu.
            if (app.getString(title).equals(list.getAdapter().getItem(i).toString())) {
                // No row view is passed; position and id are both the list index.
                list.performItemClick(null, i, i);
                idle();
                runServices();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(title));
    }

    /** Picks track info for a row and returns the info dialog's content. */
    private View trackInfo(Activity screen, int index) throws Exception {
        contextItem(screen, index, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Lookups are confined to the dialog's scroll view, so ids that also exist on the screen
        // cannot match there.
        return info.findViewById(R.id.scrollview);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A shown text, or null when the view is hidden. */
    private static String shown(View root, int id) {
        // INVISIBLE and GONE both count as hidden and give null.
        return root.findViewById(id).getVisibility() == View.VISIBLE ? text(root, id) : null;
    }

    @Test
    public void eachScreenShowsItsTitleAndTracksAndRefreshForItsLiveStream() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The whole titles array must match the laid-out rows, in order.
            assertEquals(List.of(array(screen, "titles")), rows(activity));
            assertEquals(app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                    "string", app.getPackageName())), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            // A live stream makes the playlist expandable, which gives it Refresh.
            assertTrue(screen.getSimpleName(), optionsMenu(activity).findItem(R.id.refresh) != null);
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = array(screen, "titles");
            click(row(activity, 0));
            AudioService service = audio.get();
            assertTrue(service.isPlaying());
            assertEquals(titles[0], text(activity, R.id.track_title));
            // 90000 ms from the media info provider is 90 s, shown as 1:30.
            assertEquals("1:30", text(activity, R.id.time_total));
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            assertEquals(90000, seekBar.getMax());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

            // Advancing the clock 3.5 s lets playback and the screen's delayed updates run; the
            // time shows whole seconds, 0:03, and the seek bar has moved at least 3000 of its
            // 90000.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("0:03", text(activity, R.id.time_current));
            assertTrue(seekBar.getProgress() >= 3000);
            click(activity.findViewById(R.id.next));
            assertEquals(titles[1], text(activity, R.id.track_title));
            click(activity.findViewById(R.id.prev));
            assertEquals(titles[0], text(activity, R.id.track_title));
            // Calls the listener directly with fromUser true, as a drag would; 60000 ms must
            // become the service position and show as 1:00.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
            idle();
            assertEquals(60000, service.getPosition());
            assertEquals("1:00", text(activity, R.id.time_current));

            // Paused, the play button is back and the time blinks; play resumes.
            click(activity.findViewById(R.id.pause));
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            HashSet<Integer> blinks = new HashSet<>();
            // Takes three samples half a second apart; two different visibility values among them
            // show that the time toggled at least once.
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                blinks.add(time.getVisibility());
            }
            assertEquals(2, blinks.size());
            click(activity.findViewById(R.id.play));
            assertTrue(service.isPlaying());
            // Once playing, the time stays shown.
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
    public void theTrackTheScreenIsOpenedWithPlaysOnceAndNotAgainAfterARotation() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            if (screen == Audio557392.class || screen == Audio557394.class) {
                continue; // these start the track only while the service prepares one
            }
            ActivityController<? extends Activity> controller =
                    launch(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 1));
            assertEquals(screen.getSimpleName(), array(screen, "titles")[1], text(controller.get(), R.id.track_title));
            // Stopping first means that if the recreated screen read the extra again and replayed
            // the track, the service would no longer be stopped and the last assertion would fail.
            menu(controller.get(), R.id.stop);
            controller.recreate(); // as a rotation does
            idle();
            runServices();
            assertTrue(screen.getSimpleName(), audio.get().isStopped());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndSubmenusAreRememberedOnReopening() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The service and its modes carry over from the previous screen in the loop, so both
            // are first set off from the submenus to give the buttons a known start.
            menu(activity, R.id.shuffle_mode_off);
            menu(activity, R.id.repeat_mode_off);
            click(activity.findViewById(R.id.indicator_shuffle));
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            // The repeat button steps from off to one track, with its toast, and a second press
            // goes on to all tracks.
            click(activity.findViewById(R.id.indicator_repeat));
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            click(activity.findViewById(R.id.indicator_repeat));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
            // The submenu sets one track again, and that is the mode the reopened screen must
            // remember.
            menu(activity, R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

            Activity reopened = open(screen);
            Menu options = optionsMenu(reopened);
            // Called directly so the check marks are set from the stored modes before they are
            // read.
            reopened.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(options.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
            // Playing a track from the reopened screen must hand both remembered modes to the
            // service.
            click(row(reopened, 0));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
            // Stops playback so the next screen in the loop starts with nothing playing.
            menu(reopened, R.id.stop);
        }
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheLongPressedTrackWithAWebAddress() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = array(screen, "titles");
            menu(activity, R.id.share);
            // With nothing playing, the text names the app's playlist rather than a track.
            assertEquals("Listening to Yegor Creed Songs", shared(activity));
            click(row(activity, 0));
            menu(activity, R.id.share);
            assertEquals("Listening to " + titles[0], shared(activity));
            // The last track: web tracks and streams add their address.
            int last = titles.length - 1;
            // For example, if the last track's type is stream, the text is "Listening to", its
            // title, a space and its files entry; for an asset nothing is added after the title.
            String address = array(screen, "types")[last].equals("asset") ? "" : " " + array(screen, "files")[last];
            contextItem(activity, last, R.string.audio_context_menu_share);
            assertEquals("Listening to " + titles[last] + address, shared(activity));
            menu(activity, R.id.stop);
        }
    }

    private static String shared(Activity activity) {
        // Each share starts one activity and this call consumes it, so the three shares are read
        // in the order they were made.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            String[] titles = array(screen, "titles");
            // Asset paths are the screen's simple name, a slash and the files entry; the
            // descriptor's start offset is what the key depends on.
            AssetFileDescriptor afd = app.getAssets().openFd(screen.getSimpleName() + "/" + array(screen, "files")[1]);
            DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Tags are registered only under this key, so only the app's read of this asset gets
            // them back.
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[1]);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Singer");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");

            View info = trackInfo(activity, 1);
            assertEquals(titles[1], text(info, R.id.title_text));
            assertEquals("Test Singer", text(info, R.id.artist_text));
            assertEquals("Test Album", text(info, R.id.album_text));
            // No year tag was registered and the track is not a stream, so both views stay hidden.
            assertNull(shown(info, R.id.year_text));
            assertNull(shown(info, R.id.shoutcast_text));
            // The description comes from the screen's resources, not from the tags.
            assertEquals(array(screen, "descriptions")[1], text(info, R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void setAsASoundGoesThroughBothPermissionStepsAndSetsIt() throws Exception {
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // External storage is reported as mounted for the whole loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The three sounds take turns over the screens.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int s = 0; s < SCREENS.size(); s++) {
            // Each screen starts with write-settings refused and storage denied, so both steps are
            // asked again even after an earlier screen in the loop granted them.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(SCREENS.get(s));
            // The number of rows before this screen's pick; the new row is expected at this index.
            int set = media.rows.size();
            // For example, screen index 4 gives 4 % 3 = 1, the notification sound, its type and
            // its folder.
            contextItem(activity, 0, entries[s % 3]);

            // First the write-settings screen, after the app's explanation.
            android.support.v7.app.AlertDialog ask =
                    (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            // Accepting the explanation opens the system's write-settings screen for a result.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The settings screen is opened for this app's own package.
            assertEquals("package:com.garberex.yegorcreedsongs", settings.getDataString());
            // Granted before the result is delivered, so the check the screen makes on return
            // passes.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

            // Then the storage permission; its request code tells the sound apart.
            int request = shadowOf(activity).getLastRequestedPermission().requestCode;
            // Nothing is inserted while storage is still denied.
            assertEquals(set, media.rows.size());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Delivered by hand, as the system would after the user grants it, with the request
            // code the screen used.
            activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();
            runServices();

            // The track's bytes are copied into a new media row in the sound's folder.
            assertEquals(set + 1, media.rows.size());
            assertEquals(array(SCREENS.get(s), "titles")[0], media.rows.get(set).getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(folders[s % 3], media.rows.get(set).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // The copied file must hold exactly the bytes of the track's asset.
            assertArrayEquals(app.getAssets().open(SCREENS.get(s).getSimpleName() + "/" + array(SCREENS.get(s), "files")[0])
                    .readAllBytes(), Files.readAllBytes(media.files.get(set).toPath()));
            // The assertion expects the row at index set to have id set + 1, so the first screen's
            // row is id 1 and becomes the default for that sound type.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, set + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[s % 3]));
        }
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedReloadedAndRefreshedWithItsSpinner() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            String name = screen.getSimpleName();
            // started holds entries from earlier screens in the loop, so it is cleared before each
            // open.
            started.clear();
            Activity activity = open(screen);
            // No saved playlist yet: the tracks are expanded, and the manager saves them.
            started.remove("START");
            // The load must come first and find nothing saved, and only then is the playlist
            // expanded.
            assertEquals(name, List.of("LOAD", "EXPAND"), started);
            assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
            // The manager's preferences are named after the screen, and their STATUS key must read
            // SAVED once the playlist is written.
            assertEquals(PlaylistStatus.SAVED.name(), app.getSharedPreferences(
                    "com.garberex.yegorcreedsongs." + name + ".PlaylistManager", 0).getString("STATUS", null));
            assertEquals(List.of(array(screen, "titles")), rows(activity));

            MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
            started.clear();
            // Selected directly rather than through the menu helper, so services are not drained
            // yet and the pending refresh's spinner can be seen.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            runServices();
            // A refresh only expands again; it does not load.
            assertEquals(List.of("EXPAND"), started);
            // The spinner is removed once the expansion has run.
            assertNull(refresh.getActionView());
            assertEquals(List.of(array(screen, "titles")), rows(activity));

            // Reopened, the screen loads the saved playlist instead of expanding it again.
            started.clear();
            Activity reopened = open(screen);
            assertTrue(started.contains("LOAD"));
            assertFalse(started.contains("EXPAND"));
            // The reloaded playlist shows the same rows as the one that was saved.
            assertEquals(rows(activity), rows(reopened));
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatusOrOnlyTitleAndDescription() throws Exception {
        File audioFile = File.createTempFile("stream", ".ogg");
        audioFile.deleteOnExit();
        // Any bytes will do as stream data; the server reads this file.
        Files.write(audioFile.toPath(), new byte[4000]);
        // Port 0 takes any free port, read back with getPort; the assertions below expect 64 as
        // the bitrate, 20 as the most listeners and "Night Song" as the current title.
        ShoutcastServer server = new ShoutcastServer(0, audioFile, audioFile.getParentFile(), 64, 20, "Night Song");
        server.start();
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                Activity activity = open(screen);
                // The first row whose type is stream.
                int row = List.of(array(screen, "types")).indexOf("stream");
                AudioItem stream = item(activity, row);
                assertTrue(stream.trackType.isLiveStream());
                // Points the row's own item at the local server, so the lookup asks it for its
                // status.
                stream.uri = "http://localhost:" + server.getPort() + ShoutcastServer.STREAM_PATH;
                View info = trackInfo(activity, row);
                // The title line is the stream's title, a blank line, then the server's current
                // song.
                assertEquals(stream.title + NL + NL + "Night Song", text(info, R.id.title_text));
                // The status lines, in order: online, current listeners, peak, most listeners and
                // bitrate.
                assertEquals(String.join(NL, app.getString(R.string.metadata_status_online),
                        app.getString(R.string.metadata_current_listeners, 0, 0),
                        app.getString(R.string.metadata_peak_listeners, 0),
                        app.getString(R.string.metadata_max_listeners, 20),
                        app.getString(R.string.metadata_bitrate, 64)), text(info, R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().dismiss();

                // A stream whose server does not answer gets its title and description only.
                try (ServerSocket closed = new ServerSocket(0)) {
                    // The socket is closed when this block ends, so nothing listens on this port
                    // and the lookup cannot connect.
                    stream.uri = "http://localhost:" + closed.getLocalPort() + ShoutcastServer.STREAM_PATH;
                }
                // Robolectric prepares a managed dialog only when it creates it: start from a new one.
                activity.removeDialog(2);
                info = trackInfo(activity, row);
                assertEquals(List.of(stream.title, stream.description),
                        List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
                // With no answer from the server, the status view stays hidden.
                assertNull(shown(info, R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            // Stops the server even if an assertion failed.
            server.stop();
        }
    }

    @Test
    public void aStreamWhoseStatusPageIsNotOneIsAskedOnlyOnce() throws Exception {
        // An array, because the handler lambda can only change an element of an effectively final
        // variable.
        int[] hits = {0};
        HttpServer notShoutcast = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notShoutcast.createContext("/", exchange -> {
            hits[0]++;
            // Every path answers 200 with a plain HTML page, not a status page; a length of 0
            // sends the body chunked.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Welcome</html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        notShoutcast.start();
        try {
            Activity activity = open(Audio557387.class);
            // The third row of this screen is pointed at the local server.
            item(activity, 2).uri = "http://localhost:" + notShoutcast.getAddress().getPort() + "/live";
            // Looks the track up twice, each time from a fresh info dialog.
            for (int i = 0; i < 2; i++) {
                activity.removeDialog(2);
                View info = trackInfo(activity, 2);
                // "Night Radio" is this row's title, and it is shown without any status.
                assertEquals("Night Radio", text(info, R.id.title_text));
                assertNull(shown(info, R.id.shoutcast_text));
            }
            // The server was asked once, so the second lookup did not ask it again.
            assertEquals(1, hits[0]);
        } finally {
            notShoutcast.stop(0);
        }
    }

    @Test
    public void trackInfoOfAWebTrackShowsItsTags() throws Exception {
        // The screens whose third track is on the web.
        for (Class<? extends Activity> screen : List.of(Audio557388.class, Audio557391.class)) {
            Activity activity = open(screen);
            String url = array(screen, "files")[2];
            // Web tracks are keyed by their URL, so only this address gets the artist and year.
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            View info = trackInfo(activity, 2);
            assertEquals("Singer", shown(info, R.id.artist_text));
            assertEquals("2019", shown(info, R.id.year_text));
            // No album tag was given, so that view is hidden.
            assertNull(shown(info, R.id.album_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void aTrackInfoLookupRotatedWhileRunningEndsOnTheNewScreen() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen, null);
            List<Runnable> lookups = new ArrayList<>();
            // Lookups are queued here instead of run, so the lookup is still pending when the
            // screen is recreated.
            ShadowPausedAsyncTask.overrideExecutor(lookups::add);
            contextItem(controller.get(), 0, R.string.audio_context_menu_track_info);
            // Picking track info submits exactly one background lookup.
            assertEquals(1, lookups.size());
            // Restored to inline before recreating, so any later lookup runs at once; the queued
            // one is never run.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            controller.recreate();
            // Robolectric keeps managed dialogs itself: the progress dialog is shown again here, as
            // the platform does after a recreation, before the screen has its playlist back.
            controller.get().showDialog(3);
            idle();
            runServices();
            // Once the new screen has its playlist and the services have run, the progress dialog
            // must no longer be among its managed dialogs.
            assertNull(screen.getSimpleName(), shadowOf(controller.get()).getDialogById(3));
            // Removes dialog 2 from this screen before the loop moves to the next one.
            controller.get().removeDialog(2);
        }
    }

    @Test
    public void anUnreadableAssetShowsTitleAndDescriptionAndNoTrackGivesAToast() throws Exception {
        // The screens whose track-info steps run through the helper classes.
        for (Class<? extends Activity> screen : List.of(Audio557388.class, Audio557389.class, Audio557395.class)) {
            Activity activity = open(screen);
            AudioItem track = item(activity, 0);
            // No asset has this name, so reading the track's tags fails.
            track.uri = "missing.ogg";
            View info = trackInfo(activity, 0);
            assertEquals(List.of(track.title, track.description),
                    List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
            // With no tags read, the artist view is hidden.
            assertNull(shown(info, R.id.artist_text));
            ShadowDialog.getLatestDialog().dismiss();

            // The progress dialog with no track to look up is removed with a toast.
            ShadowToast.reset();
            // Shows the progress dialog directly without picking a track first, so there is
            // nothing to look up.
            activity.showDialog(3);
            idle();
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // Storage is mounted and granted, so the refusal can only come from the track being a live
        // stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open(Audio557392.class);
        // The third row of this screen is a live stream.
        contextItem(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No entry named SetRingtoneService was recorded, so the copy was never started.
        assertFalse(started.contains("SetRingtoneService"));
    }
}
