/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can query it from any component without a service instance. The playlist
 * itself lives in a static field: a successful load sets it, expansion reads and then replaces it,
 * and save writes it out. Cancel intents are handled in onStartCommand on the main thread and mark
 * the loader, builder and a flag, which the worker checks after each load or build returns.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlerel.dev500880.app788845.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistLoader;
import com.ixlerel.dev500880.app788845.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592337971_238e813ede_PlaylistManager extends IntentService {

  /**
   * Returned by getActionPrefix; each ACTION_ constant below is built from it.
   */
  public static final String ACTION_PREFIX = "com.ixlerel.dev500880.app788845.Audioplayer_1592337971_238e813ede.PlaylistManager.";

  public static final String LOCAL_BROADCAST_PREFIX = "com.ixlerel.dev500880.app788845.Audioplayer_1592337971_238e813ede.PlaylistManager.broadcast.";

   /**
    * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
    */
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = LOCAL_BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = LOCAL_BROADCAST_PREFIX + "ERROR";

   public static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS";

   /**
    * A value of 0 or below turns off the staleness check in loadPlaylist; when the extra is
    * absent, onHandleIntent uses one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Name of the preferences file where setStatus persists the status name under PREF_STATUS.
    */
   private static final String PREFS_NAME = "com.ixlerel.dev500880.app788845.Audioplayer_1592337971_238e813ede.PlaylistManager";

   private static final String PREF_STATUS = "STATUS";

   /**
    * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so the playlist is kept after this service instance stops; a later EXPAND or SAVE
    * intent works on it.
    */
   private static Playlist currentPlaylist = null;

   private LocalBroadcastManager broadcaster;

   /**
    * Replaced on every load and save. onStartCommand and onDestroy read these fields on the main
    * thread to cancel work in progress.
    */
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistBuilder playlistBuilder;
   /**
    * Only ever set to true here, so it stays true for the rest of this instance's life.
    */
   private volatile boolean cancelled;

   public Audioplayer_1592337971_238e813ede_PlaylistManager() {
      super("Audioplayer_1592337971_238e813ede_PlaylistManager");
   }

   /**
    * Passes a max age of 0, so the saved playlist is accepted however old its timestamp is.
    */
   static Intent createLoadIntent(final Context ctx, final String filename) {
      final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1592337971_238e813ede_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }

   /**
    * Returns null when the playlist is stale, missing, failed or cancelled, and leaves the reason
    * in status; on cancel, status stays LOADING and the caller sets CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
      // Start with a fresh, new loader.
      playlistLoader = new PlaylistLoader();
      if (playlistLoader == null) {
         return null;
      }
      Playlist result = null;
      try {
         // Taken before the load, so the time spent reading the file is not counted in the age.
         final long now = System.currentTimeMillis();
          playlistLoader.load(this, filename);
         if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
            final long age = now - playlistLoader.timestamp;
            // With maxAgeMillis = 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
            // age exceeds the limit, so the result is STALE and null. A timestamp in the future
            // gives a negative age and also counts as stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               // Playlist is too old.
               setStatus(PlaylistStatus.STALE);
            }
            else {
                result = playlistLoader.toPlaylist(this);
               // Playlist is fresh.
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent sends the loaded broadcast.
               AudioService.onPlaylistLoaded(result);
            }
         }
         else if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return result;
   }

   /**
    * Returns UNKNOWN when nothing has been saved yet; Enum.valueOf throws IllegalArgumentException
    * if the stored text names no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREF_STATUS)) {
            final String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
         }
      }
      return result;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(final Playlist pl) {
       currentPlaylist = pl;
   }

   /**
    * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
    * broadcast before any file is touched.
    */
   private void savePlaylist(final Playlist pl, final String filename) {
      if (pl == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
       // The playlist is wrapped in a loader so its save routine can be reused; onDestroy does not
       // cancel it while status is SAVING.
       playlistLoader = new PlaylistLoader(pl);
      if (playlistLoader == null) {
         return;
      }
      try {
          playlistLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      }
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * commit() writes synchronously, so a readStatus call made after this returns sees the new
    * value.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastSaved(final String filename) {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcast);
   }

   private void saveStatus(final String key, final PlaylistStatus status) {
      final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The status extra lets receivers tell which step failed; filename and playlist id are attached
    * only when non-null.
    */
   private void broadcastError(final String filename, final String plId) {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (plId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, plId);
      }
      broadcaster.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the persisted status rather than the field, so they report the last status
    * this service wrote.
    */
   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      final PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      final PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent is delivered, so broadcaster is set before any broadcast
      // is sent.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // When status is SAVING, the loader is left alone so a write in progress is not marked
      // cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
         }
      }
      if (playlistBuilder != null) {
         if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
            playlistBuilder.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            final Playlist result = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, because a CANCEL may arrive during the load; a
            // builder cancelled earlier also counts.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            // Here the status extra is one of STALE, NOT_FOUND or ERROR_LOADING, as set by
            // loadPlaylist.
            if (result == null) {
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(broadcast);
               return;
            }
            if (result != null) {
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only on a successful load.
                currentPlaylist = result;
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
               broadcaster.sendBroadcast(broadcast);
               return;
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
            final Playlist pl = currentPlaylist;
            if (pl == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String plId = pl.id;
            // All four resource ids must be supplied, because each is passed to getStringArray
            // below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null one still passes, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result = null;
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, pl.id);
               return;
            }
            else if (pl != null) {
               final Resources res = getResources();
               if (res != null) {
                  // The builder gets the id and title up front, then copies the other fields from
                  // the loaded playlist.
                  playlistBuilder = new PlaylistBuilder(pl.id, pl.title);
                  if (playlistBuilder != null) {
                     final String[] files = res.getStringArray(filesResId);
                     final String[] titles = res.getStringArray(titlesResId);
                     final String[] descriptions = res.getStringArray(descriptionsResId);
                     final String[] trackTypes = res.getStringArray(trackTypesResId);
                     playlistBuilder.author = pl.author;
                     playlistBuilder.category = pl.category;
                     playlistBuilder.description = pl.description;
                     playlistBuilder.artwork = pl.artwork;
                     result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // Checked after build, because onStartCommand may cancel the builder while it runs.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, plId);
               return;
            }
            // On success, status moves to EXPANDED, then to SAVING and SAVED or ERROR_SAVING if a
            // save was requested.
            if (result != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(result);
               if (result != null) {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   currentPlaylist = result;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                  broadcaster.sendBroadcast(broadcast);
               }
               if (saveAfterExpanding) {
                  savePlaylist(result, filename);
               }
               return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plId);
            return;
         }
         else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again, to SAVING or to ERROR_SAVING on bad input.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, was already handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // work already running instead of waiting behind it in the queue.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
               playlistBuilder.cancel();
            }
            // The CANCEL intent is still passed to super, which queues it; onHandleIntent ignores
            // it.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
