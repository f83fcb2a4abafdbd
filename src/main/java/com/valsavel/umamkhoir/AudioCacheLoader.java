/*
 * Runs on IntentService's single worker thread, so load requests are handled one at a time, in
 * order. The rest of the app sees a loaded map only through AudioCacheService.registerMap, and
 * every request gets exactly one local broadcast whose action suffix names the outcome.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files, registers the map read with
 * AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is destroyed while a file is being read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.valsavel.umamkhoir.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = AudioCacheFile.read(this, filename);
            // If the service is destroyed during the read, the map is dropped without being
            // registered, so no map appears after the requester has gone.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent();
        broadcast.setAction("com.valsavel.umamkhoir.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valsavel.umamkhoir.extra.FILENAME", filename);
        broadcast.putExtra("com.valsavel.umamkhoir.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
