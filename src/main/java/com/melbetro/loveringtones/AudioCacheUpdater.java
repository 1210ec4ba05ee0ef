/*
 * Records one finished download in a named cache and writes that cache's file, in an AsyncTask on
 * a background thread under a foreground notification. When a map is registered under that name it
 * is updated in place. Otherwise a map read from the file, or an empty one, is used and is not
 * registered. onPostExecute broadcasts the result and stops this start ID.
 */
package com.melbetro.loveringtones;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as cached at PATH with status DOWNLOADED in the cache
 * AUDIO_CACHE_FILENAME (the registered map, else the one in its file, else a new one) and writes
 * that cache file, off the main thread and in the foreground. Then broadcasts SAVED, or ERROR,
 * with all the extras it was given.
 */
public class AudioCacheUpdater extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.melbetro.loveringtones.extra.KEY");
                // The registered map is preferred so the change also shows in memory and reaches
                // that map's status listener.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                try {
                    if (cache == null) {
                        // Without a file the new map starts empty, so the written file will hold
                        // only this item.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        if (getFileStreamPath(fileName).exists()) {
                            try (InputStream in = openFileInput(fileName)) {
                                cache.readFrom(in);
                            }
                        }
                    }
                    // Path and flag are set before the status, so a listener told of DOWNLOADED
                    // already sees the item cached at its path.
                    cache.setItemPath(key, intent.getStringExtra("com.melbetro.loveringtones.extra.PATH"));
                    cache.setItemFlag(key, true);
                    cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                    // The whole map is written, replacing the file.
                    try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                        cache.writeTo(out);
                    }
                    return true;
                } catch (IOException | IllegalArgumentException ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSaved) {
                Intent result = new Intent(isSaved ? "com.melbetro.loveringtones.AudioCacheUpdater.broadcast.SAVED"
                        : "com.melbetro.loveringtones.AudioCacheUpdater.broadcast.ERROR");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // All request extras are copied, so receivers get KEY, PATH and
                // AUDIO_CACHE_FILENAME back.
                result.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(result);
                stopForeground(true);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
