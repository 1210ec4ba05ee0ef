/*
 * Drives AudioCacheService through the setup in ServiceTestSupport. A local HTTP server supplies
 * the files, and downloads run in a FileDownloader service that the test starts by hand. The tests
 * check the notification channel and the bound API on unknown URLs. They cover a download from
 * start to end (progress notification, broadcasts, autoplay, leaving the foreground), a cache hit
 * against a forced overwrite, failures and cancellation, deletion, and status changes reaching
 * both broadcasts and a listener.
 */
package com.melbetro.loveringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTestSupport {

    @Test
    public void startCreatesChannelAndBindingServesTheItemCalls() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The START command in setup is what created this channel.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = url("/a/tone.mp3");
        assertFalse(api.isTracked(url));
        assertFalse(api.isItemCached(url));
        // An unknown URL reports status READY and empty strings rather than null.
        assertEquals(CacheItem.Status.READY, api.getItem(url).getStatus());
        assertEquals("", api.getItemPath(url));
        assertEquals("", api.getItemFileName(url));
        // The cache lives in the public Ringtones directory, not in app-private storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath(),
                api.getCacheDirectory());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndAutoplays() throws Exception {
        String url = url("/gated/tone.mp3");
        // The service is expected to send this PendingIntent once the file is in, as the broadcast
        // check near the end shows.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url)
                .putExtra("com.melbetro.loveringtones.extra.AUTOPLAY", true)
                .putExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT", autoplay));
        // The service hands the transfer to a FileDownloader service, which the test has to run
        // itself.
        runNext(FileDownloader.class);

        // Half the file is in: the progress notification names it.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A /gated/ path holds the server after 1000 of its 3000 bytes. The notification is
        // therefore checked mid-transfer, while the service is still in the foreground.
        waitFor(() -> {
            Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return notification != null && "tone.mp3".equals(notification.extras.getString(Notification.EXTRA_TEXT));
        });
        assertFalse(shadowOf(service).isForegroundStopped());
        // Releases the remaining 2000 bytes so that the download can finish.
        gate.countDown();
        waitFor(() -> !received("DOWNLOADED").isEmpty());

        String path = service.getItemPath(url);
        // The cached file takes the URL's last segment as its name.
        assertEquals(new File(service.getCacheDirectory(), "tone.mp3").getAbsolutePath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(url, last("DOWNLOADING").getStringExtra("com.melbetro.loveringtones.extra.FROM_URI"));
        assertEquals(path, last("DOWNLOADED").getStringExtra("com.melbetro.loveringtones.extra.TO_PATH"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra("com.melbetro.loveringtones.extra.STATUS"));
        assertTrue(service.isTracked(url));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).getStatus());
        // The autoplay intent is read from the app's broadcast list. The AudioCache broadcasts go
        // through LocalBroadcastManager instead.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once its only task has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlIsNotFetchedAgainUnlessOverwritten() throws Exception {
        String url = url("/a/tone.mp3");
        download(url);
        String firstPath = service.getItemPath(url);

        // This is checked straight after start, with no wait. A cached URL is answered at once
        // with ALREADY_IN_CACHE, its status goes back to READY, and no FileDownloader is started.
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url));
        assertEquals(firstPath, last("ALREADY_IN_CACHE").getStringExtra("com.melbetro.loveringtones.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
        assertNull(shadowOf(app).getNextStartedService());

        // The cached request counted no task, so the forced one leaves the foreground when it ends.
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url)
                .putExtra("com.melbetro.loveringtones.extra.OVERWRITE", true));
        runNext(FileDownloader.class);
        // The count of 2 takes in the first download too.
        waitFor(() -> received("DOWNLOADED").size() == 2);
        // The forced download gets a new name, tone-1.mp3, rather than writing over tone.mp3.
        assertEquals(new File(service.getCacheDirectory(), "tone-1.mp3").getAbsolutePath(), service.getItemPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorOrCancelledAndLeaveNoFile() {
        String page = url("/a/page.html");
        download(page);
        // The server sends .html as text/html. The error names that content type in the FILE
        // extra.
        assertTrue(last("ERROR").getStringExtra("com.melbetro.loveringtones.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).getStatus());
        // The item keeps its path, but no file is left at it.
        assertFalse(new File(service.getItemPath(page)).exists());

        String missing = url("/missing/tone.mp3");
        download(missing);
        // For /missing/ the server answers 404, and the error text carries that code.
        assertTrue(last("ERROR").getStringExtra("com.melbetro.loveringtones.extra.FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).getStatus());
        assertFalse(new File(service.getItemPath(missing)).exists());

        String gated = url("/gated/tone.mp3");
        start(action("DOWNLOAD").putExtra("com.melbetro.loveringtones.extra.FROM_URI", gated));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Waits until some bytes are on disk, so that the cancel lands mid-transfer.
        waitFor(() -> new File(service.getItemPath(gated)).length() > 0);
        // Destroying the FileDownloader is what cancels the download. Opening the gate afterwards
        // lets the server finish its response.
        downloader.destroy();
        gate.countDown();
        waitFor(() -> service.getItem(gated).getStatus() == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(gated)).exists());
        assertFalse(service.isItemCached(gated));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/a/tone.mp3");
        download(url);
        String path = service.getItemPath(url);

        start(action("DELETE").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url));
        waitFor(() -> !received("DELETED").isEmpty());
        assertEquals(url, last("DELETED").getStringExtra("com.melbetro.loveringtones.extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        // After DELETE the URL is still known, but its status is back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());

        // DELETE for a URL that was never tracked sends no broadcast. This is checked right after
        // start, which has already run the main looper.
        int count = broadcasts.size();
        start(action("DELETE").putExtra("com.melbetro.loveringtones.extra.FROM_URI", url("/a/unknown.mp3")));
        assertEquals(count, broadcasts.size());
        assertFalse(service.isTracked(url("/a/unknown.mp3")));
    }

    @Test
    public void itemStatusChangesReachBroadcastAndListener() {
        List<String> heard = new ArrayList<>();
        service.setStatusListener(new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // A progress of 50 and a new status are set in one call, and getItem reads the progress
        // back.
        service.setItemProgressStatus("k", 50, CacheItem.Status.DOWNLOADING);
        // The STATUS_CHANGE broadcasts arrive through the main looper, so the test waits for them.
        // The listener heard both changes in order.
        waitFor(() -> received("STATUS_CHANGE").size() == 2);

        assertEquals(List.of("k QUEUED", "k DOWNLOADING"), heard);
        Intent change = last("STATUS_CHANGE");
        // The key travels in the FILE extra.
        assertEquals("k", change.getStringExtra("com.melbetro.loveringtones.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("com.melbetro.loveringtones.extra.STATUS"));
        assertEquals(50, service.getItem("k").getProgress());
    }
}
