/*
 * Persists a registered cache map. An AsyncTask looks the map up and writes it on a background
 * thread. onPostExecute then broadcasts the result with FILENAME, drops the foreground
 * notification and stops this start ID.
 */
package com.melbetro.loveringtones;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread and in the foreground, then broadcasts SAVED, or ERROR when there is no such map or the
 * write fails.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Foreground is entered before the work starts so the write can finish while the app is in
        // the background; the notification uses the audio_cache channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        final String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The map is read off the main thread while the main thread may still change it;
                // writeTo holds the map's lock for the whole write.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    return false;
                }
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    cache.writeTo(out);
                    return true;
                } catch (IOException ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSaved) {
                Intent result = new Intent(isSaved ? "com.melbetro.loveringtones.AudioCacheSaver.broadcast.SAVED"
                        : "com.melbetro.loveringtones.AudioCacheSaver.broadcast.ERROR");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
                // true also removes the notification.
                stopForeground(true);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
