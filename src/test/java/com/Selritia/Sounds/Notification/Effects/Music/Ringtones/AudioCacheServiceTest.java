/*
 * Checks AudioCacheService's start, bound calls, SET_ITEM action and destroy under Robolectric.
 * Each test gets a fresh AudioCacheHost as a field. Tests drive the service either by starting it
 * with an action and extras or by calling the bound object directly. They call settle before
 * asserting on listener calls, recorded broadcasts or saved files.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import static com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String U1 = "http://127.0.0.1/one.mp3";
    private final AudioCacheHost host = new AudioCacheHost();

    /**
     * Counts the local broadcast receivers whose class is declared inside AudioCacheService. It
     * reads LocalBroadcastManager's private mReceivers map by reflection, so receivers registered
     * by other classes are left out of the count.
     */
    private int serviceReceivers() {
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(this.host.app), "mReceivers");
        int count = 0;
        for (Object receiver : receivers.keySet()) {
            count += receiver.getClass().getEnclosingClass() == AudioCacheService.class ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startMakesTheChannelAndRegistersTheFourReceivers() {
        this.host.start("START");
        NotificationManager manager = (NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName());
        assertEquals(4, serviceReceivers());
    }

    @Test
    public void boundCallerQueriesAndUpdatesItemsAndHearsStatusChanges() {
        List<String> heard = new ArrayList<>();
        this.host.bound.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        this.host.bound.setStatus(U1, CacheItem.Status.QUEUED);
        this.host.bound.setItemStatusProgress(U1, 40, CacheItem.Status.DOWNLOADING);
        this.host.bound.setItemSize(U1, 1000);
        this.host.bound.setItemPinned(U1, true);
        this.host.settle();

        // Only setStatus and setItemStatusProgress reach the listener; the size and pinned updates
        // add no entry, so exactly two arrive, in call order.
        assertEquals(Arrays.asList(U1 + " QUEUED", U1 + " DOWNLOADING"), heard);
        List<Intent> changes = this.host.broadcasts("STATUS_CHANGE");
        // Each of the two status changes also goes out as a STATUS_CHANGE broadcast, and the
        // second one carries the DOWNLOADING state.
        assertEquals(2, changes.size());
        assertEquals(U1, extra(changes.get(1), "FILE"));
        assertEquals("DOWNLOADING", extra(changes.get(1), "STATUS"));
        CacheItem item = this.host.bound.getItem(U1);
        assertEquals(40, item.progress);
        assertEquals(1000, item.size);
        assertTrue(this.host.bound.isTracked(U1));
        assertTrue(this.host.bound.isCached(U1));
        assertFalse(this.host.bound.isTracked("http://127.0.0.1/other.mp3"));
        // The cache directory is the AudioCache folder under external storage, given as a path
        // string.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), this.host.bound.getCacheDirectory());
    }

    @Test
    public void setItemActionSetsTheNamedStatus() {
        // SET_ITEM with FROM_URI and the STATUS name ERROR creates the item with that status and
        // sends exactly one STATUS_CHANGE naming it.
        this.host.start("SET_ITEM", "FROM_URI", U1, "STATUS", "ERROR");
        assertEquals(CacheItem.Status.ERROR, this.host.bound.getItem(U1).status);
        List<Intent> changes = this.host.broadcasts("STATUS_CHANGE");
        assertEquals(1, changes.size());
        assertEquals("ERROR", extra(changes.get(0), "STATUS"));
        assertEquals(U1, extra(changes.get(0), "FILE"));
    }

    @Test
    public void stopUnregistersTheReceiversAndSavesUnsavedChanges() throws Exception {
        this.host.select("stop.json");
        this.host.bound.setStatus(U1, CacheItem.Status.READY);
        // Destroying the controller is the only step here; no SAVE_CACHE is started. Afterwards no
        // service receivers remain, and stop.json on disk holds the READY item.
        this.host.controller.destroy();
        this.host.settle();
        assertEquals(0, serviceReceivers());
        assertTrue(AudioCacheMap.readFrom(this.host.app.getFileStreamPath("stop.json")).contains(U1));
    }
}
