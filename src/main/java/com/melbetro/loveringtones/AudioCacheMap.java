/*
 * Keeps per-URL cache state in an access-ordered LinkedHashMap whose removeEldestEntry enforces
 * the capacity and deletes evicted files. The getters and the synchronized setters share the map's
 * monitor. obtain creates missing items on demand, so any setter can evict. writeTo and readFrom
 * turn the map into a tab-separated text file and back, and mergeFrom copies another map's items
 * in as the most recent ones.
 */
package com.melbetro.loveringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL keys mapped to CacheItems, least recently used first. Past its capacity the least recently
 * used item is dropped and, when cached, its file is deleted. The main thread writes it while the
 * loader, saver and updater read it, so every access holds its lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean isDeleted);
    }

    /**
     * With capacity 0 every put is evicted at once, because the new entry is also the eldest: size
     * 1 > 0. So EMPTY never holds an item and its setters leave no trace.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order true: get and put move a key to the end, so getItem, getItemPath,
        // isItemCached and every setter count as use, while isTracked's containsKey does not.
        // Example with capacity 2: put a, put b, get a, put c evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    File file = new File(item.path);
                    // A file that is already gone counts as deleted. Items that are not cached are
                    // dropped without a listener call.
                    boolean isDeleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), item.path, isDeleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The other map's items are the newer ones: they replace this map's items of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map's items under its lock, then inserts them under this one, so the
        // two locks are never held together and two maps merging into each other cannot deadlock.
        // The copies also keep the maps from sharing CacheItem objects.
        Map<String, CacheItem> newer = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.path = entry.getValue().path;
                item.cached = entry.getValue().cached;
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                newer.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            // putAll bypasses setItemStatus, so the status listener hears nothing of merged items.
            // The inserts may also evict this map's oldest items and their files.
            items.putAll(newer);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a new item that is not stored; a known key yields the stored
        // object, which later setters change in place.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getItemFileName(String key) {
        return AudioCacheService.baseName(getItemPath(key));
    }

    /**
     * Callers must hold the lock. A new key is inserted at once, which may evict the eldest item
     * before the caller has set any field.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Only a real change notifies.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so a listener sees the new progress along with the new status.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * The map has no Context, so its files go to the public Ringtones folder.
     */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URL's last path segment, with "-1", "-2"... before
     * the extension while that path is taken by a file or by another item.
     */
    public synchronized String allocatePath(String url) {
        // Example: .../a/tone.mp3 gives stem tone and extension .mp3, then tone-1.mp3, tone-2.mp3
        // while those are taken. A URL with no path segment uses audio. A name like .hidden has no
        // extension, because only a dot past the first character splits.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getCacheDirectory());
        String path = new File(directory, name).getAbsolutePath();
        // The URL's own item does not count as a user of the path, but an existing file still
        // does, so downloading the same URL again gets a new name while its old file remains.
        for (int n = 1; new File(path).exists() || isPathUsed(url, path); n++) {
            path = new File(directory, stem + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache file format: one line an item, "key TAB path TAB cached TAB status", least recently
     * used first.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Progress is not written, so items read back start at 0. A key or path containing a
            // tab or newline would not read back as four fields.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\n");
        }
        // The writer is flushed, not closed: the caller owns and closes the stream.
        writer.flush();
    }

    /**
     * Adds the items of a file written by writeTo. A line of another shape is an IOException.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields. So key TAB path TAB true TAB still gives
            // 4 fields and fails at valueOf, where without the limit it would give 3 and fail at
            // the count.
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Not a cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            // valueOf throws IllegalArgumentException for an unknown name; the loader and updater
            // catch it along with IOException.
            item.status = CacheItem.Status.valueOf(fields[3]);
            // Items are added to what the map holds: a duplicate key overwrites and moves to the
            // end, and lines past capacity evict earlier ones.
            items.put(fields[0], item);
        }
    }
}
