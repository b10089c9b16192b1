/*
 * Tests how Playlist expands a "podcast" track into one track per RSS item, using a feed served
 * from a local HTTP server and mapping each item's tags to track fields. It also checks
 * Playlist.isExpandable against two screens' resource arrays. It then has the podcast screen's
 * manager expand its shipped tracks while HTTPS goes through a port that nothing listens on. That
 * expand must end with a single ERROR broadcast, a stored ERROR_EXPANDING status and an empty
 * current playlist.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {

    /**
     * Only the first item carries itunes:subtitle and itunes:author, so the second item shows that
     * missing tags leave their fields null.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<itunes:subtitle>Pilot</itunes:subtitle><itunes:author>Ann</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void feedExpandsIntoOneTrackPerEpisode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The podcast screen's arrays count as expandable, while those of
        // Audioplayer_1592336836_2f7a0c2ff1 do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1592337116_28dfeba6fd_track_types,
                R.array.Audioplayer_1592337116_28dfeba6fd_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1592336836_2f7a0c2ff1_track_types,
                R.array.Audioplayer_1592336836_2f7a0c2ff1_track_files));

        // Port 0 gets a free port, which is read back into feedUrl after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream through try-with-resources is what ends this exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The four arrays run in parallel, one entry per track. The asset stays one track and
            // the feed becomes two episodes, which gives the 3 expected tracks.
            Playlist playlist = new Playlist.PlaylistBuilder("test.Podcast", "Podcast/playlist")
                    .addTracks(new String[]{"silence.wav", feedUrl}, new String[]{"Silence", "Feed"},
                            new String[]{"Quiet", "All episodes"}, new String[]{"asset", "podcast"})
                    .build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isLocalAsset());
            // An episode takes its title, description, enclosure url and subtitle from the item,
            // its artist from itunes:author and its album from the channel title.
            AudioItem first = playlist.getItem(1);
            assertEquals("Episode 1", first.title);
            assertEquals("First", first.description);
            assertEquals("http://127.0.0.1/e1.mp3", first.url);
            assertEquals("Pilot", first.subtitle);
            assertEquals("Ann", first.artist);
            assertEquals("Test Cast", first.album);
            assertTrue(first.isRemote() && !first.source.isLiveStream());
            assertEquals("Episode 2", playlist.getItem(2).title);
            // Episode 2 has no itunes:author, so its artist stays null.
            assertNull(playlist.getItem(2).artist);
        } finally {
            // The server is stopped in finally so its port and thread are freed even when an
            // assertion fails.
            server.stop(0);
        }
    }

    /**
     * The podcast screen's shipped feed is fetched through a proxy on a closed local port, so it
     * cannot be read.
     */
    @Test
    public void unreadableFeedEndsInErrorExpanding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> errors = new ArrayList<>();
        String prefix = Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port number with no listener, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // These JVM-wide properties send HTTPS connections through the given proxy. The finally
        // block clears them so later tests in the same JVM connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(closedPort));
        try {
            Audioplayer_1592337116_28dfeba6fd_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder("test.Podcast", "Podcast/playlist").build());
            String extra = "com.ixlerel.dev500880.app788845.PlaylistManager.extra.";
            // There is no SAVE_AFTER_EXPANDING extra here, so the failed expand is reported only
            // through the ERROR broadcast.
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class)
                    .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592337116_28dfeba6fd_track_types);
            Robolectric.buildService(Audioplayer_1592337116_28dfeba6fd_PlaylistManager.class, expand).create().get()
                    .onHandleIntent(expand);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // Exactly one ERROR arrives and the current playlist is left with zero tracks.
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), errors.get(0).getStringExtra(
                "com.ixlerel.dev500880.app788845.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getStoredStatus(app));
        assertEquals(0, Audioplayer_1592337116_28dfeba6fd_PlaylistManager.getCurrentPlaylist().size());
    }
}
