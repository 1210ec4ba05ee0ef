/*
 * Checks AudioCacheMap on its own, with no service running. It covers how the map evicts least
 * recently used items once it goes past its capacity, and which evictions reach the listener. It
 * also covers how mergeFrom takes items from another map, how allocatePath picks free file names,
 * and how writeTo and readFrom round-trip items as text.
 */
package com.melbetro.loveringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Allocates a path from a URL built from the key, but stores the item under the bare key. It
     * creates the empty file so that the test can see whether eviction deletes it. Setting the
     * flag to true is what makes isItemCached report the item.
     */
    private static String cachedFile(AudioCacheMap map, String key) throws IOException {
        String path = map.allocatePath("http://host/" + key + ".mp3");
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        map.setItemPath(key, path);
        map.setItemFlag(key, true);
        return path;
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2, so a third item evicts one. The listener records each call as "key
        // path isDeleted".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isDeleted) -> deleted.add(key + " " + path + " " + isDeleted));
        String pathA = cachedFile(map, "a");
        String pathB = cachedFile(map, "b");
        // Reading a makes it recently used, which leaves b as the least recently used item, so b
        // goes next instead of a.
        map.getItem("a");
        // A status alone is enough to track c, and a third tracked item pushes the map past
        // capacity 2.
        map.setItemStatus("c", CacheItem.Status.QUEUED);

        // The listener was called exactly once, for b, with its path and isDeleted true.
        assertEquals(List.of("b " + pathB + " true"), deleted);
        assertFalse(map.isTracked("b"));
        assertFalse(new File(pathB).exists());
        assertTrue(map.isItemCached("a"));
        assertTrue(new File(pathA).exists());

        // These evict a, then c, which was never cached: nobody is told of c.
        map.setItemStatus("d", CacheItem.Status.QUEUED);
        map.setItemStatus("e", CacheItem.Status.QUEUED);
        // The two calls are for b and for a. Evicting c added nothing.
        assertEquals(2, deleted.size());
        assertFalse(map.isTracked("c"));
    }

    @Test
    public void mergeKeepsTheOtherMapsItemsOnTheSameKey() {
        // A null listener is accepted when no eviction is expected.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("both", "/old.mp3");
        map.setItemPath("mine", "/mine.mp3");
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setItemPath("both", "/new.mp3");
        newer.setItemFlag("both", true);

        // Items from newer replace items on the same key. Keys found only in map are kept.
        map.mergeFrom(newer);
        assertEquals("/new.mp3", map.getItemPath("both"));
        assertTrue(map.isItemCached("both"));
        assertEquals("/mine.mp3", map.getItemPath("mine"));
        // Changing newer after the merge leaves map's item unchanged, so the merge did not share
        // the item.
        newer.setItemPath("both", "/changed.mp3");
        assertEquals("/new.mp3", map.getItemPath("both"));
    }

    @Test
    public void allocatePathNamesTheFileAfterTheUrlAndSkipsTakenNames() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File directory = new File(map.getCacheDirectory());
        String url = "http://host/dir/tone.mp3?x=1";
        // The query string is dropped, and the file takes the name of the last path segment.
        assertEquals(new File(directory, "tone.mp3").getAbsolutePath(), map.allocatePath(url));

        cachedFile(map, "tone");
        map.setItemPath("other", new File(directory, "tone-1.mp3").getAbsolutePath());
        // tone.mp3 and tone-1.mp3 are both held by other keys, so the counter moves on to
        // tone-2.mp3.
        assertEquals(new File(directory, "tone-2.mp3").getAbsolutePath(), map.allocatePath(url));
        map.setItemPath(url, new File(directory, "tone-2.mp3").getAbsolutePath());
        // The URL now holds tone-2.mp3 itself, so allocating for it again returns the same name
        // rather than tone-3.mp3.
        assertEquals(new File(directory, "tone-2.mp3").getAbsolutePath(), map.allocatePath(url));
        // A URL with an empty last segment falls back to the name "audio".
        assertEquals(new File(directory, "audio").getAbsolutePath(), map.allocatePath("http://host/"));
    }

    @Test
    public void baseNameTakesTheLastSegment() {
        assertEquals("tone.mp3", AudioCacheService.baseName("/a/b/tone.mp3"));
        // Backslashes count as separators as well as slashes.
        assertEquals("y.mp3", AudioCacheService.baseName("C:\\x\\y.mp3"));
        assertEquals("tone.mp3", AudioCacheService.baseName("tone.mp3"));
        // null gives an empty string, not null.
        assertEquals("", AudioCacheService.baseName(null));
    }

    @Test
    public void cacheFileRoundTripsEachItemAndRefusesOtherLines() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("http://host/a.mp3", "/x/a.mp3");
        map.setItemFlag("http://host/a.mp3", true);
        map.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        // b has a status but no path, so the round trip must also carry items that have no file.
        map.setItemStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/x/a.mp3", read.getItemPath("http://host/a.mp3"));
        assertTrue(read.isItemCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://host/a.mp3").getStatus());
        assertFalse(read.isItemCached("http://host/b.mp3"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://host/b.mp3").getStatus());

        // A line with no tab is refused with an IOException rather than skipped.
        assertThrows(IOException.class, () -> read.readFrom(new ByteArrayInputStream("no tabs\n".getBytes())));
    }
}
