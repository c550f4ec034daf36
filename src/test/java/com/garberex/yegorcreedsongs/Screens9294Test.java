package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen jobs on Audio557392 and Audio557394, driven through the screens with the app's services. */
@RunWith(RobolectricTestRunner.class)
public class Screens9294Test {

    /** The screens whose jobs run here. */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio557392.class, Audio557394.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private int startId;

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
