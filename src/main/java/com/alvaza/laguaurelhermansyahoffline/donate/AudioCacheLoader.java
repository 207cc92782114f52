/*
 * Loads a saved cache map on IntentService's worker thread, one request at a time, and answers
 * through a LocalBroadcastManager broadcast with CATEGORY_DEFAULT. The map is read from the app's
 * private files and sized by AudioCacheService.cacheSize. The loader only passes the
 * MERGE_AND_DELETE flag along; it merges and deletes nothing itself.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME in the app's files, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Starts as ERROR so that every path that misses the assignment below still answers.
        // FileNotFoundException is caught first because it is also an IOException.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.cacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The flag is echoed unchanged, defaulting to false, so the receiver of LOADED decides
        // whether to merge and delete.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
