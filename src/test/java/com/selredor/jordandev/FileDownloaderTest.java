/*
 * Tests the audio download path against the loopback server that Host starts. A download requested
 * through AudioCacheService must write the served bytes into the cache, report through local
 * broadcasts and update the item's status. A failed download must leave no file behind. A
 * FileDownloader started directly for another cache file must record the item in that file.
 * Robolectric only records startService, so every test relies on Host.run or Host.await to deliver
 * the started intents.
 */
package com.selredor.jordandev;

import static com.selredor.jordandev.AudioCacheServiceTest.BROADCAST;
import static com.selredor.jordandev.AudioCacheServiceTest.EXTRA;
import static com.selredor.jordandev.AudioCacheServiceTest.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Must match Host.PORT, because the server listens on loopback at that port. The trailing
     * slash lets file names be appended directly.
     */
    private static final String AUDIO = "http://localhost:8765/audio/";
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Storage is set to mounted before each test, so code that checks the external storage
        // state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve();
    }

    @After
    public void stopServing() {
        // Stops with no delay, so the next test can bind the same port again.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheOnce() throws IOException {
        // Registering before the start means no broadcast is missed. The list order shows the
        // sequence: DOWNLOADING then DOWNLOADED for the first request, and ALREADY_IN_CACHE for
        // the second.
        List<Intent> results = Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        context.startService(action(context, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", AUDIO + "a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The two expected results are DOWNLOADING and DOWNLOADED. await keeps running the host so
        // the start intent is delivered and the download's broadcasts arrive.
        Host.await(() -> results.size() == 2);

        // Returns the instance Host.run already created for the start intent, since one is stored
        // in Host's running map.
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertEquals(BROADCAST + "DOWNLOADED", results.get(1).getAction());
        assertArrayEquals(Host.audio("/audio/a.mp3"), Files.readAllBytes(new File(service.getItemPath(AUDIO + "a.mp3")).toPath()));
        assertTrue(service.isCached(AUDIO + "a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(AUDIO + "a.mp3").status);
        // The autoplay PendingIntent is expected to go out as an ordinary broadcast, which the
        // shadow application records separately from the local broadcasts in results.
        assertEquals("autoplay", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URI still returns true. Per the assertions below, it
        // answers ALREADY_IN_CACHE and moves the item to READY instead of DOWNLOADED.
        assertTrue(service.downloadIfNeeded(AUDIO + "a.mp3"));
        Host.run();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", results.get(2).getAction());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(AUDIO + "a.mp3").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingFileAPageOrACancelLeavesNoFile() {
        List<Intent> errors = Host.listen(BROADCAST + "ERROR");
        AudioCacheService service = Host.service(AudioCacheService.class);
        // missing.mp3 draws a 404 from Host.serve, and page.html is served as text/html. Both must
        // end in ERROR with no file written.
        for (String file : new String[] {"missing.mp3", "page.html"}) {
            assertTrue(service.download(AUDIO + file, false, false, null));
            Host.await(() -> service.getCacheItem(AUDIO + file).status == CacheItem.CacheStatus.ERROR);
            assertFalse(new File(service.getItemPath(AUDIO + file)).exists());
        }
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // After both failures the cache directory must be empty, so no partial file is left.
        assertEquals(0, new File(service.getCachePath()).list().length);

        // Marks b.mp3 as DOWNLOADING without starting any download, so the cancel broadcast alone
        // must move it to CANCELLED.
        service.setItemStatus(AUDIO + "b.mp3", CacheItem.CacheStatus.DOWNLOADING);
        // Carries CATEGORY_DEFAULT because a filter matches only when it includes every category
        // on the intent.
        Intent cancelled = new Intent("com.example.app.FileDownloader.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancelled.putExtra(EXTRA + "FROM_URI", AUDIO + "b.mp3"));
        // run idles the main looper, so the local broadcast reaches the service's receiver.
        Host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(AUDIO + "b.mp3").status);
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws IOException {
        // Creates an empty file named other, so the downloader has an existing cache map file to
        // record into.
        context.openFileOutput("other", Context.MODE_PRIVATE).close();
        // AudioCacheService is running while FileDownloader works on a different cache file.
        Host.service(AudioCacheService.class);
        List<Intent> downloaded = Host.listen(BROADCAST + "DOWNLOADED");
        String path = new File(context.getCacheDir(), "b.mp3").getPath();
        // Starts FileDownloader directly with no action. TO_PATH gives where the bytes go, and
        // AUDIO_CACHE_FILENAME names the map file to record them in.
        context.startService(new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", AUDIO + "b.mp3")
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other"));
        Host.await(() -> !downloaded.isEmpty());

        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Reads back the map file the downloader wrote, to check the item it recorded.
        AudioCacheMap other = new AudioCacheMap(2, null);
        try (InputStream in = context.openFileInput("other")) {
            other.read(in);
        }
        assertEquals(path, other.getItemPath(AUDIO + "b.mp3"));
        assertTrue(other.isCached(AUDIO + "b.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getCacheItem(AUDIO + "b.mp3").status);
    }
}
