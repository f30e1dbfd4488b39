/*
 * Tests PlaylistManager's save, load and expand commands, sent as started intents that Host
 * delivers. Host.listen collects the broadcasts each command sends. The current playlist is static
 * state in PlaylistManager, so each test sets or clears it first. Outcomes are told apart by
 * broadcast action, by the STATUS extra and by the status PlaylistManager.readStatus reports.
 */
package com.selredor.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are written out from this prefix as literal strings.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    /**
     * Builds the actions that have no public constant.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    /**
     * Same port as Host.PORT, but no server runs in these tests. The URLs are only stored and
     * compared.
     */
    private static final String DIRECTORY = "http://localhost:8765/audio/";
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Expands from the bundled playlist resource arrays into the file "expanded". The tests expect
     * a PLAYLIST_SAVED broadcast when save is true.
     */
    private Intent expandIntent(boolean save) {
        return PlaylistManager.createExpandIntent(context, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "expanded", save);
    }

    /**
     * Writes raw text into app-private storage to fake playlist files with chosen content.
     */
    private void write(String filename, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBack() {
        Playlist playlist = new Playlist("mine", DIRECTORY, context);
        // Mixes remote URLs with a local path, so the round trip covers both kinds.
        playlist.files = new String[] {DIRECTORY + "a.mp3", DIRECTORY + "b.mp3", "/sdcard/c.mp3"};
        playlist.titles = new String[] {"A", "B", "C"};
        playlist.descriptions = new String[] {"first", "second", "third"};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg", "audio/ogg"};
        PlaylistManager.setCurrentPlaylist(playlist);
        List<Intent> results = Host.listen(PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        context.startService(PlaylistManager.createSaveIntent(context, "list"));
        // Waiting for the saved broadcast before clearing the playlist ensures the save has
        // finished with the playlist still set.
        Host.await(() -> results.size() == 1);
        // With the playlist cleared, whatever the load produces can only come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        context.startService(PlaylistManager.createLoadIntent(context, "list"));
        Host.await(() -> results.size() == 2);

        assertEquals("mine", results.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(DIRECTORY, loaded.directory);
        assertArrayEquals(playlist.files, loaded.files);
        assertArrayEquals(playlist.titles, loaded.titles);
        assertArrayEquals(playlist.descriptions, loaded.descriptions);
        assertArrayEquals(playlist.trackTypes, loaded.trackTypes);
        assertEquals(context.getFilesDir(), loaded.filesDir);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));
    }

    @Test
    public void aMissingStaleUnreadableOrUnnamedFileIsNotLoaded() throws IOException {
        PlaylistManager.setCurrentPlaylist(null);
        // The first line is a timestamp two minutes old, followed by the id and directory. With
        // MAX_AGE_MILLISECS at 60000, one minute, the file counts as STALE.
        write("stale", (System.currentTimeMillis() - 120000) + "\nmine\n" + DIRECTORY + "\n");
        // Same content without the leading timestamp. It is expected to fail as ERROR_LOADING.
        write("unreadable", "mine\n" + DIRECTORY + "\n");
        List<Intent> results = Host.listen(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PREFIX + "broadcast.ERROR");

        context.startService(PlaylistManager.createLoadIntent(context, "none"));
        context.startService(PlaylistManager.createLoadIntent(context, "stale")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        context.startService(PlaylistManager.createLoadIntent(context, "unreadable"));
        // An empty name is expected to give the generic ERROR action instead of NOT_LOADED.
        context.startService(PlaylistManager.createLoadIntent(context, ""));
        // All four are delivered in start order within one run, so results follow that order.
        Host.await(() -> results.size() == 4);

        assertEquals("NOT_FOUND", results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", results.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", results.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.ERROR", results.get(3).getAction());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheBundledPlaylistAndSavesIt() {
        // Expand fills this existing playlist, whose id "app" the expanded broadcast must carry.
        PlaylistManager.setCurrentPlaylist(new Playlist("app", DIRECTORY, context));
        List<Intent> results = Host.listen(PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        context.startService(expandIntent(true));
        Host.await(() -> results.size() == 2);

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("app", results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Each file is DIRECTORY joined to a bundled file name.
        assertArrayEquals(new String[] {DIRECTORY + "morning.mp3", DIRECTORY + "noon.mp3", DIRECTORY + "evening.mp3"},
                playlist.files);
        assertArrayEquals(new String[] {"Morning", "Noon", "Evening"}, playlist.titles);
        assertEquals(context, playlist.context);
        assertTrue(context.getFileStreamPath("expanded").exists());
        // Expanding with save leaves SAVED, unlike the FRESH status after a load.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));
    }

    @Test
    public void expandFailsWithoutAPlaylistAndStopsOnCancel() {
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> errors = Host.listen(PREFIX + "broadcast.ERROR");
        context.startService(expandIntent(false));
        Host.await(() -> errors.size() == 1);
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist("app", DIRECTORY, context);
        PlaylistManager.setCurrentPlaylist(playlist);
        // The cancel is queued before the expand, and the tests expect that expand to report
        // CANCELLED_EXPANDING. The save with an empty name must then report ERROR_SAVING.
        context.startService(new Intent(PlaylistManager.ACTION_CANCEL, null,
                context, PlaylistManager.class));
        context.startService(expandIntent(false));
        context.startService(PlaylistManager.createSaveIntent(context, ""));
        Host.await(() -> errors.size() == 3);
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", errors.get(2).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand must leave the same playlist instance in place.
        assertEquals(playlist, PlaylistManager.getCurrentPlaylist());
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void theStatusLeftBehindIsRead() {
        // Writes STATUS straight into the preferences PlaylistManager reads, as a status left by
        // an earlier process. EXPANDING must count for all three queries.
        context.getSharedPreferences("com.example.player.Audioplayer_1604751723_6b3b9ff404.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(context));
        assertTrue(PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(PlaylistManager.isSavingOrExpanding(context));
    }
}
