/*
 * Keeps, for one cache file, the state of each URL as a least-recently-used set. Recency is
 * refreshed by every get or put: getItem, isCached, getFilePath, getTempPath and every setter move
 * an entry; hasItem uses containsKey, which does not. All item access is synchronized on the map
 * instance. getItem hands out the stored CacheItem itself, so callers change entries in place.
 * File names come from pathOf, which hashes the URL with SHA-1.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.net.Uri;
import android.os.Environment;

import com.alvaza.laguaurelhermansyahoffline.donate.CacheCallback.StatusListener;
import com.alvaza.laguaurelhermansyahoffline.donate.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of one cache file, by URL. It keeps at most size items: past that the least
 * recently used one goes, its file is deleted and removalListener is told. Each state change is
 * reported to statusListener. The map is read and written as JSON by read and write.
 */
public class AudioCacheMap {
    public interface ItemRemovalListener {
        void onItemRemoved(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile ItemRemovalListener removalListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, ItemRemovalListener removalListener) {
        this.size = size;
        this.removalListener = removalListener;
        // The true selects access order, so iteration runs from least to most recently used.
        // removeEldestEntry is consulted after each put that adds a new key.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With size 3, adding a fourth URL makes size() 4, so the eldest entry goes; at 3
                // or fewer nothing does.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                // A file already missing counts as deleted. A non-empty folder at that path
                // reports false, but the entry is still dropped because true is returned.
                boolean deleted = file.delete() || !file.exists();
                ItemRemovalListener listener = AudioCacheMap.this.removalListener;
                if (listener != null) {
                    // Runs inside the put, so inside the lock of whichever synchronized method
                    // inserted; the listener gets the evicted key and path.
                    listener.onItemRemoved(eldest.getKey(), eldest.getValue().filePath, deleted);
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // For an unknown URL this is a detached default item that is never stored. A known URL
        // gives the live item, and writes to it change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.loaded;
    }

    /**
     * The item's file path, or for an unknown URL the path derived from it in getCacheDir().
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filePath : pathOf(url);
    }

    public String createTempPath(String url) {
        // Not synchronized because no item is read; this is the same .part suffix FileDownloader
        // writes beside TO_PATH.
        return pathOf(url) + ".part";
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.tempPath : "";
    }

    /**
     * These setters go through item(), so setting any field on an unknown URL adds it and may
     * evict the least recently used item.
     */
    public synchronized void setTempPath(String url, String tempPath) {
        item(url).tempPath = tempPath;
    }

    public synchronized void setLoaded(String url, boolean loaded) {
        item(url).loaded = loaded;
    }

    public void setState(String url, CacheState state) {
        boolean changed;
        // The compare and set happen under the lock and the listener call happens outside it.
        // Setting DOWNLOADING twice therefore reports once.
        synchronized (this) {
            CacheItem item = item(url);
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local so a concurrent change between the null test and the call can't
        // fail.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgress(String url, int progress, CacheState state) {
        setProgress(url, progress);
        setState(url, state);
    }

    /**
     * The app's own folder in external storage, where the downloaded files land.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * Folds the other map's items into this one; where both hold a URL, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map is copied under its own lock and inserted under this one's, so the two
            // locks are never held together and two maps merging into each other can't deadlock.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put counts as a use and may evict, so only the last size entries of the
                // other map survive. The CacheItem objects are shared, not copied.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the item when missing, with its file path derived from the URL.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.filePath = pathOf(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * A name that stays the same for one URL: the hash of the URL, then its last path segment.
     */
    private String pathOf(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                // Forty hex digits from SHA-1's twenty bytes, so two URLs with the same last
                // segment still get different files.
                hash.append(String.format("%02x", b));
            }
            // Anything but letters, digits, underscore, dot or dash becomes an underscore: "my
            // song.mp3" becomes "my_song.mp3".
            return new File(getCacheDir(), hash + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "")).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a map written by write; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(File file, int size) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
        }
        // Items go through the same eviction as any put, so a file holding more items than size
        // keeps only its last size entries.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray list = new JSONObject(data.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = json.getString("filePath");
                item.tempPath = json.optString("tempPath");
                item.loaded = json.getBoolean("loaded");
                // valueOf throws IllegalArgumentException for an unknown name. That is why it is
                // caught with JSONException and rethrown as IOException naming the file.
                item.state = CacheState.valueOf(json.getString("state"));
                item.progress = json.optInt("progress");
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Writes the items, least recently used first, so that a read keeps their order.
     */
    public void write(File file) throws IOException {
        JSONArray list = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    list.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                            .put("tempPath", item.tempPath).put("loaded", item.loaded)
                            .put("state", item.state.name()).put("progress", item.progress));
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
