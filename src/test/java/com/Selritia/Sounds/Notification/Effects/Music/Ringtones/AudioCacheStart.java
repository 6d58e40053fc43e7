/*
 * Drives the service from a text script and prints what each step causes. Each step is split into
 * words. A capitalised step becomes a host start with alternating key and value extras. A
 * lowercase step becomes one or more reflective calls on the service object, followed by settle.
 * After every step, report prints only the notifications, broadcasts and autoplay intents recorded
 * since the previous step, using three counters as cursors into the host's growing lists.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: runs AudioCacheService under Robolectric and hands it the steps of the
 * system property "steps", separated by ';'. A step in capitals starts a service: an AudioCache
 * action (START, DOWNLOAD, DELETE, SET_ITEM, SAVE_CACHE, LOAD_CACHE) or a helper service by class
 * name, with NAME=value extras. A step in small letters is a call on the bound service (setStatus,
 * getItem, isCached, download, deleteCached, selectCache, ...) with its arguments, or several joined
 * by '&' that run before anything they start; "stop", alone or joined, destroys the service. Prints
 * every answer, and at the end the files in the cache and files folders.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    private AudioCacheHost host;
    /**
     * Counts of broadcasts, notifications and autoplay intents already printed; report advances
     * each one up to its list's size, so nothing prints twice.
     */
    private int seenBroadcasts;
    private int seenNotifications;
    private int seenAutoplays;

    @Test
    public void run() throws Exception {
        this.host = new AudioCacheHost();
        this.host.bound.setStatusListener((uri, status) -> System.out.println("  status listener: " + uri + " " + status));
        // Without the property, the run is a single START step.
        for (String step : System.getProperty("steps", "START").split(";")) {
            String[] words = step.trim().split("\\s+");
            // A blank step, such as the one after a trailing ';', splits into one empty word and
            // is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (Character.isUpperCase(words[0].charAt(0))) {
                List<Object> extras = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    // Splits at the first '=' only, so a value may contain '='. A word with no '='
                    // leaves pair with one element, and pair[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] pair = words[i].split("=", 2);
                    // Only the exact strings true and false become Boolean extras; everything
                    // else, numbers included, stays a String. For example, AUTOPLAY=true adds
                    // AUTOPLAY and Boolean.TRUE, while SIZE=10 adds SIZE and "10".
                    boolean flag = pair[1].equals("true") || pair[1].equals("false");
                    extras.add(pair[0]);
                    extras.add(flag ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
                }
                // The URI for the autoplay intent is the value after the FROM_URI key. Without
                // FROM_URI, indexOf gives -1, so extras.get(0), the first key, is used as the URI.
                if (step.contains("AUTOPLAY=true")) {
                    extras.add("AUTOPLAY_INTENT");
                    extras.add(this.host.autoplayIntent((String) extras.get(extras.indexOf("FROM_URI") + 1)));
                }
                this.host.start(words[0], extras.toArray());
            } else {
                // Parts joined by '&' run one after another, and settle runs once after all of
                // them rather than between them.
                for (String part : step.split("&")) {
                    if (part.trim().equals("stop")) {
                        this.host.controller.destroy();
                    } else {
                        call(part.trim().split("\\s+"));
                    }
                }
                this.host.settle();
            }
            report();
        }
        System.out.println("files in the cache folder:");
        list(new File(Environment.getExternalStorageDirectory(), "AudioCache"));
        System.out.println("files in the app's files folder:");
        list(this.host.app.getFilesDir());
    }

    /**
     * Uses the first declared method whose name matches and whose parameter count equals
     * words.length - 1. Overloads are told apart only by that count, and getDeclaredMethods has no
     * fixed order, so either of two same-count overloads may be chosen.
     */
    private void call(String[] words) throws Exception {
        for (Method method : AudioCacheService.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                args[i] = types[i] == boolean.class ? Boolean.valueOf(word)
                        : types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == CacheItem.Status.class ? CacheItem.Status.valueOf(word)
                        : types[i] == String.class ? word : null;
            }
            // Lets private and package-private methods be called as well.
            method.setAccessible(true);
            Object result = method.invoke(this.host.service, args);
            // A CacheItem result is printed field by field instead of through its toString.
            if (result instanceof CacheItem) {
                CacheItem item = (CacheItem) result;
                result = "uri=" + item.uri + " fileName=" + item.fileName + " size=" + item.size + " progress=" + item.progress
                        + " status=" + item.status + " downloaded=" + item.downloaded;
            }
            // Void methods print "done"; other methods print their result, even when it is null.
            System.out.println("  " + words[0] + " -> " + (method.getReturnType() == void.class ? "done" : result));
            return;
        }
        System.out.println("  no such call: " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    private void report() {
        for (; this.seenNotifications < this.host.notifications.size(); this.seenNotifications++) {
            Notification notification = this.host.notifications.get(this.seenNotifications);
            Bundle extras = notification.extras;
            // getInt returns 0 for progress values that a notification does not carry.
            System.out.println("  notification: " + extras.get(Notification.EXTRA_TITLE) + " / " + extras.get(Notification.EXTRA_TEXT)
                    + " progress " + extras.getInt(Notification.EXTRA_PROGRESS) + " of " + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        for (; this.seenBroadcasts < this.host.broadcasts.size(); this.seenBroadcasts++) {
            Intent intent = this.host.broadcasts.get(this.seenBroadcasts);
            // Removes the host's PREFIX from the action and PREFIX plus "extra." from each key, so
            // the line shows short names such as DOWNLOADED and TO_PATH.
            StringBuilder line = new StringBuilder("  broadcast " + intent.getAction().replace(AudioCacheHost.PREFIX, ""));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.replace(AudioCacheHost.PREFIX + "extra.", "")).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (; this.seenAutoplays < this.host.autoplayed.size(); this.seenAutoplays++) {
            System.out.println("  autoplay intent sent for " + AudioCacheHost.extra(this.host.autoplayed.get(this.seenAutoplays), "FROM_URI"));
        }
    }

    private static void list(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing folder, and that case prints nothing.
        for (File file : files != null ? files : new File[0]) {
            System.out.println("  " + file.getName() + " (" + file.length() + " bytes)");
        }
    }
}
