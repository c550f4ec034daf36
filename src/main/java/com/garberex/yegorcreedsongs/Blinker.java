/*
 * Repeats a task on the main thread's Handler every 500 ms while it runs. The tick runs the task
 * and then posts itself again. stop() removes the queued tick. The first run comes one interval
 * after start(), not right away. start() and stop() can be called again to resume and pause.
 */
package com.garberex.yegorcreedsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task runs before the next tick is posted, so a slow task pushes every later tick
            // back.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts ticking; a blinker that is already running keeps its one schedule. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // Clearing the flag lets a later start() schedule a new tick.
        running = false;
        handler.removeCallbacks(tick);
    }
}
