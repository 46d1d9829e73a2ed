/*
 * Tests the two background lookups behind the track info dialog. The first is StreamMetadataTask,
 * which reads a local HttpServer whose /7.html status and body come from fields a test can change
 * between lookups. The second is RemoteMetadataTask, which is given a file the shadow metadata
 * retriever fails to read. Each test waits on the task, then idles the main looper so the result
 * callback runs before asserting.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookup tasks behind the track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them.
     */
    private volatile int status = 200;
    private volatile String page = "<html><body>3,1,10,100,5,128,Band - Song, live</body></html>";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status and page are read per request, so a change made before a lookup applies to that
        // lookup.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private StreamMetadata[] lookUp() throws Exception {
        // Starts non-null, so a null after the lookup proves the callback ran and reported
        // failure.
        final StreamMetadata[] got = { StreamMetadata.empty() };
        StreamMetadataTask task = new StreamMetadataTask(m -> got[0] = m);
        // Waits up to five seconds for the background work, and throws TimeoutException instead of
        // hanging.
        task.execute(streamUrl()).get(5, TimeUnit.SECONDS);
        // The result callback is posted to the main looper and runs only here.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void failingServerOrPageWithoutFiguresReportsFailure() throws Exception {
        // The server returns 500 with the normal body, so the status alone must cause the failure.
        status = 500;
        assertNull(lookUp()[0]);
        status = 200;
        page = "<html><body>Not a stream server</body></html>";
        assertNull(lookUp()[0]);
    }

    @Test
    public void unreadableRemoteFileGivesNoTags() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/missing.mp3";
        // Makes the shadow retriever throw for this exact URL, so reading tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        // Filled with "x" so the final check shows the callback replaced every value with null.
        final String[] got = { "x", "x", "x", "x" };
        final boolean[] called = { false };
        RemoteMetadataTask task = new RemoteMetadataTask((title, album, artist, year) -> {
            called[0] = true;
            got[0] = title;
            got[1] = album;
            got[2] = artist;
            got[3] = year;
        });
        task.execute(url).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called[0]);
        assertArrayEquals(new String[4], got);
    }
}
