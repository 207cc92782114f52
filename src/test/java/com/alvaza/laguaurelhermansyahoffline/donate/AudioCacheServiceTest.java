/*
 * Robolectric tests that drive AudioCacheService end to end by starting it with intents, binding
 * to it, or both. A local HttpServer on a free port serves SONG as audio, or as HTML for paths
 * ending in .html. Results are checked through the service's accessors, through maps read back
 * from the app's private files, and through the broadcasts collected in Device.broadcasts,
 * compared by action suffix. Device supplies start, deliver and settle; tests call settle before
 * asserting on work the service hands off.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.laguaurelhermansyahoffline.donate.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = Device.PACKAGE + ".";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final byte[] SONG = new byte[100000];
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Port 0 lets the system choose a free port, which the URL below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            // Only .html paths come back as text/html, which aRefusedTypeIsAnError relies on;
            // song.mp3 is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // The announced length makes the downloader's TOTAL_BYTES equal SONG.length.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Each byte holds its index's low byte, so a truncated or shifted download fails
        // assertArrayEquals.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action) {
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : Device.broadcasts) {
            if (intent.getAction().startsWith(PACKAGE + "AudioCache.")) {
                // Drops everything up to and including "AudioCache.broadcast.", so an action
                // ending in "AudioCache.broadcast.SAVED" gives "SAVED".
                actions.add(intent.getAction().substring(PACKAGE.length() + "AudioCache.broadcast.".length()));
            }
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : Device.broadcasts) {
            if ((PACKAGE + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                // Keeps overwriting, so the most recent match wins; null when nothing matched.
                found = intent;
            }
        }
        return found;
    }

    /** A client bound to the running service through bindService and ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() throws Exception {
        // The service is started first, and its own binder is then registered with the shadow
        // application so bindService connects to that same instance.
        AudioCacheService running = device.start(intent("START"));
        Intent intent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), running.onBind(intent));
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so bound[0] stays null until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists the bind among the started services; Android starts none for it.
        shadowOf(app).clearStartedServices();
        return bound[0];
    }

    /** Saves the current, empty map under the name, then loads it so that it becomes current. */
    private AudioCacheService selectSavedCache(String name) throws Exception {
        device.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
        return device.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
    }

    private AudioCacheMap savedMap(String name) throws Exception {
        // Reads straight from the file, bypassing any registered map, so assertions see what was
        // actually written.
        return AudioCacheMap.read(app.getFileStreamPath(name), AudioCacheService.cacheSize());
    }

    @Test
    public void downloadLandsInTheCacheWithProgressAndSavesTheMap() throws Exception {
        AudioCacheService service = selectSavedCache("download.json");
        // An answer without a download leaves no download active.
        assertFalse(service.download("", false, false, null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification at each PROGRESS broadcast; the last capture
                // must show the full byte count.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // Cleared so actions() and last() see only this download's broadcasts.
        Device.broadcasts.clear();

        device.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));

        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(service.getFilePath(url), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        // The final PROGRESS report, sent after the downloader's loop, carries all 100000 bytes.
        assertEquals(SONG.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("download.json", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(savedMap("download.json").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        Device.broadcasts.clear();
        device.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // A second download of a cached URL is expected to yield exactly these two broadcasts, in
        // this order, and no download.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
    }

    @Test
    public void aRefusedTypeIsAnError() throws Exception {
        AudioCacheService service = bind();
        String page = url.replace(".mp3", ".html");
        // cache only accepts the request; the failure shows after settle as ERROR state and an
        // ERROR broadcast.
        assertTrue(service.cache(page));
        device.settle();
        assertEquals(CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
        assertNotNull(last("ERROR"));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = device.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        File file = new File(service.getFilePath(url));
        // The assertion needs the download finished by the time start returns.
        assertTrue(file.exists());

        device.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A folder that is not empty can't be deleted.
        service.setLoaded(url, true);
        // setLoaded above marks the URL cached again, and a folder with a child now sits at its
        // path. File.delete fails there, so DELETE must answer ERROR with that path and keep the
        // item cached.
        assertTrue(new File(file, "inside").mkdirs());
        device.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = bind();
        service.setLoaded(url, true);
        // No file is expected from this ONLY_IF_CHANGED save, although an item was just set
        // loaded; the plain save below does write it.
        device.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(app.getFileStreamPath("save.json").exists());

        device.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.json"));
        assertEquals("save.json", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(savedMap("save.json").isCached(url));
    }

    @Test
    public void selectAndLoadBringBackTheSavedMap() throws Exception {
        AudioCacheService service = bind();
        service.setLoaded(url, true);
        device.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "load.json"));
        // Clears the registration for load.json, as the final assertNull also relies on, so
        // selecting it must read the file.
        AudioCacheService.registerCache("load.json", null);

        service.selectCache("missing.json", false);
        device.settle();
        List<String> actions = actions();
        // Selecting a name that was never saved must end in ERROR.
        assertEquals("ERROR", actions.get(actions.size() - 1));

        service.selectCache("load.json", false);
        // Right after selecting, the service holds no loaded url; the file's map becomes current
        // only once the load is handled.
        assertFalse(service.isCached(url));
        device.settle();
        assertEquals("load.json", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals("load.json", service.currentCacheKey);

        // A merge-and-delete load folds the file's map into the current one and deletes the file.
        service.selectCache("merge-target.json", false);
        device.settle();
        // AudioCacheLoader is started directly with MERGE_AND_DELETE. The test then expects url
        // merged into the current map, merge-target.json still current, load.json deleted and its
        // registration gone.
        device.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "load.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached(url));
        assertEquals("merge-target.json", service.currentCacheKey);
        assertFalse(app.getFileStreamPath("load.json").exists());
        assertNull(AudioCacheService.getCache("load.json"));
    }

    @Test
    public void boundClientReadsAndChangesItems() throws Exception {
        AudioCacheService service = bind();
        List<CacheState> heard = new ArrayList<>();
        service.setStatusListener((key, state) -> heard.add(state));
        assertFalse(service.hasItem(url));
        // Reading an unknown item gives READY without adding it, as the earlier hasItem check
        // shows.
        assertEquals(CacheState.READY, service.getItem(url).state);

        service.setState(url, CacheState.QUEUED);
        service.setProgress(url, 40, CacheState.DOWNLOADING);
        // Neither setProgress without a state nor setLoaded changes the state, so only two
        // listener calls and two STATUS_CHANGE broadcasts are expected.
        service.setProgress(url, 50);
        service.setLoaded(url, true);
        // Runs work posted to the main looper by the calls above before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.hasItem(url));
        assertTrue(service.isCached(url));
        assertEquals(50, service.getItem(url).progress);
        assertEquals(List.of(CacheState.QUEUED, CacheState.DOWNLOADING), heard);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), actions());
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.getFilePath(url).startsWith(service.getCacheDirPath() + "/"));
        // An unknown URL's temp path is the empty string, matching AudioCacheMap.getTempPath.
        assertEquals("", service.getTempPath(url + "?unknown"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        selectSavedCache("first.json");
        AudioCacheService service = device.deliver(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // The cache is switched while the download is pending. Its DOWNLOADED result must still
        // land in first.json, read back from the file, and not in the now-current map.
        service.selectCache("second.json", false);
        device.settle();

        AudioCacheMap first = savedMap("first.json");
        assertTrue(first.isCached(url));
        assertEquals(CacheState.DOWNLOADED, first.getItem(url).state);
        assertEquals(first.getFilePath(url), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void itemsPastTheSizeAreEvicted() throws Exception {
        AudioCacheService service = bind();
        // A folder with a child at ?stuck's path makes its eviction fail to delete. song and ?0
        // get real files so their fates can be checked.
        File stuck = new File(service.getFilePath(url + "?stuck"), "inside");
        File song = new File(service.getFilePath(url));
        assertTrue(stuck.mkdirs());
        File first = new File(service.getFilePath(url + "?0"));
        assertTrue(song.createNewFile());
        assertTrue(first.createNewFile());
        service.setLoaded(url + "?stuck", true);
        service.setLoaded(url, true);
        // ?stuck, url and cacheSize() - 2 numbered items fill the map exactly, with ?stuck least
        // recently used.
        for (int i = 0; i < AudioCacheService.cacheSize() - 2; i++) {
            service.setLoaded(url + "?" + i, true);
        }
        assertTrue(service.hasItem(url + "?stuck"));
        // ?last evicts ?stuck, the eldest. Deleting its non-empty folder fails, hence the ERROR
        // naming that path.
        service.setLoaded(url + "?last", true);
        // getItem moves url to most recent, so ?after evicts ?0 instead of url.
        service.getItem(url);
        service.setLoaded(url + "?after", true);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem(url + "?stuck"));
        assertTrue(service.hasItem(url));
        assertTrue(song.exists());
        assertFalse(service.hasItem(url + "?0"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getParent()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(first.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(first.exists());
    }
}
