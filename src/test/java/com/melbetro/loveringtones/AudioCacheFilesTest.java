/*
 * Robolectric tests of the cache files as the service, loader, saver and updater pass them between
 * each other. Robolectric only records started services, so the tests inspect which service is
 * queued next, run it explicitly, and then wait for the broadcasts it sends.
 */
package com.melbetro.loveringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends ServiceTestSupport {

    /**
     * Parses a private file into a new map with the default capacity; a missing file throws.
     */
    private AudioCacheMap readFile(String name) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = app.openFileInput(name)) {
            cache.readFrom(in);
        }
        return cache;
    }

    /** A cache file whose items, given as key and path pairs, are all cached. */
    private void writeFile(String name, String... keysAndPaths) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Steps by two, so an odd number of arguments throws on the last key's missing path.
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            cache.setItemPath(keysAndPaths[i], keysAndPaths[i + 1]);
            cache.setItemFlag(keysAndPaths[i], true);
        }
        // Mode 0 is MODE_PRIVATE, the same mode the saver uses.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            cache.writeTo(out);
        }
    }

    private void saveCache(String name) {
        start(action("SAVE_CACHE").putExtra("com.melbetro.loveringtones.extra.FILENAME", name));
    }

    private void loadCache(String name, boolean mergeAndDelete) {
        // Runs the loader directly with start ID 1, without going through the service, so the test
        // sets FILENAME and MERGE_AND_DELETE itself.
        Robolectric.buildService(AudioCacheLoader.class, new Intent()
                .putExtra("com.melbetro.loveringtones.extra.FILENAME", name)
                .putExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", mergeAndDelete))
                .create().startCommand(0, 1);
    }

    @Test
    public void saveWritesTheCacheFile() throws Exception {
        String url = url("/a/tone.mp3");
        download(url);
        saveCache("a");
        runNext(AudioCacheSaver.class);
        waitFor(() -> !received("SAVED").isEmpty());
        assertEquals("a", last("SAVED").getStringExtra("com.melbetro.loveringtones.extra.FILENAME"));
        // The saved file must hold the same path the service gave the downloaded item.
        assertEquals(service.getItemPath(url), readFile("a").getItemPath(url));

        // Nothing changed since the save, so ONLY_IF_CHANGED must start no saver.
        start(action("SAVE_CACHE").putExtra("com.melbetro.loveringtones.extra.FILENAME", "a")
                .putExtra("com.melbetro.loveringtones.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        service.setCurrentCache("b", false);
        // With no FILENAME the save targets the current cache, which is now b.
        start(action("SAVE_CACHE"));
        runNext(AudioCacheSaver.class);
        waitFor(() -> received("SAVED").size() == 2);
        assertEquals("b", last("SAVED").getStringExtra("com.melbetro.loveringtones.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("b").exists());
    }

    @Test
    public void switchLoadsTheCacheFileBesideNewerItems() throws Exception {
        writeFile("a", "saved", "/x/saved.mp3");
        service.setCurrentCache("a", false);
        // An item set after the switch but before the load finishes must survive the load,
        // alongside the file's item.
        service.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
        runNext(AudioCacheLoader.class);
        waitFor(() -> !received("LOADED").isEmpty());
        assertTrue(service.isItemCached("saved"));
        assertEquals("/x/saved.mp3", service.getItemPath("saved"));
        assertTrue(service.isTracked("meanwhile"));

        String url = url("/a/tone.mp3");
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url));
        // The download request carries the current cache name a.
        assertEquals("a", shadowOf(app).peekNextStartedService()
                .getStringExtra("com.melbetro.loveringtones.extra.AUDIO_CACHE_FILENAME"));
        runNext(FileDownloader.class);
        waitFor(() -> !received("DOWNLOADED").isEmpty());
        runNext(AudioCacheSaver.class);
        waitFor(() -> !received("SAVED").isEmpty());
        assertTrue(readFile("a").isItemCached(url));

        service.setCurrentCache("nofile", false);
        runNext(AudioCacheLoader.class);
        waitFor(() -> !received("ERROR").isEmpty());
    }

    @Test
    public void loadCacheWithoutNameReloadsTheCurrentCache() throws Exception {
        // The first load of a finds no file; once the file is written, LOAD_CACHE with no FILENAME
        // must load a again.
        service.setCurrentCache("a", false);
        runNext(AudioCacheLoader.class);
        waitFor(() -> !received("ERROR").isEmpty());
        writeFile("a", "saved", "/x/saved.mp3");

        start(action("LOAD_CACHE"));
        runNext(AudioCacheLoader.class);
        waitFor(() -> !received("LOADED").isEmpty());
        assertEquals("a", last("LOADED").getStringExtra("com.melbetro.loveringtones.extra.FILENAME"));
        assertTrue(service.isItemCached("saved"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        // The current cache and file b both hold the key both, with different paths.
        service.cacheMap.setItemPath("both", "/x/current.mp3");
        writeFile("b", "both", "/x/other.mp3", "other", "/x/only.mp3");

        loadCache("b", true);
        waitFor(() -> !received("LOADED").isEmpty() && !app.getFileStreamPath("b").exists());
        assertEquals("b", last("LOADED").getStringExtra("com.melbetro.loveringtones.extra.FILENAME"));
        // The current cache's path wins for both, while other, found only in the file, is added.
        assertEquals("/x/current.mp3", service.getItemPath("both"));
        assertTrue(service.isItemCached("other"));
        // After the merge, file b is gone and no map stays registered under b.
        assertTrue(AudioCacheService.isNotFound(app, "b"));
        assertNull(AudioCacheService.getCache("b"));

        // Merging a file that does not exist ends as not found, not as an error.
        loadCache("c", true);
        waitFor(() -> AudioCacheService.isNotFound(app, "c"));
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void destroyingTheServiceSavesTheChangedCurrentCache() throws Exception {
        service.setCurrentCache("a", false);
        service.setItemStatus("changed", CacheItem.Status.QUEUED);
        controller.destroy();
        // Destroying the service starts a saver for the changed current cache; isStoppedBySelf
        // shows that its onPostExecute has run.
        AudioCacheSaver saver = runNext(AudioCacheSaver.class).get();
        waitFor(() -> shadowOf(saver).isStoppedBySelf());
        assertTrue(readFile("a").isTracked("changed"));
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave() {
        saveCache("a");
        start(action("LOAD_CACHE").putExtra("com.melbetro.loveringtones.extra.FILENAME", "a"));
        // Only the saver is queued: the load of a waits while a save of a is pending.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());

        // Running a saver for a, which broadcasts SAVED, must make the loader the next service
        // started.
        Robolectric.buildService(AudioCacheSaver.class, new Intent()
                .putExtra("com.melbetro.loveringtones.extra.FILENAME", "a")).create().startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        assertEquals(1, received("SAVED").size());
    }

    @Test
    public void downloadPastASmallCacheEvictsTheOldestItem() {
        // Capacity 1: adding the second URL makes the size 2, above 1, so the first item is
        // evicted and its file deleted.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        service.setCurrentCache("small", false);
        String first = url("/a/first.mp3");
        download(first);
        String path = service.getItemPath(first);

        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url("/a/second.mp3")));
        // The DELETED broadcast names the evicted URL and its former path.
        assertEquals(first, last("DELETED").getStringExtra("com.melbetro.loveringtones.extra.FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra("com.melbetro.loveringtones.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isTracked(first));
    }

    @Test
    public void downloadEndingForAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        service.setCurrentCache("a", false);
        String url = url("/a/tone.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url)
                .putExtra("com.melbetro.loveringtones.extra.AUTOPLAY", true)
                .putExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT", autoplay));
        // The switch to b comes after the request but before the downloader runs, so the download
        // ends while b is current.
        service.setCurrentCache("b", false);
        runNext(FileDownloader.class);
        // With cache b current, the end of the download is handled by AudioCacheUpdater rather
        // than by a saver.
        runNext(AudioCacheUpdater.class);
        waitFor(() -> !received("DOWNLOADED").isEmpty());

        String path = last("DOWNLOADED").getStringExtra("com.melbetro.loveringtones.extra.TO_PATH");
        assertEquals(url, last("DOWNLOADED").getStringExtra("com.melbetro.loveringtones.extra.FROM_URI"));
        // The autoplay PendingIntent must have been sent, as the first broadcast the app saw.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The item is recorded only in file a, not in the current cache b.
        assertFalse(service.isTracked(url));
        AudioCacheMap saved = readFile("a");
        assertTrue(saved.isItemCached(url));
        assertEquals(path, saved.getItemPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).getStatus());

        // Switching back to a must show the download as cached.
        service.setCurrentCache("a", false);
        assertTrue(service.isItemCached(url));
    }
}
