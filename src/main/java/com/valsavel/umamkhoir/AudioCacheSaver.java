/*
 * Persists a registered cache map on IntentService's worker thread. The bytes are built from a
 * copy of the map. The lock on AudioCacheFile is held from building the bytes to writing them, so
 * an AudioCacheUpdater cannot write the same file in between. Each request ends with one local
 * broadcast naming the file.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so every start puts it in the foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is destroyed while a map is being written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going to the foreground before super queues the work meets the startForegroundService
        // deadline, even while the worker is busy with an earlier request.
        AudioCacheFile.startForeground(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
        String result;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file with no registered map is left untouched, and the request only reports ERROR.
        if (null == map) {
            result = "ERROR";
        } else {
            try {
                synchronized (AudioCacheFile.class) {
                    byte[] data = AudioCacheFile.toBytes(map);
                    // Checked after the bytes are built, so a service destroyed at that point
                    // leaves the file as it was instead of writing it.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheFile.write(this, filename, data);
                        result = "SAVED";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent();
        broadcast.setAction("com.valsavel.umamkhoir.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valsavel.umamkhoir.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
