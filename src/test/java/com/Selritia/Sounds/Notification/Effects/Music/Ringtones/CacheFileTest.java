/*
 * Tests saving and loading of cache map files through SAVE_CACHE, LOAD_CACHE and the
 * AudioCacheLoader service, counting the SAVED, LOADED and ERROR broadcasts. Maps are kept by
 * filename through AudioCacheService's static getCache and registerCache. Registering null under a
 * name forgets that map, so the next use must read the file from disk. Files are read back with
 * AudioCacheMap.readFrom from the app's files folder.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import static com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private static final String U1 = "http://127.0.0.1/one.mp3";
    private static final String U2 = "http://127.0.0.1/two.mp3";
    private final AudioCacheHost host = new AudioCacheHost();

    /** Saves the current map as filename, and forgets it, as a later run of the app would. */
    private void saveAndForget(String filename) {
        this.host.start("SAVE_CACHE", "FILENAME", filename);
        AudioCacheService.registerCache(filename, null);
    }

    private AudioCacheMap read(String filename) throws Exception {
        return AudioCacheMap.readFrom(this.host.app.getFileStreamPath(filename));
    }

    @Test
    public void savesTheCurrentOrNamedFileAndOnlyIfChangedWhenAsked() throws Exception {
        this.host.select("six.json");
        this.host.bound.setStatus(U1, CacheItem.Status.READY);
        this.host.start("SAVE_CACHE");
        // Nothing changed since the first save, so this conditional save writes nothing and sends
        // no SAVED broadcast.
        this.host.start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        List<Intent> saved = this.host.broadcasts("SAVED");
        assertEquals(1, saved.size());
        assertEquals("six.json", extra(saved.get(0), "FILENAME"));
        assertTrue(read("six.json").contains(U1));

        this.host.bound.setStatus(U2, CacheItem.Status.READY);
        this.host.start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        this.host.start("SAVE_CACHE", "FILENAME", "six-copy.json");
        // The count reaches three: the first save, the conditional save that now sees U2, and the
        // copy saved under the new name.
        assertEquals(3, this.host.broadcasts("SAVED").size());
        assertTrue(read("six.json").contains(U2));
        assertTrue(read("six-copy.json").contains(U2));
    }

    @Test
    public void loadsTheCurrentFileMergedAndOnlyRegistersAnother() {
        this.host.select("seven.json");
        // seven.json does not exist yet, so selecting it sends one ERROR. It still becomes the
        // file that the later plain saves and loads use.
        assertEquals(1, this.host.broadcasts("ERROR").size());
        this.host.bound.setStatus(U1, CacheItem.Status.READY);
        this.host.start("SAVE_CACHE");
        this.host.bound.setStatus(U1, CacheItem.Status.ERROR);
        this.host.bound.setStatus(U2, CacheItem.Status.READY);
        // Loading the current file merges it into memory. U1 goes back to its saved READY status,
        // while U2, which the file lacks, stays tracked.
        this.host.start("LOAD_CACHE");
        assertEquals("seven.json", extra(this.host.broadcasts("LOADED").get(0), "FILENAME"));
        assertEquals(CacheItem.Status.READY, this.host.bound.getItem(U1).status);
        assertTrue(this.host.bound.isTracked(U2));

        saveAndForget("seven-other.json");
        // Loading a file other than the current one only registers it as a separate map holding
        // U2; the LOADED count stays at one.
        this.host.start("LOAD_CACHE", "FILENAME", "seven-other.json");
        assertEquals(1, this.host.broadcasts("LOADED").size());
        assertNotSame(AudioCacheService.getCache("seven.json"), AudioCacheService.getCache("seven-other.json"));
        assertTrue(AudioCacheService.getCache("seven-other.json").contains(U2));
        this.host.select("seven-other.json");
        // Once seven-other.json is selected, the same load applies to the current cache and does
        // broadcast LOADED.
        this.host.start("LOAD_CACHE");
        assertEquals(2, this.host.broadcasts("LOADED").size());
    }

    @Test
    public void selectingAnUnregisteredFileLoadsIt() {
        this.host.bound.setStatus(U1, CacheItem.Status.READY);
        saveAndForget("eight.json");
        // eight.json was forgotten, so selecting it reads it from disk, broadcasts LOADED and
        // makes its registered map the current cache.
        this.host.select("eight.json");
        assertEquals("eight.json", extra(this.host.broadcasts("LOADED").get(0), "FILENAME"));
        assertSame(AudioCacheService.getCache("eight.json"), this.host.service.currentCache);
        assertTrue(this.host.bound.isTracked(U1));
    }

    @Test
    public void mergesAnotherFileIntoTheCurrentOneAndDeletesIt() {
        this.host.bound.setStatus(U2, CacheItem.Status.READY);
        saveAndForget("nine-other.json");
        this.host.select("nine.json");
        this.host.bound.setStatus(U1, CacheItem.Status.READY);
        // The loader, started by class name, merges nine-other.json into the current nine.json map
        // and deletes the file. Its LOADED broadcast names the merged file, not the current one.
        this.host.start("AudioCacheLoader", "FILENAME", "nine-other.json", "MERGE_AND_DELETE", true);
        assertEquals("nine-other.json", extra(this.host.broadcasts("LOADED").get(0), "FILENAME"));
        assertTrue(this.host.bound.isTracked(U1));
        assertTrue(this.host.bound.isTracked(U2));
        assertSame(AudioCacheService.getCache("nine.json"), this.host.service.currentCache);
        assertFalse(this.host.app.getFileStreamPath("nine-other.json").exists());

        int errors = this.host.broadcasts("ERROR").size();
        // With its file deleted, loading nine-other.json again produces exactly one more ERROR.
        this.host.start("LOAD_CACHE", "FILENAME", "nine-other.json");
        assertEquals(errors + 1, this.host.broadcasts("ERROR").size());
    }
}
