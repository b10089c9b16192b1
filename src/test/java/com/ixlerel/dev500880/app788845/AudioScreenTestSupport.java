/*
 * Builds a Robolectric setup in which an audio screen binds to live AudioService and
 * AudioCacheService objects. The constructor mounts storage, creates both services and registers
 * their binders, and start then runs the main looper so the screen's connections arrive. Tests
 * then move the app forward with runStartedServices, which hands queued startService intents to
 * those objects, and with the row helpers, which long-press a RecyclerView row and read the
 * AlertDialog that opens. close must run after each test. serve, url and bytes supply a local HTTP
 * server for the download paths.
 */
package com.ixlerel.dev500880.app788845;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plumbing for the audio screens' tests (AudioScreen836Test; reusable for the other screen):
 * external storage mounted, AudioService and AudioCacheService created and handed to the screen's
 * bindService as Android does (the cache by its AudioCache.action.START intent), the intents that the app starts delivered to those services, a
 * row's context menu opened by a long press, and a tiny http server on 127.0.0.1.
 */
final class AudioScreenTestSupport {

    /**
     * The trailing dot lets callers append names directly, as in APP + "AudioCache.action.START".
     */
    static final String APP = "com.ixlerel.dev500880.app788845.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    /**
     * Only the most recently started screen is kept, so close tears down that one alone.
     */
    private ActivityController<? extends Activity> screen;

    AudioScreenTestSupport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every asset's file descriptor counts as the data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // create runs onCreate only, so no start intent reaches the services here;
        // runStartedServices delivers started intents later.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // The cache service answers binds with its START intent; any other bind gets AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Creates, starts and resumes the screen, and lets it connect to the services. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    /** The same, for a screen opened with the intent. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume. idle then runs the service
        // connections queued on the main looper, so the screen is bound when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        this.screen = controller;
        return controller;
    }

    /**
     * Ends what the test started, since LocalBroadcastManager and the cache registry outlive it:
     * the last screen, both services and the cache maps they registered.
     */
    void close() {
        // A screen the test already destroyed is skipped, so it is not taken through its lifecycle
        // a second time.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        // Passing null clears the static map kept under that file name. A screen's own map is
        // keyed by its simple class name plus "_cache.dat", so a screen class X uses
        // "X_cache.dat".
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        if (screen != null) {
            AudioCacheService.putCacheMap(screen.get().getClass().getSimpleName() + "_cache.dat", null);
        }
    }

    static void idle() {
        // Runs only the tasks that are due now. Delayed tasks stay queued until a test advances
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Media of 2 s for each source ("asset" for any asset, else a URL or path). */
    static void addMedia(String... sources) {
        for (String source : sources) {
            // MediaInfo(2000, 0) means a duration of 2000 ms and no preparation delay, so a
            // prepare completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /**
     * Hands AudioService the screen's playlist (its id is the screen's class name) with the given
     * tracks, each {url, title, description, type}; a screen that binds takes it over.
     */
    Playlist givePlaylist(Class<?> screen, String[]... tracks) {
        // Turns rows into columns for addTracks. For example, {{u1,t1,d1,y1},{u2,t2,d2,y2}} gives
        // columns[0]={u1,u2} and columns[1]={t1,t2}. Each track must have at least four entries.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        // For a screen class com.x.Foo, the id is "com.x.Foo" and the name is "Foo/playlist_1".
        Playlist playlist = new Playlist.PlaylistBuilder(screen.getName(), screen.getSimpleName() + "/playlist_1")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        audio.setPlaylist(playlist);
        return playlist;
    }

    /**
     * Delivers the intents that the app started to AudioService, AudioCacheService and
     * SetRingtoneService, as Android would, until none is left; returns the others.
     */
    List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every intent is handled
        // once. Intents started while one is being handled join the queue and are handled by the
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every delivery uses flags 0 and startId 1, and the return value is ignored.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // Each intent gets a new SetRingtoneService, and its onHandleIntent runs on the
                // test thread.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
            // Runs the broadcasts and posts caused by one intent before the next intent is
            // delivered.
            idle();
        }
        return others;
    }

    /** Long-presses the row at position and picks the context menu entry with that text. */
    static void chooseRowAction(RecyclerView list, int position, String entry) {
        // Clicks the first entry whose text contains entry, so a shorter string can match a longer
        // label.
        shadowOf(openRowMenu(list, position)).clickFirstItemContainingText(entry);
        idle();
    }

    /** The entries of the row's context menu, which is closed again. */
    static List<String> rowActions(RecyclerView list, int position) {
        ListView menu = openRowMenu(list, position);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        // openRowMenu left this dialog as the latest one, so dismissing it closes the menu just
        // read.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    private static ListView openRowMenu(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be a visible row.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // The context menu must be an AlertDialog with a list; any other dialog makes this cast
        // fail.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Runs posted work until done is true, for work on other threads; fails after 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // done is checked before each round, so the loop returns at once if work is already
        // finished. Otherwise it runs at most 1000 rounds of a 10 ms sleep, about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Serves body with status 200 at every path on 127.0.0.1 at a free port; a null body closes
     * the connection without an answer. requests counts the requests.
     */
    static HttpServer serve(final byte[] body, final AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (body != null) {
                // An empty body has length 0, which HttpExchange treats as chunked encoding with
                // no data.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // When body is null, closing without sending headers drops the connection, so the
            // client gets no answer.
            exchange.close();
        });
        server.start();
        return server;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String url(HttpServer server, String path) {
        // The port comes from the bound address, because the server was created on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
