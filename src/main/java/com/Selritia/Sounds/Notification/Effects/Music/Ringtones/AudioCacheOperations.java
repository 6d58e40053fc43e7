/*
 * Declares what a bound caller may ask of the cache. AudioCacheService implements it and hands
 * itself out through ServiceBinder from onBind, so these are direct in-process method calls.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The operations AudioCacheService offers a bound caller.
 */
public interface AudioCacheOperations {
    /**
     * AudioCacheMap calls this from setStatus and setProgress while that map's lock is held.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean isTracked(String uri);

    CacheItem getItem(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getFileName(String uri);

    boolean isCached(String uri);

    boolean requestDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setItemPinned(String uri, boolean downloaded);

    void setItemSize(String uri, int size);

    void setItemStatusProgress(String uri, int progress, CacheItem.Status status);

    void setStatusListener(AudioCacheStatusListener listener);
}
