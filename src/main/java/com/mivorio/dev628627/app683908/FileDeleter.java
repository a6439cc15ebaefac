/*
 * Deletes every given path in a background AsyncTask and hands one combined boolean to the
 * callback on the main thread.
 */
package com.mivorio.dev628627.app683908;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and tells the callback whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure: for paths a and b with a
            // missing, b is still deleted and the result is false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
