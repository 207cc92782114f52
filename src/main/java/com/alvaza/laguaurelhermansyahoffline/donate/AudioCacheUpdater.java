/*
 * Records a finished download in the map of the cache file the download was started for, which
 * need not be the current one. If AudioCacheService holds that map, it is changed in place, so its
 * users see the new state at once. Otherwise the map is read from the file, changed, written back
 * and not registered. Runs in the foreground under notification id 2, one request at a time.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.laguaurelhermansyahoffline.donate.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download in the cache file it belongs to. KEY becomes loaded and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * the file is written, and SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR answers.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Prepared as ERROR and switched to SAVED only after the write succeeds. Any failure along
        // the way, including a missing file, therefore answers ERROR.
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.read(file, AudioCacheService.cacheSize());
            }
            map.setLoaded(key, true);
            // getItem returns the live item because setLoaded has just created it, so the path
            // sticks. State is set afterwards so a listener sees the final path.
            map.getItem(key).filePath = path;
            map.setState(key, CacheState.DOWNLOADED);
            map.write(file);
            broadcast.setAction(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
