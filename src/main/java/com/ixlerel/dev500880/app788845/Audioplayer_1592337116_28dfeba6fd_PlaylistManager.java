/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the job by action:
 * loadPlaylist reads and age-checks a file, the expand branch rebuilds the static currentPlaylist
 * with tracks from four string-array resources, and savePlaylist writes a playlist to a file. Each
 * status change goes through setStatus, which keeps it both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read it from any context. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or builder before
 * queued work reaches them.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592337116_28dfeba6fd_PlaylistManager extends IntentService
{
    /**
     * With its trailing dot removed, this prefix also names the SharedPreferences file that holds
     * the status, so the stored file name ends in "PlaylistManager".
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app788845.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev500880.app788845.Audioplayer_1592337116_28dfeba6fd.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the worker thread assigns the loader and builder while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set on the main thread by a cancel request and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this field into EXTRA_STATUS, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; expand and save work on it, and only a
     * successful load or expand replaces it here.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1592337116_28dfeba6fd_PlaylistManager()
    {
        super(Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets one day.
     */
    static Intent createLoadIntent(final android.content.Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read and is fresh; every other outcome returns
     * null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                final long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                // On a cancelled or failed open the playlist stays null. A cancel leaves the status
                // to the caller; a failed read is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example with a one-day limit of 86,400,000 ms: a file stamped 90,000,000 ms
                    // ago is stale, and one stamped 1,000 ms in the future gives -1,000, which is
                    // stale too.
                    final long timeSinceFileUpdate = currentTime - loader.timestamp;

                    // A file older than the given maximum age, or dated in the future, is stale
                    if (maxAgeMillis > 0
                            && (timeSinceFileUpdate < 0 || timeSinceFileUpdate > maxAgeMillis))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status through any context, so it works while the service is not
     * running; it gives UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStoredStatus(final android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final android.content.SharedPreferences prefs =
                contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null
                && filename != null
                && !"".equals(filename))
        {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Storing the save loader in the shared field lets a cancel in onStartCommand reach
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists the same value under the "STATUS" key.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus status)
    {
        final android.content.SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are left out of the intent, so receivers should check for the extras before
     * reading them.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, which outlives the service, so they report the last
     * status written rather than whether work is actually running.
     */
    static boolean isExpanding(final android.content.ContextWrapper contextWrapper)
    {
        // The PlaylistManager is currently expanding a playlist
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper)
    {
        // The PlaylistManager is currently loading or expanding a playlist
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper)
    {
        // The PlaylistManager is currently saving or expanding a playlist
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any start command, so the broadcaster exists when onHandleIntent
        // first sends.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Outside a save, a loader that is still pending or running is marked cancelled as the
        // service goes away.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null
                    && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            // A builder still pending or running is cancelled whatever the status.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel test comes first, so a load that finishes after a cancel request
                    // is reported as CANCELLED_LOADING and does not replace currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes currentPlaylist before the broadcast, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else
                    {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistIntent);
                    }
                } else
                {
                    // A null or empty filename skips the read and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy, so the whole expansion works on one base playlist.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null)
                {
                    final String basePlaylistId = basePlaylist.id;
                    // Each resource id that is missing from the intent reads as 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts ends the job here without
                    // building anything.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder takes the base id and title, and the next lines copy its
                            // metadata, so the expanded playlist keeps the base identity with the
                            // new tracks.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;
                                expander.author = basePlaylist.author;
                                expander.artwork = basePlaylist.artwork;
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist =
                                        expander.
                                                addTracks(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while the tracks were being added.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // that announces its id.
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }

                        // The save runs after the expanded broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSave) savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else // No playlist is loaded, expansion not possible
                {
                    // With no base playlist, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist itself turns a null currentPlaylist or a missing filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, which again cancels anything still pending
            // or running.
            stopSelf();
        }

        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
