/*
 * Runs file deletions on AsyncTask's background thread and reports the combined result once, on
 * the main thread, through the callback given at construction.
 */
package com.nornevo.seasound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; success means every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteTaskCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteTaskCallback callback;

    public FileDeleteTask(FileDeleteTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already gone counts as success, and the loop goes on after a
            // failure, so every path is tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground returns.
        callback.onComplete(success);
    }
}
