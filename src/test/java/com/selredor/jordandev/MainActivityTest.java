/*
 * Runs MainActivity twice against the loopback server. The first run builds the bundled playlist
 * and saves it to MainActivity.PLAYLIST_FILE. The second run starts with no playlist in memory and
 * must show the same three tracks, read from that file. Tapping the second track must then cache
 * noon.mp3 through AudioCacheService. Host.await drives the services the activity starts between
 * steps, and shown prints the grid of each run.
 */
package com.selredor.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app in Robolectric, with Host creating the services it starts and serving
 * its tracks, and prints what the grid lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Reads titles from the grid's children in layout order, so it sees only views currently laid
     * out. Each child must be a TextView for the cast to hold.
     */
    private static List<String> shown(String run, MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.tracks.getChildCount(); i++) {
            titles.add(((TextView) activity.tracks.getChildAt(i)).getText().toString());
        }
        int columns = ((GridLayoutManager) activity.tracks.getLayoutManager()).getSpanCount();
        System.out.println(run + ": the grid lists " + titles + " in " + columns + " columns");
        return titles;
    }

    @Test
    public void listsThePlaylistAndCachesATappedTrack() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = Host.serve();
        try {
            // The current playlist is static state in PlaylistManager, so clearing it forces the
            // activity to build or load one.
            PlaylistManager.setCurrentPlaylist(null);
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            // Three children means all three tracks have been bound to the grid.
            Host.await(() -> first.get().tracks.getChildCount() == 3);
            assertEquals(List.of("Morning", "Noon", "Evening"), shown("first run, built and saved", first.get()));
            assertTrue(context.getFileStreamPath(MainActivity.PLAYLIST_FILE).exists());
            first.destroy();

            // A new process: the playlist comes from the saved file
            PlaylistManager.setCurrentPlaylist(null);
            ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity second = run.get();
            Host.await(() -> second.tracks.getChildCount() == 3);
            assertEquals(List.of("Morning", "Noon", "Evening"), shown("second run, loaded", second));
            assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));

            // Index 1 is Noon. The URI below is built from the same playlist_directory resource
            // that the playlist's files use.
            second.tracks.getChildAt(1).performClick();
            AudioCacheService cache = Host.service(AudioCacheService.class);
            String uri = context.getString(R.string.playlist_directory) + "noon.mp3";
            Host.await(() -> cache.isCached(uri));
            assertArrayEquals(Host.audio("/audio/noon.mp3"), Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
            System.out.println("tapped Noon: cached at " + cache.getItemPath(uri));
            run.destroy();
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
