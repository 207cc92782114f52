/*
 * An Android service that keeps an in-memory map of cached audio files and tracks their download
 * state. It hands the actual work to other services by starting them with intents: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDeleteTask. Four local-broadcast
 * receivers take their results, update the map and fields such as pendingUrls, activeDownloads,
 * loadingFileName and savingFileName, then send AudioCache.* broadcasts of their own. A static
 * registry keyed by file name shares maps between this service and the workers. Receivers are
 * registered in onCreate, so commands and worker broadcasts depend on onCreate having run first.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheMap.ItemRemovalListener;
import com.alvaza.laguaurelhermansyahoffline.donate.CacheCallback.StatusListener;
import com.alvaza.laguaurelhermansyahoffline.donate.CacheItem.CacheState;
import com.alvaza.laguaurelhermansyahoffline.donate.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Number of downloads started through showForegroundNotification that have not yet finished,
     * been cancelled or failed. Each end path lowers it by one and clamps it at zero. The end path
     * that brings it to zero saves changed state and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Static registry of maps by cache file name, shared by every instance and created lazily in
     * registerCache. It is a ConcurrentHashMap, so calls from other threads do not corrupt it, but
     * it rejects null keys and values, which registerCache filters out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the live map belongs to. It defaults to "" so that startSaver and
     * saveIfChanged do nothing until selectCache sets a name.
     */
    String currentCacheKey = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalStatusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name the loader is currently working on. Loader broadcasts for any other name are ignored,
     * and startLoader refuses to start the same name twice.
     */
    private String loadingFileName;
    /**
     * Together with lastSaveTime, forms a dirty flag: hasUnsavedChanges is true when the last
     * change is later than the last completed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Load request held back while a save runs. When the saver reports saved, cancelled or failed,
     * a non-empty value is passed to startLoader and then cleared.
     */
    private String pendingLoadName = "";
    /**
     * URLs with a download in flight for this service. It is null rather than empty when nothing
     * is pending, so every removal site sets it back to null once the set empties.
     */
    private Set<String> pendingUrls;
    /**
     * Name the saver is currently writing. Saver broadcasts for other names are ignored, and
     * startSaver will not start a second save of the same name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Turns AudioCacheMap removal results into broadcasts: DELETED with the key and path on
     * success, or ERROR with a formatted "unable to delete" message on failure.
     */
    class ItemRemovalHandler implements ItemRemovalListener {
        @Override
        public final void onItemRemoved(String key, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    }

    /**
     * Installed as the status listener of whichever map is live. Every state change marks the
     * cache dirty, sends a local STATUS_CHANGE broadcast and forwards the change to the listener
     * set through setStatusListener.
     */
    class StatusChangeHandler implements StatusListener {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            // Bumping the change time makes hasUnsavedChanges true, so the next saveIfChanged
            // writes the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must map it back with
            // CacheState.valueOf.
            intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.STATUS", status.name());
            intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILE", key);
            // localBroadcastManager is assigned in onCreate, so a map may only report changes
            // after the service has been created.
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }
        }
    }

    // The result of deleting a merged cache file is ignored.
    class MergedFileDeleteHandler implements DeleteCallback {
        @Override
        public final void onDeleteResult(boolean success) {
        }
    }

    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE folds another cache file
     * into the live map. A plain load is accepted only when it matches loadingFileName, so results
     * of superseded loads are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads do not touch loadingFileName; broadcastLoaded is sent only if
                    // mergeCache actually adopted the loaded map.
                    if (intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                        // With merge set to true, entries already in the live map are folded into
                        // the freshly loaded one before it becomes current.
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so a later startLoader for the same name is no longer
                        // treated as a duplicate.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                // A merge source that does not exist is recorded as not found and no error is
                // broadcast; only a plain load of the expected name reports an error.
                if (intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                // Errors from merge loads are silently dropped.
                if (!intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFileName. Saved, cancelled and failed
     * outcomes all clear savingFileName and then start any pending load. Only a successful save
     * updates lastSaveTime and re-broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Recording the save time clears the dirty flag, unless a status change
                    // arrives later.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFileName = "";
                    // The load is started only after savingFileName is cleared, so a pending load
                    // never runs while this service still considers a save in progress.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which are downloads recorded into a cache file other than
     * the live one. A key this service counted as pending is removed and ends one active download.
     * SAVED also broadcasts DOWNLOADED whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.PATH");
                    // A PendingIntent that was cancelled meanwhile is ignored, so autoplay is
                    // best-effort.
                    if (intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys in pendingUrls change activeDownloads, so a result for a download
                    // this service never counted cannot push the counter down.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Reaching zero means the last counted download has ended: changed state
                        // is saved and the foreground notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the live map when it belongs to
     * the current cache file, or when the live map already has that URL. For example, a download
     * started under cache "A" that reports after the user switched to "B" is still applied if "B"
     * contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUDIO_CACHE_FILENAME");
            // Both a null name and a name different from currentCacheKey count as another cache
            // file.
            boolean isCurrentCache = cacheName != null && cacheName.equals(AudioCacheService.this.currentCacheKey);
            // This is a separate if, not part of the else-if chain below, but only one action can
            // match, so at most one branch runs.
            if ("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(url))) {
                    String path = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(url, CacheState.DOWNLOADING);
                    // Marks the URL pending, so the later DOWNLOADED, CANCELLED or ERROR event
                    // lowers activeDownloads.
                    AudioCacheService.this.addPendingUrl(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean wasPending;
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH");
                        // The item is flagged as loaded before its state becomes DOWNLOADED, so a
                        // status listener reacting to DOWNLOADED sees the loaded flag already set.
                        AudioCacheService.this.cache.setLoaded(url, true);
                        AudioCacheService.this.cache.setState(url, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URL is removed from pendingUrls, or
                        // isPending would always be false here and the counter would never drop.
                        wasPending = isCurrentCache || AudioCacheService.this.isPending(url);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Both branches can run: a URL present in the live map but downloaded for
                    // another cache file updates the live map and is also forwarded.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH");
                        if (cacheName != null && cacheName.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT along, so AudioCacheUpdater can send autoplay
                                // after recording the file.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.KEY", url);
                            updaterIntent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(url))) {
                    // Missing byte counts default to 0. NotificationCompat treats max 0 as no
                    // progress bar, and both values are cast to int for setProgress.
                    long progress = intent.getLongExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TOTAL_BYTES", 0L);
                    String filename = "";
                    String path = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH");
                    if (path != null) {
                        // For example, a TO_PATH of "/files/audio/song.mp3" is shown as
                        // "song.mp3".
                        filename = AudioCacheService.fileNameOf(path);
                    }
                    // Re-posting under the same id as the foreground notification updates that
                    // notification in place instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.createNotificationBuilder().setContentText(filename).setProgress((int) max, (int) progress, false).build());
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(url))) {
                    AudioCacheService.this.cache.setState(url, CacheState.CANCELLED);
                    // A cancelled download is counted down only if it was current-cache or
                    // pending, which mirrors the DOWNLOADED branch.
                    if (isCurrentCache || AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(url))) {
                    AudioCacheService.this.cache.setState(url, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.ERROR_MESSAGE");
                    // Without a message, a generic ERROR with an empty FILE extra is sent; with
                    // one, the URL and message are included.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastError(url, errorMessage);
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set lazily, because removal sites null it when it empties. ArraySet ignores
     * duplicates, so adding a URL twice leaves one entry.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * The counter is raised on every call, even when startForeground only replaces an already
     * shown notification. Each download therefore needs exactly one matching end event.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last '/'; only when there is none does it look for '\'. For
     * example, "a/b\c.mp3" gives "b\c.mp3", "d\e.mp3" gives "e.mp3", and "f.mp3" is returned
     * whole. A null path gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        return p >= 0 ? path.substring(p + 1) : path;
    }

    LocalBroadcastManager localBroadcastManager;
    /**
     * Field initializers run in text order, so the removal handler must be declared before cache,
     * which receives it in its constructor.
     */
    private ItemRemovalListener itemRemovalListener = new ItemRemovalHandler();
    /**
     * This map is built before onCreate and before statusListener exists; onCreate attaches the
     * status listener afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheSize(), this.itemRemovalListener);

    private StatusListener statusListener = new StatusChangeHandler();

    /**
     * Built once and reused, so every setContentText or setProgress call changes the shared
     * builder. The channel id "audio_cache" must match the channel created in onCreate.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.externalStatusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, which clients use to call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and on those versions a notification on a
        // channel that was never created is not shown. The channel is low importance, silent and
        // hidden from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh map before the
        // status listener is attached.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(cacheSize(), this.itemRemovalListener);
        }
        this.cache.statusListener = this.statusListener;
        // Each null check keeps a receiver from being registered twice. All filters add
        // CATEGORY_DEFAULT, matching the category the workers' broadcasts are expected to carry.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Resetting the in-progress name on registration makes sure no stale save blocks
            // startSaver.
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no worker broadcast can reach the service while it is being torn
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while this.cache is still set, since startSaver needs the map; the save itself
        // continues in AudioCacheSaver after this service is gone.
        saveIfChanged();
        if (this.cache != null) {
            // The map can outlive the service in the static registry, so its listeners are
            // detached to stop callbacks into a destroyed service.
            this.cache.statusListener = null;
            this.cache.removalListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY, so the system does not restart the service with a null intent after
     * killing it. START and SET_ITEM do nothing beyond starting the service, and unknown actions
     * are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is called without a null check, so every start intent must carry an action.
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.START")) {
            if (action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                // An empty or missing FILENAME falls back to the current cache file. If both are
                // empty, startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && this.currentCacheKey != null && this.currentCacheKey.length() > 0) {
                    filename = this.currentCacheKey;
                }
                // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
                // save; otherwise it always runs.
                if (!intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentCacheKey != null && this.currentCacheKey.length() > 0) {
                    filename = this.currentCacheKey;
                }
                // Loading goes through startLoader, so a request for the name already being loaded
                // is dropped.
                startLoader(filename);
            } else if (!action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI"), intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.OVERWRITE", false), intent.getBooleanExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY", false), intent.getParcelableExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // later.
        return true;
    }

    static int cacheSize() {
        // Every AudioCacheMap this service creates gets this same constructor value.
        return 1024;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always saves under currentCacheKey, not under the name of the last save.
            startSaver(this.currentCacheKey, this.cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at 5000 ms and a save at 4000 ms gives true; a later save at 6000
        // ms makes it false until the next change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void startSaver(String fileName, AudioCacheMap data) {
        // Skipped for an empty name, a null map or a save of the same name already running. A save
        // of a different name replaces savingFileName, so results for the earlier name are then
        // ignored.
        if (fileName != null && fileName.length() > 0 && data != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // first to be reachable through getCache.
            registerCache(fileName, data);
            intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // startForegroundService obliges the started service to call startForeground promptly
            // on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry. An empty or null key is ignored, which also keeps nulls out of
     * the ConcurrentHashMap.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, an unset registry or an unknown name.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Records notfound_<key> = true in the private "AudioCacheService" preferences. apply writes
     * to disk in the background. Empty keys are skipped.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + key, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Adopts the map loaded from another file as the live map, after merging the current entries
     * into it. It then deletes that file and unregisters its name. Returns false if the name is
     * empty, is the current file or has no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentCacheKey)) {
            return false;
        }
        AudioCacheMap data = getCache(fileName);
        if (data == null) {
            return false;
        }
        data.removalListener = this.itemRemovalListener;
        data.statusListener = this.statusListener;
        // The merge direction is into the loaded map: data receives the current entries, then
        // replaces this.cache.
        if (this.cache != null && data != this.cache) {
            data.mergeFrom(this.cache);
        }
        this.cache = data;
        // The merged map is registered under the current name, so later saves write the combined
        // entries to the current file.
        registerCache(this.currentCacheKey, this.cache);
        // getFileStreamPath resolves the name inside the app's private files directory. The file
        // is deleted on a background task whose result is ignored.
        File file = getFileStreamPath(fileName);
        String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new MergedFileDeleteHandler()).execute(filePath);
        }
        // Marking the source as not found is done even if the file no longer existed.
        markNotFound(this, fileName);
        cacheMaps.remove(fileName);
        return true;
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. Setting
     * loadingFileName before the start means the result broadcast for this name is always
     * accepted.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(this.pendingLoadName)) {
            this.pendingLoadName = "";
        }
    }

    /**
     * Makes the named map the live one. An unknown name gets an empty map at once, registered and
     * backed by a load. When that load reports LOADED, selectCache runs again with merge set and
     * finds the registered map.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap data = getCache(fileName);
        if (data == null) {
            // The new map becomes live immediately, so entries present only in the previous map
            // are not carried over on this path.
            data = new AudioCacheMap(cacheSize(), this.itemRemovalListener);
            this.cache = data;
            data.statusListener = this.statusListener;
            registerCache(fileName, data);
            startLoader(fileName);
        } else {
            data.removalListener = this.itemRemovalListener;
            data.statusListener = this.statusListener;
            // On the post-load call, data may be the very map created above. The identity check
            // then skips merging a map into itself.
            if (merge && this.cache != null && data != this.cache) {
                data.mergeFrom(this.cache);
            }
            this.cache = data;
        }
        // Set on both paths, so later saves and downloads use this name even while its load is
        // still running.
        this.currentCacheKey = fileName;
    }

    final void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }

    public final String getCacheDirPath() {
        // Each delegate returns a neutral default when the map is null, which happens after
        // onDestroy: "", false, CacheItem.empty(), or a silent no-op for setters.
        if (this.cache != null) {
            return this.cache.getCacheDir();
        }
        return "";
    }

    public final CacheItem getItem(String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (this.cache != null) {
            return this.cache.hasItem(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (this.cache != null) {
            return this.cache.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (this.cache != null) {
            return this.cache.getFilePath(url);
        }
        return "";
    }

    public final String getTempPath(String url) {
        if (this.cache != null) {
            return this.cache.getTempPath(url);
        }
        return "";
    }

    public final void setLoaded(String url, boolean loaded) {
        if (this.cache != null) {
            this.cache.setLoaded(url, loaded);
        }
    }

    public final void setState(String url, CacheState state) {
        if (this.cache != null) {
            this.cache.setState(url, state);
        }
    }

    public final void setProgress(String url, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }

    public final void setProgress(String url, int progress, CacheState state) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress, state);
        }
    }

    /**
     * Returns true when the file is already pending, already cached on disk or has been handed to
     * FileDownloader. Returns false for an empty URL, no map, or no connection.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before the argument checks, so a second request for a URL already in flight
        // returns true and starts nothing.
        if (isPending(url)) {
            return true;
        }
        if (this.cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // An entry marked cached whose file has vanished falls through and is downloaded again.
        if (!overwrite && this.cache.isCached(url)) {
            String filePath = this.cache.getFilePath(url);
            File file = new File(filePath);
            if (file.exists()) {
                this.cache.setState(url, CacheState.READY);
                broadcastAlreadyInCache(url, filePath);
                return true;
            }
        }
        // Checked after the cache lookup, so files already on disk are still reported while
        // offline.
        if (!ConnectionChecker.isConnected()) {
            return false;
        }
        // Raises activeDownloads; the matching decrement comes from the downloader's or updater's
        // end broadcast.
        showForegroundNotification(createNotificationBuilder().setContentText("").build());
        this.cache.setState(url, CacheState.QUEUED);
        // The cache directory must exist before FileDownloader writes into it. mkdirs returns
        // false if it already exists, which is harmless here.
        new File(this.cache.getCacheDir()).mkdirs();
        String tempPath = this.cache.createTempPath(url);
        this.cache.setTempPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI", url);
        // TO_PATH is the final file path; the temp path is stored only in the map.
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH", this.cache.getFilePath(url));
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUDIO_CACHE_FILENAME", this.currentCacheKey);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // FileDownloader always receives OVERWRITE false, whatever the caller passed; the caller's
        // flag only decides whether the cached-file shortcut above is taken.
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.OVERWRITE", false);
        ArrayList<String> rejectedMimeTypes = new ArrayList<>();
        rejectedMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
        startService(intent);
        // Marked pending after the start, so an early DOWNLOADING broadcast adds the URL again,
        // which the set absorbs.
        addPendingUrl(url);
        return true;
    }

    public final boolean cache(String url) {
        // Plain caching: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    public final boolean delete(String url) {
        // Deleting also requires a connection, so it returns false while offline even for local
        // files.
        if (this.cache == null || url == null || url.length() <= 0 || !ConnectionChecker.isConnected()) {
            return false;
        }
        if (!this.cache.isCached(url)) {
            return false;
        }
        String path = this.cache.getFilePath(url);
        // A cached entry without a path counts as deleted and nothing is broadcast.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // The callback runs after the background delete. On success it resets the entry to not
            // loaded and READY and broadcasts DELETED. On failure it broadcasts an error with the
            // path.
            new FileDeleteTask(new DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean deleted) {
                    if (deleted) {
                        AudioCacheService.this.cache.setLoaded(url, false);
                        AudioCacheService.this.cache.setState(url, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(url, path);
                        return;
                    }
                    AudioCacheService.this.broadcastError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        } else {
            // A file already gone is only reset in the map, and no DELETED broadcast is sent.
            this.cache.setLoaded(url, false);
            this.cache.setState(url, CacheState.READY);
        }
        return true;
    }

    final boolean isPending(String url) {
        // Null-safe on both the set and the URL, because an empty set is stored as null.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI", url);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file already on disk, so listeners can
     * tell a fresh download from a cache hit.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI", url);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves, identified by cache file name rather than URL.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FROM_URI", url);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the URL or key the error belongs to, and ERROR_MESSAGE the text to show.
     */
    final void broadcastError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load has been selected or a merge load has been adopted.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.laguaurelhermansyahoffline.donate.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.laguaurelhermansyahoffline.donate.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
