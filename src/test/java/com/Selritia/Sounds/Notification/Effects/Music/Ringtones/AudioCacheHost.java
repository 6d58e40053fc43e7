/*
 * Tests drive the cache through start, select and settle, then read the recorded lists. Nothing
 * runs on its own: started services, AsyncTasks on a paused executor and main-looper messages are
 * held until settle runs them, again and again, until none are left. AudioCacheService is a single
 * instance created once and reused for every start aimed at it, so its state carries over between
 * steps. Every other service is built, run and destroyed per start.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part, under Robolectric: creates and binds AudioCacheService, starts each service that
 * is started (startService, startForegroundService, a PendingIntent) as Android would, runs the
 * AsyncTasks and delivers the broadcasts. Records every AudioCache broadcast, the download
 * notification at each PROGRESS, and the autoplay intents sent.
 */
class AudioCacheHost {
    /**
     * The package name with a trailing dot; every action and extra name here is built on it.
     */
    static final String PREFIX = "com.Selritia.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Suffixes of the AudioCache.broadcast actions that get recorded.
     */
    static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTasks, such as FileDeleteTask, until settle runs them.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Intent> autoplayed = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final AudioCacheOperations bound;
    /**
     * Counts across all services, so each onStartCommand gets a new id, as on a device.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    AudioCacheHost() {
        // Set before the service is created, so any task it schedules lands on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(this.tasks);
        // One app process has one LocalBroadcastManager; each test is a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
        // onBind is called directly rather than through bindService, and the binder yields the
        // created service itself.
        this.bound = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent(this.app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // The broadcasts carry the DEFAULT category, and an intent matches only when all its
        // categories are in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Registered after the service's receivers, so a PROGRESS reaches this one after the
        // service has updated its notification.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) AudioCacheHost.this.app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A snapshot of the download notification as posted at that moment, null if
                    // none is shown; the PROGRESS intents themselves are not kept.
                    AudioCacheHost.this.notifications.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
                } else {
                    AudioCacheHost.this.broadcasts.add(intent);
                }
            }
        }, filter);
        // Autoplay intents arrive as ordinary broadcasts sent by a PendingIntent, not through
        // LocalBroadcastManager, so this receiver is registered on the app.
        this.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheHost.this.autoplayed.add(intent);
            }
        }, new IntentFilter(PREFIX + "AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The intent an app's player would hand in as AUTOPLAY_INTENT. */
    PendingIntent autoplayIntent(String uri) {
        Intent intent = new Intent(PREFIX + "AUTOPLAY").setPackage(this.app.getPackageName()).putExtra(PREFIX + "extra.FROM_URI", uri);
        // All uris share request code 0, action and package, so they are one PendingIntent:
        // FLAG_UPDATE_CURRENT makes each call replace its extras, and the last uri asked for
        // applies to every earlier handle too.
        return PendingIntent.getBroadcast(this.app, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Starts a service of the package with extras given as NAME, value pairs, and lets all settle. */
    void start(String service, Object... extras) {
        Intent intent = new Intent();
        try {
            // A name that is a class of the package is started as that service; any other name
            // becomes an AudioCache.action for AudioCacheService.
            intent.setClass(this.app, Class.forName(PREFIX + service));
        } catch (ClassNotFoundException e) {
            intent.setClass(this.app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + service);
        }
        // Extras go in pairs, and a lone trailing name is ignored. Values other than Boolean or
        // PendingIntent become strings, so ("SIZE", 5) gives "5" and null gives "null".
        for (int i = 0; i + 1 < extras.length; i += 2) {
            String name = PREFIX + "extra." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                intent.putExtra(name, (Boolean) value);
            } else if (value instanceof PendingIntent) {
                intent.putExtra(name, (PendingIntent) value);
            } else {
                intent.putExtra(name, String.valueOf(value));
            }
        }
        // Under Robolectric, startService only records the intent; settle is what runs it.
        this.app.startService(intent);
        settle();
    }

    /** The in-package bound call selectCache(filename, false), then lets all settle. */
    void select(String filename) {
        this.service.selectCache(filename, false);
        settle();
    }

    /** Runs what is pending until nothing is left: started services, AsyncTasks, the main looper. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass may queue more work for the other kinds, so the loop repeats until a pass
            // runs no task and starts no service.
            busy = this.tasks.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                busy = true;
                run(intent);
            }
        }
        // The next step comes a little later, as it would on a device: on Android's clock, and on
        // the real one that the service reads for its change and save times.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (type == AudioCacheService.class) {
            this.service.onStartCommand(intent, 0, ++this.startId);
            return;
        }
        ServiceController<? extends Service> helper = Robolectric.buildService(type, intent).create().startCommand(0, ++this.startId);
        if (helper.get() instanceof IntentService) {
            // The worker looper is read from IntentService's private field; idling it runs
            // onHandleIntent before the service is destroyed, just as Android destroys an
            // IntentService once its work is done.
            Looper looper = ReflectionHelpers.getField(helper.get(), "mServiceLooper");
            shadowOf(looper).idle();
        }
        helper.destroy();
    }

    /** The recorded AudioCache broadcasts of one kind, e.g. "DOWNLOADED". */
    List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    static String extra(Intent intent, String name) {
        // Returns null when the extra is missing or is not a string.
        return intent.getStringExtra(PREFIX + "extra." + name);
    }
}
