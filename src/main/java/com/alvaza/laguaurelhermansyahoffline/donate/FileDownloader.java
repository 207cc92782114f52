/*
 * Downloads one file per request on IntentService's worker thread, so queued requests run in
 * order. Every broadcast is built by broadcast(), which copies the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A receiver can therefore match replies to requests and to their cache file
 * even after the current cache has changed. DOWNLOADING goes out before any network work, then
 * throttled PROGRESS, then DOWNLOADED or ERROR.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR as local broadcasts that carry the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. The file is written beside TO_PATH and moved there once complete.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.alvaza.laguaurelhermansyahoffline.donate.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        send(intent, "DOWNLOADING");
        // Same .part suffix as AudioCacheMap.createTempPath, so a partial file never sits at
        // TO_PATH where it could pass for complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything outside 200 to 299 is an error: 404 gives 404 / 100 = 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=UTF-8"
            // is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            // A folder that can't be made surfaces as FileNotFoundException when the output stream
            // opens below.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one report per interval. lastProgress starts at 0, so the first
                    // chunk always reports.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // One more report after the loop so the final count, equal to the file's size, always
            // arrives.
            sendProgress(intent, done, total);
            File file = new File(toPath);
            // The rename makes the complete file appear at TO_PATH in one step. renameTo returns
            // false instead of throwing, hence the explicit exception.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to move " + part + " to " + file);
            }
            Intent downloaded = broadcast(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // Drops any partial file so a retry starts clean; TO_PATH itself is left as it was.
            part.delete();
            Intent error = broadcast(intent, "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = broadcast(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void send(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, action));
    }

    private static Intent broadcast(Intent request, String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
