/*
 * Applies one download result to a cache file on IntentService's worker thread. Finding the map,
 * changing it and writing it all happen under the AudioCacheFile class lock, so a saver cannot
 * rewrite the file between the read and the write.
 */
package com.valsavel.umamkhoir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one. Action SET_DOWNLOADED takes the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new one),
 * marks KEY as downloaded to PATH, writes the map to that file and broadcasts SAVED, CANCELLED or
 * ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is
 * started with startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set when the service is destroyed while a file is being updated.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheFile.startForeground(this, R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no broadcast.
        if (!"com.valsavel.umamkhoir.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valsavel.umamkhoir.extra.KEY");
        String path = intent.getStringExtra("com.valsavel.umamkhoir.extra.PATH");
        String result;
        try {
            synchronized (AudioCacheFile.class) {
                // A registered map is changed in place, so its statusCallback hears about the
                // download. A map read from the file is not registered, so only the file changes.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (null == map) {
                    try {
                        map = AudioCacheFile.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, and the write below creates the
                        // file; any other read failure ends as ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // The order is path, flag, then state. Each setter reports on its own, and the
                    // last report carries DOWNLOADED with the path and flag already set.
                    map.setPath(key, path);
                    map.setFlag(key, true);
                    map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                    AudioCacheFile.write(this, filename, AudioCacheFile.toBytes(map));
                    result = "SAVED";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent();
        broadcast.setAction("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra keeps AUTOPLAY_INTENT and the rest available to whoever
        // handles the result.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
