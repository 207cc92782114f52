/*
 * A mutable record shared by reference: AudioCacheMap returns the same instance it stores, so
 * writes to these fields change the map's entry. A new item starts READY with empty paths.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

/**
 * One cached URL: where its file lands, the temporary path of its download, whether the file is
 * loaded, and its state and progress.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public String tempPath = "";
    public boolean loaded;
    public CacheState state = CacheState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
