/*
 * An AsyncTask pairs the blocking delete with a main-thread callback.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFinished(boolean wasDeleted);
    }

    /**
     * Called once, on the main thread.
     */
    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false for a missing file or a folder
        // that still holds files.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        callback.onFinished(wasDeleted);
    }
}
