/*
 * Saves a registered cache map to the app's private files on IntentService's worker thread, one
 * request at a time. Only a map AudioCacheService currently holds under the name is written; any
 * other name answers ERROR without touching the file. AudioCacheUpdater reuses startForeground
 * with its own notification id.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files, and answers SAVED or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.alvaza.laguaurelhermansyahoffline.donate.extra.";
    private static final String BROADCAST = "com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once on API 26
     * and up; the notification is on AudioCacheService's channel.
     */
    static void startForeground(Service service, int id) {
        // Below API 26 nothing is shown and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once in onCreate, before any request is handled, so foregrounding never waits
        // behind a queued write.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // getFileStreamPath names the same private file AudioCacheLoader reads, so a later
                // load finds exactly this write.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
