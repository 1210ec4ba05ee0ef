/*
 * Loads one saved cache file into memory in an AsyncTask. doInBackground parses the file into a
 * fresh AudioCacheMap and picks the outcome. onPostExecute then registers the map and broadcasts
 * the outcome on the main thread. Each start stops only its own start ID.
 */
package com.melbetro.loveringtones;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME off the main thread into a new map, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. Each broadcast carries FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.melbetro.loveringtones.extra.FILENAME");
        // The loader neither merges nor deletes; it only passes this flag back in its broadcast
        // for the receiver to act on.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", false);
        new AsyncTask<Void, Void, AudioCacheMap>() {
            // Set on the background thread and read in onPostExecute; AsyncTask makes that write
            // visible to the main thread.
            private String outcome = "LOADED";

            @Override
            protected AudioCacheMap doInBackground(Void... params) {
                if (!getFileStreamPath(fileName).exists()) {
                    outcome = "FILE_NOT_FOUND";
                    return null;
                }
                // Default capacity and no delete listener: a file with more lines than the
                // capacity evicts its oldest items while it is read, deleting their files without
                // telling anyone.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cache.readFrom(in);
                    return cache;
                } catch (IOException | IllegalArgumentException ex) {
                    outcome = "ERROR";
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AudioCacheMap cache) {
                // Registered on the main thread, where the service looks it up.
                if (cache != null) {
                    AudioCacheService.registerCache(fileName, cache);
                }
                Intent result = new Intent("com.melbetro.loveringtones.AudioCacheLoader.broadcast." + outcome);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.melbetro.loveringtones.extra.FILENAME", fileName);
                result.putExtra("com.melbetro.loveringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(result);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
