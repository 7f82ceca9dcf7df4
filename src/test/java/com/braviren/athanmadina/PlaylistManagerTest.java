/*
 * Tests that PlaylistManager loads, expands and saves playlists and cancels a running load, judged
 * by the local broadcasts it sends, the status it keeps in its preferences and the playlist it
 * shares with AudioService. Each test writes playlist files into the app's file area, starts the
 * service with an intent built by the manager's helpers or by hand, and compares the recorded
 * broadcasts. `handle` runs one intent to completion and returns only that intent's broadcasts;
 * `outcome` reduces them to readable strings. Two tests use named pipes so that a load or save
 * blocks midway, which lets them observe a running operation.
 */
package com.braviren.athanmadina;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.braviren.athanmadina.PlaylistManager.*;
import static com.braviren.athanmadina.ServiceTestSupport.app;
import static com.braviren.athanmadina.ServiceTestSupport.await;
import static com.braviren.athanmadina.ServiceTestSupport.record;
import static com.braviren.athanmadina.ServiceTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extra keys, so hand-built intents can set extras and the tests can
     * read STATUS and PLAYLIST_ID from broadcasts.
     */
    private static final String EXTRA = "com.braviren.athanmadina.PlaylistManager.extra.";

    private List<Intent> events;

    @Before
    public void setUp() {
        // Clears the shared last playlist so that no test sees a playlist left by another; the
        // error cases depend on there being none.
        setLastPlaylist(null);
        // The list fills only when the main looper idles, which `run` and `await` do.
        events = record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("madina", "Athan of Madina");
        expander.description = "Athans recorded in Madina";
        expander.author = "Madina";
        return expander.setTracks(new String[]{"isha.mp3"}, new String[]{"Isha"}, new String[]{"Night prayer"},
                new String[]{"athan"}).build();
    }

    private static Playlist load(String fileName) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), fileName);
        return new Playlist(loader);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) titles.add(track.title);
        return titles;
    }

    private static Intent intent(String action) {
        return new Intent(action, null, app(), PlaylistManager.class);
    }

    // the manager handles the intent as Android starts it; the broadcasts it sent
    private List<Intent> handle(Intent intent) throws Exception {
        // Broadcasts from earlier intents stay in `events`, so the size before the run marks where
        // this intent's broadcasts begin.
        int sent = events.size();
        run(intent);
        return new ArrayList<>(events.subList(sent, events.size()));
    }

    private List<String> outcome(Intent intent) throws Exception {
        List<String> outcome = new ArrayList<>();
        for (Intent event : handle(intent)) {
            // Keeps the last dot-separated segment of the action and appends the STATUS extra. For
            // example, BROADCAST_ERROR with status ERROR_SAVING becomes "ERROR ERROR_SAVING", and
            // a broadcast without a status gives "... null".
            outcome.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1) + " "
                    + event.getStringExtra(EXTRA + "STATUS"));
        }
        return outcome;
    }

    private static File fifo(String name) throws Exception {
        File file = app().getFileStreamPath(name);
        file.getParentFile().mkdirs();
        // mkfifo makes a named pipe, so opening it for reading waits until something opens it for
        // writing. A nonzero exit, for example when the tool is missing, fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app(), "madina.json");
        Intent loaded = handle(createLoadIntent(app(), "madina.json")).get(0);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("madina", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Isha"), titles(getLastPlaylist()));
        assertSame(getLastPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app()));
    }

    @Test
    public void reportsWhyAPlaylistDidNotLoad() throws Exception {
        // The only thing that differs between this file and a saved playlist is the small
        // timestamp, and the manager reports it as STALE.
        Files.write(app().getFileStreamPath("old.json").toPath(), "{\"timestamp\":1000,\"id\":\"old\",\"tracks\":[]}".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                outcome(intent(ACTION_LOAD).putExtra(EXTRA + "FILENAME", "old.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), outcome(createLoadIntent(app(), "none.json")));
        // An empty file name leads to an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), outcome(createLoadIntent(app(), "")));
        Files.write(app().getFileStreamPath("text.json").toPath(), "Athan".getBytes());
        // A file that exists but does not parse is reported as NOT_LOADED with the LOADING status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), outcome(createLoadIntent(app(), "text.json")));
    }

    private static Intent expand() {
        // Passes the app's array resources for files, titles, descriptions and track types; the
        // expand tests read those same arrays to build the titles they expect.
        return intent(ACTION_EXPAND).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void expandsTheLoadedPlaylistWithTheAppsTracks() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app(), "madina.json");
        handle(createLoadIntent(app(), "madina.json"));
        // Expanding with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, and neither carries a
        // status.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), outcome(expand()
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));
        Playlist expanded = getLastPlaylist();
        assertSame(expanded, AudioService.playlist);
        List<String> titles = Arrays.asList(app().getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, titles(expanded));
        // Index 2 is a track from the app's resources whose type the test expects to be "dua";
        // that holds only while the resource arrays keep that order.
        assertEquals("dua", expanded.tracks.get(2).trackType);
        // The expanded playlist keeps the identity fields of the playlist it was expanded from.
        assertEquals(Arrays.asList("madina", "Athan of Madina", "Athans recorded in Madina", "Madina"),
                Arrays.asList(expanded.id, expanded.name, expanded.description, expanded.author));
        // Reading the saved file back shows that the save wrote the expanded tracks, not only the
        // loaded ones.
        assertEquals(titles, titles(load("expanded.json")));
    }

    @Test
    public void savesTheLastPlaylist() throws Exception {
        setLastPlaylist(playlist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), outcome(intent(ACTION_SAVE).putExtra(EXTRA + "FILENAME", "copy.json")));
        Playlist copy = load("copy.json");
        assertEquals(Arrays.asList("madina", "Athan of Madina", "Isha"), Arrays.asList(copy.id, copy.name, copy.tracks.get(0).title));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAreErrors() throws Exception {
        // With no last playlist, expand and save each send one ERROR broadcast that names the
        // operation.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), outcome(expand()));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), outcome(intent(ACTION_SAVE).putExtra(EXTRA + "FILENAME", "copy.json")));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        File slow = fifo("slow.json");
        // Built directly rather than through `run`, because `run` would block until the service
        // stopped itself, and the load cannot finish while the pipe has no writer.
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        manager.withIntent(createLoadIntent(app(), "slow.json")).startCommand(0, 1);
        await("LOADING", () -> isLoading(app()));
        // Start id 2 is given to the cancel intent, and the service stops itself while the load is
        // still running.
        manager.withIntent(intent(ACTION_CANCEL)).startCommand(0, 2);
        assertTrue(shadowOf(manager.get()).isStoppedBySelf());
        // the load was waiting for the file's content
        try (OutputStream out = new FileOutputStream(slow)) {
            new Playlist.PlaylistLoader(playlist()).save(app(), "madina.json");
            out.write(Files.readAllBytes(app().getFileStreamPath("madina.json").toPath()));
        }
        // The load reads a valid playlist but still ends with CANCELLED_LOADING, because the
        // cancel came first.
        await("ERROR", () -> events.size() > 0);
        assertEquals(BROADCAST_ERROR, events.get(0).getAction());
        assertEquals("CANCELLED_LOADING", events.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadFromThePreferencesThatHoldIt() throws Exception {
        setLastPlaylist(playlist());
        File out = fifo("out.json");
        // The save opens the pipe for writing, which blocks until the test opens it for reading
        // below.
        Robolectric.buildService(PlaylistManager.class)
                .withIntent(intent(ACTION_SAVE).putExtra(EXTRA + "FILENAME", "out.json")).create().startCommand(0, 1);
        // the save waits until the file is read
        await("SAVING", () -> isSaving(app()));
        assertFalse(isLoading(app()));
        assertFalse(isExpanding(app()));
        SharedPreferences preferences = app().getSharedPreferences(getPrefsName(), 0);
        // The status is kept as a string under the key "STATUS" in the preferences named by
        // getPrefsName.
        assertEquals("SAVING", preferences.getString("STATUS", null));
        try (InputStream in = new FileInputStream(out)) {
            // Draining to end of file lets the save finish and send its broadcast.
            while (in.read() >= 0) {
            }
        }
        await("SAVED", () -> events.size() > 0);
        assertEquals("SAVED", preferences.getString("STATUS", null));

        // Writing the value straight into the preferences shows that the checks read the stored
        // value; the test expects all three checks to report true for EXPANDING.
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(app()) && isLoading(app()) && isSaving(app()));
    }
}
