package com.garberex.yegorcreedsongs;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging base application, which can't be had here: a plain
 * Application, so AndromoApplication runs without a push service.
 */
public class AirBopApplication extends Application {
}
