/*
 * The static delete is shared: AudioCacheMap calls it directly on eviction, while a task instance
 * runs it for each path on AsyncTask's background thread and hands the combined result to
 * onPostExecute.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells its listener, on the main thread, whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    /** Deletes path; true when the file is gone afterwards, whether or not it was there. */
    static boolean delete(String path) {
        File file = new File(path);
        // A directory with entries cannot be deleted and still exists, so it gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= runs delete every time, so later paths are still tried after a failure; with no
            // paths at all, the result is true.
            deleted &= delete(path);
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.listener.onDeleteResult(deleted);
    }
}
