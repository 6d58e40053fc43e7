/*
 * Keeps an in-memory map of cached audio items for the current cache file and drives the services
 * that download, load, save and update entries in it. Requests come in through onStartCommand or
 * the public AudioCacheOperations methods. Downloads go to FileDownloader, loads to
 * AudioCacheLoader and saves to AudioCacheSaver, and each replies with local broadcasts caught by
 * the four inner receivers. Those receivers update currentCache, the pending-download set and the
 * savingFilename, loadingFilename and queuedFilename fields, then re-send AudioCache.broadcast.*
 * intents to the rest of the app. A static name-to-map registry lets maps be swapped in by
 * selectCache or mergeAndDelete, and the service stays in the foreground while activeDownloadCount
 * is above zero.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Static registry shared by every instance, created lazily by registerCache and keyed by cache
     * file name; it stays null until the first registration, which getCache allows for.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Set in onCreate; every broadcast the service sends and every receiver it registers goes
     * through this manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional listener set through setStatusListener; cacheStatusListener calls it after its own
     * bookkeeping on each status change.
     */
    private AudioCacheOperations.AudioCacheStatusListener externalStatusListener;
    /**
     * Name the saver was last started for, or empty when no save is outstanding; startSaver
     * refuses a second save of the same name while it is set, and the saver receiver only reacts
     * to replies carrying this name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, or empty; loadCache skips a request for the same name, and the
     * loader receiver only forwards cancel and error replies that match it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts foreground starts not yet matched: each call to download adds one through
     * showForegroundNotification, and each finished, cancelled or failed pending download takes
     * one away, clamped at zero.
     */
    private int activeDownloadCount;
    /**
     * Both times come from System.currentTimeMillis; hasUnsavedChanges compares them to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs with a download in flight; kept null rather than empty, so a null set means nothing is
     * pending.
     */
    private Set<String> pendingDownloads;
    /**
     * File name that currentCache belongs to; selectCache sets it, and downloads stamp it into
     * their requests so replies can be matched to it.
     */
    String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts loadCache for this name once the running save ends
     * in any way.
     */
    private String queuedFilename = "";
    /**
     * Created in the constructor and attached to every map the service adopts; it turns an
     * eviction into a DELETED broadcast, or an ERROR broadcast when the file could not be deleted.
     */
    private AudioCacheMap.CacheEvictionListener evictionListener;
    /**
     * Map that all item reads and writes act on; replaced by selectCache and mergeAndDelete, and
     * set to null in onDestroy.
     */
    AudioCacheMap currentCache;
    /**
     * Stamps lastChangeTime, sends a STATUS_CHANGE broadcast and calls the external listener;
     * attached to each adopted map so edits mark the cache as unsaved.
     */
    private AudioCacheOperations.AudioCacheStatusListener cacheStatusListener;

    /**
     * Handles replies from AudioCacheLoader, telling a merge request (MERGE_AND_DELETE set) apart
     * from a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A missing or empty name makes a LOADED reply do nothing at all.
                if (filename != null && filename.length() > 0) {
                    // Merge request: mergeAndDelete adopts the loaded map under the current file
                    // name and removes the loaded file; loadingFilename is left untouched on this
                    // path.
                    if (intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    }
                    // If no map is registered under this name, selectCache registers an empty one
                    // and calls loadCache, which is skipped because loadingFilename still equals
                    // the name; that is why loadingFilename is cleared only afterwards. With merge
                    // true, the previous currentCache is passed to merge on the loaded map.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                        return;
                    }
                    // Another file's map is only registered, but its load is over.
                    if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                    return;
                }
                return;
            }
            // Only a cancel for the load in flight is forwarded as an AudioCache CANCELLED
            // broadcast.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            }
            // For a merge request the name is recorded in preferences, so isMarkedNotFound later
            // returns true for it; for the running load a generic error is broadcast instead.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                    return;
                } else {
                    return;
                }
            }
            // Errors of merge requests are dropped; only an error for the running load is
            // forwarded and clears loadingFilename.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (!intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. All three outcomes clear savingFilename and start any
     * queued load, but only SAVED sets lastSaveTime, so after a cancel or error hasUnsavedChanges
     * stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // loadCache clears queuedFilename itself only when it actually starts;
                    // clearing it here as well drops the queued name even when loadCache skipped
                    // it because that name was already loading.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which receives downloads that belong to another
     * cache file through updateOtherCache; the KEY extra holds the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // A missing or empty key makes every action here do nothing.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    if (intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        // PendingIntent.send throws CanceledException when the intent was
                        // cancelled; it is ignored, so the bookkeeping below still runs.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending key owns one foreground start, so it is removed from the set and
                    // the counter is lowered, with the same steps as untrackDownload and
                    // finishDownload done inline.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that was never tracked still gets a DOWNLOADED broadcast, but the
                    // counter is left alone because no foreground start belongs to it.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    return;
                }
                return;
            }
            // Cancel and error replies only matter for tracked keys; each one releases its
            // foreground start, and the last one triggers a save if needed and removes the
            // notification.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from FileDownloader. An event is applied to currentCache when its
     * AUDIO_CACHE_FILENAME equals currentFilename or when currentCache already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // Events for another cache file are only handled when the current map also holds the item
            boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // Marks the item as downloading and adds it to the pending set; the set ignores a
            // second add of the same URI.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    String path = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.trackDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    broadcast.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            // Completion: the current map is updated when it owns or holds the item, and an event
            // stamped with another file name is also passed to AudioCacheUpdater, even when the
            // current map held it too.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.currentCache.contains(uri)) {
                        String path = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(uri, true);
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before untrackDownload, which would make isPending false; an event
                        // for the current file counts as pending even if its URI was never
                        // tracked.
                        boolean wasPending = forCurrentCache || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.untrackDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        AudioCacheService.this.updateOtherCache(cacheFilename, uri, path, intent);
                    }
                }
                return;
            }
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    String name = path != null ? AudioCacheService.baseName(path) : "";
                    // The shared builder keeps title, icon and flags, so only the text and bar
                    // change; for example, 500000 of 2000000 bytes gives a determinate bar a
                    // quarter full. Posting under the id used by startForeground replaces the
                    // foreground notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Marks the item cancelled and, when it counts as pending, releases its foreground
            // start.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (forCurrentCache || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.untrackDownload(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            // A message from the downloader goes out in the FILE extra of the ERROR broadcast;
            // without one, broadcastError sends an empty FILE.
            if ("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (forCurrentCache || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.untrackDownload(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; an empty name, or no preferences object, gives
     * false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        SharedPreferences sharedPreferences;
        if (filename.length() <= 0 || (sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null) {
            return false;
        }
        return sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Called for merge requests whose file was not found and by mergeAndDelete once a file has
     * been merged away; null or empty names are ignored, and apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The key is "notfound_" plus the file name, the same key isMarkedNotFound reads.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Value passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'; "a/b/c.mp3"
     * gives "c.mp3", "x\y.ogg" gives "y.ogg", "song.mp3" is returned unchanged and null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Each call raises the counter by one and must be matched by a later finishDownload, or the
     * notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so later progress updates only change text and bar; the "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created on first use, so an idle service holds no set at all.
     */
    private void trackDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Sets the field back to null when the last URI leaves, keeping the empty state as null.
     */
    private void untrackDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero so an extra call cannot drive the counter negative; when the last download
     * ends, unsaved changes are saved and stopForeground(true) also removes the notification.
     */
    private void finishDownload() {
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    // Hands a finished download that belongs to another cache file over to the updater service
    private void updateOtherCache(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty. The source extras are copied first so autoplay data
        // reaches the updater, and the three explicit puts then replace any copies of those keys.
        // ContextCompat.startForegroundService uses startForegroundService on Android O and later
        // and startService before that.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, or while nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(filename);
    }

    /**
     * A null map removes the entry instead of storing it, since ConcurrentHashMap does not accept
     * null values; empty names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (audioCacheMap != null) {
            cachesByName.put(filename, audioCacheMap);
        } else {
            cachesByName.remove(filename);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, carrying both the item and a readable message.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast here carries the DEFAULT category, so a receiver's filter must list that
     * category as well or the intent will not match it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, the same form the SET_ITEM action reads back with
     * valueOf.
     */
    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is already cached and its file exists, in place of a
     * download.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, so bound clients call it
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * The getters below fall back to false, an empty item or "" while currentCache is null, as
     * after onDestroy.
     */
    public final boolean isTracked(String uri) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.contains(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String uri) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.getFileName(uri);
        }
        return "";
    }

    public final boolean isCached(String uri) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Null URIs and an absent set both count as not pending.
     */
    final boolean isPending(String uri) {
        return uri != null && this.pendingDownloads != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Setters below do nothing while currentCache is null; a status change made through the map
     * reaches cacheStatusListener.
     */
    public final void setStatus(String uri, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(uri, status);
        }
    }

    /**
     * Forwards the flag to setDownloaded on the current map.
     */
    public final void setItemPinned(String uri, boolean downloaded) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setItemSize(String uri, int size) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            audioCacheMap.setSize(uri, size);
        }
    }

    public final void setStatusListener(AudioCacheOperations.AudioCacheStatusListener listener) {
        this.externalStatusListener = listener;
    }

    public final void setItemStatusProgress(String uri, int progress, CacheItem.Status status) {
        AudioCacheMap audioCacheMap = this.currentCache;
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(uri, progress, status);
        }
    }

    /**
     * A URI already pending returns true at once with no change. Otherwise the counter rises
     * first, and every early exit calls finishDownload again: no map or empty URI gives false; an
     * existing cached file sets READY, broadcasts ALREADY_IN_CACHE and gives true; no connection
     * gives false. Only a sent request leaves the counter raised, until a receiver ends that
     * download.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Each return before the request is sent counts the foreground start down again.
        if (this.currentCache == null || uri == null || uri.length() <= 0) {
            finishDownload();
            return false;
        }
        // With overwrite false, a map entry alone is not enough; the file must also still exist,
        // or the download goes ahead.
        if (!overwrite && this.currentCache.isCached(uri)) {
            String cachedPath = this.currentCache.getPath(uri);
            if (new File(cachedPath).exists()) {
                this.currentCache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyCached(uri, cachedPath);
                finishDownload();
                return true;
            }
        }
        if (!ConnectivityChecker.isAvailable()) {
            finishDownload();
            return false;
        }
        // The status is set to QUEUED first; FileDownloader's DOWNLOADING reply moves it on later.
        this.currentCache.setStatus(uri, CacheItem.Status.QUEUED);
        // The directory is created before the request so the downloader can write into it; the
        // result of mkdirs is not checked.
        new File(this.currentCache.getDirectory()).mkdirs();
        // The file name is assigned before getPath is read for TO_PATH, so the path sent includes
        // it.
        this.currentCache.setFileName(uri, this.currentCache.createFileName(uri));
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.currentCache.getPath(uri));
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // Replies carry this name back, letting FileDownloaderReceiver tell whether they belong to
        // the current file after a switch.
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Local broadcasts are delivered later on the main thread, so the URI is in the pending
        // set before any reply to this request is handled.
        trackDownload(uri);
        return true;
    }

    /**
     * Acts only when a map exists, the URI is non-empty, a connection is available and the item is
     * cached; it then returns true even if the path is empty and nothing is done. An existing file
     * is deleted by FileDeleteTask, and a missing file just has its flags reset at once.
     */
    public final boolean deleteCached(final String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isAvailable() && this.currentCache.isCached(uri)) {
            final String path = this.currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is kept here, as the service may be destroyed before the delete ends.
                    final AudioCacheMap cache = this.currentCache;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            // On success the item is marked not downloaded but READY and DELETED
                            // is broadcast; on failure an error naming the path is sent instead.
                            if (deleted) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    this.currentCache.setDownloaded(uri, false);
                    this.currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The map is created here, so the service has one before onCreate; its status listener is
     * attached only in onCreate.
     */
    public AudioCacheService() {
        this.evictionListener = new AudioCacheMap.CacheEvictionListener() {
            @Override
            public void onEvicted(String uri, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.evictionListener);
        this.cacheStatusListener = new AudioCacheOperations.AudioCacheStatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(uri, status);
                if (AudioCacheService.this.externalStatusListener != null) {
                    AudioCacheService.this.externalStatusListener.onStatusChanged(uri, status);
                }
            }
        };
    }

    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four receivers. Each receiver is registered only while its field
     * is null, so a second call adds no duplicates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder. VISIBILITY_SECRET
            // hides the notification on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        AudioCacheMap audioCacheMap = this.currentCache;
        // The EMPTY placeholder is replaced as well as null, so edits never go into the shared
        // placeholder.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.evictionListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // The name fields are reset together with registering their receivers, so no reply is
            // taken as matching an old save or load.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action returns START_NOT_STICKY after its work.
        String action = intent.getAction();
        if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // With START_NOT_STICKY, the system does not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; if both are empty,
            // saveCache and loadCache do nothing.
            if ((filename == null || filename.length() == 0) && (filename = this.currentFilename) == null) {
                filename = "";
            }
            // With ONLY_IF_CHANGED set, the save runs only when the last change is newer than the
            // last save; without it, it always runs.
            if (!intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (filename = this.currentFilename) == null) {
                filename = "";
            }
            loadCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // The STATUS extra must be an exact Status constant name, since Enum.valueOf throws
            // for any other value.
            setStatus(intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), CacheItem.Status.valueOf(intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS")));
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                // Forwards OVERWRITE, AUTOPLAY and the optional autoplay PendingIntent from the
                // intent to download.
                download(intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (action.equals("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
                return START_NOT_STICKY;
            } else {
                // Unknown actions are ignored.
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Pass-through only; removing the task does not stop downloads here.
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply arrives mid-teardown; saveIfModified runs before
        // currentCache is cleared because the save needs the map, and the map is left in the
        // registry.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfModified();
        AudioCacheMap audioCacheMap = this.currentCache;
        // The listeners are detached because the map can outlive the service in the registry and
        // must not call back into it.
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.evictionListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    /**
     * Example with current file "a" and loaded file "b": b's map gets this service's listeners,
     * has a's map merged into it, becomes currentCache and is registered under "a"; file "b" is
     * then deleted, marked not found and removed from the registry. It returns false for an empty
     * name, a name equal to currentFilename or no registered map.
     */
    final boolean mergeAndDelete(String filename) {
        AudioCacheMap audioCacheMap;
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename) || (audioCacheMap = getCache(filename)) == null) {
            return false;
        }
        audioCacheMap.evictionListener = this.evictionListener;
        audioCacheMap.statusListener = this.cacheStatusListener;
        if (audioCacheMap != this.currentCache && this.currentCache != null) {
            audioCacheMap.merge(this.currentCache);
        }
        this.currentCache = audioCacheMap;
        registerCache(this.currentFilename, audioCacheMap);
        File fileStreamPath = getFileStreamPath(filename);
        String absolutePath = fileStreamPath.getAbsolutePath();
        if (fileStreamPath.exists()) {
            // The delete result is ignored; the not-found flag and the registry change below do
            // not wait for it.
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteResult(boolean deleted) {
                }
            }).execute(absolutePath);
        }
        markNotFound(this, filename);
        registerCache(filename, null);
        return true;
    }

    /**
     * A registered map is adopted, optionally after merging the previous one into it; with no
     * registered map a fresh one is registered and a load is requested. currentFilename changes in
     * both cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCache(filename);
        if (audioCacheMap == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.evictionListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            registerCache(filename, this.currentCache);
            loadCache(filename);
        } else {
            audioCacheMap.evictionListener = this.evictionListener;
            audioCacheMap.statusListener = this.cacheStatusListener;
            if (merge) {
                AudioCacheMap previousCache = this.currentCache;
                if (!(previousCache == null || audioCacheMap == previousCache)) {
                    audioCacheMap.merge(previousCache);
                }
            }
            this.currentCache = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * loadingFilename is set before the service starts, so a repeated request for the same file is
     * ignored until its reply clears the name.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Always saves currentCache, registering it under the given name in startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, this.currentCache);
    }

    /**
     * The map is registered under the name before the saver starts, so getCache returns it for
     * that name; a save of the name already being saved is skipped.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (!(filename == null || filename.length() <= 0 || audioCacheMap == null || filename.equals(this.savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCacheMap);
            intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: a change at 1000 and a save at 900 gives true; equal times, including both still 0
     * at start, give false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Called when the last download ends and from onDestroy; it does nothing when nothing changed
     * since the last successful save.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    @Override
    public void onLowMemory() {
        // Pass-through only; no cached data is released here.
        super.onLowMemory();
    }
}
