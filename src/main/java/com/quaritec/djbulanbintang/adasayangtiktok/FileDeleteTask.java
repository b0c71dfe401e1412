/*
 * Deletes each path on a worker thread and passes one combined result to the callback on the main
 * thread.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {

        void onDeleteComplete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= is not short-circuit, so every path is tried even after a failed delete. A
            // single failure makes the result false, and an empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleteComplete(deleted);
    }
}
