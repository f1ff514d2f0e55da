/*
 * Keeps a map of audio download entries keyed by URL, starts downloads through a FileDownloader
 * service, and stores or reloads named cache files through the AudioCacheSaver and
 * AudioCacheLoader services. Those helpers and AudioCacheUpdater report back by local broadcast,
 * and the receiver classes here turn each report into item status changes and this service's own
 * AudioCache.broadcast.* events. The state they share is the static caches registry by file name,
 * the current cache with its currentFileName, the pendingUrls set and activeDownloadCount, which
 * keeps the download notification in the foreground while it is above zero. onCreate must run
 * before any download, because it registers the receivers and the notification channel. A save or
 * load request for the name already in flight is dropped until that name's outcome broadcast
 * clears it.
 */
package com.zentavik.dj;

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

/**
 * Each CacheController method hands the call to the current cache when it is non-null and
 * otherwise does nothing or returns an empty value ("", false or CacheItem.empty()), so callers
 * still get a result after onDestroy has nulled the cache.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Passed through defaultCacheSize() as the first argument of every AudioCacheMap this class
     * builds.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * Static, so it outlives one service instance and holds maps by file name for the helper
     * services; it stays null until the first registerCache, and getCache treats that as a miss.
     * ConcurrentHashMap rejects null values, which is why registerCache removes the entry when it
     * gets a null cache.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name currently handed to AudioCacheSaver, or "" when idle; saver broadcasts carrying any
     * other name are ignored, and startSaving refuses to start the same name twice.
     */
    private String savingFileName;
    /**
     * Name of the file behind the current cache, "" until selectCache sets it; each download
     * intent carries it, so FileDownloaderReceiver can tell whether a result belongs to the cache
     * that is current now.
     */
    String currentFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name handed to AudioCacheLoader and not yet answered; it blocks a repeat loadCache for that
     * name and is cleared when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * it.
     */
    private String loadingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A load to run once the running save ends: the saver receiver calls loadCache with it on
     * SAVED, CANCELLED or ERROR and then empties it, and loadCache also empties it when it starts
     * that name directly.
     */
    private String pendingLoadName = "";

    /**
     * URLs handed to FileDownloader or reported as DOWNLOADING that have not finished yet; an
     * ArraySet holds each URL once, and every removal sets the field back to null when the set
     * empties, so readers must null-check it first.
     */
    private Set<String> pendingUrls;

    LocalBroadcastManager broadcastManager;

    /**
     * Maps an AudioCacheMap delete result to a DELETED broadcast, or to an ERROR broadcast whose
     * message includes the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String url, final String path, final boolean deleted) {
            if(deleted){
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built while the instance is constructed, before onCreate; onCreate keeps it unless it is
     * null or EMPTY_MAP and then attaches the status listener, which this initializer leaves
     * unset.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes isChangedSinceSave true so that a
     * later saveCurrentIfChanged writes the cache; it then broadcasts STATUS_CHANGE with the enum
     * name and URL and passes the change on to externalStatusListener when one is set.
     */
    private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String url, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.zentavik.dj.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.zentavik.dj.extra.STATUS", status.name())
                    .putExtra("com.zentavik.dj.extra.FILE", url));
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(url, status);
            }
        }
    };
    /**
     * Optional second receiver of status changes; while it is null, changes are only broadcast.
     */
    private CacheController.StatusListener externalStatusListener;

    /**
     * Time of the last status change, merged load or plain load; compared with lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaving hands the file to the saver and copied into lastSaveTime only when
     * that save is confirmed.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted against the foreground notification: startForegroundNotification
     * raises it by one and each finished, cancelled or failed pending download lowers it. Values
     * below zero are clamped to 0, and at 0 the cache is saved if changed and the notification
     * removed; for example two started downloads give 2, the first DOWNLOADED leaves 1 and keeps
     * the notification, and the second drops it to 0 and stops it.
     */
    private int activeDownloadCount;

    static int defaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Every download posts the same notification id, so all running downloads share one
     * notification while the counter rises by one per call.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null cache unregisters that name; the map is created
     * on first use.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into the private "AudioCacheService"
     * preferences, and returns false for an empty name or a name never marked; fileName must not
     * be null, because length() is called on it directly.
     */
    static boolean wasNotFound(Context context, final String fileName) {
        boolean notFound = false;
        if(fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null) {
                notFound = pref.getBoolean("notfound_".concat(fileName), false);
            }
        }
        return notFound;
    }

    /**
     * The saver intent carries only the file name, so the cache is put in the static registry
     * under that name before the saver is started. savingStartTime is taken now, not on
     * completion, so changes made while the save runs still count as unsaved. On API 26 and later,
     * ContextCompat.startForegroundService starts the saver as a foreground service.
     */
    private void startSaving(final String fileName, final AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.zentavik.dj.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(final String fileName) {
        AudioCacheMap cache = null;
        if(fileName != null && fileName.length() > 0 && caches != null) {
            cache = caches.get(fileName);
        }
        return cache;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * wasNotFound call right after this already sees true.
     */
    private static void markNotFound(Context context, final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_".concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current cache under the given name, even when it differs from currentFileName;
     * startSaving then registers the current cache under that name.
     */
    final void saveCache(final String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Stores the progress value through AudioCacheMap.setProgress; it does nothing once onDestroy
     * has nulled the cache.
     */
    @Override
    public final void setPlaybackPosition(final String url, final int progress) {
        if(cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String url, final int progress, final CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setProgressStatus(url, progress, status);
        }
    }

    @Override
    public final void setStatus(final String url, final CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only this process sees them;
     * CATEGORY_DEFAULT is added because a filter matches an intent only if it lists every category
     * the intent carries.
     */
    final void broadcastDownloaded(final String url, final String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FROM_URI", url)
                .putExtra("com.zentavik.dj.extra.TO_PATH", path));
    }

    final void broadcastDeleted(final String url, final String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FROM_URI", url)
                .putExtra("com.zentavik.dj.extra.TO_PATH", path));
    }

    final void broadcastLoaded(final String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FILENAME", fileName));
    }

    final void broadcastCancelled(final String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FILENAME", fileName));
    }

    /**
     * Carries no message and an empty FILE extra, so listeners cannot tie this error to a URL or
     * cache file.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FILE", ""));
    }

    /**
     * An unknown name gets a new empty map, which is registered and becomes current at once while
     * AudioCacheLoader fills it in the background. A known map gets both listeners attached again,
     * since onDestroy clears them on the map the registry still holds. With mergeWithCurrent set
     * and a different map current, that map is passed to mergeFrom on the selected one before the
     * switch.
     */
    final void selectCache(final String fileName, final boolean mergeWithCurrent) {
        AudioCacheMap cache = getCache(fileName);
        if(cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            if(mergeWithCurrent && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
        }
        this.cache = cache;
        currentFileName = fileName;
    }

    final void broadcastErrorMessage(final String url, final String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.zentavik.dj.extra.FILE", url));
    }

    /**
     * Null-safe for both the set and the URL, so the checks before removals can call it freely.
     */
    final boolean isPending(final String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending (no second count or notification), when it is
     * cached and its file still exists (status READY plus ALREADY_IN_CACHE), or when a download
     * was queued. Returns false when there is no cache, the URL is null or empty, or
     * NetworkChecker reports no network. A cached entry whose file is gone falls through and is
     * downloaded again.
     */
    public final boolean startDownload(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if(isPending(url)) {
            return true;
        }
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification is built before these checks; it is posted only when a download is
        // actually queued.
        if(cache != null && url != null && url.length() > 0) {
            if(!overwrite && cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                File downloadedFile = new File(path);
                if(downloadedFile.exists()) {
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if(NetworkChecker.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // The mkdirs result is ignored; it is false when the directory already exists, and
                // the download goes ahead either way.
                File cacheDir = new File(cache.getPath());
                cacheDir.mkdirs();
                // The generated path is stored in the item first, so TO_PATH is read back from the
                // cache and matches what later lookups return.
                final String path = cache.generateFilePath(url);
                cache.setFilePath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zentavik.dj.extra.FROM_URI", url);
                intent.putExtra("com.zentavik.dj.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.zentavik.dj.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zentavik.dj.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver set isCurrent; if a different cache was selected
                // meanwhile, the finished download goes to AudioCacheUpdater for this file name.
                intent.putExtra("com.zentavik.dj.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zentavik.dj.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.zentavik.dj.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE goes to the downloader as well, so a forced download is marked as such
                // in the request.
                intent.putExtra("com.zentavik.dj.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zentavik.dj.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Every download handed to FileDownloader raises activeDownloadCount by one. It only
                // drops again when a DOWNLOADED, CANCELLED or ERROR broadcast arrives for a URL
                // that is current or pending.
                startForegroundNotification(n);
                startService(intent);
                // Recorded after the start so that a repeat call for this URL returns at the
                // isPending check before building anything.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no cache, for example after onDestroy.
     */
    public final String getCachePath() {
        return cache != null ? cache.getPath() : "";
    }

    private void broadcastAlreadyInCache(String url, final String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FROM_URI", url)
                .putExtra("com.zentavik.dj.extra.TO_PATH", path));
    }

    /**
     * Saves under currentFileName; while that is still "", startSaving ignores the request even
     * when changes exist.
     */
    private void saveCurrentIfChanged() {
        if(isChangedSinceSave()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * A request for the name already loading is dropped until the loader answers for it; a pending
     * load for this same name is cleared, since it is being started now.
     */
    final void loadCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zentavik.dj.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * lastSaveTime only moves when the saver confirms the file being saved, to the time that save
     * started, so a change made while it ran still counts. Both times start at 0,
     * so a fresh service reports no change until a status change or load happens.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Goes ahead only when a cache exists, the URL is non-empty, NetworkChecker reports a network
     * and the URL is cached; it then returns true even if the path is empty or the delete later
     * fails. FileDeleter deletes in the background: on success the flag is cleared, the status
     * goes back to READY and DELETED is broadcast, and on failure an ERROR with the path is sent.
     * If the file is already gone, the flag and status are reset at once with no broadcast.
     */
    @Override
    public final boolean deleteCached(final String url) {
        if(cache != null && url != null && url.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(url)) {
            final String path = cache.getFilePath(url);
            if(path != null && path.length() > 0) {
                File cachedFile = new File(path);
                if(cachedFile.exists()) {
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(final boolean deleted) {
                            if(deleted) {
                                cache.setFlag(url, false);
                                cache.setStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(url, false);
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setItemFlag(final String url, final boolean flag) {
        if(cache != null) {
            cache.setFlag(url, flag);
        }
    }

    @Override
    public final CacheItem getItem(final String url) {
        // Falls back to CacheItem.empty() rather than null, so callers can read the result without
        // a null check.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String url) {
        return cache != null ? cache.hasItem(url) : false;
    }

    @Override
    public final boolean isCached(final String url) {
        return cache != null ? cache.isCached(url) : false;
    }

    @Override
    public final String getFilePath(final String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getFileName(final String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service as a CacheController.
        return new ServiceBinder<CacheController>(this);
    }

    @Override
    public void onCreate() {
        // The channel must exist before any foreground notification uses the "audio_cache" id on
        // API 26 and later. It is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the cache built by the field initializer unless it is missing or is the shared
        // EMPTY_MAP, and attaches the status listener that the initializer does not set.
        if(cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice. The saved and loading names are reset to "" so
        // the equals checks against broadcast names never meet null.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zentavik.dj.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zentavik.dj.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zentavik.dj.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zentavik.dj.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zentavik.dj.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zentavik.dj.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zentavik.dj.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zentavik.dj.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zentavik.dj.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zentavik.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zentavik.dj.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zentavik.dj.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.zentavik.dj.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.zentavik.dj.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.zentavik.dj.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast reaches the service while it is
        // torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while the cache is still set, because startSaving registers this map object under
        // currentFileName for the saver before the field is nulled below.
        saveCurrentIfChanged();
        if(cache != null) {
            // The map stays in the static registry, so both listeners are cleared to stop it
            // calling into this destroyed service; selectCache attaches them again when it is
            // picked up later.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is only started with its own action strings; an unknown action falls through
        // and just returns.
        String action = intent.getAction();
        if(action.equals("com.zentavik.dj.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if(action.equals("com.zentavik.dj.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFileName; with ONLY_IF_CHANGED set,
            // the save is skipped when nothing has changed since the last confirmed save.
            String saveFileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
            if((saveFileName == null || saveFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                saveFileName = currentFileName;
            }
            if(!intent.getBooleanExtra("com.zentavik.dj.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(saveFileName);
            }
        } else if(action.equals("com.zentavik.dj.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving, so a bare LOAD_CACHE reloads the current file.
            String loadFileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
            if((loadFileName == null || loadFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                loadFileName = currentFileName;
            }
            loadCache(loadFileName);
        } else if(action.equals("com.zentavik.dj.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if(action.equals("com.zentavik.dj.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.zentavik.dj.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zentavik.dj.extra.AUTOPLAY", false);
            // The PendingIntent is passed on unchanged and fired only after the file has arrived.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zentavik.dj.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.zentavik.dj.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
            deleteCached(url);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so work
        // from lost start intents is not redone.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * One builder is shared: startDownload resets its text to "" and progress updates change text
     * and progress on this same object, so the last values carry into the next build.
     * setOnlyAlertOnce keeps those frequent updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * The set is created on first use and adding an existing URL changes nothing.
     */
    private void addPendingUrl(final String url) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Acts only on outcomes for the name in savingFileName, so late reports for an older save are
     * ignored. Every accepted outcome frees the saver slot and then starts any load waiting behind
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zentavik.dj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // The start time is used, not the confirmation time: a save started at 100
                    // with a change at 150 and confirmed at 200 leaves lastSaveTime at 100, so the
                    // change at 150 still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.zentavik.dj.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.zentavik.dj.extra.FILENAME", fileName));
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if("com.zentavik.dj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if("com.zentavik.dj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes; plain results apply only to the current file name, while results
     * flagged MERGE_AND_DELETE fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zentavik.dj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    final boolean mergeDelete = intent.getBooleanExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", false);
                    if(mergeDelete) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean deletedFile = false;
                        // With current "a" and loaded "b", the map registered as "b" gets the
                        // current map passed to its mergeFrom, becomes current and is registered
                        // as "a". File "b" is then deleted in the background with the result
                        // ignored, marked not found and dropped from the registry. If no map is
                        // registered as "b", nothing changes and no LOADED broadcast is sent.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if(cache != null) {
                                cache.deleteListener = cacheDeleteListener;
                                cache.statusListener = cacheStatusListener;
                                if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFileName, AudioCacheService.this.cache);
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(final boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0) {
                                    if(caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                                deletedFile = true;
                            }
                        }
                        if(deletedFile) {
                            // Stamped so the merged map counts as changed and the next
                            // saveCurrentIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a name that is no longer current is ignored and its
                        // loadingFileName is left as it is.
                        if(fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if(fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.zentavik.dj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.zentavik.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only recorded through markNotFound; no
                // error is broadcast and loadingFileName stays unchanged.
                if(mergeDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.zentavik.dj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", false);
                // Errors on merge requests are dropped without a broadcast.
                if(!mergeDelete) {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which record downloads for cache files that were not
     * current when they finished. Each outcome for a pending URL removes it and lowers
     * activeDownloadCount with the same clamp-and-stop step as the downloader receiver; only SAVED
     * broadcasts DOWNLOADED, whether or not the URL was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zentavik.dj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.KEY");
                if(url != null && url.length() > 0) {
                    final String path = intent.getStringExtra("com.zentavik.dj.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.zentavik.dj.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zentavik.dj.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner throws CanceledException,
                                // which is swallowed so the rest of the bookkeeping still runs.
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    final boolean wasPending = isPending(url);
                    if(wasPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if("com.zentavik.dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.KEY");
                if(url != null && url.length() > 0) {
                    final boolean wasPending = isPending(url);
                    if(wasPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.zentavik.dj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.KEY");
                if(url != null && url.length() > 0) {
                    final boolean wasPending = isPending(url);
                    if(wasPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each downloader report is applied only when it was started for the current file name or the
     * current cache already holds the URL. isCurrent is worked out once per broadcast from the
     * AUDIO_CACHE_FILENAME extra stamped by startDownload.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.zentavik.dj.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (fileName != null) && fileName.equals(currentFileName);
            if("com.zentavik.dj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.hasItem(url)) {
                        final String path = intent.getStringExtra("com.zentavik.dj.extra.TO_PATH");
                        // A DOWNLOADING report also marks the URL pending without raising
                        // activeDownloadCount; the clamp to 0 on completion keeps the counter from
                        // going negative in that case.
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUrl(url);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.zentavik.dj.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.zentavik.dj.extra.FROM_URI", url)
                                .putExtra("com.zentavik.dj.extra.TO_PATH", path));
                    }
                }
            }
            if("com.zentavik.dj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.hasItem(url)) {
                        final String path = intent.getStringExtra("com.zentavik.dj.extra.TO_PATH");
                        // The flag is set to true before the status changes, so listeners reacting
                        // to DOWNLOADED already see the item flagged.
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.zentavik.dj.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zentavik.dj.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Counted once against the notification when the download is for the
                        // current file or still pending; for example a URL kept in the current
                        // cache but started for another file and no longer pending subtracts
                        // nothing.
                        int subtractCount = isCurrent || isPending(url) ? 1 : 0;
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if(subtractCount != 0) {
                            --activeDownloadCount;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs after the block above and independently of it, so a download for
                    // another file whose URL the current cache also holds updates both. The
                    // updater gets all original extras plus the file name, key and path, and its
                    // SAVED broadcast returns to AudioCacheUpdaterReceiver.
                    if(!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        final String path = intent.getStringExtra("com.zentavik.dj.extra.TO_PATH");
                        if(fileName != null && !fileName.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.zentavik.dj.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zentavik.dj.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.zentavik.dj.extra.KEY", url);
                            updateIntent.putExtra("com.zentavik.dj.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.zentavik.dj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.hasItem(url)) {
                        // Sizes are read as longs and cast to int for the notification progress
                        // bar.
                        final long progress = intent.getLongExtra("com.zentavik.dj.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.zentavik.dj.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.zentavik.dj.extra.TO_PATH");
                        int pos;
                        String filename = "";
                        // Shows only the last path segment, trying '/' before '\':
                        // "/data/cache/track.mp3" gives "track.mp3", and a path with neither
                        // separator is shown whole.
                        if(path != null) {
                            pos = path.lastIndexOf('/');
                            if(pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if(pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the foreground notification id, so the running notification is
                        // updated in place rather than a new one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.zentavik.dj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.hasItem(url)) {
                        // The CANCELLED status is set even when the URL is neither current nor
                        // pending; only the counting below depends on that.
                        cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        final boolean wasPending = isPending(url);
                        if(isCurrent || wasPending) {
                            if(pendingUrls != null) {
                                pendingUrls.remove(url);
                                if(pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloadCount;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.zentavik.dj.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.zentavik.dj.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra("com.zentavik.dj.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on with the URL when it has one;
                        // otherwise the generic error without a URL is sent.
                        if(error != null && error.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.zentavik.dj.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.zentavik.dj.extra.ERROR_MESSAGE", error)
                                    .putExtra("com.zentavik.dj.extra.FILE", url));
                        } else {
                            broadcastError();
                        }
                        final boolean wasPending = isPending(url);
                        if(isCurrent || wasPending) {
                            if(pendingUrls != null) {
                                pendingUrls.remove(url);
                                if(pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Same bookkeeping as CANCELLED: once the last counted download ends,
                            // the cache is saved if changed and the notification is removed.
                            --activeDownloadCount;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
