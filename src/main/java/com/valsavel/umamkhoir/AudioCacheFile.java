/*
 * Serializes a cache map to a versioned binary file in the app's private storage and back, and
 * builds the foreground notification shared by the cache services. Writers call toBytes and then
 * write while holding the lock on this class. read returns a fresh map without listeners, and its
 * entries were added without any callbacks.
 */
package com.valsavel.umamkhoir;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads and writes an AudioCacheMap as a file in the app's private files. The format is a version
 * number, the entry count, then per entry: key, state name, marked flag, file path and progress.
 * Writers of cache files hold the lock on this class from building the bytes to writing them, so
 * two services never interleave changes to one file.
 */
final class AudioCacheFile {

    private static final int VERSION = 1;

    private AudioCacheFile() {
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel, with the given title.
     */
    static void startForeground(Service service, int notificationId, int titleRes) {
        // Android stops a service started with startForegroundService if it does not call
        // startForeground soon after, which is why the cache services call this first in
        // onStartCommand.
        final Notification notification = new NotificationCompat.Builder(
                service.getApplicationContext(),
                "audio_cache")
                .setContentTitle(service.getString(titleRes))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream input = context.openFileInput(filename);
        try {
            DataInputStream in = new DataInputStream(input);
            int version = in.readInt();
            // A version mismatch aborts the whole read with an IOException, which the loader
            // reports as ERROR rather than FILE_NOT_FOUND.
            if (version != VERSION) {
                throw new IOException("Unknown audio cache file version " + version);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    // States are stored by enum name, so renaming a CacheItemState constant makes
                    // files written earlier fail to load here.
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad audio cache item state", e);
                }
                item.marked = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                // putItem bypasses statusCallback, so loading a file fires no change reports.
                map.putItem(key, item);
            }
            return map;
        } finally {
            input.close();
        }
    }

    static byte[] toBytes(AudioCacheMap map) throws IOException {
        // Working on copies lets the loop below run without holding the map's lock during
        // serialization.
        Map<String, CacheItem> items = map.copyItems();
        // An entry made for a null key (a track without URL) cannot be written and is left out.
        items.remove(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.marked);
            // writeUTF cannot take null, so a missing path is written as an empty string and read
            // back as one.
            out.writeUTF(null != item.filePath ? item.filePath : "");
            out.writeInt(item.progress);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static void write(Context context, String filename, byte[] data) throws IOException {
        // MODE_PRIVATE replaces any existing file with these bytes instead of appending to it.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
