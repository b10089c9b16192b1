/*
 * Runs UrlInfoTask against a local HTTP server that answers every path with the text in page, then
 * checks what the URLInfoReceiver is given. The task gets a stream URL, and the tests check that
 * it asks the server for /7.html instead. The comma-separated numbers in the body fill the
 * ShoutcastInfo fields in order, and everything after the sixth comma is kept whole as the song
 * title. A page without that line gives the receiver null.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream status lookup of the track-info dialog, against a 7.html page served here.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlInfoTaskTest {

    private HttpServer server;
    /**
     * These are volatile because the server's handler thread writes requestedPath and reads page,
     * while the test thread does the opposite.
     */
    private volatile String page;
    private volatile String requestedPath;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which lookUp reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Looks up the stream the way the screens do and returns what their receiver got. */
    private ShoutcastInfo lookUp() throws Exception {
        // A one-element array lets the anonymous receiver store its result. It starts from
        // empty(), so a null returned here proves the receiver itself was handed null.
        final ShoutcastInfo[] received = {ShoutcastInfo.empty()};
        UrlInfoTask task = new UrlInfoTask(new URLInfoReceiver() {
            @Override
            public void onInfoReceived(ShoutcastInfo info) {
                received[0] = info;
            }
        });
        // The ";stream.mp3" path stands for a stream address; the assertion on requestedPath shows
        // the task requests /7.html on the same host and port.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // get waits up to 10 seconds for the background work, but the receiver only gets the
        // result once the main looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received[0];
    }

    @Test
    public void readsTheStatusLineWithCommasInTheTitle() throws Exception {
        // The values are current listeners, status, peak, max, unique and bitrate, in that order;
        // the commas inside the title must not split it.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist, The - Song, Part 2</body></html>";
        ShoutcastInfo info = lookUp();
        assertEquals("/7.html", requestedPath);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void aPageWithoutTheStatusLineGivesNull() throws Exception {
        page = "<html><body>Stream offline, try later</body></html>";
        assertNull(lookUp());
        page = "no html at all";
        assertNull(lookUp());
        // An empty info gives an empty song title, not null.
        assertTrue(ShoutcastInfo.empty().getSongTitle().isEmpty());
    }
}
