/*
 * AudioCacheMap.setState calls such a listener only on an actual change, and outside the map's
 * lock.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import com.alvaza.laguaurelhermansyahoffline.donate.CacheItem.CacheState;

/**
 * What a cache holder offers beside its map: a listener for every state change of its items.
 */
public interface CacheCallback {
    interface StatusListener {
        void onStatusChanged(String key, CacheState state);
    }

    void setStatusListener(StatusListener listener);
}
