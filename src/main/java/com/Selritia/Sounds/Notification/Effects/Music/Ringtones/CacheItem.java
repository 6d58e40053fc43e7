/*
 * A plain mutable record with no locking of its own. AudioCacheMap changes it under the map's
 * lock, but getItem hands out this live object. Its strings start empty, not null.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One audio item of an AudioCacheMap: where it comes from, the file it is kept in and how far its
 * download has got.
 */
public class CacheItem {
    public enum Status {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public String uri = "";
    public String fileName = "";
    public int size;
    public int progress;
    public Status status = Status.READY;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
