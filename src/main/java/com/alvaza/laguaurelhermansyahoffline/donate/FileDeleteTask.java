/*
 * Deletes on AsyncTask's background thread and passes one combined result to the callback on the
 * main thread.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean allDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path already missing counts as deleted. The &= keeps the loop going after a
            // failure, so every path is still tried.
            allDeleted &= file.delete() || !file.exists();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        if (callback != null) {
            callback.onDeleteResult(allDeleted);
        }
    }
}
