/*
 * Holds one entry's mutable state. The fields are package-private so AudioCacheMap sets them
 * directly, while outside code reads status and progress through the getters.
 */
package com.melbetro.loveringtones;

/**
 * One cached URL: the file it is stored at, whether that file is complete, its status and its
 * download progress. AudioCacheMap sets the fields under its own lock.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached = false;
    Status status = Status.READY;
    int progress = 0;

    /**
     * A fresh item for a key the map does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new object that no map holds.
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
