/*
 * Tests AudioService directly, with no screen bound. setUp records every local broadcast and each
 * state name, gives the three sources fake 2 s media, creates the service from its START intent
 * and reaches the instance through its binder, then gives it the first screen's playlist. Tests
 * drive the service only with action intents passed to onStartCommand through play and send, then
 * idle the main looper. They advance the clock so the fake players run out: finishTrack's 2000 ms
 * matches each track's length, so the current track completes. The tests check the broadcasts, the
 * playlist index and the state.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService bound and started as the screens do it, playing the first screen's shipped tracks
 * (an asset, a remote file, a SHOUTcast stream) from fake media sources of 2 s each.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.ixlerel.dev500880.app788845.";
    /**
     * This screen's resource arrays supply the tracks for every playlist that playlist() builds,
     * whatever screen name it is given.
     */
    private static final String SCREEN = "Audioplayer_1592336836_2f7a0c2ff1";
    /**
     * Track 1 of the shipped list: tests expect index 1 to play from here and carry the title
     * "Sample".
     */
    private static final String REMOTE = "https://example.com/audio/sample.mp3";
    /**
     * Track 2 is a stream titled "Example Radio". It is also the last index, so finishing it with
     * repeat off stops playback.
     */
    private static final String STREAM = "http://example.com:8000/";

    /**
     * Holds only the STATE extra of each STATE_CHANGED broadcast, in order of arrival, such as
     * "Preparing" then "Playing".
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Holds every broadcast of the five actions, so last(broadcasts) is the most recent of any
     * kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(APP + "extra.STATE"));
                }
            }
        }, filter);

        // Each new MediaPlayer replaces player, so player always refers to the most recently
        // created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Asset file descriptors map to "asset" so that the media info added below covers them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", REMOTE, STREAM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }

        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance is taken from the binder's service field, the same way a bound screen would
        // reach it.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).service.get();
        playlist = playlist(SCREEN, "playlist_1");
        service.setPlaylist(playlist);
        // Starts at index 0 with auto-play off; the tests start playback themselves through play.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playPauseSeekMoveAndStop() {
        play(1);
        // Because preparation has no delay, one idle carries track 1 through preparing to playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Sample", service.getCurrentTitle());
        assertEquals(2000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Tapping the notification opens the component named by the playlist id, which is APP +
        // SCREEN.
        assertEquals(playlist.id, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Lets track 1 play 500 ms of its 2000 ms, so the pause freezes the position at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int position = service.getPosition();
        assertEquals(500, position);
        play(1);
        assertEquals("Playing", last(states));
        // Resuming the same index continues from the paused position instead of restarting.
        assertEquals(position, service.getPosition());

        service.seekTo(1500);
        idle();
        // The latest broadcast after the seek carries the new position in its SEEK_POSITION extra.
        assertEquals(1500, last(broadcasts).getIntExtra(APP + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());

        // Next moves from 1 to 2, and prev returns to 1 with playback still running.
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Example Radio", service.getCurrentTitle());
        send(service.getPrevAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction());
        assertEquals("Stopped", last(states));
        // Stopping also writes the Stopped state onto the playlist, and the service drops its
        // track and leaves the foreground.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finishedTrackAdvancesByRepeatAndShuffleModes() {
        // With repeat off, finishing the last index (2) stops playback instead of wrapping around.
        play(2);
        finishTrack();
        assertEquals("Stopped", last(states));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 0 when it finishes.
        play(0);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        play(2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // the shuffled order, read off the playlist itself
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        // Starting from -1 makes the first advance return the first shuffled index. The loop ends
        // when advance returns false after the last one.
        playlist.setCurrentIndex(-1);
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        play(order.get(0));
        for (int i = 1; i < order.size(); i++) {
            // Each completion moves to the next index of the order read above. A final completion
            // after the last index stops playback.
            finishTrack();
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
        }
        finishTrack();
        assertEquals("Stopped", last(states));
    }

    @Test
    public void sourcesAndErrors() throws IOException {
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Track 0 is the asset, so it plays from the "asset" source and not as a stream.
        assertEquals(DataSource.toDataSource("asset"), player.getDataSource());

        // a completed download plays from its cache file
        AudioCacheMap cacheMap = new AudioCacheMap();
        File cached = new File(cacheMap.getDirectory(), "sample.mp3");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        // Links the remote URL to a local file and marks it complete; the service then plays the
        // file instead of streaming.
        cacheMap.setPath(REMOTE, cached.getPath());
        cacheMap.setComplete(REMOTE, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registered under the shared name for the next play only. The finally block removes it
        // even if play throws, so later tests do not see it.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            play(1);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), player.getDataSource());

        // Setting this data source now throws. The service turns that into a Stopped state and an
        // ERROR broadcast that uses the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        play(2);
        assertEquals("Stopped", last(states));
        assertEquals(APP + "broadcast.ERROR", last(broadcasts).getAction());
        assertEquals("Unable to play Example Radio", last(broadcasts).getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void finishedDownloadLoadsItsPlaylistAndPlays() throws IOException {
        String screen = "Audioplayer_1592337116_28dfeba6fd";
        String file = screen + "_playlist.json";
        Playlist saved = playlist(screen, "playlist_2");
        // The playlist is saved to the file named after the second screen, for the load intent to
        // read.
        new Playlist.PlaylistLoader(saved).save(app, file);

        Intent loadIntent = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.createLoadIntent(app, file);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", saved.id)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.TITLE", "Sample")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // The play intent names a different playlist id and carries a pending intent that loads
        // it.
        service.onStartCommand(play, 0, 1);
        idle();
        // The service keeps its current playlist until the manager has loaded the named one.
        assertEquals(playlist, service.getPlaylist());

        // Firing the pending intent queues the manager's load intent as a started service, which
        // this test then runs by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        Robolectric.buildService(Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class, started).create().get()
                .onHandleIntent(started);
        idle();
        // After the load, the service switches to the saved playlist and plays the index and title
        // the play intent asked for.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Sample", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    private Playlist playlist(String screen, String name) {
        return new Playlist.PlaylistBuilder(APP + screen, screen + "/" + name)
                .fromResources(app, R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_titles,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_descriptions,
                        R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types)
                .build();
    }

    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle();
    }

    private void finishTrack() {
        // 2000 ms equals every fake track's length, so a track that started playing at the current
        // time completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so a test that expects a broadcast or state fails if none
        // arrived.
        return list.get(list.size() - 1);
    }
}
