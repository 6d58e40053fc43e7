/*
 * Runs one load per started intent on IntentService's single worker thread, so loads happen one at
 * a time in start order. The only output is a local broadcast inside the app process whose action
 * ends in the result. The loaded map reaches other code through AudioCacheService's registry.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map with
 * AudioCacheService and answers LOADED; FILE_NOT_FOUND when the file is missing or marked not
 * found, ERROR when it can't be read. Each answer carries MERGE_AND_DELETE as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        // Resolves the name inside the app's private files directory, the same place
        // AudioCacheSaver writes to.
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        // The mark is checked even when the file exists, so a marked file is never read.
        if (file.exists() && !AudioCacheService.isMarkedNotFound(this, filename)) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        // Passed back as received, false when the request had none, so the receiver can act on it
        // without keeping its own state.
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
