/*
 * Declares what a bound client can ask for: lookups by key, per-item setters by URL, and download
 * and delete requests that answer with a boolean.
 */
package com.melbetro.loveringtones;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes through ServiceBinder.getService().
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this from setItemStatus while still holding the map's lock, and only
     * when the new status differs from the stored one.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean startDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String url);

    boolean deleteCache(String url);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void setItemFlag(String url, boolean flag);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemProgress(String url, int progress);

    void setItemProgressStatus(String url, int progress, CacheItem.Status status);
}
