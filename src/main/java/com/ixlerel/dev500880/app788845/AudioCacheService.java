/*
 * Keeps a cache of downloaded audio files keyed by URL. It holds one current AudioCacheMap tied to
 * currentFileName and a static registry that maps cache file names to maps. Downloads, and the
 * saving, loading and updating of cache files, each run in a separate service started by intent.
 * Their outcomes come back as local broadcasts to four inner receivers, which update item states,
 * the pending-download set and the foreground counter, then send AudioCache broadcasts of their
 * own. savingFileName and loadingFileName keep one save and one load in flight per name, and a
 * change timestamp compared with the last completed save decides whether a save is needed.
 */
package com.ixlerel.dev500880.app788845;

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
 * onBind wraps this instance in a ServiceBinder, so bound clients can call the CacheHandle methods
 * directly, while started intents reach the same methods through onStartCommand.
 */
public class AudioCacheService
  extends Service
  implements CacheHandle
{
  /**
   * Static, so registered maps outlive any single service instance. putCacheMap creates it lazily
   * and getCacheMap reads it; a ConcurrentHashMap lets lookups run without extra locking.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Count of holds on the foreground notification. download adds one for each call that gets past
   * the pending check, and onDownloadFinished removes one and clamps the count at zero.
   */
  private int activeDownloads;
  private CacheHandle.StatusCallback externalListener;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * lastChangeTime, lastSaveTime and saveStartTime are wall-clock milliseconds. hasChanges
   * compares the first two, and saveStartTime is copied into lastSaveTime when the matching SAVED
   * result arrives.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Name of the cache file whose save is in flight, or empty. startSaver refuses a second save for
   * the same name, and the saver receiver acts only on results for this name.
   */
  private String savingFileName;
  private AudioCacheMap cacheMap;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the cache file whose load is in flight, or empty. loadFile skips a repeat request for
   * it, and the loader receiver switches files only when a LOADED result matches it.
   */
  private String loadingFileName;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URLs whose download result this service is still waiting for. The set is null rather than
   * empty when nothing is pending, so readers must go through isPending.
   */
  private Set<String> pendingDownloads;
  /**
   * Stays empty until a cache file is selected. Download and cancel intents carry it, and the
   * downloader receiver compares it against the returned name to decide isCurrent.
   */
  private String currentFileName = "";
  private String queuedFileName = "";
  
  private AudioCacheMap.DeleteListener deleteListener;
  
  private CacheHandle.StatusCallback internalListener;
  
  /**
   * Initial capacity for a new cache map.
   */
  static int getDefaultCacheSize()
  {
    return 1024;
  }
  
  public AudioCacheService()
  {
    // Turns the map's per-item delete result into a DELETED broadcast, or into an ERROR broadcast
    // that carries the localized message with the path.
    deleteListener = new AudioCacheMap.DeleteListener()
    {
      @Override
      public void onDeleted(String fromUri, String toPath, boolean deleted)
      {
        if (deleted) {
          broadcastDeleted(fromUri, toPath);
        } else {
          String errMsg = getString(R.string.unable_to_delete_file, toPath);
          broadcastErrorMessage(fromUri, errMsg);
        }
      }
    };
    // Created here so a map exists before onCreate runs; onCreate replaces it only when it is null
    // or AudioCacheMap.EMPTY.
    cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    // Each status change stamps lastChangeTime, which makes hasChanges() true until a save started
    // after it succeeds. That is what lets saveIfChanged and ONLY_IF_CHANGED decide whether to
    // write.
    internalListener = new CacheHandle.StatusCallback()
    {
      @Override
      public void onStatusChanged(String url, CacheItem.CacheState status)
      {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
        if (externalListener != null) {
          externalListener.onStatusChanged(url, status);
        }
      }
    };
  }
  
  /**
   * Adds a hold before calling startForeground. Every call passes the same notification id, so
   * repeated calls update one notification instead of posting more.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
  }
  
  /**
   * Does nothing unless all three strings are non-empty. The downloader's extras are copied first
   * and the three extras below are written after them, so they replace any copied values with the
   * same keys. Other keys, such as AUTOPLAY and AUTOPLAY_INTENT that the DOWNLOADED handler also
   * reads, travel on unchanged.
   */
  private void sendSetDownloaded(String filename, String url, String toPath, Intent downloadedBroadcast) {
    if ((filename != null) && (!filename.isEmpty()) && (url != null) && (!url.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
      Intent intent = new Intent("com.ixlerel.dev500880.app788845.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (downloadedBroadcast != null) {
        intent.putExtras(downloadedBroadcast.getExtras());
      }
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.AUDIO_CACHE_FILENAME", filename);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.KEY", url);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.PATH", toPath);
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * A null or empty filename is ignored. A null map removes the entry, so putCacheMap(name, null)
   * unregisters a file.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }
  
  /**
   * Returns null for a null or empty name, before any map has been registered, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    AudioCacheMap cacheMap = null;
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      cacheMap = cacheMaps.get(filename);
    }
    return cacheMap;
  }
  
  /**
   * Persists a flag so scheduleMerge never loads this file again. apply() writes asynchronously.
   */
  private static void markFileNotFound(Context context, String filename)
  {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * The intent carries only the file name, not the map, so the map is registered under that name
   * first. saveStartTime is stamped here so the SAVED handler can tell which changes the save
   * covered.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if ((filename != null) && (filename.length() > 0) && (cache != null))
    {
      if (filename.equals(savingFileName)) {
        return;
      }
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cache);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
      savingFileName = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * Makes filename the current cache. With no registered map, a placeholder becomes current at
   * once and the file is loaded asynchronously. The LOADED broadcast then calls this again with
   * createNew set.
   */
  private void switchToFile(String filename, boolean createNew) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null)
    {
      // With createNew the current map has no file, so it is the placeholder itself and its
      // entries are merged once the file is loaded. Otherwise an empty one is made.
      if ((!createNew) || (this.cacheMap == null)) {
        this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      }
      this.cacheMap.statusListener = internalListener;
      putCacheMap(filename, this.cacheMap);
      loadFile(filename);
    }
    else
    {
      // A registered map gets this service's listeners again, because onDestroy clears them from
      // the map that was current.
      cacheMap.deleteListener = deleteListener;
      cacheMap.statusListener = internalListener;
      // The merge runs only on the LOADED path (createNew), and only when the registry now holds a
      // different map from the placeholder. For example, after selecting "b" with no map, an empty
      // placeholder is registered under "b". If the entry for "b" is later a different map, merge
      // is called on it with the placeholder before it becomes current.
      if ((createNew) && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
        cacheMap.merge(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }
    currentFileName = filename;
  }
  
  // Merges a loaded cache file into the current one and deletes the file.
  private boolean mergeAndDelete(final String filename) {
    // Returns false and changes nothing for an empty name or the current file, so the current
    // cache file is never deleted here.
    if ((filename == null) || (filename.length() <= 0) || (filename.equals(currentFileName))) {
      return false;
    }
    AudioCacheMap cache = getCacheMap(filename);
    if (cache == null) {
      return false;
    }
    if (cache != null)
    {
      cache.deleteListener = deleteListener;
      cache.statusListener = internalListener;
      // merge is called on the loaded map with the previous current map. The loaded map then
      // becomes current and is registered under currentFileName, so the next save writes it to the
      // current file.
      if ((cache != cacheMap) && (cacheMap != null)) {
        cache.merge(cacheMap);
      }
      cacheMap = cache;
      putCacheMap(currentFileName, cacheMap);
    }
    // getFileStreamPath resolves the name inside the app's private files directory, where the
    // cache files live.
    File file = getFileStreamPath(filename);
    String path = file.getAbsolutePath();
    if (file.exists())
    {
      // The delete result is ignored; the file is marked not found below whether or not it is
      // deleted.
      FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean result) {}
      };
      new FileDeleteTask(callback).execute(path);
    }
    // Marking the file and dropping its registry entry make later scheduleMerge calls for this
    // name return early.
    markFileNotFound(this, filename);
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      cacheMaps.remove(filename);
    }
    return true;
  }
  
  /**
   * Saves the current map under currentFileName only when a status change came after the last
   * completed save. startSaver ignores the call when currentFileName is empty.
   */
  private void saveIfChanged() {
    if (hasChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  }
  
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Example: a change at 1000, then a save that starts at 1200, then another change at 1300. SAVED
   * sets lastSaveTime to 1200, and 1300 > 1200 keeps this true, so the change at 1300 is still
   * saved later.
   */
  private boolean hasChanges() {
    return lastChangeTime > lastSaveTime;
  }
  
  /**
   * Built once and reused, so later progress updates change one notification. The "audio_cache"
   * channel is created in onCreate on API 26 and above, and setOnlyAlertOnce keeps each update
   * from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }
  
  /**
   * Sets the set back to null once it empties, keeping the null-means-none rule that
   * addPendingDownload and isPending rely on.
   */
  private void removePendingDownload(String url) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(url);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }
  
  /**
   * Example: two downloads raise activeDownloads to 2. The first result brings it to 1 and the
   * service stays in the foreground; the second brings it to 0, starts a save if anything changed
   * and removes the notification.
   */
  private void onDownloadFinished() {
    activeDownloads -= 1;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }
  
  /**
   * Example: "/data/files/audio/abc.mp3" gives "abc.mp3". A backslash is looked for only when the
   * path has no '/', and a path with neither separator is returned as it is.
   */
  private static String baseName(String path)
  {
    if (path == null) {
      return "";
    }
    int idx = path.lastIndexOf('/');
    if (idx < 0) {
      idx = path.lastIndexOf('\\');
    }
    if (idx >= 0) {
      path = path.substring(idx + 1);
    }
    return path;
  }
  
  /**
   * Saves the current map under the given name, which may differ from currentFileName when
   * SAVE_CACHE names another file.
   */
  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }
  
  /**
   * A set, so a URL reported more than once (by download and then by DOWNLOADING) is held only
   * once.
   */
  private void addPendingDownload(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(url);
  }
  
  /**
   * Skips a repeat request for the file already loading. The result comes back as a loader
   * broadcast, and loadingFileName stays set until that result is handled.
   */
  final void loadFile(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
      loadingFileName = filename;
      startService(intent);
      if (filename.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  }
  
  /**
   * These setters delegate to the current map and do nothing when there is no map, as after
   * onDestroy. Status changes reach internalListener through the map.
   */
  public final void setProgress(String id, int progress)
  {
    if (cacheMap != null) {
      cacheMap.setProgress(id, progress);
    }
  }
  
  public final void updateStatusWithProgress(String id, int progress, CacheItem.CacheState status)
  {
    if (cacheMap != null) {
      cacheMap.setStatusWithProgress(id, progress, status);
    }
  }
  
  public final void setStatus(String id, CacheItem.CacheState status)
  {
    if (cacheMap != null) {
      cacheMap.setStatus(id, status);
    }
  }
  
  /**
   * Sent both for downloads finished in the current cache and for downloads that the updater
   * confirms into another cache file.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  public final void setComplete(String id, boolean complete)
  {
    if (cacheMap != null) {
      cacheMap.setComplete(id, complete);
    }
  }
  
  /**
   * Returns true when a download is already pending, the file is already cached, or a download was
   * started. It returns false when there is no map, the URL is empty, or CachePrefs forbids
   * downloading.
   */
  public final boolean download(String url, boolean overwrite, boolean playWhenDownloaded, PendingIntent autoPlayResultWrapper) {
    // A pending URL returns before the notification hold is added, so a duplicate request never
    // raises activeDownloads.
    if (isPending(url)) {
      return true;
    }
    showForegroundNotification(getNotificationBuilder().setContentText("").build());
    // Each return below that starts no download ends the notification shown above.
    if ((cacheMap == null) || (url == null) || (url.length() <= 0)) {
      onDownloadFinished();
      return false;
    }
    // An entry counts as cached only when its file still exists. A cached entry whose file is
    // missing falls through and is downloaded again.
    if ((!overwrite) && (cacheMap.isCached(url))) {
      String file = cacheMap.getFilePath(url);
      if (new File(file).exists()) {
        cacheMap.setStatus(url, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(url, file);
        onDownloadFinished();
        return true;
      }
    }
    if (CachePrefs.canDownload())
    {
      cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
      // The result of mkdirs is ignored, because an existing directory also returns false.
      new File(cacheMap.getDirectory()).mkdirs();
      String file = cacheMap.getTempPath(url);
      // The temp path is stored for the URL before TO_PATH is read back from the map below.
      cacheMap.setPath(url, file);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", url);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", cacheMap.getFilePath(url));
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", playWhenDownloaded);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoPlayResultWrapper != null) {
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT", autoPlayResultWrapper);
      }
      intent.putExtra("com.ixlerel.dev500880.app788845.extra.OVERWRITE", false);
      ArrayList<String> list = new ArrayList<>();
      list.add("text/html");
      intent.putStringArrayListExtra("com.ixlerel.dev500880.app788845.extra.UNACCEPTABLE_MIME_TYPES", list);
      // The URL is marked pending after the downloader is started. The hold added above lasts
      // until a DOWNLOADED, CANCELLED or ERROR result, or an updater result, ends it through
      // onDownloadFinished.
      startService(intent);
      addPendingDownload(url);
      return true;
    }
    onDownloadFinished();
    return false;
  }
  
  /**
   * Returns an empty string when no map is present, as after onDestroy.
   */
  public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }
  
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Sends an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which names both
   * the URL and the message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Asks the loader for the file with MERGE_AND_DELETE set. The loader's LOADED result leads to
   * mergeAndDelete, and FILE_NOT_FOUND leads to markFileNotFound. The call is skipped for the
   * current file and for any name already flagged not found in preferences.
   */
  public final void scheduleMerge(String filename)
  {
    if (filename.length() <= 0) {
      return;
    }
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (sharedPreferences != null) {
        notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
      }
    }
    if (notFound) {
      return;
    }
    if (filename.equals(currentFileName)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }
  
  final void broadcastErrorMessage(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Case by case: with current "a" and a map present, selecting "b" registers and saves "a", then
   * calls switchToFile("b", false). With no current name, the existing map becomes the placeholder
   * through switchToFile(filename, true). With no map at all, switchToFile(filename, false) starts
   * fresh.
   */
  public final void selectFile(String filename) {
    if (filename.length() <= 0) {
      return;
    }
    if (cacheMap != null)
    {
      if (filename.equals(currentFileName)) {
        return;
      }
      if ((currentFileName != null) && (currentFileName.length() > 0))
      {
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
      else
      {
        switchToFile(filename, true);
        return;
      }
    }
    switchToFile(filename, false);
  }
  
  /**
   * Null-safe for both the set and the URL. It reports only downloads this service started or saw
   * as DOWNLOADING and has not yet ended.
   */
  final boolean isPending(String url)
  {
    return (pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url));
  }
  
  /**
   * Queues a download with no overwrite and no autoplay, and returns download's result.
   */
  public final boolean enqueueDownload(String url)
  {
    return download(url, false, false, null);
  }
  
  /**
   * Sends CANCEL only for items that are QUEUED or DOWNLOADING. The downloader's CANCELLED
   * broadcast then updates the state and ends the notification hold.
   */
  public final void cancelDownload(String url) {
    if ((cacheMap != null) && (url != null) && (url.length() > 0))
    {
      CacheItem.CacheState state = cacheMap.getState(url);
      if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("com.ixlerel.dev500880.app788845.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ixlerel.dev500880.app788845.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }
  
  /**
   * Returns false when there is no map, the URL is empty, CachePrefs forbids downloading, or the
   * URL is not cached; otherwise it returns true. The outcome of the delete arrives later as a
   * DELETED or ERROR broadcast.
   */
  public final boolean deleteCachedFile(final String fromUri)
  {
    if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }
    if (!CachePrefs.canDownload()) {
      return false;
    }
    if (!cacheMap.isCached(fromUri)) {
      return false;
    }
    final String path = cacheMap.getFilePath(fromUri);
    if ((path != null) && (path.length() > 0)) {
      File file = new File(path);
      if (file.exists())
      {
        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
          @Override
          public void onDeleteResult(boolean result) {
            // On success the item is marked incomplete and READY, so its entry stays in the map
            // without a file.
            if (result) {
              cacheMap.setComplete(fromUri, false);
              cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
              broadcastDeleted(fromUri, path);
            } else {
              String errMsg = getString(R.string.unable_to_delete_file, path);
              broadcastErrorMessage(fromUri, errMsg);
            }
          }
        };
        new FileDeleteTask(callback).execute(path);
      } else {
        // The file is already gone, so the item gets the same state change at once, with no
        // broadcast.
        cacheMap.setComplete(fromUri, false);
        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
      }
    }
    return true;
  }
  
  /**
   * These getters fall back to CacheItem.empty(), false or an empty string when no map is present.
   */
  public final CacheItem getItem(String url) {
    if (cacheMap != null) {
      return cacheMap.getItem(url);
    }
    return CacheItem.empty();
  }
  
  public final boolean isTracked(String url) {
    if (cacheMap != null) {
      return cacheMap.isTracked(url);
    }
    return false;
  }
  
  public final boolean isCached(String url) {
    if (cacheMap != null) {
      return cacheMap.isCached(url);
    }
    return false;
  }
  
  public final String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    }
    return "";
  }
  
  public final String getFileName(String key) {
    if (cacheMap != null) {
      return cacheMap.getFileName(key);
    }
    return "";
  }
  
  /**
   * Sent after the current file switches, or after a merge-and-delete load completes.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Each bind returns a new ServiceBinder around this same instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void onCreate()
  {
    // localBroadcastManager is set here, and every broadcast and receiver registration below
    // depends on it.
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    // Notification channels exist only from API 26. Downloads show quietly and stay off the lock
    // screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Keeps the map built in the constructor unless it is missing or is the shared EMPTY instance,
    // then attaches internalListener so status changes are broadcast.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    cacheMap.statusListener = internalListener;
    // Each receiver is registered only when its field is null, and onDestroy unregisters it and
    // sets the field back to null.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // The save and load guards are cleared when their receivers register, so a stale name
        // cannot block the first save or load.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  
  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no result broadcast arrives during teardown.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Any unsaved change is handed to the saver while the map is still current.
    saveIfChanged();
    if (cacheMap != null)
    {
      // The map can stay in the static registry after this service is destroyed, so its listeners
      // are detached to stop it calling back into this instance.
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
   * The action must be non-null. START_NOT_STICKY means the system never restarts the service with
   * a null intent. START and SET_ITEM only make sure the service is running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM return before any work is done. SAVE_CACHE and LOAD_CACHE fall through to
    // the DOWNLOAD and DELETE checks, which cannot match them.
    String action = intent.getAction();
    if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.START")) {
      return START_NOT_STICKY;
    }
    if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
      // An empty FILENAME means the current file. If both are empty, startSaver ignores the
      // request.
      if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
        filename = currentFileName;
      }
      // With ONLY_IF_CHANGED set, nothing is saved unless a status change came after the last
      // completed save.
      boolean onlyIfEdited = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfEdited) {
        saveCache(filename);
      } else if (hasChanges()) {
        saveCache(filename);
      }
    } else if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
      // An empty FILENAME means the current file. If both are empty, loadFile ignores the request.
      if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
        filename = currentFileName;
      }
      loadFile(filename);
    } else if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.SET_ITEM")) {
      return START_NOT_STICKY;
    }
    if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.DOWNLOAD")) {
      download(intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI"), intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.OVERWRITE", false), intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.ixlerel.dev500880.app788845.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }
  
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind
    // again.
    return true;
  }
  
  /**
   * Handles FileDownloader results. Each branch acts on an item when the broadcast belongs to the
   * current cache file or the current map tracks the URL, and ends notification holds only for
   * downloads this service counted.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.AUDIO_CACHE_FILENAME");
      // Downloads started before a file switch carry the old cache file name, so isCurrent is
      // false for them.
      boolean isCurrent = (cacheFileName != null) && (cacheFileName.equals(currentFileName));
      if ("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cacheMap.isTracked(fromUri)))))
        {
          String filepath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          // Marks the URL pending again, because the download may have started under another cache
          // file. This does not add a notification hold.
          addPendingDownload(fromUri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI", fromUri);
          broadcast.putExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH", filepath);
          localBroadcastManager.sendBroadcast(broadcast);
        }
      }
      if ("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          // Example: a download started under "a" finishes while "b" is current and tracks the
          // URL. It ends its hold here only if it is still pending, and is then also forwarded to
          // the updater for "a". The updater's SAVED result finds it no longer pending, so the
          // hold is ended only once.
          boolean isCounted = true;
          if (isCurrent || (cacheMap.isTracked(fromUri))) {
            String filepath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH");
            cacheMap.setComplete(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean playWhenDownloaded = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", false);
            if (playWhenDownloaded) {
              PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            boolean isPending = isPending(fromUri);
            // A hold is ended only when the download belongs to the current file or is still
            // pending, so a download that never took a hold here cannot lower activeDownloads.
            isCounted = (isCurrent) || (isPending);
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, filepath);
            if (isCounted) {
              onDownloadFinished();
            }
          }
          // A result for another cache file is written into that file by AudioCacheUpdater. If it
          // is still pending here, the updater's result ends its hold.
          if (!isCurrent)
          {
            String filepath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH");
            sendSetDownloaded(cacheFileName, fromUri, filepath, intent);
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cacheMap.isTracked(fromUri)))))
        {
          long progress = intent.getLongExtra("com.ixlerel.dev500880.app788845.extra.PROGRESS_BYTES", 0L);
          long size = intent.getLongExtra("com.ixlerel.dev500880.app788845.extra.TOTAL_BYTES", 0L);
          String filepath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.TO_PATH");
          // Bytes are narrowed to int for setProgress. A missing TOTAL_BYTES gives a maximum of 0,
          // and the content text shows only the file's base name.
          String filename = filepath != null ? baseName(filepath) : "";
          Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)size, (int)progress, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cacheMap.isTracked(fromUri)))))
        {
          // A cancelled download keeps its entry with the CANCELLED state. The hold ends when the
          // download belongs to the current file or is still pending.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          boolean isPending = isPending(fromUri);
          if ((isCurrent) || (isPending))
          {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }
        // A download started for a previous cache file is not tracked here, but it still ends.
        else if (isPending(fromUri))
        {
          removePendingDownload(fromUri);
          onDownloadFinished();
        }
      }
      if ("com.ixlerel.dev500880.app788845.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (((isCurrent) || (cacheMap.isTracked(fromUri)))))
        {
          // Sends a message-bearing ERROR broadcast when the downloader supplied text, and
          // otherwise the bare one from broadcastError.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
          String displayError = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE");
          if ((displayError != null) && (displayError.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE", displayError);
            broadcast.putExtra("com.ixlerel.dev500880.app788845.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);
          } else {
            broadcastError();
          }
          boolean isPending = isPending(fromUri);
          if ((isCurrent) || (isPending))
          {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }
        else if (isPending(fromUri))
        {
          removePendingDownload(fromUri);
          onDownloadFinished();
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheLoader results. MERGE_AND_DELETE separates scheduleMerge requests from loads
   * that switch the current file, and only the latter touch loadingFileName.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0))
        {
          boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete)
          {
            // A merged load changes the current map, so lastChangeTime is stamped to make the next
            // save or saveIfChanged write the merged entries.
            if (mergeAndDelete(filename))
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(loadingFileName))
          {
            // Only the awaited load switches files; a LOADED result for any other name is ignored.
            // createNew lets placeholder entries gathered while loading be merged in.
            switchToFile(filename, true);
            if (filename.equals(queuedFileName)) {
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFileName = "";
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFileName)))
        {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.MERGE_AND_DELETE", false);
        // A missing file from a merge request is flagged so scheduleMerge skips it from now on. A
        // missing file on a normal load is reported as an error.
        if (mergeAndDelete) {
          markFileNotFound(AudioCacheService.this, filename);
        } else if ((filename != null) && (filename.equals(loadingFileName)))
        {
          broadcastError();
          loadingFileName = "";
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.MERGE_AND_DELETE", false);
        // Errors on merge requests are dropped silently; only the awaited normal load is reported
        // and cleared.
        if ((!mergeAndDelete) && (filename != null) && (filename.equals(loadingFileName)))
        {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheSaver results for the file in savingFileName. Every outcome clears the guard
   * so another save of that file can start, and loads a queued file name if one is set.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFileName)))
        {
          // Only changes made before the save started count as saved.
          lastSaveTime = saveStartTime;
          Intent broadcast = new Intent();
          broadcast.setAction("com.ixlerel.dev500880.app788845.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ixlerel.dev500880.app788845.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcast);
          savingFileName = "";
          // The load is started only after the save has finished, cancelled or failed, so the
          // queued file never loads while a save is in flight.
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFileName)))
        {
          broadcastCancelled(filename);
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFileName)))
        {
          broadcastError();
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
   * the current one. These end the notification hold that the DOWNLOADED handler left in place
   * when the URL was still pending.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String url = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.KEY");
        if ((url != null) && (url.length() > 0))
        {
          String filepath = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.PATH");
          boolean playWhenDownloaded = intent.getBooleanExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY", false);
          if (playWhenDownloaded)
          {
            PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app788845.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                playIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // DOWNLOADED is broadcast in both cases; only a still-pending URL also ends its hold, so
          // the hold is never ended twice.
          boolean isPending = isPending(url);
          if (isPending)
          {
            removePendingDownload(url);
            broadcastDownloaded(url, filepath);
            onDownloadFinished();
          }
          else
          {
            broadcastDownloaded(url, filepath);
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String url = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.KEY");
        if ((url != null) && (url.length() > 0))
        {
          boolean isPending = isPending(url);
          if (isPending)
          {
            removePendingDownload(url);
            onDownloadFinished();
          }
        }
      }
      if ("com.ixlerel.dev500880.app788845.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String url = intent.getStringExtra("com.ixlerel.dev500880.app788845.extra.KEY");
        if ((url != null) && (url.length() > 0))
        {
          boolean isPending = isPending(url);
          if (isPending)
          {
            removePendingDownload(url);
            onDownloadFinished();
          }
        }
      }
    }
  }
}
