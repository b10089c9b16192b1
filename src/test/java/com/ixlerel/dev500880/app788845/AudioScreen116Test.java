/*
 * Drives the podcast player screen under Robolectric against one local HTTP server that serves an
 * episode file, an RSS feed and a stream status page. setUp writes a saved playlist whose third
 * track is that feed, so the screen opens with the feed already expanded into its two episodes.
 * Each test opens the screen through start(), acts through click, choose or the options menu, and
 * calls drain so bound services, queued IntentServices and the main looper have all run before it
 * asserts on the panel, rows, toasts or dialogs. tearDown has to stop the screen and services and
 * clear the static cache map and current playlist, because those outlive a single test.
 */
package com.ixlerel.dev500880.app788845;

import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.bytes;
import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.chooseRowAction;
import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.idle;
import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.rowActions;
import static com.ixlerel.dev500880.app788845.AudioScreenTestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The podcast screen as a user drives it. Its list comes from the playlist file that an earlier
 * expand of a feed left (the feed served here), loaded through the screen's playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreen116Test {

    /**
     * A format string: every %1$s becomes the server's base URL, so both enclosures point at this
     * server. Only the first item carries an itunes subtitle and author, and the share test
     * expects them in parentheses.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><item><title>Episode 1</title><description>First</description>"
            + "<itunes:subtitle>Pilot</itunes:subtitle><itunes:author>Ann</itunes:author><enclosure url=\"%1$s/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"%1$s/e2.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * Counts hits on the status page, so the track info test can prove that a second lookup of a
     * silent stream sends no new request.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** The stream server's 7.html body; null answers nothing. */
    private volatile String status = "<html><body>7,1,20,50,6,96,Tune, live</body></html>";
    private AudioScreenTestSupport support;
    private HttpServer server;
    private String base;
    private ActivityController<Audioplayer_1592337116_28dfeba6fd> controller;
    private Audioplayer_1592337116_28dfeba6fd screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        support = new AudioScreenTestSupport();
        // The lookups and the cache check run at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The context for the feed and the context for the status page are added below on this
        // same server, so one port answers everything the screen fetches.
        server = AudioScreenTestSupport.serve(bytes("an episode"), new AtomicInteger());
        // base is formatted into FEED and the saved track URLs, so every address the screen sees
        // points back at this server.
        base = url(server, "");
        server.createContext("/feed.xml", exchange -> {
            // Formatted per request rather than once, which also means it only ever reads base
            // after base has been set.
            byte[] body = bytes(String.format(FEED, base));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // With status null no headers are sent and the exchange is just closed, so the client
            // gets no answer; this is the offline stream case.
            if (status != null) {
                exchange.sendResponseHeaders(200, bytes(status).length);
                exchange.getResponseBody().write(bytes(status));
            }
            exchange.close();
        });
        // every track, downloads included, is 2 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Parallel arrays give each track its location, title, description and type, in that
        // order. Row order is asset, shoutcast stream, podcast feed; expanding the feed into two
        // episodes gives the four rows seen later.
        Playlist saved = new Playlist.PlaylistBuilder(Audioplayer_1592337116_28dfeba6fd.class.getName(), "Audioplayer_1592337116_28dfeba6fd/playlist_2")
                .addTracks(new String[]{"silence.wav", base + "/;stream", base + "/feed.xml"}, new String[]{"Silence", "Test Radio", "Feed"},
                        new String[]{"Quiet", "Live", "Episodes"}, new String[]{"asset", "shoutcast", "podcast"}).build();
        // what an expand of these tracks leaves for the next start
        new Playlist.PlaylistLoader(saved).save(support.app, "Audioplayer_1592337116_28dfeba6fd_playlist.json");
    }

    /** LocalBroadcastManager and the statics outlive the test: the screen and services leave them. */
    @After
    public void tearDown() {
        // The screen is destroyed before the services the support created, and then the static
        // cache map and current playlist are reset so the next test loads from the file written in
        // setUp.
        server.stop(0);
        controller.pause().stop().destroy();
        support.audio.onDestroy();
        support.cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Without this reset, the next start would reuse this test's in-memory playlist and its
        // modes instead of reading the saved file.
        Audioplayer_1592337116_28dfeba6fd_PlaylistManager.setCurrentPlaylist(null);
    }

    private void start() throws Exception {
        start(new Intent(support.app, Audioplayer_1592337116_28dfeba6fd.class));
    }

    private void start(Intent intent) throws Exception {
        // After storing the controller, screen and list, drain runs so the playlist load and the
        // service binds are finished before any assertion.
        controller = support.start(Audioplayer_1592337116_28dfeba6fd.class, intent);
        screen = controller.get();
        list = screen.playlistView;
        drain();
    }

    /** Runs what the app started: the bound services, then the others (IntentServices) on their worker. */
    @SuppressWarnings("unchecked")
    private void drain() throws Exception {
        // Repeats until a pass starts nothing, since handling one intent can start further
        // services.
        for (List<Intent> others; !(others = support.runStartedServices()).isEmpty(); ) {
            for (Intent intent : others) {
                // Every started service that is not bound is treated as an IntentService; its
                // class is looked up by the intent's component name.
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                IntentService service = Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected, so reflection calls it here on the test thread
                // instead of on a worker thread.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                // Lets whatever the handled intent posted to the main looper run before the next
                // intent is handled.
                idle();
            }
        }
        // a frame, so the list lays out its rows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which is
        // why drain ends with a frame.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "/" + ((TextView) row.findViewById(R.id.row_description)).getText();
    }

    /** Title, times, and which of play and pause is there. */
    private String panel() {
        // For example "Episode 1 0:00/0:02 pause": a visible pause button means a track is
        // playing.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        drain();
    }

    private void choose(int position, String entry) throws Exception {
        chooseRowAction(list, position, entry);
        drain();
    }

    private Menu menu() {
        return shadowOf(screen).getOptionsMenu();
    }

    private String sharedText() {
        // Pops the next started activity, so each share has to be read exactly once and in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheSavedFeedAndTheIdlePanel() throws Exception {
        start();
        // Four rows: the asset, the stream, and the feed replaced by Episode 1 and Episode 2.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Silence/Quiet", row(0));
        assertEquals("Test Radio/Live", row(1));
        assertEquals("Episode 1/First", row(2));
        assertEquals("No track 0:00/0:00 play", panel());
        assertTrue(menu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void anAutoplayTrackPlaysOnceTheSavedFeedIsLoaded() throws Exception {
        // the idle service connects before the playlist manager has loaded the list
        start(new Intent(support.app, Audioplayer_1592337116_28dfeba6fd.class).putExtra("AutoPlayTrack", 2));
        // Index 2 counts rows after the feed expanded, so it selects Episode 1 rather than the
        // feed entry.
        assertEquals("Episode 1 0:00/0:02 pause", panel());
    }

    @Test
    public void aTappedEpisodeStreamsAndTheControlsWork() throws Exception {
        start();
        // The episode is not cached, so tapping it streams it, as the isStreaming check confirms.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        drain();
        assertEquals("Episode 1 0:00/0:02 pause", panel());
        assertTrue(support.audio.isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled() && seekBar.getMax() == 2000);
        // fromUser is true, so the screen treats this as a user seek and moves the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        // Checked with >= because playback may have moved on after the seek.
        assertTrue(support.audio.getPosition() >= 1500);
        // 1500 ms shows as 0:01 because the display drops partial seconds.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Episode 1 0:01/0:02 play", panel());
        click(R.id.play);
        // Play resumes from the paused position instead of starting the track again.
        assertTrue(support.audio.isPlaying() && support.audio.getPosition() >= 1500);
        click(R.id.next);
        assertEquals("Episode 2 0:00/0:02 pause", panel());
        click(R.id.prev);
        assertEquals("Episode 1 0:00/0:02 pause", panel());
        click(R.id.stop);
        // After stop the title is empty, but the total still shows the last track's 0:02.
        assertEquals(" 0:00/0:02 play", panel());
    }

    /** The toast of a tap on an indicator and the modes shown: checked radio items and repeat icon. */
    private String tap(int indicator) {
        // There is no drain here, so the toast is read straight after the click.
        screen.findViewById(indicator).performClick();
        return ShadowToast.getTextOfLatestToast() + " " + modes();
    }

    private String modes() {
        Menu menu = menu();
        // Called directly so the checked states reflect the screen's current modes.
        screen.onPrepareOptionsMenu(menu);
        String checked = "";
        for (int id : new int[]{R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            // Collects the titles of checked items; "On,Off," means shuffle on and repeat off.
            checked += menu.findItem(id).isChecked() ? menu.findItem(id).getTitle() + "," : "";
        }
        // The repeat indicator's icon is named by the resource it was created from.
        return checked + shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void modesCycleAndOverrideTheReloadedPlaylist() throws Exception {
        start();
        int one = R.drawable.ic_repeat_one_black_24dp, all = R.drawable.ic_repeat_black_24dp;
        // Shuffle flips to on. Repeat then cycles off, current track, all tracks, off, and only
        // current track uses the repeat-one icon.
        assertEquals("Shuffle is on On,Off," + all, tap(R.id.indicator_shuffle));
        assertEquals("Repeating the current track On,Current track," + one, tap(R.id.indicator_repeat));
        assertEquals("Repeating all tracks On,All tracks," + all, tap(R.id.indicator_repeat));
        assertEquals("Repeat is off On,Off," + all, tap(R.id.indicator_repeat));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("Off,Current track," + one, modes());

        // getCurrentPlaylist still returns the in-memory playlist after the destroy, which is what
        // gets edited and saved below.
        controller.pause().stop().destroy();
        drain();
        // the playlist file now holds other modes; the stored ones win when it is loaded again
        Playlist playlist = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getCurrentPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).save(support.app, "Audioplayer_1592337116_28dfeba6fd_playlist.json");
        start();
        assertEquals("Off,Current track," + one, modes());
        // ONE_TRACK, the mode chosen in the menu, survives even though the file on disk says
        // ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    /** Picks Track info on the row and closes the dialog with OK; returns title, stream status and description. */
    private String trackInfo(int position) throws Exception {
        choose(position, "Track info");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen.showingTrackInfo && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Line separators become "/", so the multi-line stream status fits on one compared line.
        return (screen.trackInfoTitle + "|" + screen.trackInfoShoutcast + "|" + screen.trackInfoDescription).replace(System.lineSeparator(), "/");
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheEpisode() throws Exception {
        start();
        // From the body 7,1,20,50,6,96,Tune, live: listeners 7, unique 6, peak 20, max 50 and
        // bitrate 96. The song text keeps its comma, so only the leading fields are split off.
        assertEquals("Test Radio//Tune, live|Stream is online/Listeners: 7 (6 unique)/Peak listeners: 20/Max listeners: 50"
                + "/Bitrate: 96 kbps|Live", trackInfo(1));
        // An episode has no stream status, so the middle part is empty.
        assertEquals("Episode 1||First", trackInfo(2));
        status = null;
        assertEquals("Test Radio||Live", trackInfo(1));
        int asked = statusRequests.get();
        // The silent stream was already asked once; asking again sends no request, so the failed
        // status is remembered.
        assertEquals("Test Radio||Live", trackInfo(1));
        assertEquals(asked, statusRequests.get());
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) support.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), mode);
    }

    private boolean isDefaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(support.app, type) != null;
    }

    @Test
    public void setsSoundsOnceThePermissionsAreGiven() throws Exception {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With the write-settings op errored, the screen first has to send the user to the system
        // settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        start();
        choose(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with the op now allowed leads on to the storage permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));
        // Nothing is set until storage is also granted.
        assertFalse(isDefaultSound(RingtoneManager.TYPE_RINGTONE));
        shadowOf(support.app).grantPermissions(storage);
        // The grant is recorded in the shadow app and also delivered as the permission result,
        // because the screen may check either one.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        drain();
        assertTrue(isDefaultSound(RingtoneManager.TYPE_RINGTONE));

        choose(1, "Set as notification sound");
        // A live stream is refused with a toast, and no permission flow starts.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        choose(0, "Set as alarm sound");
        // Both permissions are now held, so the alarm is set at once and the notification sound
        // stays unset.
        assertTrue(isDefaultSound(RingtoneManager.TYPE_ALARM) && !isDefaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTheEpisodeWithItsFeedDetails() throws Exception {
        start();
        choose(2, "Share");
        // Sharing from a row adds the feed title, item author and subtitle in parentheses before
        // the enclosure URL.
        assertEquals("Listening to Episode 1 (Test Cast, Ann, Pilot) " + base + "/e1.mp3", sharedText());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        drain();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share menu item for the playing episode sends only its title and URL.
        assertEquals("Listening to Episode 1 " + base + "/e1.mp3", sharedText());
    }

    @Test
    public void menuRefreshesGoesToTheTrackAndStops() throws Exception {
        start();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        drain();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        drain();
        assertEquals(AudioService.PlaybackState.Stopped, support.audio.getPlaybackState());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expand is running.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        // the shipped feed is fetched through a proxy on a closed port, so the expand fails
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        try {
            drain();
        } finally {
            // The proxy settings are cleared in finally so they cannot leak into other tests.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The failed refresh collapses the action view and keeps the four rows loaded from the
        // saved file.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void rowActionsDownloadPlayAndDelete() throws Exception {
        start();
        String e1 = base + "/e1.mp3";
        // Download fetches the file into the cache and then plays it from there, so the player is
        // not streaming.
        choose(2, "Download");
        assertTrue(support.cache.isCached(e1));
        assertEquals("Episode 1 0:00/0:02 pause", panel());
        assertFalse(support.audio.isStreaming());
        // A cached, playing row offers the five shared entries, then playback controls and Delete
        // download instead of the download entries.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Pause", "Stop", "Reset position", "Delete download"), rowActions(list, 2));
        choose(2, "Pause");
        assertTrue(support.audio.isPaused());
        choose(2, "Stop");
        choose(2, "Play");
        assertTrue(support.audio.isPlaying());
        // 1500 ms of looper time moves the shown position to 0:01.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));
        choose(2, "Reset position");
        // Below 1000 rather than 0, allowing for some playback after the reset.
        assertTrue(support.audio.getPosition() < 1000 && text(R.id.time_current).equals("0:00"));
        choose(2, "Stop");
        choose(2, "Delete download");
        assertFalse(support.cache.isCached(e1));

        // Called without drain, so the FileDownloader intent is still queued when
        // runStartedServices returns it.
        chooseRowAction(list, 2, "Download later");
        assertEquals(FileDownloader.class.getName(), support.runStartedServices().get(0).getComponent().getClassName());
        // the download has not run yet
        chooseRowAction(list, 2, "Cancel download");
        // Cancelling is sent to FileDownloader as an intent with the CANCEL action.
        assertEquals(AudioScreenTestSupport.APP + "FileDownloader.action.CANCEL", support.runStartedServices().get(0).getAction());
    }
}
