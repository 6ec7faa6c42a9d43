/*
 * Keeps per-uri cache records in an access-ordered LinkedHashMap, so each get or put moves an
 * entry to the end and the eldest entry is the least recently used. Adding a key past maxItems
 * evicts that eldest entry, deletes its file and reports it to the delete callback. Accessors lock
 * on the map, and setStatus notifies the status callback outside the lock. write and read keep
 * entries in iteration order, so a map read back keeps its usage order.
 */
package com.dalredor.mp3akustikindonesia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, by uri, least recently used first. Past maxItems the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /** Suffix of the file a download is written to before it is complete. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * With maxItems 0, every inserted item is at once the eldest and is evicted, so setters
     * applied to EMPTY change a detached item and EMPTY keeps no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxItems;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with maxItems 2 holding a then b, adding c makes the size 3, so a is
            // removed and its file deleted. A file already gone counts as deleted, so deleted is
            // false only when delete fails.
            if (size() <= maxItems) {
                return false;
            }
            String path = eldest.getValue().path;
            File file = new File(path);
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDelete(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    volatile DeleteCallback deleteCallback;
    volatile CacheCallbacks.StatusCallback statusCallback;

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Get-or-create: a missing uri gets a fresh item, and adding it may evict the least recently
     * used one. Callers here hold the lock or work on a map not yet shared.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Unlike get, containsKey does not count as a use, so checking does not change which item is
     * evicted next.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets a new detached default item, so callers never see null and the lookup
        // adds nothing to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        // The volatile field is read once, so a callback cleared by another thread between the
        // check and the call is never invoked as null. The callback runs after the lock is
        // released, and only when the status actually changed.
        CacheCallbacks.StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    /** The folder of the downloaded files: under the app's cache folder, java.io.tmpdir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** The file under getDirectory() that the download of a uri is kept in. */
    public String generatePath(String uri) {
        // This is a name-based UUID of the uri's UTF-8 bytes, so the same uri always maps to the
        // same file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getPath();
    }

    public String getTempPath(String uri) {
        String path = getPath(uri);
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    /** Takes in the items of another map that this one does not hold. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The copy is taken under the other map's lock only and then merged under this map's
            // lock, so the two locks are never held together.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Entries are added in the other map's order, least recently used first, and
                // become this map's most recent. If the total passes maxItems, this map's own
                // oldest entries are evicted and their files deleted. Status is copied directly,
                // so no status callback fires.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem source = entry.getValue();
                    CacheItem item = item(entry.getKey());
                    item.path = source.path;
                    item.size = source.size;
                    item.downloaded = source.downloaded;
                    item.status = source.status;
                }
            }
        }
    }

    /** Writes the items to a file, least recently used first. */
    public synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
            JSONObject json = new JSONObject().put("maxItems", maxItems).put("items", array);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + file, e);
        }
    }

    /** Reads a map written by write; FileNotFoundException when the file does not exist. */
    public static AudioCacheMap read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // maxItems is set before the items are added, so a file listing more items than
            // maxItems evicts its first entries while reading and deletes their files.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxItems"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.path = entry.getString("path");
                item.size = entry.getInt("size");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }
}
