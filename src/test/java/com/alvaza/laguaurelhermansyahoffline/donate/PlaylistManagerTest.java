/*
 * Drives the playlist service through Device, in the same way it would run on a device. Tests
 * write playlist JSON into private files, start intents through Device, and after settling inspect
 * the recorded broadcasts, the static current playlist and the stored status. setUp gives each
 * test a fresh Device and clears the current playlist, since that playlist is static state that
 * Device does not reset. last finds the most recent broadcast with a given name, which is how each
 * result is checked.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name. Extra keys use the separately spelled EXTRA.
     */
    private static final String PREFIX = Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.alvaza.laguaurelhermansyahoffline.donate.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.setCurrentPlaylist(null);
    }

    private void push(String name, long timestamp) throws Exception {
        // Mode 0 writes a private file and replaces any earlier content.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            // The tests pass 0 for files that must load and a time two days in the past for the
            // one that must come back STALE.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"favourites\",\"title\":\"Favourites\","
                    + "\"shuffleMode\":1,\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"}]}").getBytes("UTF-8"));
        }
    }

    private Intent intent(String action) {
        // The explicit component gives Device.deliver the class name it looks up in running.
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.class);
    }

    private Intent last(String broadcast) {
        // Scans the whole list and keeps the last match, or returns null if there is none. The
        // assertNull checks rely on that null.
        Intent found = null;
        for (Intent intent : Device.broadcasts) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Intent expand() {
        // EXPAND carries the resource ids of the arrays that ship with the app, not the track data
        // itself.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void loadMakesThePlaylistCurrentAndHandsItToAudioService() throws Exception {
        push("list.json", 0);
        device.start(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "list.json"));

        assertEquals("favourites", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist();
        assertEquals("Favourites", current.title);
        assertEquals(1, current.shuffleMode);
        assertEquals("a.mp3", current.tracks.get(0).file);
        // The loaded playlist is handed to AudioService as the same instance, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadAnswersNotFoundStaleAndEmptyName() throws Exception {
        device.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // 2 * 86400000 ms puts the timestamp two days before now.
        push("old.json", System.currentTimeMillis() - 2 * 86400000L);
        device.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        device.start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Broadcasts are never cleared in this test, so this covers all three loads.
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithTheShippedArraysThenSave() throws Exception {
        push("list.json", 0);
        device.start(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "list.json"));
        device.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals("favourites", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals("expanded.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.readStatus(app));

        // Reloading checks that the saved file holds one track per shipped title and kept the
        // shuffle mode of list.json.
        device.start(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "expanded.json"));
        Playlist saved = Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, saved.tracks.size());
        assertEquals(titles[1], saved.tracks.get(1).title);
        assertEquals(1, saved.shuffleMode);
    }

    @Test
    public void saveWithoutANameOrPlaylistIsAnError() throws Exception {
        // No playlist has been loaded yet, so saving fails even though a name is given.
        device.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        push("list.json", 0);
        device.start(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "list.json"));
        // Clearing ensures the next ERROR found comes from the save without a name.
        Device.broadcasts.clear();
        device.start(intent("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_SAVED"));
    }

    @Test
    public void cancelStopsTheLoadAndExpandThatFollowIt() throws Exception {
        push("list.json", 0);
        device.start(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "list.json"));
        Playlist loaded = Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist();
        push("other.json", 0);
        Device.broadcasts.clear();
        // deliver without settle queues CANCEL, LOAD and EXPAND before any of them runs, so all
        // three are handled in one settle, in that order.
        device.deliver(intent("CANCEL"));
        device.deliver(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.createLoadIntent(app, "other.json"));
        device.deliver(expand());
        device.settle();

        assertSame(loaded, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.getCurrentPlaylist());
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(last("PLAYLIST_EXPANDED"));
        List<String> errors = new ArrayList<>();
        for (Intent intent : Device.broadcasts) {
            if ((PREFIX + "broadcast.ERROR").equals(intent.getAction())) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Both the load and the expand that follow the cancel report it, in that order.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.isExpanding(app));
    }

    // An expand may end in a save, so EXPANDING counts as loading and as saving.
    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The preferences file is named PREFIX without its last character, and the status is kept
        // under the key STATUS.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.isSaving(app));
        assertTrue(Audioplayer_1594062731_53e1d9f3cd_PlaylistManager.isExpanding(app));
    }
}
