/*
 * Checks AudioCacheMap's recency eviction, the deletion result passed to the listener, and merge.
 * The map is capped at two items, and its listener records each eviction as the uri and the
 * deleted flag.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> evicted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> this.evicted.add(uri + " " + deleted));

    /**
     * Gives the uri its hashed file name, marks it downloaded and creates an empty file at its
     * path, so eviction has a real file to delete.
     */
    private File download(String uri) throws Exception {
        this.map.setFileName(uri, this.map.createFileName(uri));
        this.map.setDownloaded(uri, true);
        File file = new File(this.map.getPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        File a = download("http://h/a.mp3");
        File b = download("http://h/b.mp3");
        this.map.getItem("http://h/a.mp3");
        // getItem made a the most recent, so adding c as a third item evicts b and deletes its
        // file.
        this.map.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertFalse(this.map.contains("http://h/b.mp3"));
        // d pushes a out, with its file; e pushes c out, which has no file, silently.
        this.map.setStatus("http://h/d.mp3", CacheItem.Status.QUEUED);
        this.map.setStatus("http://h/e.mp3", CacheItem.Status.QUEUED);
        assertFalse(a.exists());
        assertEquals(List.of("http://h/b.mp3 true", "http://h/a.mp3 true"), this.evicted);
    }

    @Test
    public void evictionTellsWhenTheFileCannotBeDeleted() throws Exception {
        File a = download("http://h/a.mp3");
        a.delete();
        // a's path becomes a directory with an entry, which File.delete cannot remove, so the
        // listener reports false.
        new File(a, "inside").mkdirs();
        download("http://h/b.mp3");
        // c is the third item and a is the least recently used, so a goes.
        download("http://h/c.mp3");
        assertEquals(List.of("http://h/a.mp3 false"), this.evicted);
    }

    @Test
    public void mergeTakesOnlyTheItemsItLacks() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://h/a.mp3", CacheItem.Status.ERROR);
        other.setStatus("http://h/b.mp3", CacheItem.Status.DOWNLOADED);
        this.map.setStatus("http://h/a.mp3", CacheItem.Status.READY);
        this.map.merge(other);
        assertEquals(CacheItem.Status.READY, this.map.getItem("http://h/a.mp3").status);
        // Taken items are the very same objects as in other, not copies.
        assertSame(other.getItem("http://h/b.mp3"), this.map.getItem("http://h/b.mp3"));
    }
}
