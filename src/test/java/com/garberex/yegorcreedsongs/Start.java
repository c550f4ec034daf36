/*
 * Drives the app the way a user would under Robolectric and saves what the screen shows. start
 * makes every MediaPlayer track last a minute and routes AudioService bindings to one instance. It
 * then launches the manifest's launcher activity and, if the system properties ask for it, taps a
 * row to open a screen and a row on that screen. Finally it renders the decor view to a PNG and
 * prints the title and visible texts. Each launch and tap ends with runStartedServices, which
 * drains Robolectric's record of started services and runs each one at once on a single cached
 * instance per class, idling the main looper after every service.
 */
package com.garberex.yegorcreedsongs;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric, its host here (see README): the LAUNCHER activity of the
 * manifest, then, with -Dscreen=N, the launcher's row N, and with -Drow=N that screen's row N.
 * Runs the services the app started, saves the window as target/screen.png and prints the
 * screen's title and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The app's services, one instance of each, as the system keeps them. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so every start gets a distinct id starting at 1.
     */
    private static int startId;

    @Test
    public void start() throws Exception {
        // Robolectric's MediaPlayer plays every track for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screens bind AudioService: they get the binder of its one instance.
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from the same cached controller that runStartedServices later starts,
        // so bound screens and started commands reach one AudioService object.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(new Intent(app, AudioService.class)));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is used; a manifest with no launcher activity makes get(0) throw
        // IndexOutOfBoundsException.
        String launcher = launchers.get(0).activityInfo.name;
        // setClassName makes the intent explicit, which launch needs because it reads the class
        // name from getComponent.
        Activity activity = launch(main.setClassName(RuntimeEnvironment.getApplication(), launcher));

        if (System.getProperty("screen") != null) {
            activity = tap(activity, Integer.parseInt(System.getProperty("screen")));
            // A tap that opens another screen only records the intent, so it is launched here; if
            // the tap started nothing, the current activity stays.
            Intent next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            }
        }
        // The row is tapped on whichever activity is current: the opened screen, or the launcher
        // when no screen property was given.
        if (System.getProperty("row") != null) {
            activity = tap(activity, Integer.parseInt(System.getProperty("row")));
        }
        runStartedServices();

        View window = activity.getWindow().getDecorView();
        // The activity was set up and made visible, so the decor view has been laid out; NATIVE
        // graphics mode on the class makes draw paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if the target folder does not
        // exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        printTexts(window);
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; an implicit one has no component and fails
        // here with a NullPointerException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible before returning it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        return activity;
    }

    /** Taps row N of the first list on the screen (a ListView or a RecyclerView). */
    private static Activity tap(Activity activity, int row) {
        // When the screen has no list, findList returns null, neither branch runs, and the tap
        // does nothing.
        View list = findList(activity.getWindow().getDecorView());
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            // There is no clicked view and the id is the row number, so a listener that reads the
            // view gets null.
            adapterView.performItemClick(null, row, row);
        } else if (list instanceof ViewGroup) {
            ((ViewGroup) list).getChildAt(row).performClick();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        return activity;
    }

    private static View findList(View view) {
        // Matching on the class-name suffix catches any RecyclerView class without importing one;
        // the search is depth-first and the first match wins.
        if (view instanceof AdapterView || view.getClass().getName().endsWith("RecyclerView")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The running instance of a service, created on first use. */
    private static ServiceController<? extends Service> service(Class<? extends Service> type) {
        // A new service is only created, not started, so binding in start does not count as a
        // start.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Robolectric only records started services: run each of them as the system would. */
    private static void runStartedServices() {
        Intent intent;
        // Services started while one is being handled join the same record, so the loop also runs
        // them before returning.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    // Its worker thread would race the screenshot: the intent is handled here.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service(type).get(), intent);
                } else {
                    service(type).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                // A missing class or a missing onHandleIntent stops the run with an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            // Idling after each service lets its broadcasts and posted work finish before the next
            // service runs.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all of its children, even children that are set
        // VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; hints are not printed because only getText is read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
