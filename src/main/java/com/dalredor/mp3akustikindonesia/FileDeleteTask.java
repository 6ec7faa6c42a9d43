package com.dalredor.mp3akustikindonesia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback on the main thread whether all were
 * deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteTaskCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteTaskCallback callback;

    FileDeleteTask(DeleteTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than && so every path is still tried after one fails; with no paths
            // the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, and is skipped if the task was cancelled.
        callback.onDeleteFinished(deleted);
    }
}
