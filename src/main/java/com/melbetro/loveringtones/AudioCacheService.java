/*
 * Keeps one current AudioCacheMap of audio items and drives the services that download files and
 * load, save and update cache files, all through intents. Four inner receivers take the local
 * broadcasts those services send back, update the map and re-announce each result as an AudioCache
 * broadcast. loadingFileName, savingFileName and pendingLoadName let only one load and one save
 * run per name, and a load waits while that name is being saved. pendingUrls and activeTaskCount
 * track downloads in flight; when the count reaches zero the cache is saved if it changed and the
 * foreground notification is removed. onCreate must run first, since it sets the broadcaster and
 * registers the receivers.
 */
package com.melbetro.loveringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service, through onBind and the AudioCacheApi methods, and as a started
 * service, through the actions in onStartCommand. Both paths act on the same cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the SharedPreferences file that holds the "notfound_" flags written by markNotFound
     * and read by isNotFound.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Name of the cache file that cacheMap belongs to. It is put on each download intent, so
     * downloader results can be matched to this cache. It stays empty until setCurrentCache runs.
     */
    String currentCacheName = "";

    // External status listener.
    private StatusListener externalListener;
    // Status listener for the AudioCacheMap that brodcasts status changes. This helps broadcast
    // status changes when background tasks change the status such as when the file downloader
    // changes the status to DOWNLOADING.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Bumping lastChangeTime makes hasChangedSinceSave true, so the next
            // saveCacheIfChanged writes the cache out.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Name of the load now running, or empty. Loader CANCELLED, FILE_NOT_FOUND and non-merge ERROR
     * results are acted on only when their name matches this one.
     */
    private String loadingFileName = "";
    /**
     * A load that was asked for while the same name was being saved. The saver receiver replays it
     * once any save result for that name arrives.
     */
    private String pendingLoadName = "";

    // The cache is saved when the service exits.
    private String savingFileName = "";
    /**
     * Set from saveStartTime when a SAVED result arrives, and compared with lastChangeTime in
     * hasChangedSinceSave.
     */
    private long lastSaveTime = 0;
    private long lastChangeTime = 0;
    /**
     * Taken in startSaver just before the saver starts.
     */
    private long saveStartTime = 0;

    // Delete listener receives notifications of deleted files.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the service object is constructed, with the default size and the delete listener.
     * onCreate replaces it only if it is null or AudioCacheMap.EMPTY, and then attaches the status
     * listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each of the three outcomes is acted on only when its FILENAME equals savingFileName, so
     * results for an earlier save that was replaced are ignored. savingFileName is cleared before
     * the deferred load is replayed. Otherwise loadCache would see the name still saving and defer
     * it again, and clearing pendingLoadName afterwards would lose the load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbetro.loveringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Last save time is used for comparing against last change time to know
                    // if the cache has changed since it was last saved. It is the time the save
                    // started, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        // loadCache already clears a matching pendingLoadName when it starts a
                        // load. This line also drops the name when loadCache skipped it because
                        // the same file was already loading.
                        pendingLoadName = "";
                    }
                }
            } else  if ("com.melbetro.loveringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else  if ("com.melbetro.loveringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Null until onCreate registers it. onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver = null;

    /**
     * Handles results from AudioCacheLoader. With MERGE_AND_DELETE, the loaded file is folded into
     * the current cache and then removed. Without it, only a load of the current cache name is
     * applied, and LOADED results for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melbetro.loveringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", false)) {
                        // The loader intent set merge-and-delete, indicating that this cache file
                        // is to be merged into the given cache (if not the current cache) and to be
                        // deleted after the merge.
                        // Get the AudioCacheMap for the given fileName and merge into the current
                        // cache map.
                        if (!fileName.equals(currentCacheName)) {
                            // Takes the map registered under the loaded name. If nothing is
                            // registered there, the merge is skipped and no broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                // Rewires the loaded map's listeners so that its status changes
                                // and deletes reach this service once it becomes current.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                // Merge the current cache map into the other.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                // The loaded map, now holding the current items too, replaces
                                // cacheMap. It is registered under the current name, so from here
                                // on the merged contents belong to currentCacheName.
                                cacheMap = cache;
                                AudioCacheService.registerCache(currentCacheName, cacheMap);

                                // Delete the file being loaded in a background thread.
                                final File cacheFile = getFileStreamPath(fileName);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete result is not used. The file is only removed so
                                    // that the same merge does not happen again.
                                    FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    fileTask.execute(cachePath);
                                }

                                // Record the file that was just merged in as not found in preferences.
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove cache from registry.
                                registerCache(fileName, null);

                                // Inform listeners that cache was loaded.
                                lastChangeTime = System.currentTimeMillis();   // Last change time needed to detect when to save cache.
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // With merged true, the map registered under this name takes over and the
                        // map held so far is merged into it. If no map is registered,
                        // setCurrentCache makes an empty one, and its own loadCache call is
                        // skipped because loadingFileName still holds this name until the lines
                        // below clear it.
                        setCurrentCache(fileName, true); // map is merged with existing map to preserve existing items.
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Inform listeners that cache was loaded.
                        lastChangeTime = System.currentTimeMillis();   // Last change time needed to detect when to save cache.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.melbetro.loveringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                // Ignored unless it names the load now running, so a cancel of an older load does
                // not clear a newer one.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.melbetro.loveringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // AudioCacheLoader returns this status if the file doesn't exist.
                final String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that is missing is just recorded as not found. No broadcast
                    // is sent and loadingFileName is left alone.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Broadcast ERROR so it can be handled, in case it was caused by an error, as
                    // opposed to being caused because it just can't be found.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.melbetro.loveringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
                // Errors on merge-and-delete loads are dropped, and only the error for the current
                // plain load is reported.
                if (!intent.getBooleanExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", false) &&
                        fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Handles FileDownloader results. A result is applied when its AUDIO_CACHE_FILENAME equals
     * currentCacheName, or when the URL is tracked in cacheMap. Each finished outcome (DOWNLOADED,
     * CANCELLED, ERROR) releases one unit of activeTaskCount if it is counted against this
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.melbetro.loveringtones.extra.AUDIO_CACHE_FILENAME");
            // A null cache name counts as not current, so the result then depends only on
            // isTracked.
            boolean isCurrentCache = cacheName != null && cacheName.equals(currentCacheName);
            if ("com.melbetro.loveringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || (!isCurrentCache && !cacheMap.isTracked(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.melbetro.loveringtones.extra.TO_PATH");
                // The status change goes through the map's statusListener, which also sends a
                // STATUS_CHANGE broadcast. pendingUrls is a set, so re-adding a URL that
                // startDownload already added has no effect.
                cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingUrl(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.melbetro.loveringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.melbetro.loveringtones.extra.TO_PATH");
                    // Marks the item with flag true. deleteCache sets it back to false.
                    cacheMap.setItemFlag(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Fires the caller's PendingIntent once the file is in place. If the
                    // PendingIntent has been cancelled, the download result is kept and the
                    // exception is dropped.
                    if (intent.getBooleanExtra("com.melbetro.loveringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // ignore
                            }
                        }
                    }
                    // Worked out before the URL leaves pendingUrls, because isPendingDownload
                    // reads the set that the next lines shrink.
                    boolean shouldDecrementCount = isCurrentCache || isPendingDownload(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            // The set goes back to null when empty. isPendingDownload and
                            // addPendingUrl both accept null.
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (shouldDecrementCount) {
                        // Example: two downloads started, so the count is 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second brings it to 0, so the
                        // cache is saved if changed and stopForeground(true) removes the
                        // notification. The clamp at 0 keeps extra results from driving the count
                        // negative.
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download stamped with another cache's name is handed to AudioCacheUpdater,
                // with all the original extras plus the cache name, key and path. A tracked URL
                // from another cache goes through both the block above and this hand-off. Because
                // the URL already left pendingUrls above, the updater's SAVED result does not
                // decrement the count a second time.
                if (!isCurrentCache) {
                    // Let AudioCacheUpdater record the download in the cache it belongs to.
                    final String path = intent.getStringExtra("com.melbetro.loveringtones.extra.TO_PATH");
                    if (cacheName == null || cacheName.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || path == null || path.isEmpty()) {
                        return;
                    }
                    Intent serviceIntent = new Intent("com.melbetro.loveringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    serviceIntent.putExtras(intent.getExtras());
                    serviceIntent.putExtra("com.melbetro.loveringtones.extra.AUDIO_CACHE_FILENAME", cacheName);
                    serviceIntent.putExtra("com.melbetro.loveringtones.extra.KEY", fromUri);
                    serviceIntent.putExtra("com.melbetro.loveringtones.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
            else if ("com.melbetro.loveringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || (!isCurrentCache && !cacheMap.isTracked(fromUri))) {
                    return;
                }
                // Both counts default to 0 when the downloader leaves the extras out.
                long bytesRead = intent.getLongExtra("com.melbetro.loveringtones.extra.PROGRESS_BYTES", 0L);
                long bytesTotal = intent.getLongExtra("com.melbetro.loveringtones.extra.TOTAL_BYTES", 0L);

                // Determine filename from path.
                String path = intent.getStringExtra("com.melbetro.loveringtones.extra.TO_PATH");
                // Only the last path part is shown as the notification text.
                String fileName = path != null ? baseName(path) : "";

                // Progress modifies the existing notification.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) bytesTotal, (int) bytesRead, false)
                        .build();
                // Uses the same id as startForeground, so the progress replaces the foreground
                // notification rather than adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.melbetro.loveringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || (!isCurrentCache && !cacheMap.isTracked(fromUri))) {
                    return;
                }
                // The status is set for any current or tracked URL, but the count is only released
                // when this service is counting the download.
                cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                if (isCurrentCache || isPendingDownload(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.melbetro.loveringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || (!isCurrentCache && !cacheMap.isTracked(fromUri))) {
                    return;
                }
                cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.melbetro.loveringtones.extra.ERROR_MESSAGE");
                // A non-empty message is sent in the FILE extra of the AudioCache ERROR broadcast.
                // Without one, broadcastError sends an empty FILE.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.melbetro.loveringtones.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (isCurrentCache || isPendingDownload(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver = null;

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache other than the current
     * one. The count is released only for keys still in pendingUrls, so a download already
     * released by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.melbetro.loveringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.melbetro.loveringtones.extra.PATH");
                // Autoplay runs here as well, for downloads that belong to another cache and so
                // skip the autoplay in the downloader receiver.
                if (intent.getBooleanExtra("com.melbetro.loveringtones.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // ignore
                        }
                    }
                }
                boolean shouldDecrementCount = isPendingDownload(key);
                if (shouldDecrementCount) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls  = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A key that is not pending still gets its DOWNLOADED broadcast, but the count
                    // is left unchanged.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melbetro.loveringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls  = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melbetro.loveringtones.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls  = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Null until onCreate registers it. onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Active task count helps track when foreground service should stop.
    private int activeTaskCount = 0;
    /**
     * Set in onCreate. Download progress is posted through it.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // This is the set of actively downloading files.
    private Set<String> pendingUrls = null;

    // Registry of caches by file name.
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate. LocalBroadcastManager delivers only inside this app's process.
     */
    LocalBroadcastManager broadcaster;

    public AudioCacheService() {
        super();
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and up.
     * Callers set the content text and progress on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String notifChannelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), notifChannelId)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises activeTaskCount by one, matched by one decrement when that download
     * finishes, is cancelled or fails. Repeated startForeground calls with the same id update the
     * single notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size passed to each new AudioCacheMap made by this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * not registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cache = caches.get(fileName);
            }
        }
        return cache;
    }

    /**
     * A null cache removes the entry, and a null or empty name is ignored. Example:
     * registerCache("a", null) after registerCache("a", m) makes getCache("a") return null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * fileName must not be null, since length() is called on it directly. An empty name returns
     * false without opening preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean value = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                value = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return value;
    }
    /**
     * Only this method writes the flags, and it only ever sets them to true. apply() queues the
     * write rather than waiting for it to finish.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEdit = preferences.edit();
                if (preferencesEdit != null) {
                    preferencesEdit.putBoolean("notfound_" + fileName, true);
                    preferencesEdit.apply();
                }
            }
        }
    }

    /**
     * Only one save per name runs at a time, and a repeat for the name already saving is dropped.
     * A save for a different name replaces savingFileName, so the saver receiver then ignores
     * results for the earlier name. The map is registered under the target name just before the
     * saver starts, so the save can find it by that name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
                savingFileName = fileName;    // Prevent two simultaneous saves. Clear when broadcast received.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Saves the current map under currentCacheName. When that name is empty, startSaver does
     * nothing.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, cacheMap);
        }
    }
    /**
     * Saves the current map under whatever name is given, whether or not it has changed.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Both times come from System.currentTimeMillis. A status change, a merge or a load bumps
     * lastChangeTime, and only a SAVED result bumps lastSaveTime, to the time that save started.
     */
    private boolean hasChangedSinceSave() {
        // Strictly greater than: a change stamped in the same millisecond as a save's start counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A second request for the name already loading is ignored until a loader result clears
     * loadingFileName. A request for the name being saved waits in pendingLoadName until the save
     * ends. Starting a load also consumes a matching deferred load.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(savingFileName)) {
                pendingLoadName = fileName;
            } else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
                loadingFileName = fileName;
                // Started with plain startService, unlike the saver and updater, which are started
                // as foreground services.
                startService(intent);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * If no map is registered under the name, the map held so far is dropped, and a fresh empty
     * map is registered and loaded in the background. If a map is registered, it becomes current.
     * With merged true, the map held so far is folded into it first. currentCacheName changes only
     * at the end, but the loader result comes back later through the receiver, by which time the
     * name is set.
     */
    final void setCurrentCache(String fileName, boolean merged) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName); // Initiate the loading of the given cache file.
        } else {
            // If cache map already loaded, keep it and discard the map currently being held.
            // The items in the current map may be more recent.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merged && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentCacheName = fileName;
    }

    /**
     * Each broadcast helper builds a CATEGORY_DEFAULT intent with its own action and sends it
     * through the local broadcaster, matching the category used by the receivers' own filters.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FROM_URI", key);
        intent.putExtra("com.melbetro.loveringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. Used when there is no text to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the item key, unlike broadcastError.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melbetro.loveringtones.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FROM_URI", key);
        intent.putExtra("com.melbetro.loveringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FROM_URI", key);
        intent.putExtra("com.melbetro.loveringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload in place of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetro.loveringtones.extra.FROM_URI", key);
        intent.putExtra("com.melbetro.loveringtones.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.melbetro.loveringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, not as an ordinal.
        intent.putExtra("com.melbetro.loveringtones.extra.STATUS", status.name());
        intent.putExtra("com.melbetro.loveringtones.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Safe for a null URL and for a null set. Either case returns false.
     */
    final boolean isPendingDownload(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }
    /**
     * Creates the ArraySet on first use, since the finish handlers set pendingUrls back to null
     * once it is empty.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A backslash is used as a separator only when the path has no forward slash. For example,
     * "a/b\\c.mp3" gives "b\\c.mp3", "x\\y.mp3" gives "y.mp3", "song.mp3" is returned unchanged
     * and "dir/" gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * queued. It returns false for a missing map, an empty URL or no network. The pending check
     * comes first and is null-safe. A cached item whose file has gone missing falls through and is
     * downloaded again. force only skips the cache check.
     */
    public final boolean startDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(url)) {
            // File has already been queued for downloading.
            return true;
        }

        if (cacheMap == null || url == null || url.length() == 0) {
            return false;
        }

        if (!force && cacheMap.isItemCached(url)) {
            // Item has already been downloaded and cached.
            String toPath = cacheMap.getItemPath(url);
            File toPathFile = new File(toPath);
            if (toPathFile.exists()) {
                cacheMap.setItemStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, toPath);
                return true;
            }
        }

        // When offline, the item status is left unchanged and nothing is started.
        if (!NetworkChecker.isOnline()) {
            return false;
        }

        // Set before the path is given out, so listeners see QUEUED through the status broadcast
        // before any downloader result.
        cacheMap.setItemStatus(url, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getCacheDirectory());
        // Creates the cache directory if it is missing, so the downloader can write to the
        // allocated path.
        dir.mkdirs();

        // The allocated path is stored on the item, and the intent below reads it back from the
        // map.
        String toPath = cacheMap.allocatePath(url);
        cacheMap.setItemPath(url, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melbetro.loveringtones.extra.FROM_URI", url);
        intent.putExtra("com.melbetro.loveringtones.extra.TO_PATH", cacheMap.getItemPath(url));
        intent.putExtra("com.melbetro.loveringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melbetro.loveringtones.extra.AUTOPLAY", autoplay);
        // Lets the downloader receiver tell results for this cache apart from those of a cache
        // loaded later.
        intent.putExtra("com.melbetro.loveringtones.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.melbetro.loveringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE false from here, whatever force is.
        intent.putExtra("com.melbetro.loveringtones.extra.OVERWRITE", false);

        // Exclude html content from downloading.
        ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
        unacceptableContentTypes.add("text/html");
        intent.putStringArrayListExtra("com.melbetro.loveringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);

        // Turn on foreground status to get notifications.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count is raised here once per download that actually reaches the downloader. The
        // early returns above never raise it.
        startForegroundNotification(notification);

        startService(intent);

        addPendingUrl(url);

        return true;
    }

    public final boolean download(String url) {
        boolean force = false;
        boolean autoplay = false;
        return startDownload(url, force, autoplay, null);
    }

    /**
     * Returns true only when the item is cached and the device is online, even though the deletion
     * itself is local. An existing file is removed on a background task, and the item is reset
     * when the callback reports success. A file that is already gone resets the item at once, with
     * no DELETED broadcast.
     */
    public final boolean deleteCache(final String url) {
        boolean requestAccepted = false;
        if (cacheMap == null || url == null || url.length() == 0) {
            return requestAccepted;
        }
        if (!NetworkChecker.isOnline()) {
            return requestAccepted;
        }
        if (cacheMap.isItemCached(url)) {
            requestAccepted = true;
            final String path = cacheMap.getItemPath(url);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // Delete file in a background thread.
                    FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean isDeleted) {
                            // Update the status of the item in the map and broadcast the
                            // status so that view will update.
                            if (isDeleted) {
                                // Flag false and status READY put the item back to "not
                                // downloaded", the same reset used when the file is already gone.
                                cacheMap.setItemFlag(url, false);
                                cacheMap.setItemStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileTask.execute(path);
                } else {
                    cacheMap.setItemFlag(url, false);
                    cacheMap.setItemStatus(url, CacheItem.Status.READY);
                }
            }
        }
        return requestAccepted;
    }

    /**
     * Holds a single listener, and a new call replaces the old one. It is called after the status
     * broadcast for each change in the current map.
     */
    public final void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    /**
     * These accessors and setters fall back to empty or false results, or do nothing, once
     * onDestroy has set cacheMap to null.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cacheMap != null ? cacheMap.isItemCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(url, flag);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(url, status);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(url, progress);
        }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(url, progress, status);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (Android O). The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notifChannelId = "audio_cache";
            String notifChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel(
                    notifChannelId,
                    notifChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Keeps a map already set by the field initializer, and replaces only a null map or the
        // shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once per instance. The in-flight names are reset along
        // with their receivers, so an old name cannot block a new load or save.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetro.loveringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melbetro.loveringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melbetro.loveringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melbetro.loveringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melbetro.loveringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetro.loveringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetro.loveringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melbetro.loveringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result can touch state that is being torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName was cleared above, so a save still in progress for the current
        // name does not stop this final save. startSaver registers the map in the static registry,
        // which keeps it reachable after cacheMap is set to null below.
        saveCacheIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that outlives this service in the registry from
            // calling back into it.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing besides keeping the service started. SAVE_CACHE and
        // LOAD_CACHE fall back to currentCacheName when FILENAME is missing or empty.
        String action = intent.getAction();
        if (action.equals("com.melbetro.loveringtones.AudioCache.action.START")) {
        } else if (action.equals("com.melbetro.loveringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChangedSinceSave is true.
            // Otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.melbetro.loveringtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.melbetro.loveringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.melbetro.loveringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melbetro.loveringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.melbetro.loveringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melbetro.loveringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melbetro.loveringtones.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.melbetro.loveringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


}
