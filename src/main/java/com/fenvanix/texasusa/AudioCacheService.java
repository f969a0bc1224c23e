/*
 * Keeps an in-memory audio cache map for the currently selected cache file, and drives separate
 * downloader, saver, loader and updater services through intents. Their results come back as local
 * broadcasts, which update item states, notify clients and decide when to save. A static registry
 * maps cache file names to AudioCacheMap instances, so a saver or loader given only a name can
 * reach the map in memory. Each download raises activeDownloads and puts the service in the
 * foreground. Each DOWNLOADED, CANCELLED or ERROR result for a tracked key lowers the count, and
 * at zero the map is saved if it changed and the foreground state ends. Selecting another cache
 * saves the current one first, while a file loaded in merge-and-delete mode is folded into the
 * current map and then removed.
 */
package com.fenvanix.texasusa;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the CacheServiceHolder methods through the binder from onBind, and several
 * of the same operations are also reachable as intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

    /**
     * Shared by every instance of the service and created lazily by the first registerCache call,
     * so getCache returns null until then. Keys are cache file names, and values are the maps held
     * in memory for them.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty keys are ignored. A null map removes the key instead of storing it, because a
     * ConcurrentHashMap cannot hold null values. Otherwise the map replaces any entry already
     * under that key. startSaver registers before every save, and switchCache registers a freshly
     * created map before its loader runs.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null ) {
            if (map != null) {
                cacheRegistry.put(key, map);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when the name has no
     * entry. switchCache treats null as "not in memory" and starts a loader.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Name of the file that cacheMap belongs to, changed only at the end of switchCache. An empty
     * value means no file is selected yet, and selectCache then merges the current map into the
     * first file chosen.
     */
    private String currentFilename = "";
    /**
     * A file to load after the running save ends. Each saver result starts its loader and clears
     * it, and startLoader or a matching LOADED broadcast also clears it.
     */
    private String queuedFilename = "";
    /**
     * File the saver is working on, or empty when idle. startSaver refuses a second save of the
     * same name, and the saver receiver ignores results naming any other file.
     */
    private String savingFile;
    /**
     * File a plain (non-merge) load is working on. startLoader skips a repeat of the same name,
     * and the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFile;

    /**
     * Wall-clock millisecond stamps compared by isCacheChanged. lastChangeTime moves on each
     * status change, merge and load, while lastSaveTime moves only when the saver confirms the
     * file in savingFile.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Keys whose download results should release a slot. The set is null rather than empty when
     * nothing is pending, so each removal below resets it to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast; null
     * means none.
     */
    private StatusListener clientListener;

    /**
     * Given to every map this service creates or adopts. A successful delete reported by the map
     * becomes a DELETED broadcast, and a failed one becomes an ERROR broadcast with a message
     * naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteListener because Java runs field initializers in text order; placed
     * above it, the map would get a null listener. Its status listener is attached only in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastChangeTime so the next saveIfChanged sees work to save, then broadcasts the
     * change and forwards it to clientListener. It is attached to cacheMap in onCreate and to any
     * map switched or merged in.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * none of them can run earlier.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads holding the service in the foreground. Every release clamps it at zero,
     * so an extra result cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Saves the current map under currentFilename only when something changed since the last
     * confirmed save. startSaver then drops an empty name or a save of the file already being
     * saved.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Handles downloader broadcasts. A broadcast belongs to this cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map already holds the key. Other
     * broadcasts are dropped, except DOWNLOADED for another cache file, which is passed on to the
     * updater service so that file's stored cache records the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the broadcast action
            final String broadcastAction = intent.getAction();

            // Determine if the file is the current cache file
            String file = intent.getStringExtra("com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME");
            // A null file name is never current, even when currentFilename is empty.
            boolean isCurrent = file != null && file.equals(currentFilename);

            // The key is added to pendingDownloads here as well. A download started by download()
            // is already there, and the set keeps one copy; a download started elsewhere becomes
            // tracked from this point.
            if ("com.fenvanix.texasusa.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrent && !cacheMap.contains(key)) return;

                String path = intent.getStringExtra("com.fenvanix.texasusa.extra.TO_PATH");
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                trackPendingDownload(key);
                broadcastDownloading(key, path);
            }

            // For this cache, marks the item downloaded, fires any autoplay intent, clears the key
            // from the pending set and releases its slot.
            if ("com.fenvanix.texasusa.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;

                if (isCurrent || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.fenvanix.texasusa.extra.TO_PATH");
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    // The PendingIntent travels inside the downloader's broadcast. A cancelled one
                    // is ignored so the rest of the handler still runs.
                    boolean autoplay = intent.getBooleanExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore it
                            }
                        }
                    }

                    // Computed before the removal below, because isPending(key) turns false once
                    // the key leaves the set. A download for the current file counts even if its
                    // key was never pending.
                    boolean isTracking = isCurrent || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    // Example: with two downloads running, activeDownloads is 2. The first result
                    // brings it to 1 and nothing more happens. The second brings it to 0, which
                    // runs the save check and calls stopForeground(true), removing the download
                    // notification.
                    if (isTracking) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This runs whenever the broadcast names another cache file, even if the block
                // above also ran because the current map holds the same key.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.fenvanix.texasusa.extra.TO_PATH");
                    // The file name, key and target path must all be non-empty, or the updater is
                    // not started.
                    if (file == null || file.isEmpty()) return;
                    if (key == null || key.isEmpty()) return;
                    if (toPath == null || toPath.isEmpty()) return;

                    // Prepare and launch the updater service
                    Intent updaterIntent = new Intent("com.fenvanix.texasusa.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All downloader extras, autoplay ones included, are copied first. The
                        // three explicit puts then add the cache file name and the KEY and PATH
                        // names the updater intent uses.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME", file);
                    updaterIntent.putExtra("com.fenvanix.texasusa.extra.KEY", key);
                    updaterIntent.putExtra("com.fenvanix.texasusa.extra.PATH", toPath);

                    // ContextCompat uses startForegroundService on Android O and later, and plain
                    // startService before that.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            // Only updates the notification. Item state, pendingDownloads and the counter are left
            // untouched.
            if ("com.fenvanix.texasusa.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrent && !cacheMap.contains(key)) return;

                long progressBytes = intent.getLongExtra("com.fenvanix.texasusa.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.fenvanix.texasusa.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.fenvanix.texasusa.extra.TO_PATH");
                String path;
                // Shows only the last path segment, so "/a/b/song.mp3" gives "song.mp3". A
                // backslash is tried only when there is no forward slash, and a name with neither
                // separator is shown whole.
                if (toPath != null) {
                    path = toPath;
                    int pos = toPath.lastIndexOf('/');
                    if (pos < 0) {
                        pos = toPath.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        path = toPath.substring(pos + 1);
                    }
                } else {
                    path = "";
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground in download(), so this replaces the
                // foreground notification rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Sets CANCELLED and releases the slot with the same pending and counter steps as
            // DOWNLOADED, but sends no DOWNLOADED broadcast.
            if ("com.fenvanix.texasusa.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrent && !cacheMap.contains(key)) return;

                cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                boolean isTracking = isCurrent || isPending(key);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isTracking) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.fenvanix.texasusa.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrent && !cacheMap.contains(key)) return;

                cacheMap.setState(key, CacheItem.CacheState.ERROR);

                String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                // The downloader's text goes into the FILE extra, the extra that
                // broadcastFileError uses for the key. With no text, broadcastGenericError sends
                // an empty FILE.
                if (error != null && error.length() > 0) {
                    // The error message is sent as the file extra
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.fenvanix.texasusa.extra.FILE", error);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastGenericError();
                }
                // Same release order as DOWNLOADED: tracking is decided before the key leaves the
                // pending set.
                boolean isTracking = isCurrent || isPending(key);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isTracking) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service. A key is released here only if it is still in
     * pendingDownloads. On SAVED, clients get DOWNLOADED whether or not the key was pending, while
     * updater CANCELLED and ERROR results send clients nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {

                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.fenvanix.texasusa.extra.PATH");

                // Autoplay is read from the updater's broadcast, which can carry the downloader
                // extras copied into the updater intent above.
                boolean autoplay = intent.getBooleanExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore it
                        }
                    }
                }

                // Only a key still pending takes a slot back, so a key already released by the
                // downloader's DOWNLOADED handler is not counted twice.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.fenvanix.texasusa.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the file in savingFile, so results from an earlier save of another
     * file are ignored. SAVED, CANCELLED and ERROR each clear savingFile, which allows the next
     * save of that file, and then load any queued file. Only SAVED stamps lastSaveTime, so after a
     * cancelled or failed save the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the broadcast action
            final String broadcastAction = intent.getAction();
            if ("com.fenvanix.texasusa.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                // The stamp is taken at confirmation, so any change stamped earlier, including one
                // made while the saver ran, no longer counts as a change.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(file);
                savingFile = "";

                // Is there a queued file that needs to be loaded?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.fenvanix.texasusa.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                broadcastCancelled(file);
                savingFile = "";

                // Is there a queued file that needs to be loaded?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.fenvanix.texasusa.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) return;

                broadcastGenericError();
                savingFile = "";

                // Is there a queued file that needs to be loaded?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Merge-and-delete loads come from loadCache and fold
     * another file into the current map. Plain loads come from startLoader and replace the current
     * map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the broadcast action
            final String broadcastAction = intent.getAction();
            if ("com.fenvanix.texasusa.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                if (file == null || file.length() <= 0) return;

                // This flag comes back from the loader and matches the one loadCache puts into its
                // intent.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenvanix.texasusa.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Only merge the contents of the loaded file into the current cache
                    boolean isSuccess = false;
                    // A file equal to currentFilename is never merged, which keeps the current
                    // cache's own file from being deleted and marked not found.
                    if (file != null && file.length() > 0 && !file.equals(currentFilename)) {

                        // Is the cache currently in memory?
                        AudioCacheMap map = AudioCacheService.getCache(file);
                        // The merge acts only when a map is registered under the loaded file's
                        // name; otherwise nothing changes and no broadcast is sent.
                        if (map != null) {

                            if (map != null) {
                                // Set the delete and status change listeners
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;

                                // Merge the current cache into the loaded cache if they're different instances
                                if (map != cacheMap && cacheMap != null) {
                                    // The loaded map takes in the entries of the current one;
                                    // which side wins on a shared key is decided by mergeFrom.
                                    map.mergeFrom(cacheMap);
                                }

                                // Now the loaded cache is the current cache
                                cacheMap = map;

                                // Register the new cache
                                registerCache(currentFilename, cacheMap);
                            }

                            // Delete the file since it's been merged
                            final File toFile = getFileStreamPath(file);
                            final String path = toFile.getAbsolutePath();
                            if (toFile.exists()) {
                                // Use async task to delete file in background
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean isSuccess) {}
                                });
                                task.execute(path);
                            }

                            // Mark the file as not found so we don't try to load it again in the
                            // future
                            markNotFound(AudioCacheService.this, file);

                            // Unregister the cache if we no longer need it
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(file);
                            }

                            isSuccess = true;
                        }
                    }

                    // A failed merge neither broadcasts nor stamps lastChangeTime.
                    if (isSuccess) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                } else if (file.equals(currentFilename)) {
                    // Switch to the loaded cache and make it the current cache
                    switchCache(file, true);
                    if (file.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFile = "";
                }
            } else if ("com.fenvanix.texasusa.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                if (file == null || !file.equals(loadingFile)) return;

                broadcastCancelled(file);
                loadingFile = "";
            } else if ("com.fenvanix.texasusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenvanix.texasusa.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Mark the file as not found so we don't try to load it again in the future
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            } else if ("com.fenvanix.texasusa.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenvanix.texasusa.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Flags live in the private preferences file "AudioCacheService" under "notfound_" plus the
     * file name, the key loadCache reads. Null or empty names are ignored, and apply() writes in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the current map under whatever name is given; selectCache uses it to store the map
     * under the file being left.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * The map is registered under the file name before the saver starts, and only the name goes
     * into the intent; the map itself is reachable through the registry. savingFile is set before
     * the start, so a repeat request for the same file returns early until a saver result clears
     * it.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file == null || file.length() <= 0) return;
        if (cache == null) return;

        // Don't do anything if we're already working with this file
        if (file.equals(savingFile)) return;

        // Create an intent to start the saver service
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Add the cache to the registry
        registerCache(file, cache);

        // Add the file name to the intent
        saveIntent.putExtra("com.fenvanix.texasusa.extra.FILENAME", file);

        // Start the save process
        savingFile = file;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes file the current cache. With no map registered under it, a new map is created,
     * optionally seeded from the previous map, registered, and filled by a loader. With a
     * registered map, that map gets this service's listeners and, when merging is on, absorbs the
     * current map. In both cases currentFilename changes last.
     */
    private void switchCache(String file, boolean mergeEnabled) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            // The constructor takes only the delete listener, so status changes must be wired
            // separately or they would not be broadcast or stamped.
            cacheMap.statusListener = cacheStatusListener;
            if (mergeEnabled && previous != null) {
                // Example: selectCache with no current file passes true, so items added before any
                // file was chosen carry over into the first file's map.
                cacheMap.mergeFrom(previous);
            }

            // Add an entry to the cache registry so we don't have to load it again if the client
            // switches to the cache
            registerCache(file, cacheMap);

            // Start a loader for this cache
            startLoader(file);
        } else {
            // Set the delete and status change listeners
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;

            // Merge the current cache into the loaded cache if they're different instances
            if (mergeEnabled && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            
            // Now the loaded cache is the current cache
            cacheMap = map;
        }

        currentFilename = file;
    }

    /**
     * Both stamps start at 0, so a fresh service reports no change until a status change, merge or
     * load stamps lastChangeTime.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused by download() and PROGRESS, so text or progress set by one call stays
     * on the builder for the next. The "audio_cache" channel it names is created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet holds each key once, so repeated tracking of the same key does not grow the set.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Used by download() when it returns without starting a downloader. Unlike the receivers'
     * release, it does not run the save check.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    // Begin CacheServiceHolder interface methods

    @Override
    public void loadCache(String filename) {
        // Only load the indicated file if it's not already loaded as the current selection
        if (filename.length() > 0) {

            // Skip files that were marked as not found
            boolean isNotFound = false;
            // Reads the flag markNotFound writes, so a flagged name is skipped. An unflagged file
            // other than the current one goes to the loader with MERGE_AND_DELETE set. loadingFile
            // is not set for it, so its results skip the loading-file checks in the loader
            // receiver.
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    isNotFound = prefs.getBoolean(key, false);
                }
            }
            if (!isNotFound) {
                if (!filename.equals(currentFilename)) {
                    // Create an intent to start the loader service
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                    // Add the file name to the intent
                    loadIntent.putExtra("com.fenvanix.texasusa.extra.FILENAME", filename);

                    // Add a flag to the intent to indicate that the contents of this cache
                    // should be merged into the current cache
                    loadIntent.putExtra("com.fenvanix.texasusa.extra.MERGE_AND_DELETE", true);

                    // Start the load process
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Plain load without merging. loadingFile records the name so the receiver accepts results for
     * it, and a repeat request for the same name is ignored until a result clears it.
     */
    void startLoader(String file) {
        if (file == null || file.length() <= 0) return;

        // Don't do anything if we're already working with this file
        if (file.equals(loadingFile)) return;

        // Create an intent to start the loader service
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        // Add the file name to the intent
        loadIntent.putExtra("com.fenvanix.texasusa.extra.FILENAME", file);

        // Start the load process
        loadingFile = file;
        startService(loadIntent);

        // Clear the queued file name if it is the one being loaded
        if (file.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * With no map, it goes straight to switchCache without merging. With no current file, it
     * merges into the selected file. Otherwise the current map is registered and saved under its
     * own name, and the switch runs without merging so the selected file's content is not mixed
     * with the one being left.
     */
    @Override
    public void selectCache(String filename) {
        if (filename.length() > 0) {

            if (cacheMap != null) {
                // Don't do anything if we're already working with this file
                if (filename.equals(currentFilename)) return;

                // Without a current file, merge the current cache into the selected one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Register (or re-register) the current cache
                registerCache(currentFilename, cacheMap);

                // Save the current cache before switching to the new one
                saveCache(currentFilename);
            }

            // Switch to the selected cache
            switchCache(filename, false);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * downloader was started. It returns false for a null or empty key, with no cache map, or
     * without a network connection, after giving back the slot taken below.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If this download is already pending, nothing to do
        if (isPending(key)) return true;

        // Content text is cleared so the previous download's file name is not shown while waiting
        // for the first progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter goes up and the service goes to the foreground before any check below. The
        // matching decrement and stopForeground happen in the DOWNLOADED, CANCELLED and ERROR
        // handlers, or below when no download is started.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Prepare for the download
        if (cacheMap != null && key != null && key.length() > 0) {

            // With overwrite off, a downloaded flag counts only if its file still exists. An item
            // flagged downloaded whose file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isDownloaded(key)) {
                // Already downloaded
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    releaseDownloadSlot();
                    return true;
                }
            }

            // Is the device connected to the data network?
            if (NetworkState.isConnected()) {

                // Marked QUEUED before the path is generated, so cancelDownload can already send a
                // cancel for it.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                // Make sure the directory exists
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The generated path is stored in the item first, and TO_PATH reads it back from
                // there.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);

                // Create an intent to start the download service
                Intent dlIntent = new Intent(this, FileDownloader.class);

                // Add the download info as extras to the intent
                dlIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
                dlIntent.putExtra("com.fenvanix.texasusa.extra.TO_PATH", cacheMap.getPath(key));
                String acceptHeader = "audio/*";
                dlIntent.putExtra("com.fenvanix.texasusa.extra.ACCEPT_HEADER", acceptHeader);
                dlIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename. If another cache is
                // selected before the download ends, its DOWNLOADED result goes to the updater
                // instead.
                dlIntent.putExtra("com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                dlIntent.putExtra("com.fenvanix.texasusa.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    dlIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                dlIntent.putExtra("com.fenvanix.texasusa.extra.OVERWRITE", overwrite);

                // Set text/html as an unacceptable mime type
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.fenvanix.texasusa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Start the download
                startService(dlIntent);
                // Tracked so the matching result broadcast gives back the slot taken above.
                trackPendingDownload(key);

                return true;
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to the downloader, and this method changes no
     * state itself. State and the download slot change when the CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) return;

        CacheItem.CacheState status = cacheMap.getState(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // Create an intent for the downloader service
            Intent cancelIntent = new Intent("com.fenvanix.texasusa.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
            cancelIntent.putExtra("com.fenvanix.texasusa.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.fenvanix.texasusa.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false for bad input, without a network connection, or for an item not marked
     * downloaded; otherwise true, including when the stored path is empty and nothing changes. A
     * missing file only resets the item's flags, with no DELETED broadcast. An existing file is
     * deleted on a background task whose callback updates the map and broadcasts.
     */
    @Override
    public boolean deleteCachedFile(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) return false;

        if (!NetworkState.isConnected()) return false;
        if (!cacheMap.isDownloaded(key)) return false;

        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Use async task to delete file in background
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        if (isSuccess) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            } else {
                cacheMap.setDownloaded(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() instead of null once onDestroy has cleared the map.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * These accessors delegate to the current map and return defaults (false, or an empty path)
     * when it is null; the setters then do nothing.
     */
    @Override
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    // End CacheServiceHolder interface methods

    // Begin service methods

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the CacheServiceHolder methods
        // directly on the running service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first because every receiver registration below and every broadcast helper goes
        // through it.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        // Set here before any download() call checks the network.
        NetworkState.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need an existing channel, so the "audio_cache"
        // channel named by the builder is created here, silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the cache map if necessary
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here because the field initializer passes only the delete listener.
        cacheMap.statusListener = cacheStatusListener;

        // Register the receivers
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenvanix.texasusa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenvanix.texasusa.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenvanix.texasusa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvanix.texasusa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared alongside registration so no save appears to be running when the service
                // starts.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenvanix.texasusa.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first so no result lands on a map about to be dropped. The save check
     * then runs while cacheMap is still set, and startSaver keeps the map registered under its
     * name for the saver. Listeners are detached and the field nulled last, so later calls fall
     * back to the defaults above.
     */
    @Override
    public void onDestroy() {

        // Unregister the download receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Unregister the updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache (if necessary) before shutting down
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. The return value START_NOT_STICKY means the system does not
     * recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        // Get the action from the intent
        String action = intent.getAction();

        // Check to see if the action indicates that we are starting
        if (action.equals("com.fenvanix.texasusa.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.fenvanix.texasusa.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while "a.cache" is current saves to "a.cache".
            // With no current file either, the name stays empty and startSaver does nothing.
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                file = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvanix.texasusa.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isCacheChanged()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        } else if (action.equals("com.fenvanix.texasusa.AudioCache.action.LOAD_CACHE")) {
            // Load the cache
            String file = intent.getStringExtra("com.fenvanix.texasusa.extra.FILENAME");
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                file = currentFilename;
            }
            // A reload through startLoader takes effect only when the loaded file is still the
            // current one.
            startLoader(file);
        } else if (action.equals("com.fenvanix.texasusa.AudioCache.action.SET_ITEM")) {
            // Not implemented; nothing to do
        } else if (action.equals("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.fenvanix.texasusa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.fenvanix.texasusa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT");
            // The result is ignored; download() itself takes and releases the foreground slot.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenvanix.texasusa.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.fenvanix.texasusa.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // The intent-driven actions above do not need the service restarted after the system stops
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // End service methods


    void broadcastStatusChange(String key, CacheItem.CacheState state) {
        // Each helper sends through the local broadcast manager with CATEGORY_DEFAULT and reuses
        // the extra names the receivers read. STATUS_CHANGE carries the enum name under STATUS and
        // the key under FILE.
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.STATUS", state.name());
        intent.putExtra("com.fenvanix.texasusa.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error with no item, unlike broadcastFileError, which carries the
        // key and a message.
        intent.putExtra("com.fenvanix.texasusa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastFileError(String item, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvanix.texasusa.extra.FILE", item);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
        intent.putExtra("com.fenvanix.texasusa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
        intent.putExtra("com.fenvanix.texasusa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
        intent.putExtra("com.fenvanix.texasusa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.texasusa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", key);
        intent.putExtra("com.fenvanix.texasusa.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    boolean isPending(String key) {
        // False for a null key or when nothing is pending, since pendingDownloads is null whenever
        // its last key is removed.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


}
