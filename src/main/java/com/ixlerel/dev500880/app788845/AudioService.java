/*
 * Music service that owns one MediaPlayer and one Playlist at a time. Commands arrive as intents
 * in onStartCommand. play, prepare, pause and stop move the state through Preparing, Playing,
 * Paused and Stopped, and every move goes through setState so the playlist and the broadcast
 * receivers see it. prepare picks each track's source: an asset, a completed cache file or a
 * stream. The MediaPlayer callbacks advance the playlist or report errors. A PLAY for a playlist
 * not yet held is parked in the pending fields until a playlist manager calls onPlaylistLoaded.
 */
package com.ixlerel.dev500880.app788845;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it (START) and start
 * it with PLAY, PAUSE, STOP, PREV and NEXT; every change goes out as a local broadcast, and a
 * foreground notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app788845.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app788845.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev500880.app788845.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The name under which AudioCacheService holds the download cache's map; getCachedPath looks
     * the map up by it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id every time, so startForeground replaces the notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The created service, for the playlist managers' callbacks. Read and written on the main
     * thread only.
     */
    private static AudioService instance;

    /**
     * The track that a playlist handed over later starts at, when autoplay is on.
     */
    int startIndex;
    private boolean autoPlay;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set while a finished download's PLAY waits for its playlist to load; the title finds the
     * track again if the loaded list has it at another index.
     */
    private String pendingPlaylistId;
    private String pendingTitle;

    /**
     * A playlist manager loaded a playlist (on its worker thread). A service waiting for it takes
     * it over and plays the requested track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper moves the check onto the thread that owns instance and the
        // pending fields. The id must equal the one waitForPlaylist stored, so loads of other
        // playlists are ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null && loaded.id != null
                        && loaded.id.equals(instance.pendingPlaylistId)) {
                    instance.playLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist from its resources (on its worker thread). A waiting
     * PLAY no longer applies to the rebuilt list; the screen that expanded it hands it over.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null && playlist.id != null
                        && playlist.id.equals(instance.pendingPlaylistId)) {
                    // With both cleared, a later onPlaylistLoaded for this id finds nothing
                    // pending and does not play.
                    instance.pendingPlaylistId = null;
                    instance.autoPlay = false;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only while it is still this object, so an older service cannot
        // unset a newer one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with a null intent does nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed unless start intents are pending.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, startIndex is used.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when both a playlist id and its load intent are given and the held
            // playlist is missing or has another id. Otherwise the index refers to the current
            // playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // prepare runs only when previous or advance reports a move, so a refused step leaves
            // the current track as it is.
            if (playlist != null && playlist.previous()) {
                prepare();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current track plays from its URL rather than from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    /**
     * A prepared track, playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getPosition() {
        // player is non-null whenever hasTrack is true, since Playing and Paused are reached only
        // after prepare has created it.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return (item != null && item.title != null) ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position, sent as soon as the seek is asked for.
            player.seekTo(position);
            Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync has finished. Only now does the state become Playing and the
        // service go to the foreground.
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false there is no next track, and stop resets the player and leaves
        // the foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentTitle() + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Resumes when paused on that track; otherwise prepares it. An index outside the list starts
     * at the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resume path: the player still holds the prepared track, so start continues from the
        // paused position without preparing again.
        if (playlist.isCurrentIndex(index) && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            // Example: index 7 on a five-track list fails isValidIndex, so the index is cleared to
            // -1 and one MANUAL advance picks the starting track.
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        prepare();
    }

    /**
     * Opens the current track: an asset from the playlist's folder, a completed download from
     * the audio cache, or else the URL as a stream.
     */
    private void prepare() {
        final AudioItem item = playlist.getCurrentItem();
        // With no current item the call returns before touching the player or the state.
        if (item == null) {
            return;
        }
        // The player is made once and then reused. reset returns it to idle so that a new data
        // source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Cleared before the source is chosen; only the stream branch sets it again.
        streaming = false;
        // Sent before the source is opened, so receivers learn of the new track even when opening
        // fails.
        broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed right after setDataSource, whether it succeeded or threw.
                    afd.close();
                }
            } else {
                // A completed cache file is preferred over the network address.
                String cachedPath = getCachedPath(item.url);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.url);
                    streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // fail resets the player and broadcasts the error with the track's title, so the state
            // never reaches Preparing.
            fail(item.title);
            return;
        }
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(text);
        // Asynchronous: onPrepared or onError follows as a later callback.
        player.prepareAsync();
    }

    /**
     * The file of a completed download that is still on disk, else null.
     */
    private String getCachedPath(String url) {
        // When no map comes back under CACHE_FILENAME, every remote track streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(url)) {
            String path = cacheMap.getFilePath(url);
            // isCached does not look at the disk, so a deleted file is caught here and the track
            // streams instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Ignored unless playing, so a track that is still Preparing cannot be paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Removes the notification while paused; play builds it again on resume.
            stopForeground(true);
        }
    }

    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next prepare.
            player.reset();
        }
        streaming = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void fail(String title) {
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        // The message string takes the title as its format argument.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A download's PLAY names a playlist this service does not hold: its manager loads it, and
     * onPlaylistLoaded plays the track.
     */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // startIndex and autoPlay are set before the load is requested, so playLoadedPlaylist
        // finds them however quickly the load finishes.
        pendingPlaylistId = playlistId;
        pendingTitle = title;
        startIndex = index;
        autoPlay = true;
        try {
            // Asks the playlist's owner to load it; the result comes back through
            // onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot be sent, so the wait is dropped and receivers get
            // an error naming the title.
            pendingPlaylistId = null;
            autoPlay = false;
            Intent intent = broadcastIntent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_load_playlist, title));
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        pendingPlaylistId = null;
        setPlaylist(loaded);
        // When autoPlay was turned off in the meantime, the playlist is only installed and nothing
        // starts.
        if (autoPlay) {
            autoPlay = false;
            int index = startIndex;
            AudioItem item = loaded.getItem(index);
            // Example: startIndex is 2, but the loaded list has the wanted title at index 4, so
            // the search plays 4. If no title matches, index 2 is played as asked.
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (pendingTitle.equals(loaded.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            play(index);
        }
    }

    /**
     * The playlist takes the state before the broadcast, so receivers see both agree.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping it opens the screen that owns the playlist; the playlist id is its class name.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and creating the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, playlist.id);
        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT refreshes
        // the single intent kept under request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Marked ongoing so the user cannot swipe it away while the track plays.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(R.string.audio_service_playing))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
