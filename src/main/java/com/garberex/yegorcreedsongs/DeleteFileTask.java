/*
 * Runs a single file deletion on a background thread and hands the outcome to a callback on the
 * main thread.
 */
package com.garberex.yegorcreedsongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports on the main thread whether it is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean success);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent counts as deleted: delete() fails, but exists() is then
        // false, so the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
