package com.garberex.yegorcreedsongs;

import android.os.AsyncTask;

/**
 * A background fetch for the track-info dialog, kept by the screens so that cancelling the
 * progress dialog can stop it with cancel(true). Results reach the listener on the main thread
 * (onPostExecute); after cancel(true) none does.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
