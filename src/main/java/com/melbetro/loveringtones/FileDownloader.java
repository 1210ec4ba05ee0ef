/*
 * Each start spawns a thread that runs download for its intent, then stops the service for that
 * start ID. download checks the target, opens the connection, and rejects error codes and
 * unacceptable content types. It then copies the body in 64 KiB chunks, broadcasting progress and
 * polling the shared stopped flag between chunks. Every broadcast is built by result, which copies
 * the request's extras into a new action.
 */
package com.melbetro.loveringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, each start on a thread of its own, and reports through local
 * broadcasts that carry all of the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. A failed or cancelled transfer leaves no file. Destroying the service
 * cancels the transfers still running.
 */
public class FileDownloader extends Service {

    /**
     * Written by onDestroy on the main thread and read by every download thread, hence volatile.
     */
    private volatile boolean stopped = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Stops only if no later start has arrived, so a finished transfer does not end
                // the service while a newer one runs.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void download(Intent request) {
        File toFile = new File(request.getStringExtra("com.melbetro.loveringtones.extra.TO_PATH"));
        // DOWNLOADING is sent before any check, so a refused request still reports DOWNLOADING,
        // then ERROR.
        broadcast(result(request, "DOWNLOADING"));
        // Without OVERWRITE an existing file is left alone and no connection is made.
        if (toFile.exists() && !request.getBooleanExtra("com.melbetro.loveringtones.extra.OVERWRITE", false)) {
            broadcast(result(request, "ERROR")
                    .putExtra("com.melbetro.loveringtones.extra.ERROR_MESSAGE", "File exists: " + toFile));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.melbetro.loveringtones.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.melbetro.loveringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx answer becomes an IOException, and so an ERROR broadcast carrying
            // this message.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.melbetro.loveringtones.extra.UNACCEPTABLE_MIME_TYPES");
            // List entries must be lowercase to match, since the server's type is lowercased:
            // Text/HTML matches an entry text/html but not TEXT/HTML.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            // -1 when the server sends no length, so TOTAL_BYTES can be -1 while PROGRESS_BYTES
            // grows.
            long bytesTotal = connection.getContentLengthLong();
            long bytesRead = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[65536];
                int count;
                // Cancellation is checked after each chunk, so a destroy lets at most the chunk in
                // progress finish. One PROGRESS broadcast goes out per read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    broadcast(result(request, "PROGRESS")
                            .putExtra("com.melbetro.loveringtones.extra.PROGRESS_BYTES", bytesRead)
                            .putExtra("com.melbetro.loveringtones.extra.TOTAL_BYTES", bytesTotal));
                    cancelled = stopped;
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if (cancelled) {
                toFile.delete();
                broadcast(result(request, "CANCELLED"));
            } else {
                broadcast(result(request, "DOWNLOADED"));
            }
        } catch (IOException ex) {
            // Also runs for failures before the file was opened; with OVERWRITE, an older file at
            // TO_PATH is deleted then too.
            toFile.delete();
            broadcast(result(request, "ERROR")
                    .putExtra("com.melbetro.loveringtones.extra.ERROR_MESSAGE", ex.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent("com.melbetro.loveringtones.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
