/*
 * Deletes the given paths on a background thread and passes a single all-deleted flag to a
 * listener on the main thread.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // A non-short-circuit &= keeps deleting after a failure; any false, including a
            // missing file, makes the result false, and no paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the listener may touch views.
        listener.onResult(deleted);
    }
}
