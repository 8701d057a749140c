/*
 * Keeps the active audio cache map for one cache file and hands the real work to other services:
 * FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for saving and loading cache
 * files, and AudioCacheUpdater for downloads that belong to another cache file. Requests arrive
 * through onStartCommand or bound calls. startDownload puts the service in the foreground, marks
 * the entry QUEUED, starts FileDownloader and records the URL in pendingUrls. Four inner receivers
 * then take the result broadcasts, update entry statuses, send them again under AudioCache actions
 * and count activeDownloads down. When that count reaches zero, changes are saved and the
 * foreground notification is removed. Saves and loads in flight are tracked by file name, and
 * unsaved state is a comparison of two timestamps.
 */
package com.Lorvorix.CarSoundRIngtones;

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

public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Takes FileDownloader's local broadcasts. Each broadcast is acted on only when it names the
     * current cache file or its URI passes cacheMap.isDownloaded. Otherwise the current map,
     * pendingUrls and the counter stay untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long progressBytes;
            long totalBytes;
            String fromUri = null;
            String toPath = null;
            String intentFilename;
            boolean isCurrent;
            boolean isCounted;

            // FileDownloader echoes the AUDIO_CACHE_FILENAME extra that startDownload and
            // cancelDownload stamp with currentFilename. A download started under file "a" that
            // ends after selectFile moved to "b" therefore arrives with isCurrent false.
            String action = intent.getAction();

            intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.AUDIO_CACHE_FILENAME");
            isCurrent = (intentFilename != null && intentFilename.equals(currentFilename));
            isCounted = false;

            // DOWNLOADING only updates status and pendingUrls; activeDownloads is not touched
            // here. Adding a URL that startDownload already added has no effect, because
            // pendingUrls is a set.
            if ("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }

            }


            if ("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH");
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download intent and comes
                        // back in this broadcast. If it was cancelled in the meantime, the
                        // exception is dropped and the rest of the handling still runs.
                        if (intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // isCounted must be read before the URL is removed from pendingUrls below,
                        // because isPending would return false once it is gone. A download counts
                        // toward activeDownloads only if it belongs to the current cache file or
                        // was started by this service.
                        isCounted = (isCurrent || isPending(fromUri));
                        // An emptied set is replaced by null; isPending treats null as "nothing
                        // pending" and addPendingUrl creates a new set on demand.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // DOWNLOADED is sent again under the AudioCache action whether or not this
                        // download was counted.
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two counted downloads give activeDownloads 2. The first
                        // DOWNLOADED takes it to 1 and the notification stays. The second takes it
                        // to 0, which saves any unsaved changes and calls stopForeground(true),
                        // removing the notification. The clamp keeps the counter from going
                        // negative.
                        if (isCounted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This branch does not depend on the block above, so it runs for every
                    // DOWNLOADED broadcast of another file. Example: if the current map reported
                    // the URI as downloaded, the block above already removed it from pendingUrls
                    // and counted it down, so AudioCacheUpdaterReceiver later sees isPending false
                    // and does not decrement a second time.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        toPath = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the updater is not started
                        // and the other cache file is not updated.
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every extra first carries AUTOPLAY and AUTOPLAY_INTENT to
                            // the updater, which passes them back in its SAVED broadcast. The puts
                            // that follow set KEY and PATH, the names the updater's broadcasts
                            // use.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            serviceIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // Android O and later and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // PROGRESS only redraws the notification; the map entry and pendingUrls are left as
            // they are.
            if ("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        progressBytes = intent.getLongExtra("com.Lorvorix.CarSoundRIngtones.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("com.Lorvorix.CarSoundRIngtones.extra.TOTAL_BYTES", 0);

                        toPath = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH");
                        // The shown name is the text after the last '/', or after the last '\\' if
                        // there is no '/'. Otherwise it is the whole path. Example:
                        // "/files/media/horn.mp3" gives "horn.mp3". A null TO_PATH leaves the text
                        // empty.
                        String name = "";
                        if (toPath != null) {
                            int n = toPath.lastIndexOf('/');
                            if (n < 0) {
                                n = toPath.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                name = toPath.substring(n + 1);
                            } else {
                                name = toPath;
                            }
                        }

                        // Both byte counts are narrowed from long to int for setProgress, so
                        // values above Integer.MAX_VALUE wrap. Missing extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id that startForeground uses, so this replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, no AudioCache-level broadcast is sent for a cancelled download
            // here. Only the status becomes CANCELLED, and the pending and counter bookkeeping is
            // released.
            if ("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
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

            if ("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message is forwarded with the URI. Otherwise the generic
                        // error broadcast goes out with an empty FILE extra, so listeners cannot
                        // tell which URI failed.
                        String errorMessage = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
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

        }
    }

    /**
     * Takes AudioCacheSaver results. A broadcast is acted on only when its FILENAME equals
     * savingFilename, so the result of a save superseded by a later startSaving for another name
     * is ignored. Any outcome clears savingFilename and starts a load that was deferred in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentFilename = null;
            String action = intent.getAction();

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                if (intentFilename != null && intentFilename.equals(savingFilename)) {
                    // lastSaveTime takes the time the save started, not the current time. Example:
                    // save starts at 1000, a status change at 1500 sets lastChangeTime, SAVED
                    // arrives at 2000. lastSaveTime becomes 1000 < 1500, so hasUnsavedChanges
                    // stays true and the later change is not lost.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(intentFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        // startLoading already clears pendingFilename when it starts that name.
                        // This clear also covers the case where startLoading skipped it because
                        // the same file was already loading.
                        pendingFilename = "";
                    }
                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                if (intentFilename != null && intentFilename.equals(savingFilename)) {
                    // Cancelled and failed saves leave lastSaveTime alone, so hasUnsavedChanges
                    // stays true and the next saveIfChanged tries again.
                    broadcastCancelled(intentFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                if (intentFilename != null && intentFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Takes AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. The merge mode is
     * started by loadAndMerge for a file other than the current one. The plain mode is started by
     * startLoading and is acted on only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentFilename = null;
            String action = intent.getAction();
            boolean cacheMergeAndDelete;

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                if (intentFilename != null && intentFilename.length() > 0) {

                    // Merge mode: the map loaded for another file becomes the current map, gains
                    // the current map's entries and is registered under currentFilename. Its
                    // source file is then deleted, flagged as not found and dropped from the
                    // registry under its old name.
                    cacheMergeAndDelete = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.MERGE_AND_DELETE", false);
                    if (cacheMergeAndDelete) {
                        boolean did_process = false;
                        if (intentFilename != null && intentFilename.length() > 0 && !intentFilename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry under the loaded
                            // file's name. If nothing is registered there, did_process stays false
                            // and no LOADED broadcast is sent.
                            AudioCacheMap cacheToDestroy = AudioCacheService.getCacheMap(intentFilename);
                            if (cacheToDestroy != null) {
                                did_process = true;
                                // The adopted map must report deletes and status changes to this
                                // service, like any map created here.
                                cacheToDestroy.deleteListener = mapListener;
                                cacheToDestroy.statusListener = cacheStatusListener;
                                // The direction is current into loaded: mergeFrom is called on the
                                // loaded map with the current map as argument. When both are the
                                // same object, no merge is done.
                                if (cacheToDestroy != cacheMap && cacheMap != null) {
                                    cacheToDestroy.mergeFrom(cacheMap);
                                }
                                cacheMap = cacheToDestroy;
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(intentFilename);
                                String bigCacheFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(bigCacheFilePath);
                                }
                                // The notfound_ flag makes loadAndMerge skip this file from now
                                // on, even though the delete above may not have finished.
                                markNotFound(AudioCacheService.this, intentFilename);
                                if (intentFilename != null && intentFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(intentFilename);
                                }
                            }
                        }
                        if (did_process) {
                            // Moving lastChangeTime makes hasUnsavedChanges true, so the merged
                            // map is written under currentFilename at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(intentFilename);
                        }
                    } else if (intentFilename.equals(currentFilename)) {
                        // If the registry now holds a map object other than cacheMap, the entries
                        // gathered in cacheMap are merged into it and it is adopted. If it holds
                        // the same object, that object is simply kept.
                        switchCache(intentFilename, true);
                        if (intentFilename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(intentFilename);
                        // Cleared last, so a later startLoading for the same name is no longer
                        // treated as a duplicate.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                // A cancel is acted on only for the load in flight; a cancelled merge load never
                // matches, because loadAndMerge does not set loadingFilename.
                if (intentFilename != null && intentFilename.equals(loadingFilename)) {
                    broadcastCancelled(intentFilename);
                    loadingFilename = "";
                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");

                cacheMergeAndDelete = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged so loadAndMerge does not ask for it
                // again. markNotFound ignores a null or empty name.
                if (cacheMergeAndDelete) {
                    markNotFound(AudioCacheService.this, intentFilename);
                } else if (intentFilename != null && intentFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                intentFilename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");

                cacheMergeAndDelete = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.MERGE_AND_DELETE", false);
                // A failed merge load is ignored and not flagged, so a later loadAndMerge for that
                // file starts the loader again.
                if (!cacheMergeAndDelete && intentFilename != null && intentFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Takes AudioCacheUpdater results, which follow downloads handed over by
     * FileDownloaderReceiver for another cache file. The URI comes in the KEY extra and the path
     * in PATH, as set when the updater was started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri = null;
            String toPath = null;
            String action = intent.getAction();
            boolean isCounted;

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    toPath = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.PATH");
                    if (intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Only a URL still in pendingUrls counts toward activeDownloads here. Either
                    // way, DOWNLOADED is sent again under the AudioCache action.
                    isCounted = isPending(fromUri);
                    if (isCounted) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }


                }
            }

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.KEY");
                // Cancelled and failed updates send nothing; they only release a still-pending URL
                // and its share of activeDownloads.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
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

            if ("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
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
     * Name of the cache file the current map belongs to. It is empty until selectFile or
     * switchCache sets it, and it is stamped into each download and cancel intent.
     */
    private String currentFilename = "";
    /**
     * A load deferred until the current save ends. The saver receiver starts it, and startLoading
     * or a matching LOADED clears it.
     */
    private String pendingFilename = "";
    /**
     * Registry of maps by cache-file name, shared by every instance because it is static. It is
     * null until the first registerCacheMap and a ConcurrentHashMap after that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to each map this service creates or adopts, so a delete inside a map turns into a
     * DELETED broadcast or an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String uri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, toPath);
            } else {
                String msg = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(uri, msg);
            }
        }

    };
    /**
     * Created by the field initializer before onCreate runs, with only the delete listener
     * attached; onCreate adds the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Milliseconds from System.currentTimeMillis. All three start at 0, so nothing counts as
     * unsaved until the first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * The argument passed to each AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Names of the save and load in flight, or empty when idle. startSaving and startLoading
     * refuse a second request for the name already in flight, and the receivers match results
     * against these names.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * URLs whose downloads this service started, or reported as DOWNLOADING for the current file,
     * and that have not ended yet. It is null whenever empty.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast sent or received here stays inside the app's process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads currently keeping the service in the foreground; the receivers clamp it at 0.
     */
    private int activeDownloads;
    /**
     * An optional second receiver of status changes, called after the local broadcast. When it is
     * null, only the broadcast is sent.
     */
    private CacheEventSource.CacheStatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" id must match the id getNotificationBuilder uses. Before Android
            // O, channels do not exist and the builder's channel id is not used.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is silent and hidden from the lock screen, with no badge, lights or
            // vibration, for low-key progress notifications.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one of the default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once and kept until onDestroy unregisters it. The four
        // filters list exactly the actions their onReceive methods test.
        if (downloaderReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.DOWNLOADED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.DOWNLOADING");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.PROGRESS");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.CANCELLED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.FileDownloader.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,
                    localReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.SAVED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.CANCELLED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheSaver.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,
                    localReceiverFilter);
            // Registering the receivers also resets the in-flight names, so a new instance starts
            // with no save or load considered running.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.LOADED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.CANCELLED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheLoader.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,
                    localReceiverFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter localReceiverFilter = new IntentFilter("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.SAVED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.CANCELLED");
            localReceiverFilter.addAction("com.Lorvorix.CarSoundRIngtones.AudioCacheUpdater.broadcast.ERROR");
            localReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,
                    localReceiverFilter);
        }
    }

    /**
     * Each status change stamps lastChangeTime, which makes the next saveIfChanged write the map.
     * It then sends STATUS_CHANGE with the status name and URI, and finally calls the optional
     * outside listener.
     */
    private CacheEventSource.CacheStatusListener cacheStatusListener = new CacheEventSource.CacheStatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Dispatches on the intent action. START only brings the service up. START_NOT_STICKY means
     * the system does not recreate the service after killing it just to redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = null;
        String fromUri = null;
        boolean ifChanged = false;
        boolean autoplay = false;
        PendingIntent pintent = null;

        final String action = intent.getAction();

        if (action.equals("com.Lorvorix.CarSoundRIngtones.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.Lorvorix.CarSoundRIngtones.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If that is empty too,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            ifChanged = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it,
            // a save always starts unless the same name is already being saved.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else {

            if (action.equals("com.Lorvorix.CarSoundRIngtones.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME");
                // The same fallback as for saving; startLoading ignores an empty name or a name
                // already loading.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoading(filename);
            } else {

                if (action.equals("com.Lorvorix.CarSoundRIngtones.AudioCache.action.DOWNLOAD")) {
                    fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                    // OVERWRITE only decides whether an existing cached file short-circuits the
                    // request. The downloader itself always receives OVERWRITE false.
                    boolean overwrite = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.OVERWRITE", false);
                    autoplay = intent.getBooleanExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY", false);
                    pintent = intent.getParcelableExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY_INTENT");
                    startDownload(fromUri, overwrite, autoplay, pintent);
                }

                if (action.equals("com.Lorvorix.CarSoundRIngtones.AudioCache.action.DELETE")) {
                    fromUri = intent.getStringExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI");
                    deleteCachedFile(fromUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call passes the same notification id, so several downloads share one foreground
     * notification.
     */
    private void startDownloadForeground(Notification notification) {
        // There is one increment per download that startDownload starts. The receivers decrement
        // it when a pending download ends.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename; it does nothing when no change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A save for a name already in flight is dropped. A different name starts at once and replaces
     * savingFilename, so the saver receiver then ignores the earlier save's result. Only the name
     * goes into the intent; the map is registered under that name first.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
            savingFilename = filename;
            // Read by the SAVED handler to set lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Package-private so the receivers can start deferred loads. Unlike saving, the loader is
     * started with plain startService.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**** Static registry of cache maps by file name ****/

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Loads another cache file to be merged into the current one and then deleted, as
     * AudioCacheLoaderReceiver does when MERGE_AND_DELETE is set. filename must be non-null. Files
     * flagged by markNotFound, and the current file, are skipped.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean did_not_find = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                did_not_find = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!did_not_find && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
                intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename current. If no map is registered for it, an empty map is registered right
     * away and a load is started; LOADED later calls back here with merge true. If a map is
     * registered, it is adopted, and when merge is true and it is a different object, the previous
     * map's entries are merged into it first.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * filename must be non-null. Choosing the current file does nothing. If a file was already
     * current, its map is registered and saved under its own name, and the new file is switched to
     * without merging. If no file was current, the entries gathered so far are merged into the new
     * file's map.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * This is a timestamp comparison. Status changes and loads move lastChangeTime, and a
     * confirmed SAVED moves lastSaveTime to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set lazily. ArraySet keeps a small set of URLs compact.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**** Basic public method ****/

    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Each caller sets its own content text before build, so a new download
     * starts with empty text and progress updates show the file name.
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
     * Returns true when the URI is already pending, its cached file still exists (status READY and
     * ALREADY_IN_CACHE sent), or a download was started. Returns false with no map, an empty URI
     * or no network. A cached entry whose file has gone is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPintent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Ensure the file is really in the cache
                String destPath = cacheMap.getFilePath(fromUri);
                File file = new File(destPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, destPath);
                    return true;
                }
            }

            // The service goes foreground and is counted before the downloader starts, so the
            // count is already raised when the downloader's broadcasts arrive.
            if (NetworkUtils.isConnected()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                startDownloadForeground(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File mediaDir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                mediaDir.mkdirs();

                // A fresh destination path is generated and stored in the entry on each download,
                // then read back for the TO_PATH extra.
                String destPath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPintent != null) {
                    downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.AUTOPLAY_INTENT", autoplayPintent);
                }

                downloadIntent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.OVERWRITE", false);

                // Responses typed text/html are listed as unacceptable, so FileDownloader is told
                // not to store an HTML page as an audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Lorvorix.CarSoundRIngtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URL is marked pending only after the downloader was started; a later
                // DOWNLOADING broadcast re-adding it changes nothing.
                addPendingUrl(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * A cancel is sent only for entries that are QUEUED or DOWNLOADING. The outcome comes back as
     * a FileDownloader CANCELLED broadcast, handled above.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.Lorvorix.CarSoundRIngtones.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Deleting requires a URI cached in the current map and a network connection. The result
        // is true for any cached URI, even when its stored path is empty and nothing is done.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isConnected()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final String url = fromUri;
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // This runs after the task ends, and resets the entry in the map
                                // that held the file, even if the service switched or ended.
                                if (success) {
                                    map.setPinned(url, false);
                                    map.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    String msg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(url, msg);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors fall back to neutral values when cacheMap is null, which is the case after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        return (cacheMap != null) ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
    }

    public final void setPinned(String fromUri, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, isPinned);
        }
    }

    public final void setProgress(final String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getCachePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getDownloadPath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getDownloadPath(fromUri) : "";
    }

    /**** Broadcasts ****/

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.STATUS", status.name());
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the generic error. broadcastErrorMessage uses the same action
        // and adds ERROR_MESSAGE and the URI.
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.CarSoundRIngtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Lorvorix.CarSoundRIngtones.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets notfound_<name> in the "AudioCacheService" preferences, which loadAndMerge reads. apply
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor spe = prefs.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_"+cacheFilename, true);
                    spe.apply();
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the saveIfChanged below start even if a save for the
            // same name was in flight. Its result is no longer received, because the saver
            // receiver is already unregistered.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to run before cacheMap is set to null, because startSaving does nothing
        // without a map.
        saveIfChanged();

        // The map may still be reachable through the static registry, so its listeners are
        // detached to stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
