/*
 * Runs playlist work on a background IntentService thread. It loads a playlist from a file and
 * checks its age, expands the loaded playlist with tracks from four string-array resources, or
 * writes the current playlist to a file. Each outcome is reported through local broadcasts and
 * recorded as a status in shared preferences, so other components can poll progress without
 * binding to the service. The static currentPlaylist passes results between requests, so EXPAND
 * and SAVE work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is
 * handled on the main thread in onStartCommand; it flags the running loader or builder, and the
 * worker checks those flags before it publishes anything.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592336404_99dac214e0_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and the static accessors. The load and expand paths assign it just
     * before sending their broadcast, so a receiver that calls getCurrentPlaylist sees the new
     * value.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and change it on the main thread while
     * onHandleIntent runs on the worker thread. It holds the reader during a load and the writer
     * during a save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent. The load path checks it after loading, and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String TAG_STATUS = "STATUS";

    private static final String PREFS_NAME = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager";

    private static final String ACTION_LOAD = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_LOADED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR = "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.broadcast.ERROR";

    /**
     * 86,400,000 ms is 24 hours, the age limit when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Zero turns the age check off, because loadPlaylist compares ages only when the limit is
     * above zero.
     */
    private static final long NO_MAX_AGE_MILLISECS = 0L;

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getActionPrefix().
     */
    private static final String TAG_PLAYLIST_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.PLAYLIST_ID";

    private static final String TAG_FILES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILES_RES_ID";

    private static final String TAG_TITLES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TITLES_RES_ID";

    private static final String TAG_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TAG_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String TAG_FILENAME = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.FILENAME";

    private static final String TAG_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String TAG_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String TAG_STATUS_FOR_INTENT = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS";

    public Audioplayer_1592336404_99dac214e0_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1592336404_99dac214e0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast is sent; onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading/expanding before onDestroy:
        //
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
            // A save is skipped because the same loader field holds the writer while the status is
            // SAVING.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs before the intent is queued, so cancelling reaches work that
            // onHandleIntent is still doing. The intent still goes to the queue through super, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD & save to currentPlaylist
            //
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request as
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(TAG_FILENAME);
                final long maxAge = intent.getLongExtra(TAG_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // A null or empty filename ends as ERROR_LOADING with no attempt to read.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAge);

                // check if was stopped BEFORE broadcasting/saving to currentPlaylist
                //
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The loader and expander flags are checked as well as cancelled, because
                    // CANCEL may have set only those while loadPlaylist was running.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if pl is null then this playlist is STALE, NOT_FOUND or ERROR
                //
                if (pl == null) {
                    // The status extra carries whatever loadPlaylist stored, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(TAG_STATUS_FOR_INTENT, status.name());
                    broadcast.putExtra(TAG_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // save & broadcast (only when pl != null):
                //
                if (pl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;  // set before broadcasting
                    broadcast.putExtra(TAG_FILENAME, filename);
                    broadcast.putExtra(TAG_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot, so a setCurrentPlaylist call during expansion cannot
                // change the base being extended.
                final Playlist basePlaylist = currentPlaylist;

                // nothing to expand:
                //
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = basePlaylist.id;
                final int filesResId = intent.getIntExtra(TAG_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TAG_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(TAG_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TAG_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(TAG_FILENAME);
                // True only when the flag extra is set and the filename is not empty. A null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(TAG_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // is this playlist already cancelled?
                //
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before tracks are added, so a CANCEL arriving
                        // during addTracks or build can reach it through expander.cancel().
                        expander = new Playlist.PlaylistBuilder(
                            basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // expand pl
                            //
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // check if was cancelled BEFORE broadcasting/saving to currentPlaylist
                //
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist before currentPlaylist is
                    // replaced and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;  // set before broadcasting
                        broadcast.putExtra(TAG_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // save after expanding?
                    //
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is overwritten.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(TAG_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist pl = null;
        // A new loader for each load, replacing any writer left in the field by an earlier save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began rather than from when it finished.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {  // only get playlist if not cancelled/stopped
                    // Example with the default limit of 86,400,000: a timestamp 90,000,000 ms
                    // before start gives an age above the limit, so the playlist is STALE. A
                    // timestamp 1,000 ms after start gives -1000, which is also treated as STALE.
                    final long ageSinceCreation = start - loader.timestamp;

                    // check max age (if set) and return null if playlist is stale
                    //
                    if (maxAgeMilliseconds > 0 && (ageSinceCreation < 0 || ageSinceCreation > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }

                    pl = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is stored before AudioService is told, so a status poll from that
                    // callback already reads FRESH.
                    AudioService.onPlaylistLoaded(pl);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass. A missing file becomes
                // NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        boolean error = false;
        // Each invalid input goes to the shared error branch below, which broadcasts ERROR with
        // the filename when one was given.
        if (pl == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            // SAVING is stored before the writer goes into the loader field, so onDestroy's status
            // check already protects it.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after save returns without an IOException.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Lets other components in the package read the shared playlist without a service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the shared playlist, for example before sending a SAVE or
     * EXPAND intent.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * The common prefix of the action and broadcast names, which receivers can use to match this
     * service's broadcasts.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev500880.app788845.Audioplayer_1592336404_99dac214e0.PlaylistManager.";
    }

    /**
     * Load intents built here carry a limit of zero, so loadPlaylist skips the staleness check and
     * a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String plFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context,  Audioplayer_1592336404_99dac214e0_PlaylistManager.class);
        i.putExtra(TAG_FILENAME, plFilename);
        i.putExtra(TAG_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
        return i;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and static readers see it at once.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(TAG_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the in-memory field, used in broadcasts, and the persisted copy, used by the static
     * queries, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(TAG_STATUS, status);
    }

    /**
     * Reads the persisted status, so a caller without the service instance gets the state left by
     * the last request, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while expanding, since an expand may end with a save when that flag was set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the same persisted status as the other queries, true only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sent only from savePlaylist, after save returns, with the filename the playlist was written
     * to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(TAG_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name tells receivers which step failed or was cancelled. The filename and
     * playlist id are added only when known, so receivers must allow for either extra being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(TAG_STATUS_FOR_INTENT, status.name());
        if (filename != null) {
            broadcast.putExtra(TAG_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(TAG_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
