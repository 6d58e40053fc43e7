/*
 * Saves one map per started intent on IntentService's single worker, so saves run one after
 * another in start order. It reads only AudioCacheService's registry, never the file on disk. It
 * shares its foreground notification with AudioCacheUpdater.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to that file in the app's files folder and answers SAVED,
 * or ERROR when there is no such map or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheSaver and AudioCacheUpdater use the same id, so the two post one notification
     * between them instead of two.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * An ongoing notification on the audio_cache channel with no timestamp, its title taken from a
     * string resource.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // startForeground comes before any work, because Android stops a service started with
        // startForegroundService if it does not call this soon.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (audioCacheMap != null) {
            try {
                audioCacheMap.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
