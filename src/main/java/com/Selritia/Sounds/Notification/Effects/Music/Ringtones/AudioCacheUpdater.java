/*
 * Handles one update per started intent on IntentService's worker, in start order. A registered
 * map is used in place of the file, so the in-memory map and the written file agree afterwards;
 * without one, the file is read into a fresh map. Success and failure are told only by local
 * broadcast.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: takes that file's map
 * from the registry, else reads the file, marks KEY downloaded at PATH, writes the file and answers
 * SAVED (with PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR, each with KEY. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        // The same extra name that FileDownloader copies into its answers; KEY is the uri the item
        // is tracked under in the map.
        String filename = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        Intent intent;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
            if (audioCacheMap == null) {
                // A missing file fails here with IOException, and a malformed one with
                // JSONException or IllegalArgumentException; all of these give ERROR.
                audioCacheMap = AudioCacheMap.readFrom(file);
            }
            // Only the name from baseName is stored; getPath later rebuilds the full path by
            // joining it to the map's directory.
            audioCacheMap.setFileName(key, AudioCacheService.baseName(path));
            audioCacheMap.setDownloaded(key, true);
            // Status is set last because setStatus is the step that calls the status listener,
            // which then already sees the file name and the downloaded flag in place.
            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            audioCacheMap.writeTo(file);
            intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", request.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
            // Passed on as received; null when the request had none.
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory("android.intent.category.DEFAULT");
        // KEY goes out with both outcomes, but PATH and the autoplay extras only with SAVED.
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
