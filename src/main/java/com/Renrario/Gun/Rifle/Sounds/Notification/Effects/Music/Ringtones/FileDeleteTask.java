/*
 * Deletes a batch of paths on a background thread and reports one combined result to the callback
 * on the main thread. A path that does not exist counts as deleted; only an existing file that
 * fails to delete makes the result false.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The callback gets true when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            final File file = new File(path);
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback the result is dropped; the deletions still happen.
        if (this.callback != null) {
            this.callback.onComplete(result);
        }
    }
}
