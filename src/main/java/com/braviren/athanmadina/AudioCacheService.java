package com.braviren.athanmadina;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service responsible for managing all client interfacing with the audio cache.
// The service only holds a single cache map for the currently-active audio file,
// which is either an existing list (previously loaded and active) or a new one (empty, not saved to disk yet).
// The cache map is serialized to disk using AudioCacheSaver when needed.
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    /**
     * Prefix for the per-file preference keys written by markNotFound.
     */
    private static final String SHARED_PREF_AUDIO_CACHE_NOT_FOUND = "notfound_";

    /**
     * Initial capacity passed to every AudioCacheMap created by this service.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    // cache maps used by the service
    private static Map<String, AudioCacheMap> cacheMaps;

    // current cache filename
    String currentFileName = "";

    // next queued (load) file
    private String queuedFileName = "";

    // when the current cache was last saved. updated by the AudioCacheSaver receiver
    private long lastSaveTime;

    // when the running save started. set by startSaving
    private long saveStartTime;

    // time when cache was last updated (an item status changed or a cache was loaded).
    // updated by the status callback and the AudioCacheLoader receiver.
    private long lastChangeTime;

    // receivers for broadcasts from AudioCacheSaver, AudioCacheUpdater and AudioCacheLoader:
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.athanmadina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                // Only the save this service started is acted on. Broadcasts for other files
                // neither update lastSaveTime nor release the queued load.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is when the save started, so changes made while it ran still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    // send our own retransmission notification
                    broadcastSaved(fileName);

                    savingFileName = "";
                    // if another file is queued for loading, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.athanmadina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // send our own retransmission notification
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    // if another file is queued for loading, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.athanmadina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // send our own retransmission notification
                    broadcastError();

                    savingFileName = "";
                    // if another file is queued for loading, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // receiver for AudioCacheUpdater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.athanmadina.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // extract file name
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.KEY");
                // validate it
                if (fileName != null && fileName.length() > 0) {
                    String path = intent.getStringExtra("com.example.athanmadina.extra.PATH");

                    // check if autoplay is requested
                    if (intent.getBooleanExtra("com.example.athanmadina.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.athanmadina.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // PendingIntent caused this download to happen, trigger it now
                            try {
                                // A cancelled PendingIntent is ignored. The download result is
                                // still broadcast afterwards.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // check if this file was pending
                    if (isPending(fileName)) {
                        // remove it from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                // A null set means nothing is pending. isPending and
                                // addPendingDownload both handle null.
                                pendingDownloads = null;
                            }
                        }
                        // re-transmit DOWNLOADED event from this service
                        broadcastDownloaded(fileName, path);
                        // decrement active downloads and exit notification if zero
                        activeDownloads--;
                        // The count is clamped at 0 so that extra terminal broadcasts cannot drive
                        // it negative. Saving is deferred until the last active download ends.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // otherwise just retransmit it
                        broadcastDownloaded(fileName, path);
                    }
                }
            } else if ("com.example.athanmadina.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    // check if this file was pending
                    if (isPending(fileName)) {
                        // remove it from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement active downloads and exit notification if zero
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.athanmadina.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    // check if this file was pending
                    if (isPending(fileName)) {
                        // remove it from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement active downloads and exit notification if zero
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
    }

    // Broadcast receiver for file downloader events
    // This receiver intercepts download start and end events from FileDownloader
    // and updates the audio cache accordingly
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // get current cache filename (passed through download request)
            String fileName = intent.getStringExtra("com.example.athanmadina.extra.AUDIO_CACHE_FILENAME");

            // is this file for the current cache? (must be checked before we process start/end messages)
            boolean thisIsCurrentCache = fileName != null && fileName.equals(currentFileName);

            if ("com.example.athanmadina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // extract url and make sure it's a valid string
                String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if this is the same cache we're managing
                    if (thisIsCurrentCache || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.athanmadina.extra.TO_PATH");

                        // update cache
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // store ID in pending downloads
                        addPendingDownload(fromUri);
                        // tell the world about it
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.example.athanmadina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // extract url and path and make sure they're all valid strings
                String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if this is the same cache we're managing
                    if (thisIsCurrentCache || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.athanmadina.extra.TO_PATH");

                        // update cache
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // check if autoplay is requested
                        if (intent.getBooleanExtra("com.example.athanmadina.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.athanmadina.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // PendingIntent caused this download to happen, trigger it now
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // decrement active downloads and exit notification if zero
                        boolean remove = thisIsCurrentCache;
                        if (!remove) remove = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The result is broadcast before the counter may reach zero and trigger
                        // the save.
                        broadcastDownloaded(fromUri, toPath);
                        if (remove) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // This removes the notification and leaves foreground state. The
                                // service itself keeps running.
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for any download tagged with a different cache file, even when the
                    // current cache also holds the url. The job is started with
                    // startForegroundService, so on API 26 and later the started service has to
                    // call startForeground promptly.
                    if (!thisIsCurrentCache) {
                        // this cache is for some other file than the one we're managing

                        // extract data from FileDownloader intent
                        String path = intent.getStringExtra("com.example.athanmadina.extra.TO_PATH");
                        // make sure everything's valid
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            // create AudioCacheUpdater job to handle this
                            Intent saverIntent = new Intent("com.example.athanmadina.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy all FileDownloader extras to the intent, including autoplay intent info
                            if (intent != null) saverIntent.putExtras(intent.getExtras());
                            // store additional data for audio cache
                            saverIntent.putExtra("com.example.athanmadina.extra.AUDIO_CACHE_FILENAME", fileName);
                            saverIntent.putExtra("com.example.athanmadina.extra.KEY", fromUri);
                            saverIntent.putExtra("com.example.athanmadina.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                        }
                    }
                }
            } else if ("com.example.athanmadina.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // extract url and make sure it's a valid string
                String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if this is the same cache we're managing
                    if (thisIsCurrentCache || currentCache.hasItem(fromUri)) {
                        // Missing extras default to 0. The casts below keep only the low 32 bits,
                        // so values above 2,147,483,647 bytes wrap.
                        long progress = intent.getLongExtra("com.example.athanmadina.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.athanmadina.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.athanmadina.extra.TO_PATH");
                        String title = "";
                        if (path != null) {
                            title = path;
                            // Takes the last path segment, for example "/a/b/track.mp3" becomes
                            // "track.mp3". A backslash is only looked for when no '/' exists, and
                            // a path with neither separator is used whole.
                            int ix = title.lastIndexOf('/');
                            if (ix < 0) ix = title.lastIndexOf('\\');
                            if (ix >= 0) title = title.substring(ix + 1);
                        }
                        // The builder is shared, so the text set here stays on later notifications
                        // until downloadFile resets it to "".
                        Notification n = getNotificationBuilder()
                                .setContentText(title).setProgress((int) total, (int) progress, false).build();
                        // This uses the same id as the foreground notification, so progress
                        // replaces it in place.
                        notificationManager.notify(R.id.audio_download_notification, n);

                    }
                }
            } else if ("com.example.athanmadina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // extract url
                String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if this is the same cache we're managing
                    if (thisIsCurrentCache || currentCache.hasItem(fromUri)) {
                        // update cache
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        // check if it was pending
                        boolean remove = thisIsCurrentCache;
                        if (!remove) remove = isPending(fromUri);
                        if (remove) {
                            // remove it from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // decrement active downloads and exit notification if zero
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.athanmadina.FileDownloader.broadcast.ERROR".equals(action)) {
                // extract url and make sure it's a valid string
                String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if this is the same cache we're managing
                    if (thisIsCurrentCache || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        // retransmit error event if any, or general event if not
                        String errorMessage = intent.getStringExtra("com.example.athanmadina.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcast specific error for this file
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            // broadcast a general error message
                            broadcastError();
                        }
                        // check if it was pending
                        boolean remove = thisIsCurrentCache;
                        if (!remove) remove = isPending(fromUri);
                        if (remove) {
                            // remove it from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // decrement active downloads and exit notification if zero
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
        }
    }

    // receiver for AudioCacheLoader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.athanmadina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.athanmadina.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one and delete its file
                        if (mergeAndDelete(fileName)) {
                            // Bumping the change time makes the merged result eligible for the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(loadingFileName)) {
                        // loaded cache becomes the current one
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.athanmadina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.athanmadina.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                // In merge mode a missing file is recorded as not found and nothing is broadcast.
                // loadingFileName is not touched because merge loads do not set it.
                if (intent.getBooleanExtra("com.example.athanmadina.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.athanmadina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.example.athanmadina.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    // resources used by this service
    private String savingFileName;
    private String loadingFileName;

    // external status change listener, notified after each status change
    private AudioCacheApi.StatusListener statusListener;

    // sets the external status change listener (a bound client's)
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    // file deletion callback (passed to the cache map)
    private AudioCacheMap.DeleteResultCallback deleteCallback = new AudioCacheMap.DeleteResultCallback() {
        @Override
        public final void onDeleteResult(final String url, final String filePath, boolean deleted) {
            if (deleted) {
                // successfully deleted
                broadcastDeleted(url, filePath);
            } else {
                // not deleted.. some error has occured
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // current cache map
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    // status change callback (passed to the cache map)
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String id, CacheItem.ItemStatus status) {
            // refresh change time so we save it after other transactions have finished
            lastChangeTime = System.currentTimeMillis();
            // broadcast the new status
            broadcastStatus(id, status);
            // if external client status listener is set, invoke it now
            if (statusListener != null) {
                statusListener.onStatusChanged(id, status);
            }
        }
    };

    // start saving the given cache map
    // NOTE: cache map is always put in the map list before saving occurs (until it's saved),
    // this way it will be treated as a legitimate cache map while it's being saved
    private void startSaving(final String fileName, final AudioCacheMap map) {
        // check for conditions that prohibit saving:
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        // Only a repeat save of the same file is skipped. Starting a save for a different file
        // replaces savingFileName, and SAVED, CANCELLED or ERROR for the earlier file then no
        // longer match in AudioCacheSaverReceiver.
        if (fileName.equals(savingFileName)) return;

        // create intent for saving cache map
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // put list in the static list so it can be retrieved by the Saver
        putCacheMap(fileName, map);
        // store filename in saver job intent
        intent.putExtra("com.example.athanmadina.extra.FILENAME", fileName);
        // set current save job
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        // start AudioCacheSaver job
        ContextCompat.startForegroundService(this, intent);
    }

    // start loading the given cache map file
    final void loadCache(String filename) {
        // check for conditions that prevent the load operation
        if (filename == null || filename.length() <= 0) return;
        // Only a repeat of the load in progress is skipped. A load for another name replaces
        // loadingFileName, and the earlier load's CANCELLED or ERROR broadcasts are then ignored.
        if (filename.equals(loadingFileName)) return;

        // create intent for loading requested cache map
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.athanmadina.extra.FILENAME", filename);
        // set current load job
        loadingFileName = filename;
        // start loader job
        startService(intent);

        // if this was the queued file, unqueue it
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    // notification builder, created once and reused for the download notification
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = createNotificationBuilder(getString(R.string.status_downloading), "");
        }
        return notificationBuilder;
    }

    // get a notification builder
    private NotificationCompat.Builder createNotificationBuilder(String title, String text) {
        // setOnlyAlertOnce stops repeated progress updates from alerting again, and setOngoing
        // keeps the notification from being swiped away while downloads run.
        return new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                .setContentTitle(title).setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker(text).setOnlyAlertOnce(true).setOngoing(true)
                .setShowWhen(false);
    }

    // start the notification manager foreground service
    private void startForegroundNotification(Notification notification) {
        // This increment is paired with the decrements in the receivers. When the count returns to
        // 0, the cache is saved if changed and the notification is removed.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // register a download as pending
    private void addPendingDownload(String fromUri) {
        // make sure collection object exists
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        // add the item
        pendingDownloads.add(fromUri);
    }

    // return the default capacity of a new cache
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    // cache map management methods:
    // NOTE: cache map retrieval by identifier is independent of instance state, and can be invoked from anywhere
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // validate requested cache filename
        if (fileName == null || fileName.length() <= 0) return;

        // create the map list on first use
        if (cacheMaps == null) {
            // initialize as a concurrent map, since lists are stored/retrieved/deleted randomly
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        // if map is non-null, simply set it for the specified cache entry
        if (map != null) {
            // ConcurrentHashMap rejects null values, so a null map is routed to remove instead of
            // put.
            cacheMaps.put(fileName, map);
        } else {
            // if map is null, remove the requested map entry
            cacheMaps.remove(fileName);
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // validate requested cache filename
        if (fileName == null || fileName.length() <= 0) return null;

        // if no maps are loaded, this cache could not be found
        if (cacheMaps == null) return null;

        return cacheMaps.get(fileName);
    }

    // remember that the given cache file was merged and need not be found again
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The key is "notfound_" followed by the file name, stored under the
                // AudioCacheService preferences. apply() writes to disk asynchronously.
                editor.putBoolean(SHARED_PREF_AUDIO_CACHE_NOT_FOUND + fileName, true);
                editor.apply();
            }
        }
    }

    // merge the cache map loaded from the given file into the current one,
    // make it the current cache and delete its file
    private boolean mergeAndDelete(String fileName) {
        // A file is never merged into itself, and empty names are rejected.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) return false;

        // The loaded map takes over both callbacks and absorbs the current cache. It is then
        // registered under currentFileName, so saves and lookups by the current name reach it.
        // currentFileName itself does not change.
        map.deleteCallback = deleteCallback;
        map.statusCallback = statusCallback;
        if (map != currentCache && currentCache != null) {
            map.mergeFrom(currentCache);
        }
        currentCache = map;
        putCacheMap(currentFileName, currentCache);

        // delete the merged cache file; the result is ignored
        File file = getFileStreamPath(fileName);
        String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                }
            }).execute(absolutePath);
        }
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            // Dropping the old name leaves the merged map reachable only under currentFileName.
            cacheMaps.remove(fileName);
        }
        return true;
    }

    private void saveIfChanged() {
        // check if cache has been modified since last save operation
        if (hasUnsavedChanges()) {
            // we have modifications, save it if it's not already being saved
            saveCache(currentFileName);
        }
    }

    // methods that work on the current cache
    public final boolean hasItem(String url) {
        // After onDestroy currentCache is null, and these accessors then return false, "" or the
        // null item instead of throwing.
        if (currentCache != null) {
            return currentCache.hasItem(url);
        } else {
            return false;
        }
    }

    public final boolean isFileCached(String url) {
        if (currentCache != null) {
            return currentCache.isCached(url);
        } else {
            return false;
        }
    }

    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getFilePath(url);
        } else {
            return "";
        }
    }

    public final String getFileName(String url) {
        if (currentCache != null) {
            return currentCache.getFileName(url);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        } else {
            // return null cache item
            return CacheItem.nullItem();
        }
    }

    public final void setItemFlag(String url, boolean isCached) {
        if (currentCache != null) {
            currentCache.setCached(url, isCached);
        }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }

    final boolean isPending(String url) {
        if (pendingDownloads == null || url == null) return false;
        return pendingDownloads.contains(url);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes. A change recorded
        // in the same millisecond as the save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    // save the given cache list to disk (supply filename)
    final void saveCache(String cacheFileName) {
        // saves the current list using the given filename
        startSaving(cacheFileName, currentCache);
    }

    // load the given cache map into the current cache.
    // previous cache items which are not in the new cache will be merged,
    // but this behavior can be suppressed by setting the mergePreviousData parameter to false.
    final void setCurrentCache(String fileName, boolean mergePreviousData) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // create a new cache map and map it to the requested file name
            map = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            map.statusCallback = statusCallback;
            AudioCacheService.putCacheMap(fileName, map);

            // load the cache for the new file name
            loadCache(fileName);
        } else {
            // assign status callbacks
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;

            // requested cache map exists, make it the current one and don't load anything
            if (mergePreviousData) {
                if (currentCache != null && map != currentCache) {
                    // current cache is not null and not the same as new map.
                    // this means we must merge current cache with the new one.
                    map.mergeFrom(currentCache);
                }
            }
        }

        currentCache = map;
        currentFileName = fileName;
    }

    // download the given audio file.
    // the cache will be checked for existing items, if such an item exists then it won't be re-downloaded.
    // if the connectivity check fails, nothing is queued and false is returned.
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // do not download if this item is pending
        if (isPending(fromUri)) return true;

        // check if cache item exists and queue a download if it does not
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // if the requested item is in the cache map, retrieve it
            if (!overwrite && currentCache.isCached(fromUri)) {
                String localFile = currentCache.getFilePath(fromUri);
                // make sure cached file exists
                if (new File(localFile).exists()) {
                    // report item as ready
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    // tell the world about it
                    broadcastAlreadyInCache(fromUri, localFile);
                    // done
                    return true;
                }
            }

            // only queue the download if we're connected
            if (ConnectivityChecker.isConnected()) {
                // initialize status:
                currentCache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                // initialize cache folder for this file and generate a local file name
                new File(currentCache.getCacheDirectory()).mkdirs();
                // The path is stored on the item before the downloader starts, so the TO_PATH read
                // back just below matches the one the cache reports later.
                String toPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);

                // create intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.athanmadina.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.athanmadina.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.example.athanmadina.extra.ACCEPT_HEADER", "audio/*");
                // add autoplay info if any
                intent.putExtra("com.example.athanmadina.extra.AUTOPLAY", autoplay);
                // add cache info if any
                intent.putExtra("com.example.athanmadina.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // add timestamp
                intent.putExtra("com.example.athanmadina.extra.TIMESTAMP", System.currentTimeMillis());
                // add autoplay intent if this is a user-requested download
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.athanmadina.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // never overwrite existing files
                intent.putExtra("com.example.athanmadina.extra.OVERWRITE", false);
                // deny downloading of HTML content types
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.athanmadina.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // make sure we have a notification for the foreground service
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // send intent
                startService(intent);
                // mark item as pending
                addPendingDownload(fromUri);

                return true;
            }
        }

        // False is returned when there is no current cache, the url is null or empty, or there is
        // no connectivity.
        return false;
    }

    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    public final boolean deleteFile(final String fileId) {
        // validate parameters and make sure the item is cached
        if (currentCache == null || fileId == null || fileId.length() <= 0 || !currentCache.isCached(fileId)) {
            return false;
        }

        // get file path
        final String path = currentCache.getFilePath(fileId);
        final AudioCacheMap map = currentCache;
        // An empty stored path leaves the item untouched, yet true is still returned.
        if (path != null && path.length() > 0) {
            // delete file if it exists
            if (new File(path).exists()) {
                // delete asynchronously
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        // The map that held the item when the delete started is updated, even when
                        // the cache was switched or the service destroyed meanwhile.
                        if (deleted) {
                            map.setCached(fileId, false);
                            map.setStatus(fileId, CacheItem.ItemStatus.READY);
                            // tell the world about it
                            broadcastDeleted(fileId, path);
                        } else {
                            // not deleted.. some error has occured
                            broadcastErrorMessage(fileId, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // cache entry exists, but file itself doesn't.. simply delete it
                currentCache.setCached(fileId, false);
                currentCache.setStatus(fileId, CacheItem.ItemStatus.READY);
            }
        }
        return true;
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.athanmadina.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.athanmadina.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.athanmadina.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileId, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.FROM_URI", fileId);
        intent.putExtra("com.example.athanmadina.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A general error carries an empty FILE extra, which distinguishes it from per-file
        // errors.
        intent.putExtra("com.example.athanmadina.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileId, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.athanmadina.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.athanmadina.extra.FILE", fileId);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatus(String id, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.example.athanmadina.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must be non-null because its name() is sent.
        intent.putExtra("com.example.athanmadina.extra.STATUS", status.name());
        intent.putExtra("com.example.athanmadina.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind call.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // create notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later, and the id must match
        // AUDIO_MANAGER_NOTIFICATION_CHANNEL used by the builder. IMPORTANCE_LOW keeps progress
        // updates silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_MANAGER_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // set notification manager's channel
            notificationManager.createNotificationChannel(channel);
        }

        // initialize current cache object
        if (currentCache == null || currentCache == AudioCacheMap.NULL_MAP) {
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        // Without this callback, status changes in the initial map would not update lastChangeTime
        // or reach listeners.
        currentCache.statusCallback = statusCallback;

        // create handlers if they don't exist.
        if (downloaderReceiver == null) {
            // create intent filter for downloaded messages
            IntentFilter filter = new IntentFilter("com.example.athanmadina.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.athanmadina.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.athanmadina.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.athanmadina.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.athanmadina.FileDownloader.broadcast.ERROR");
            // Every broadcast sent in this service carries CATEGORY_DEFAULT, which this filter
            // accepts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create new receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // register for new broadcasts
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // create intent filter for post-save messages
            IntentFilter filter = new IntentFilter("com.example.athanmadina.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.athanmadina.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.athanmadina.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create new receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // register for new broadcasts
            broadcastManager.registerReceiver(saverReceiver, filter);
            // set initial save progress state
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            // create intent filter for post-load messages
            IntentFilter filter = new IntentFilter("com.example.athanmadina.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.athanmadina.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.athanmadina.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.athanmadina.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create new receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // register for new broadcasts
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // set initial loading state
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            // create intent filter for post-update messages
            IntentFilter filter = new IntentFilter("com.example.athanmadina.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.athanmadina.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.athanmadina.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create new receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // register for new broadcasts
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // unregister event handlers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // try and save current cache list
        saveIfChanged();

        // dispose cache object if it was created
        if (currentCache != null) {
            // Maps stay reachable through the static cacheMaps after this service is gone, so
            // their callbacks are detached and cannot call back into a destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because getAction() is dereferenced directly.
        String action = intent.getAction();
        if (action.equals("com.example.athanmadina.AudioCache.action.START")) {
            // start action, nothing else to do
        } else if (action.equals("com.example.athanmadina.AudioCache.action.SAVE_CACHE")) {
            // request a save operation
            // extract lists filename
            String filename = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
            // if filename is invalid, use current file unless current is also invalid
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // invoke saveCache() if ONLY_IF_CHANGED is disabled or if there are modifications that should be saved
            if (!(intent.getBooleanExtra("com.example.athanmadina.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges()) {
                // invoke saveCache() to store the requested cache file
                // NOTE: if there is already a save job in progress for the same cache file,
                // it will not start another save operation.
                saveCache(filename);
            }
        } else if (action.equals("com.example.athanmadina.AudioCache.action.LOAD_CACHE")) {
            // request a load operation
            // extract lists filename
            String filename = intent.getStringExtra("com.example.athanmadina.extra.FILENAME");
            // if filename is invalid, use current file unless current is also invalid
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // invoke loadCache() to retrieve the requested cache file
            loadCache(filename);
        } else if (action.equals("com.example.athanmadina.AudioCache.action.SET_ITEM")) {
            // this action is not handled here
        } else if (action.equals("com.example.athanmadina.AudioCache.action.DOWNLOAD")) {
            // pass download intent to downloadFile() method
            // extract data from intent
            String fromUri = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.athanmadina.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.athanmadina.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.athanmadina.extra.AUTOPLAY_INTENT");
            // invoke download method
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.athanmadina.AudioCache.action.DELETE")) {
            // request a file delete operation
            // extract url
            String url = intent.getStringExtra("com.example.athanmadina.extra.FROM_URI");
            deleteFile(url);
        }

        // do not recover from a termination event
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }
}
