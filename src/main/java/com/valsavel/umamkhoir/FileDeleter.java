/*
 * Deletes files on a worker thread and reports one combined result to the callback on the main
 * thread.
 */
package com.valsavel.umamkhoir;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file paths off the main thread and tells the callback, on the main thread,
 * whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // A path that does not exist also makes delete return false. The loop keeps going
            // after a failure, so later paths are still tried. With no paths at all the result is
            // true.
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
