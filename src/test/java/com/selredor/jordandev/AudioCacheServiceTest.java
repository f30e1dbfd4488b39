/*
 * Drives AudioCacheService under Robolectric through its action intents, its bound API and direct
 * calls. Results are checked through local broadcasts, collected by Host.listen, and through the
 * service's cache. The tests cover the notification channel and relaying downloader progress,
 * status listeners, deletion, eviction past CACHE_SIZE, saving and loading by file name, saving on
 * destroy, and merging an old cache file through AudioCacheLoader.
 */
package com.selredor.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys and broadcast actions are these prefixes plus a name, for example EXTRA +
     * "FROM_URI".
     */
    static final String EXTRA = "com.example.app.extra.";
    static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String URI = "http://localhost:8765/audio/a.mp3";
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Mounted before each test, so StorageCheck.isAvailable finds external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Intent action(Context context, String name) {
        // Builds an explicit service intent whose action is the action prefix plus a name such as
        // "START".
        return new Intent("com.example.app.AudioCache.action." + name, null, context, AudioCacheService.class);
    }

    /** An item of the service's cache whose downloaded file is on disk. */
    static File cachedFile(AudioCacheService service, String uri) throws IOException {
        // allocateItemPath gives the path the cache would use for uri; the parent folders are
        // created because they may not exist yet.
        File file = new File(service.cache.allocateItemPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cache.setItemPath(uri, file.getPath());
        service.cache.setItemFlag(uri, true);
        // Path and flag go straight to the cache map, while the status goes through the service.
        service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void startMakesTheChannelAndListensToTheDownloader() {
        List<Intent> downloading = Host.listen(BROADCAST + "DOWNLOADING");
        context.startService(action(context, "START"));
        // Lets the START command finish before the channel is looked up.
        Host.run();
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        // Imitates a FileDownloader DOWNLOADING broadcast; the service is expected to send its own
        // DOWNLOADING broadcast with the same FROM_URI and mark the item DOWNLOADING.
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", URI);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Host.run();
        assertEquals(URI, downloading.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, Host.service(AudioCacheService.class).getCacheItem(URI).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEveryStatusChange() {
        AudioCacheService service = Host.service(AudioCacheService.class);
        // onBind returns a LocalBinder whose getService gives the API a bound client uses.
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(action(context, "START"))).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        List<Intent> changes = Host.listen(BROADCAST + "STATUS_CHANGE");

        api.setItemStatus(URI, CacheItem.CacheStatus.QUEUED);
        // Progress and status are set in one call: the listener hears DOWNLOADING once, and the
        // progress reads back as 50.
        api.setItemProgressStatus(URI, 50, CacheItem.CacheStatus.DOWNLOADING);
        Host.run();

        assertEquals(List.of(URI + " QUEUED", URI + " DOWNLOADING"), heard);
        // The second STATUS_CHANGE carries the status name under STATUS and the item's URI under
        // FILE.
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(50, api.getCacheItem(URI).progress);
        assertTrue(api.hasItem(URI));
        // The item exists but is not cached, since QUEUED and DOWNLOADING leave the cached flag
        // unset.
        assertFalse(api.isCached(URI));
        // An unknown URI gives an empty path rather than null.
        assertEquals("", api.getItemPath("http://other"));
    }

    @Test
    public void setItemSetsTheStatusItNames() {
        List<Intent> changes = Host.listen(BROADCAST + "STATUS_CHANGE");
        // SET_ITEM names the status as a string matching a CacheStatus constant.
        context.startService(action(context, "SET_ITEM").putExtra(EXTRA + "FROM_URI", URI)
                .putExtra(EXTRA + "STATUS", "ERROR"));
        Host.run();
        assertEquals(CacheItem.CacheStatus.ERROR, Host.service(AudioCacheService.class).getCacheItem(URI).status);
        assertEquals("ERROR", changes.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = cachedFile(service, URI);
        File folder = cachedFile(service, URI + "2");
        // The second item's file is swapped for a non-empty folder, so deleting it fails.
        folder.delete();
        assertTrue(new File(folder, "inside").mkdirs());
        // One list gathers both outcomes in the order they arrive.
        List<Intent> results = Host.listen(BROADCAST + "DELETED", BROADCAST + "ERROR");

        context.startService(action(context, "DELETE").putExtra(EXTRA + "FROM_URI", URI));
        Host.await(() -> results.size() == 1);
        assertEquals(BROADCAST + "DELETED", results.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // The item stays in the cache after deletion, back at READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(URI).status);

        // deleteItem returns true even though this deletion fails. The failure arrives as an ERROR
        // broadcast naming the folder in ERROR_MESSAGE, and the item stays cached.
        assertTrue(service.deleteItem(URI + "2"));
        Host.await(() -> results.size() == 2);
        assertEquals("Unable to delete " + folder.getPath(), results.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(URI + "2"));
    }

    @Test
    public void theLeastRecentlyUsedItemGoesPastTheCacheSize() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = cachedFile(service, URI);
        List<Intent> deleted = Host.listen(BROADCAST + "DELETED");
        // CACHE_SIZE new items make CACHE_SIZE + 1 in all, so URI, the oldest, is evicted: its
        // file goes and a DELETED broadcast names it.
        for (int i = 0; i < AudioCacheService.CACHE_SIZE; i++) {
            service.setItemStatus(URI + i, CacheItem.CacheStatus.QUEUED);
        }
        Host.run();
        assertFalse(file.exists());
        assertFalse(service.hasItem(URI));
        assertEquals(URI, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveWritesTheCacheThatLoadReadsBack() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = cachedFile(service, URI);
        // A queued item without a file must survive the round trip too.
        service.setItemStatus(URI + "2", CacheItem.CacheStatus.QUEUED);
        List<Intent> results = Host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");

        // SAVE_CACHE writes the cache under the name given in FILENAME.
        context.startService(action(context, "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache"));
        Host.await(() -> results.size() == 1);
        assertEquals(BROADCAST + "SAVED", results.get(0).getAction());
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no further save.
        context.startService(action(context, "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.run();
        assertNull(shadowOf(context).peekNextStartedService());

        // A fresh service and registry read the file
        Host.destroy(AudioCacheService.class);
        // Clears the map registered under "cache", so the load has to read the file rather than
        // reuse a map held in memory.
        AudioCacheService.registerCacheMap("cache", null);
        context.startService(action(context, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache"));
        Host.await(() -> results.size() == 2);
        assertEquals(BROADCAST + "LOADED", results.get(1).getAction());
        service = Host.service(AudioCacheService.class);
        // Loading makes the loaded name the service's currentFile.
        assertEquals("cache", service.currentFile);
        assertEquals(file.getPath(), service.getItemPath(URI));
        assertTrue(service.isCached(URI));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(URI).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(URI + "2").status);

        // A change is saved when the service goes
        service.setItemStatus(URI + "3", CacheItem.CacheStatus.QUEUED);
        // Destroying the service with an unsaved change starts AudioCacheSaver.
        Host.destroy(AudioCacheService.class);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());

        // A name with no file behind it gives an ERROR broadcast.
        context.startService(action(context, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        Host.await(() -> results.size() == 3);
        assertEquals(BROADCAST + "ERROR", results.get(2).getAction());
    }

    @Test
    public void aLoadAskedForDuringASaveStartsAfterIt() {
        Host.service(AudioCacheService.class).setItemStatus(URI, CacheItem.CacheStatus.QUEUED);
        List<Intent> results = Host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED");
        // SAVE and LOAD of the same name are sent back to back. The load waits until the save
        // ends, so SAVED arrives before LOADED and the load reads what was just written.
        context.startService(action(context, "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "queued"));
        context.startService(action(context, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "queued"));
        Host.await(() -> results.size() == 2);
        assertEquals(BROADCAST + "SAVED", results.get(0).getAction());
        assertEquals(BROADCAST + "LOADED", results.get(1).getAction());
    }

    @Test
    public void mergeAndDeleteMovesTheServiceOntoTheOldCache() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.setItemStatus(URI, CacheItem.CacheStatus.QUEUED);
        // A separate map holding an item the service lacks, written to app-private storage as
        // "old".
        AudioCacheMap old = new AudioCacheMap(2, null);
        old.setItemStatus(URI + "old", CacheItem.CacheStatus.READY);
        try (OutputStream out = context.openFileOutput("old", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        List<Intent> loaded = Host.listen(BROADCAST + "LOADED");

        // AudioCacheLoader is started directly with MERGE_AND_DELETE. The wait covers both the
        // LOADED broadcast and the file's removal, since either may come first.
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.await(() -> !loaded.isEmpty() && !context.getFileStreamPath("old").exists());
        // The service keeps its own item and gains the one from old.
        assertTrue(service.hasItem(URI));
        assertTrue(service.hasItem(URI + "old"));
        // No map stays registered under the merged name, and AudioCacheService's preferences mark
        // "old" with notfound_old set to true.
        assertNull(AudioCacheService.getCacheMap("old"));
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }
}
