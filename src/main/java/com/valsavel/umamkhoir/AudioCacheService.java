/*
 * Runs a background service that keeps a map from audio URIs to cached files, starts helper
 * services to download files and to save and load that map, and follows their progress through
 * local broadcasts. Callers use downloadAudio, deleteCachedFile and selectCacheFile, or send
 * actions to onStartCommand. Each of these starts a helper and records what it waits on:
 * savingFilename, loadingFilename, or a URI in pendingDownloads. Four inner receivers, registered
 * in onCreate, match each helper's reply against those records, update the current cacheMap and
 * send a result under the AudioCache broadcast actions. Item status changes stamp lastUpdateTime
 * and confirmed saves stamp lastSaveTime, which decides whether a save is due. A static registry
 * keyed by file name lets a map outlive a switch to another file, and activeDownloads decides when
 * the service leaves the foreground.
 */
package com.valsavel.umamkhoir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valsavel.umamkhoir.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Every broadcast this service sends and every receiver it registers goes through this
     * in-process manager. It is set in onCreate, so no broadcast method may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and reused afterwards, so later progress
     * updates change the same builder rather than starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A second listener for item status changes. itemListener calls it after the local broadcast,
     * and only when it is non-null.
     */
    private StatusCallback externalListener;
    /**
     * lastSaveTime and lastUpdateTime are wall-clock milliseconds. Both start at 0, so nothing
     * counts as unsaved until the first status change or load stamps lastUpdateTime.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    /**
     * The name whose save is running. startSave refuses a second save of the same name while it is
     * set, and AudioCacheSaverReceiver resets it to "" on any outcome. onCreate sets it to "" when
     * registering that receiver.
     */
    private String savingFilename;
    /**
     * The name whose load is running. startLoading refuses the same name again while it is set,
     * and the loader receiver resets it to "" after a matching LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR reply.
     */
    private String loadingFilename;
    /**
     * The name the current cacheMap is registered and saved under. It starts empty, so SAVE_CACHE
     * and LOAD_CACHE without a FILENAME extra do nothing until selectCacheFile sets it.
     */
    String currentFilename = "";
    /**
     * A file to load once the running save ends. The saver receiver starts it after any outcome of
     * that save, and startLoading or a LOADED reply for the same name clears it.
     */
    private String queuedFilename = "";
    /**
     * URIs with a download in flight. The field is null rather than an empty set: every removal
     * site sets it back to null after removing the last entry, and every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * The count of downloads started and not yet finished. Each receiver clamps it at zero after
     * decrementing. Reaching zero saves unsaved changes and takes the service out of the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Shared by all service instances and created on the first registration with a usable name. A
     * ConcurrentHashMap rejects null keys and values, so registerMap removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores cacheMap under filename, replacing any earlier map, or removes the entry when
     * cacheMap is null. A null or empty filename is ignored. For example, registerMap("a", m)
     * followed by registerMap("a", null) leaves getCacheMap("a") returning null.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMap) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (null != filename && filename.length() > 0) {
            if (null != cacheMaps) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Keeps map registered under filename, so a save started for that name and a later
     * selectCacheFile of it find the same map after the service has switched to another file.
     */
    static void persistCacheMap(String filename, AudioCacheMap map) {
        registerMap(filename, map);
    }

    /**
     * The full path of a cached file. Items hold the full path built by AudioCacheMap.buildPath,
     * which is returned as is; a bare file name is taken as inside the cache directory.
     */
    String getCachePath(String fileName) {
        File file = new File(fileName);
        if (file.isAbsolute()) {
            return file.getPath();
        }
        // Every map downloads into the same folder, so the shared DEFAULT map tells it too.
        return new File(AudioCacheMap.DEFAULT.getDirectory(), fileName).getPath();
    }

    /**
     * Writes "notfound_" plus the name as true. apply() queues the write in the background, so a
     * read right afterwards from the same preferences still sees the new value. Null or empty
     * names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFS_NAME, MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false when the flag was never written or the name is empty. Because the method is
     * static, code without a service instance can call it with any Context.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFS_NAME, MODE_PRIVATE);
            if (null != prefs) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * True only while the last status change or load is newer than the last confirmed save. For
     * example, a save confirmed at 1000 followed by a change at 1500 gives true; a SAVED reply at
     * 2000 then gives false.
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. It saves the current
     * map under currentFilename only if something changed.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered under filename before the saver starts, because the saver is given
     * only the name. A null or empty name, a null map, or a name whose save is still running
     * starts nothing. ContextCompat.startForegroundService uses startForegroundService on Android
     * 8 and later, so the saver has to call startForeground soon after it starts.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0 &&
                null != cacheMap && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            registerMap(
                    filename,
                    cacheMap);
            intent.putExtra(
                    "com.valsavel.umamkhoir.extra.FILENAME",
                    filename);
            // This is set before the saver starts, so a reply can always be matched against it.
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this,
                    intent);
        }
    }

    /**
     * The builder posts on the "audio_cache" channel that onCreate creates on Android 8 and later.
     * It is ongoing and alerts only once, so repeated progress updates replace the notification
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path. It is attached to every map this service makes current.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String from, String to, boolean result) {
                    if (result) {
                        broadcastDeleted(from, to);
                    } else {
                        broadcastErrorMessage(
                                from,
                                getString(R.string.unable_to_delete_file, to));
                    }
                }
            };

    /**
     * Java runs field initializers in textual order, so this one can pass mapListener only because
     * mapListener is declared above it. onCreate attaches itemListener. selectCacheFile and merge
     * loads replace this map, and onDestroy sets it to null, which is why the public accessors
     * check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Creates a compact ArraySet on first use. Adding a URI that is already present changes
     * nothing, so both downloadAudio and the DOWNLOADING reply can add the same URI.
     */
    private void addPendingDownload(String filename) {
        if (null == pendingDownloads) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns false when there is no set, when the name is null, or when the name is absent from
     * the set.
     */
    final boolean isDownloadPending(String filename) {
        return (null != pendingDownloads && null != filename &&
                pendingDownloads.contains(filename));
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. Listeners can tell it apart from
     * broadcastErrorMessage by the missing message extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valsavel.umamkhoir.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", from);
        intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED is sent for downloads in the current map. AudioCacheUpdaterReceiver also sends it
     * for items of other cache files.
     */
    final void broadcastDownloaded(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", from);
        intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under any name. SAVE_CACHE calls it with the requested name or with
     * currentFilename.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader with plain startService unless the name is null, empty, or already
     * loading. If the name was queued, it is dequeued so the saver receiver will not load it
     * again. The outcome arrives through AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if (null != filename && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra(
                    "com.valsavel.umamkhoir.extra.FILENAME",
                    filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes filename current. The first time a name is selected, a new empty map is registered and
     * loading starts; the LOADED reply later calls this again and finds that map. Example: select
     * "b" with nothing registered, so a new map goes under "b" and startLoading("b") runs. A later
     * LOADED "b" finds the map, it is identical to cacheMap so nothing is merged, and it stays
     * current.
     */
    final void selectCacheFile(String filename, boolean merge) {
        AudioCacheMap existing = getCacheMap(filename);
        if (null == existing) {
            // The new map is registered before loading starts, so the LOADED handler finds it
            // through getCacheMap.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = itemListener;
            registerMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // Listeners are attached again because a registered map may have been detached in
            // onDestroy or created without them.
            existing.deleteListener = mapListener;
            existing.statusCallback = itemListener;
            // The identity check keeps a map from merging into itself, which happens when the
            // current file is selected again.
            if (merge && null != cacheMap && existing != cacheMap) {
                existing.mergeFrom(cacheMap);
            }
            cacheMap = existing;
        }
        currentFilename = filename;
    }

    final void selectCacheFile(String filename) {
        selectCacheFile(filename, true);
    }

    /**
     * Every status change in the current map stamps lastUpdateTime so that hasUnsavedChanges
     * reports it. It then broadcasts STATUS_CHANGE with the state's enum name and the item key,
     * and finally calls externalListener if one is set.
     */
    private StatusCallback itemListener =
            new StatusCallback() {
                @Override
                public void onStatusChanged(String key, CacheItemState status) {
                    AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                    final Intent intent = new Intent();
                    intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valsavel.umamkhoir.extra.STATUS", status.name());
                    intent.putExtra("com.valsavel.umamkhoir.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (null != externalListener) {
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * recorded against a cache file other than the current one. The URI arrives in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String file;
            if ("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.valsavel.umamkhoir.extra.KEY");
                if (null != file && file.length() > 0) {
                    String path = intent.getStringExtra("com.valsavel.umamkhoir.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.valsavel.umamkhoir.extra.AUTOPLAY", false);
                    // Fires the caller's play request once the item is saved. A PendingIntent that
                    // was already cancelled is ignored.
                    if (autoplay) {
                        PendingIntent onLoadedIntent = intent.getParcelableExtra(
                                "com.valsavel.umamkhoir.extra.AUTOPLAY_INTENT");
                        if (null != onLoadedIntent) {
                            try {
                                onLoadedIntent.send();
                            } catch (PendingIntent.CanceledException canceledEx) {
                            }
                        }
                    }
                    // Only a URI still counted as pending lowers activeDownloads. Otherwise only
                    // DOWNLOADED is sent, so a download already counted down elsewhere is not
                    // counted twice.
                    if (isDownloadPending(file)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(file, path);
                        activeDownloads--;
                        // The clamp keeps the count from going negative. For example, a count of 1
                        // drops to 0, which triggers saveCurrentIfChanged, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(file, path);
                    }
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.valsavel.umamkhoir.extra.KEY");
                if (null != file && file.length() > 0) {
                    if (isDownloadPending(file)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.valsavel.umamkhoir.extra.KEY");
                if (null != file && file.length() > 0) {
                    if (isDownloadPending(file)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(file);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. Each action is acted on only when the reply's
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map already has the URI. A null
     * AUDIO_CACHE_FILENAME makes isCurrentFilename false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename =
                    intent.getStringExtra("com.valsavel.umamkhoir.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename = null != filename &&
                    filename.equals(currentFilename);
            String uri;
            String path;

            // Marks the item DOWNLOADING, records it as pending, and sends a DOWNLOADING broadcast
            // with the target path.
            if ("com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasEntry(uri)) {
                        path = intent.getStringExtra("com.valsavel.umamkhoir.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItemState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasEntry(uri)) {
                        path = intent.getStringExtra("com.valsavel.umamkhoir.extra.TO_PATH");
                        // Setting the flag to true is what marks the item as cached for later
                        // isCached checks in this class.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.valsavel.umamkhoir.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onLoadedIntent = intent.getParcelableExtra(
                                    "com.valsavel.umamkhoir.extra.AUTOPLAY_INTENT");
                            if (null != onLoadedIntent) {
                                try {
                                    onLoadedIntent.send();
                                } catch (PendingIntent.CanceledException canceledEx) {
                                }
                            }
                        }
                        // This is computed before the removal below, because afterwards
                        // isDownloadPending would return false. For the current file the download
                        // counts as pending even when the URI is missing from the set.
                        boolean pending = isCurrentFilename ||
                                isDownloadPending(uri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // This also runs after the block above when the URI is in the current map but
                    // the reply names another file. All extras of the reply, AUTOPLAY and its
                    // PendingIntent included, are copied, then the name, KEY and PATH are set. The
                    // updater's replies come back to AudioCacheUpdaterReceiver.
                    if (!isCurrentFilename) {
                        path = intent.getStringExtra(
                                "com.valsavel.umamkhoir.extra.TO_PATH");
                        if (null != filename && filename.length() > 0 &&
                                null != uri && uri.length() > 0 &&
                                null != path && path.length() > 0) {
                            // The download belongs to another cache file; let
                            // AudioCacheUpdater mark the item as downloaded there
                            final Intent updateIntent = new Intent(
                                    "com.valsavel.umamkhoir.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (null != intent) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.valsavel.umamkhoir.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra("com.valsavel.umamkhoir.extra.KEY",
                                    uri);
                            updateIntent.putExtra("com.valsavel.umamkhoir.extra.PATH",
                                    path);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.valsavel.umamkhoir.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasEntry(uri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.valsavel.umamkhoir.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.valsavel.umamkhoir.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra("com.valsavel.umamkhoir.extra.TO_PATH");
                        String filePart = "";
                        if (null != path) {
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filePart = path.substring(lastSlash + 1);
                            } else {
                                filePart = path;
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id that downloadAudio passes to startForeground, so
                        // it updates the foreground notification instead of adding another.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.valsavel.umamkhoir.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasEntry(uri)) {
                        // The item is marked CANCELLED either way. Only a pending download lowers
                        // the count, so a cancel for a URI that was never counted leaves
                        // activeDownloads unchanged.
                        boolean pending = isCurrentFilename ||
                                isDownloadPending(uri);
                        cacheMap.setState(uri, CacheItemState.CANCELLED);
                        if (pending) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valsavel.umamkhoir.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasEntry(uri)) {
                        cacheMap.setState(uri, CacheItemState.ERROR);

                        // The downloader's message is forwarded together with the URI when one is
                        // present. Otherwise the generic ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra(
                                "com.valsavel.umamkhoir.extra.ERROR_MESSAGE");
                        if (null != errorMessage && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valsavel.umamkhoir.extra.FILE", uri);
                            errorIntent.putExtra("com.valsavel.umamkhoir.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean pending = isCurrentFilename ||
                                isDownloadPending(uri);
                        if (pending) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    final void broadcastDownloading(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", from);
        intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader replies in two modes, chosen by MERGE_AND_DELETE. A plain load
     * finishes selecting the current file. A merge load folds another file's map into the current
     * one and then consumes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.valsavel.umamkhoir.extra.MERGE_AND_DELETE", false);
                    // Merge load: the map registered under filename takes in the current map's
                    // entries, becomes current, and is registered under currentFilename. Its
                    // stored file is then deleted, marked not found, and unregistered. Example:
                    // current "main", LOADED "old" gives old's map with main's entries, registered
                    // as "main". Nothing happens when filename is current or has no registered
                    // map.
                    if (mergeAndDelete) {
                        boolean deletedFile = false;
                        if (null != filename && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            AudioCacheMap existing = getCacheMap(filename);
                            if (null != existing) {
                                existing.deleteListener = mapListener;
                                existing.statusCallback = itemListener;
                                if (existing != cacheMap && null != cacheMap) {
                                    existing.mergeFrom(cacheMap);
                                }
                                cacheMap = existing;
                                registerMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is ignored.
                                File current = getFileStreamPath(filename);
                                String currentPath = current.getAbsolutePath();
                                if (current.exists()) {
                                    final FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean result) {
                                                }
                                            });
                                    deleter.execute(currentPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                registerMap(filename, null);
                                deletedFile = true;
                            }
                        }
                        // The stamp makes the merged map count as unsaved, so the next
                        // saveCurrentIfChanged writes it under currentFilename.
                        if (deletedFile) {
                            AudioCacheService.this.lastUpdateTime =
                                    System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED reply is applied only if the name is still current.
                        // selectCacheFile then finds the map registered when loading began and
                        // attaches the listeners. The stamp makes the loaded map count as changed.
                        if (filename.equals(currentFilename)) {
                            selectCacheFile(filename);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            AudioCacheService.this.lastUpdateTime =
                                    System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                // Cancel and failure replies are matched against loadingFilename, so a reply for
                // any other name is ignored.
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valsavel.umamkhoir.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded with markNotFound, and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valsavel.umamkhoir.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not reported.
                if (!mergeAndDelete && null != filename &&
                        filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Any outcome that matches savingFilename clears it and then starts the queued load, so a
     * queued load always runs after the save has ended. Replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.valsavel.umamkhoir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valsavel.umamkhoir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valsavel.umamkhoir.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads uri without overwriting and without autoplay.
     */
    public final boolean download(String uri) {
        return downloadAudio(uri, false, false, null);
    }

    /**
     * Returns true once a cached item's deletion is under way or done, before the background
     * result is known. It returns false when there is no map, the URI is empty, ConnectionCheck
     * reports no connection, or the item is not cached. An item with an empty path still returns
     * true but changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;
        if (null != cacheMap) {
            if (null != uri && uri.length() > 0) {
                if (ConnectionCheck.isConnected()) {
                    if (cacheMap.isCached(uri)) {
                        result = true;
                        final String path = cacheMap.getPath(uri);
                        if (null != path && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                // The callback resets the item to uncached and READY and sends
                                // DELETED, or sends an error that names the path.
                                final FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                                if (result) {
                                                    cacheMap.setFlag(uri, false);
                                                    cacheMap.setState(
                                                            uri,
                                                            CacheItemState.READY);
                                                    broadcastDeleted(uri, path);
                                                } else {
                                                    broadcastErrorMessage(
                                                            uri,
                                                            getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                deleter.execute(path);
                            } else {
                                // The file is already gone, so the item is reset right away
                                // without a DELETED broadcast.
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItemState.READY);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file on disk and
     * overwrite is false, or when a download starts. It returns false when there is no map, the
     * URI is empty, or the item is not cached and ConnectionCheck reports no connection. With
     * overwrite set, the cache check is skipped.
     */
    public final boolean downloadAudio(String uri,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent autoplayIntent) {
        boolean result = false;
        if (isDownloadPending(uri)) {
            result = true;
        } else {
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            if (null != cacheMap) {
                if (null != uri && uri.length() > 0) {
                    boolean alreadyCached = false;
                    String path = null;
                    if (!overwrite) {
                        // The cached flag alone is not enough. If the recorded file no longer
                        // exists, alreadyCached stays false and a new download starts.
                        if (cacheMap.isCached(uri)) {
                            String cachedPath = cacheMap.getPath(uri);
                            File f = new File(cachedPath);
                            alreadyCached = f.exists();
                            if (alreadyCached) {
                                cacheMap.setState(uri, CacheItemState.READY);
                                path = cachedPath;
                                final Intent intent = new Intent();
                                intent.setAction("com.valsavel.umamkhoir.AudioCache.broadcast.ALREADY_IN_CACHE");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", uri);
                                intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", path);
                                localBroadcastManager.sendBroadcast(intent);
                                // Download and play of a cached file plays it at once.
                                if (autoplay && null != autoplayIntent) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException canceledEx) {
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                    if (!alreadyCached && ConnectionCheck.isConnected()) {
                        // The count is raised and the service made foreground only for a download
                        // that starts. The receivers lower it again when FileDownloader reports
                        // completion, cancellation or an error for a pending URI.
                        activeDownloads++;
                        // startForeground uses the same id as the progress notifications, so
                        // progress updates change this notification.
                        startForeground(R.id.audio_download_notification, notification);
                        cacheMap.setState(uri, CacheItemState.QUEUED);
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // The directory is created and the target path stored in the map before
                        // the download starts, so the item's path is known while it downloads.
                        path = cacheMap.buildPath(uri);
                        cacheMap.setPath(uri, path);
                        final Intent intent = new Intent(
                                AudioCacheService.this,
                                FileDownloader.class);
                        intent.putExtra("com.valsavel.umamkhoir.extra.FROM_URI", uri);
                        String toPath = cacheMap.getPath(uri);
                        intent.putExtra("com.valsavel.umamkhoir.extra.TO_PATH", toPath);
                        intent.putExtra("com.valsavel.umamkhoir.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.valsavel.umamkhoir.extra.AUTOPLAY", autoplay);
                        // Records which cache file started the download. FileDownloaderReceiver
                        // compares it with currentFilename when the reply arrives.
                        intent.putExtra("com.valsavel.umamkhoir.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.valsavel.umamkhoir.extra.TIMESTAMP", System.currentTimeMillis());
                        if (null != autoplayIntent) {
                            intent.putExtra("com.valsavel.umamkhoir.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.valsavel.umamkhoir.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.valsavel.umamkhoir.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        // The URI is recorded as pending once the downloader is started. The later
                        // DOWNLOADING reply adds it again without effect.
                        addPendingDownload(uri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * These accessors delegate to the current map. When the map is null after onDestroy they fall
     * back to false, CacheItem.empty(), an empty string, or doing nothing.
     */
    public final boolean isItemCached(String key) {
        return null != cacheMap && cacheMap.isCached(key);
    }

    public final boolean hasItemEntry(String key) {
        return null != cacheMap && cacheMap.hasEntry(key);
    }

    public final CacheItem getItem(String key) {
        return (null != cacheMap) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getItemPath(String key) {
        return (null != cacheMap) ? cacheMap.getPath(key) : "";
    }

    public final void setItemFlag(String key, boolean isFlagged) {
        if (null != cacheMap) {
            cacheMap.setFlag(key, isFlagged);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItemState state) {
        if (null != cacheMap) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call its public methods directly.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionCheck.init(this);
        AudioCacheMap.init(this);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
                this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notifChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifChannel.setShowBadge(false);
            notifChannel.enableLights(false);
            notifChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifChannel);
        }
        // The shared DEFAULT map is never made current. A fresh map takes its place, so this
        // service's listeners are never attached to the shared instance.
        if (null == cacheMap || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = itemListener;
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction("com.valsavel.umamkhoir.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valsavel.umamkhoir.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valsavel.umamkhoir.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valsavel.umamkhoir.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    intentFilter);
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valsavel.umamkhoir.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    intentFilter);
            savingFilename = "";
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valsavel.umamkhoir.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    intentFilter);
            loadingFilename = "";
        }
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valsavel.umamkhoir.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();

        if (null != cacheMap) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.valsavel.umamkhoir.AudioCache.action.START")) {
            // Only starts the service
        } else if (action.equals("com.valsavel.umamkhoir.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
            if ((null == name || name.length() == 0) &&
                    null != currentFilename && currentFilename.length() > 0) {
                name = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.valsavel.umamkhoir.extra.ONLY_IF_CHANGED",
                    false);
            // Example: with ONLY_IF_CHANGED true and both timestamps still 0, no save starts.
            // Without the extra, a save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(name);
            }
        } else if (action.equals("com.valsavel.umamkhoir.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.valsavel.umamkhoir.extra.FILENAME");
            if ((null == name || name.length() == 0) &&
                    null != currentFilename && currentFilename.length() > 0) {
                name = currentFilename;
            }
            startLoading(name);
        } else if (action.equals("com.valsavel.umamkhoir.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.valsavel.umamkhoir.AudioCache.action.DOWNLOAD")) {
            // Missing extras become false flags and a null autoplay PendingIntent.
            downloadAudio(
                    intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI"),
                    intent.getBooleanExtra("com.valsavel.umamkhoir.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra("com.valsavel.umamkhoir.extra.AUTOPLAY",
                            false),
                    intent.getParcelableExtra("com.valsavel.umamkhoir.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.valsavel.umamkhoir.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.valsavel.umamkhoir.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
