/*
 * Keeps per-uri download records in an access-ordered LinkedHashMap, so each lookup or setter
 * moves its item to the end and the front is always the next item to go. Setters create items on
 * first use through item(); item() and merge are the only inserts, and so the only places an
 * eviction can happen. Status changes are pushed to statusListener, and all public access is
 * synchronized on the map. writeTo and readFrom keep the items in their current order, so a
 * reloaded map has the same recency order.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The items of one cache file, by uri, least recently used first. Past maxSize items the least
 * recently used one is dropped, and its downloaded file deleted. Also reads and writes cache files:
 * a JSON array of the items.
 */
public class AudioCacheMap {
    /**
     * Told only about evicted items that were downloaded, with the path tried and whether no file
     * remains there; other items go without a call.
     */
    public interface CacheEvictionListener {
        void onEvicted(String uri, String path, boolean deleted);
    }

    /**
     * With maxSize 0, any item added is dropped at once: item() inserts it, a size of 1 exceeds 0,
     * and the new item is itself the eldest, so setters on EMPTY change an object the map no
     * longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Pattern EXTENSION = Pattern.compile("(\\.[A-Za-z0-9]{1,5})(?:[?#][^/]*)?$");

    public AudioCacheOperations.AudioCacheStatusListener statusListener;
    public CacheEvictionListener evictionListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheEvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order: every get moves an item to the end, so the first one is the least recently
        // used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insert of a new key; since inserts come one
                // at a time, removing the single eldest entry keeps the size at maxSize.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // The file is deleted synchronously on the inserting thread, before the entry
                // leaves the map.
                if (item.downloaded) {
                    String path = pathOf(item);
                    boolean deleted = FileDeleteTask.delete(path);
                    if (AudioCacheMap.this.evictionListener != null) {
                        AudioCacheMap.this.evictionListener.onEvicted(item.uri, path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            this.items.put(uri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        // Returns an empty string, not null, for an untracked uri or an item that has no file name
        // yet.
        return item == null || item.fileName.length() == 0 ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    private void tellStatus(String uri, CacheItem.Status status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * containsKey does not count as a use, so this check leaves the order alone, while getItem,
     * isCached, getPath and getFileName all move the item to the end.
     */
    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        return this.items.get(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.downloaded;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized String getPath(String uri) {
        return pathOf(this.items.get(uri));
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** The SHA-1 of the uri in hex, so distinct uris get distinct names, and the uri's extension. */
    public String createFileName(String uri) {
        Matcher matcher = EXTENSION.matcher(uri);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            // %040x keeps leading zeros, so the hash part is always 40 hex digits; the extension
            // follows unchanged, with its case kept.
            return String.format("%040x", new BigInteger(1, digest)) + (matcher.find() ? matcher.group(1) : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // The listener runs after the field is set and while this map's lock is held.
        tellStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.Status status) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.status = status;
        tellStatus(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    /** Takes in the items of other that this map lacks. */
    public synchronized void merge(AudioCacheMap other) {
        ArrayList<CacheItem> others;
        synchronized (other) {
            // other's lock is held just for the copy, so iterating its items cannot race with its
            // own setters.
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others) {
            // Items this map already has keep their values and place. Taken items are the same
            // objects as in other; they are appended in other's recency order, and each insert can
            // evict as usual.
            if (!this.items.containsKey(item.uri)) {
                this.items.put(item.uri, item);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : this.items.values()) {
            array.put(new JSONObject().put("uri", item.uri).put("fileName", item.fileName).put("size", item.size)
                    .put("progress", item.progress).put("status", item.status.name()).put("downloaded", item.downloaded));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        // Items are inserted in file order, which restores their recency. With no listener, items
        // beyond the default size are evicted as they are read, oldest first, by the same rule as
        // any insert.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A missing key or a wrong type throws JSONException, and an unknown status name
            // throws IllegalArgumentException; in either case no map is returned.
            CacheItem item = map.item(object.getString("uri"));
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
            item.progress = object.getInt("progress");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
        }
        return map;
    }
}
