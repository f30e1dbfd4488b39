/*
 * Tests AudioCacheMap's capacity limit, merging and reading. Items are evicted least-recently-used
 * first, and reading an item counts as a use. The eviction listener hears only evicted items that
 * had a file, along with whether that file was deleted. A merge keeps this map's own entries. A
 * stream with any bad line changes nothing in the map.
 */
package com.selredor.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives uri a file path and sets its cached flag, the state that isCached reports as true.
     */
    private static void downloaded(AudioCacheMap map, String uri, String path) {
        map.setItemPath(uri, path);
        map.setItemFlag(uri, true);
    }

    @Test
    public void theLeastRecentlyUsedItemGoesWithItsFile() throws IOException {
        List<String> heard = new ArrayList<>();
        // Capacity 2, and the listener records each evicted key with its result: b is a non-empty
        // folder, so deleting it fails and b is reported false.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> heard.add(key + " " + result));
        File a = folder.newFile("a");
        File b = folder.newFolder("b");
        assertTrue(new File(b, "inside").createNewFile());
        downloaded(map, "a", a.getPath());
        downloaded(map, "b", b.getPath());

        // Reading a makes b the least recently used item, so adding c as a third item evicts b.
        map.getCacheItem("a");
        map.setItemStatus("c", CacheItem.CacheStatus.QUEUED);
        assertEquals(List.of("b false"), heard);
        assertFalse(map.hasItem("b"));

        // The order is now a, c, d, so a goes, and as a plain file it is deleted.
        map.setItemStatus("d", CacheItem.CacheStatus.QUEUED);
        assertEquals(List.of("b false", "a true"), heard);
        assertFalse(a.exists());
        // c is evicted next, but as a queued item with no file it is never reported.
        map.setItemStatus("e", CacheItem.CacheStatus.QUEUED);
        assertEquals(2, heard.size());
    }

    @Test
    public void mergeTakesOnlyTheItemsAndFilesThisMapLacks() {
        AudioCacheMap ours = new AudioCacheMap(4, null);
        ours.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        downloaded(ours, "b", "/ours/b");
        AudioCacheMap theirs = new AudioCacheMap(4, null);
        downloaded(theirs, "a", "/theirs/a");
        downloaded(theirs, "b", "/theirs/b");
        theirs.setItemStatus("c", CacheItem.CacheStatus.ERROR);

        // a, which ours only had queued, takes theirs' path and flag; ours keeps its own path for
        // b; c is new to ours.
        ours.mergeFrom(theirs);
        assertTrue(ours.isCached("a"));
        assertEquals("/theirs/a", ours.getItemPath("a"));
        assertEquals("/ours/b", ours.getItemPath("b"));
        assertEquals(CacheItem.CacheStatus.ERROR, ours.getCacheItem("c").status);
    }

    @Test
    public void anUnreadableFileIsRefusedWhole() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // These are tab-separated lines of five fields. The second line's GONE status makes read
        // throw, and the a read before it is not kept.
        String text = "a\t/a\ttrue\tDOWNLOADED\t100\nb\t/b\ttrue\tGONE\t0\n";
        assertThrows(IOException.class, () -> map.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        assertFalse(map.hasItem("a"));
    }
}
