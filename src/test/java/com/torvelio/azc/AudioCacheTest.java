/*
 * Drives the download cache service through real HTTP against two local servers: one started here
 * that serves a 100000-byte audio/mpeg body and a small HTML page, and Device's server on port
 * 18089, whose media path can stall. Tests either send intents straight to the cache service
 * through onStartCommand or open a screen and pick entries from a row's context menu by group id.
 * Device.waitFor and Device.settle then run started services and loopers until the asserted state
 * holds. setUp resets Device and the in-memory cache map before each test; tearDown destroys the
 * opened screens, unregisters the receiver and ends the cache service before stopping the server.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The download cache: AudioCacheService's intents, run through its helper services against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * send() appends an action name to this prefix; for example "DOWNLOAD" gives
     * com.torvelio.azc.AudioCache.action.DOWNLOAD.
     */
    private static final String ACTION = "com.torvelio.azc.AudioCache.action.";
    /**
     * Prefix of the extras used here: FROM_URI on requests, and FILE and ERROR_MESSAGE on error
     * broadcasts.
     */
    private static final String EXTRA = "com.torvelio.azc.extra.";

    /**
     * setUp fills each position with a known value, so a downloaded file compared with
     * assertArrayEquals must match byte for byte.
     */
    private final byte[] body = new byte[100000];
    private final List<Intent> errors = new ArrayList<>();
    private final List<Intent> saved = new ArrayList<>();
    private final List<org.robolectric.android.controller.ActivityController<? extends android.app.Activity>> opened = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Sorts each broadcast by its action: one ending in SAVED goes to saved, and any other (only
     * ERROR is registered) goes to errors.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (intent.getAction().endsWith("SAVED") ? saved : errors).add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Ends services left by an earlier test and clears Device's bind list and held intents
        // before anything binds or starts.
        Device.install();
        // Drops the in-memory map kept for audio_cache.dat, as restart() does, so entries cached
        // by another test are not seen here.
        AudioCacheService.putMap("audio_cache.dat", null);
        // The cast keeps the low eight bits, so index 300 holds 44.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the chosen port, so this
        // server can't clash with Device.PORT.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a queued download be served while another request is still open.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared, so the client sees a Content-Length equal to
            // body.length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Served as text/html; aWebPageIsNotStoredAsTheTrack expects this content type to be named
        // in the error message.
        server.createContext("/page", exchange -> {
            byte[] page = "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // IntentFilter matching requires every category of an intent to be listed in the filter,
        // so a broadcast carrying CATEGORY_DEFAULT reaches the receiver only through filters that
        // add it.
        IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter savedFilter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.SAVED");
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, savedFilter);
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller : opened) {
            // restart() has already destroyed the controllers it replaced, so only the screens
            // still alive are ended here.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The local broadcast manager outlives a test: what registered with it leaves.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Device.service creates a cache service if none is held, so this call ends a fresh one in
        // a test that never used the cache.
        cache().onDestroy();
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static AudioCacheService cache() {
        // The same instance that the screens bind and that Device.settle delivers started intents
        // to.
        return Device.service(AudioCacheService.class);
    }

    private static void send(AudioCacheService service, String action, String url) {
        // Delivers the request as the system delivers a start, with the URL in FROM_URI; every
        // call passes start id 1.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", url), 0, 1);
    }

    private static com.android.internal.view.menu.ContextMenuBuilder menu(Audio506151 screen, int row) {
        // Filled as the screen fills it for a long press on the row.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        return menu;
    }

    /**
     * Group ids of the row's menu entries, in menu order; the tests identify entries by group id.
     */
    private static List<Integer> groups(Audio506151 screen, int row) {
        List<Integer> groups = new ArrayList<>();
        android.view.Menu menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /**
     * Selects the first entry of the given group; fails the test when the row's menu has none.
     */
    private static void select(Audio506151 screen, int row, int group) {
        android.view.Menu menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu entry " + group);
    }

    private org.robolectric.android.controller.ActivityController<Audio506151> openScreen() {
        return openScreen(Audio506151.class, null);
    }

    private <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> openScreen(
            Class<T> type, Class<? extends android.app.Service> held) {
        // Registers the bind intents before setup, so the binds the screen makes while starting
        // resolve to Device's instances.
        Device.bindable(AudioService.class, "com.torvelio.azc.audio.action.START");
        // The cast passes one null action; a bare null would be taken as a null varargs array.
        Device.bindable(AudioCacheService.class, (String) null);
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        // Starts of the held service wait until a later settle() without one.
        Device.settle(held);
        return controller;
    }

    @Test
    public void fromTheTrackMenuARemoteTrackIsDownloadedAndDeleted() throws IOException {
        HttpServer device = Device.serve();
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            Audio506151 screen = controller.get();
            String url = "http://127.0.0.1:" + Device.PORT + "/media/remote_track.wav";

            // Row 3 offers no download entry (group 12); select() below fails unless row 2 does.
            assertFalse(groups(screen, 3).contains(12));
            select(screen, 2, 12);
            // Device's /media/ handler serves sine_c.wav for any path under it.
            Device.waitFor(() -> cache().isCached(url));
            assertTrue(new File(cache().getItemPath(url)).exists());

            // Group 19 removes the download; the file must be gone afterwards.
            select(screen, 2, 19);
            Device.waitFor(() -> !cache().isCached(url));
            assertFalse(new File(cache().getItemPath(url)).exists());
        } finally {
            device.stop(0);
        }
    }

    @Test
    public void cancelFromTheTrackMenuEndsAStalledDownloadAtOnceAndTheNextOneRuns() throws IOException {
        HttpServer device = Device.serve();
        // While slow, /media/ sends the first 16384 bytes, then waits on the gate for up to 10 s
        // before sending the rest.
        Device.serveSlowly(true);
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            Audio506151 screen = controller.get();
            String url = "http://127.0.0.1:" + Device.PORT + "/media/remote_track.wav";
            select(screen, 2, 12);
            // A non-empty file means the first chunk arrived and the download is now stalled.
            Device.waitFor(() -> new File(cache().getItemPath(url)).length() > 0);
            String next = base + "/track.mp3";
            // A second download from this test's server is queued behind the stalled one.
            send(cache(), "DOWNLOAD", next);
            Device.settle();

            long cancelled = System.currentTimeMillis();
            // Group 13 cancels; the check below requires it to finish within 1 s, well under the
            // 10 s hold, so it can't wait for the stalled read to end.
            select(screen, 2, 13);
            // An empty result means row 2's cache label is hidden.
            Device.waitFor(() -> cacheState(screen, 2).isEmpty());
            assertTrue(System.currentTimeMillis() - cancelled < 1000);
            assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
            assertFalse(new File(cache().getItemPath(url)).exists());
            // After the cancel, the queued download runs and must store exactly body.
            Device.waitFor(() -> cache().isCached(next));
            assertArrayEquals(body, Files.readAllBytes(new File(cache().getItemPath(next)).toPath()));
        } finally {
            // Counts down the gate, so a handler still waiting returns before the server stops.
            Device.serveSlowly(false);
            device.stop(0);
        }
    }

    @Test
    public void deleteIntentRemovesTheFileEvenOffline() {
        String url = base + "/track.mp3";
        send(cache(), "DOWNLOAD", url);
        Device.waitFor(() -> cache().isCached(url));
        // The entry must still count as cached after the cache switches to the file its map is
        // already stored in.
        cache().switchFile("audio_cache.dat");
        Device.settle();
        assertTrue(cache().isCached(url));
        File file = new File(cache().getItemPath(url));

        // With no active network, the requests below find no connection.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(cache(), "DOWNLOAD", url);
        send(cache(), "DOWNLOAD", base + "/other.mp3");
        // The cache service must have left the foreground after the two offline downloads.
        assertTrue(org.robolectric.Shadows.shadowOf(cache()).isForegroundStopped());
        // A delete needs no network: the file goes, and the item remains with state READY.
        send(cache(), "DELETE", url);
        Device.waitFor(() -> !cache().isCached(url));

        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache().getItem(url).state);
    }

    @Test
    public void aWebPageIsNotStoredAsTheTrack() {
        String url = base + "/page";
        send(cache(), "DOWNLOAD", url);
        // The HTML page has to end the item in ERROR rather than leaving it cached.
        Device.waitFor(() -> cache().getItem(url).state == CacheItem.CacheState.ERROR);

        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getItemPath(url)).exists());
        // The newest error broadcast names the requested URL and the page's content type.
        assertEquals(url, errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    private static String cacheState(android.app.Activity screen, int row) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list makes RecyclerView create its row views; before that,
        // getChildAt returns null. Child index equals row only while the list is scrolled to its
        // top.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        android.widget.TextView state = list.getChildAt(row).findViewById(R.id.cache_state);
        // A hidden label reads as "", so "" means the row shows no cache state.
        return state.getVisibility() == android.view.View.VISIBLE ? state.getText().toString() : "";
    }

    private static boolean playing(String url) {
        AudioService player = Device.service(AudioService.class);
        // True only while playback runs and the current item's uri is this URL.
        return player.isPlaying() && url.equals(player.getCurrentItem().uri);
    }

    /** Ends the screen and the services as the system does when the app ends, then starts a screen. */
    private <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> restart(
            org.robolectric.android.controller.ActivityController<?> controller, Class<T> type) {
        // The screen ends first, then the services; each settle lets queued work finish between
        // the steps.
        controller.pause().stop().destroy();
        Device.settle();
        // Device forgets the ended services, so the next Device.service call creates new
        // instances, as in a new process.
        Device.shutdown();
        Device.settle();
        AudioCacheService.putMap("audio_cache.dat", null); // the process ends with the map it held
        // AudioCacheLoader's starts are held, so the new screen draws its rows before the map is
        // loaded.
        org.robolectric.android.controller.ActivityController<T> started = openScreen(type, AudioCacheLoader.class);
        cacheState(started.get(), 2); // the rows are drawn before the cache map is loaded
        // A settle with no held service then delivers the loader's held intents.
        Device.settle();
        return started;
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhichResumesAfterARestartUntilRewound() throws IOException {
        HttpServer device = Device.serve();
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            String url = "http://127.0.0.1:" + Device.PORT + "/media/remote_track.wav";
            // Before the download, row 2 shows no cache state.
            assertEquals("", cacheState(controller.get(), 2));

            // Group 11 downloads and then plays the file; playback must come from the file, not
            // the stream.
            select(controller.get(), 2, 11);
            Device.waitFor(() -> playing(url));
            assertFalse(Device.service(AudioService.class).isStreaming());
            assertEquals(controller.get().getString(R.string.cache_state_cached), cacheState(controller.get(), 2));
            // Moving the main looper's clock 1000 ms forward advances the position, so the
            // progress stored after group 17 is at least 1000.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            select(controller.get(), 2, 17);
            Device.settle();
            int stopped = cache().getItem(url).progress;
            assertTrue(stopped >= 1000);

            // Each screen shows the saved map's cached track after a new start.
            org.robolectric.android.controller.ActivityController<?> other = controller;
            // The track must still show as cached after restarting into each of the other two
            // screen types.
            for (Class<? extends android.app.Activity> type : java.util.Arrays.asList(Audio506154.class, Audio506160.class)) {
                other = restart(other, type);
                assertEquals(other.get().getString(R.string.cache_state_cached), cacheState(other.get(), 2));
            }
            controller = restart(other, Audio506151.class);
            assertEquals(controller.get().getString(R.string.cache_state_cached), cacheState(controller.get(), 2));
            // Group 15 plays; a position at or past the stored progress shows that playback
            // resumed.
            select(controller.get(), 2, 15);
            Device.waitFor(() -> playing(url));
            assertTrue(Device.service(AudioService.class).getPosition() >= stopped);

            select(controller.get(), 2, 17);
            Device.settle();
            // Group 18 is selected after stopping; after a restart, playback starts before the
            // stored progress.
            select(controller.get(), 2, 18);
            controller = restart(controller, Audio506151.class);
            select(controller.get(), 2, 15);
            Device.waitFor(() -> playing(url));
            assertTrue(Device.service(AudioService.class).getPosition() < stopped);
        } finally {
            device.stop(0);
        }
    }

    @Test
    public void aSaveOfTheCacheMapLeavesThePlaybackNotification() throws IOException {
        HttpServer device = Device.serve();
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            // Row 0's track plays, so the playback service posts its notification.
            select(controller.get(), 0, 15);
            Device.waitFor(() -> Device.service(AudioService.class).isPlaying());
            select(controller.get(), 2, 12); // its end saves the map
            Device.waitFor(() -> !saved.isEmpty());
            // Ended as the system ends a service that stopped itself, so its onDestroy runs.
            Device.end(AudioCacheSaver.class); // the saver stopped itself

            List<String> titles = new ArrayList<>();
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                titles.add(n.extras.getString(android.app.Notification.EXTRA_TITLE));
            }
            // The titles in the message show what was posted when the check fails.
            assertTrue(titles.toString(), titles.contains("Sine A"));
        } finally {
            device.stop(0);
        }
    }
}
