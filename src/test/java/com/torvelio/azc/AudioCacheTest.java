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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache: AudioCacheService's intents, run through its helper services against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String ACTION = "com.torvelio.azc.AudioCache.action.";
    private static final String EXTRA = "com.torvelio.azc.extra.";

    private final byte[] body = new byte[100000];
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> errors = new ArrayList<>();
    private final List<Intent> saved = new ArrayList<>();
    private HttpServer server;
    private String base;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (intent.getAction().endsWith("SAVED") ? saved : errors).add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        Device.install();
        AudioCacheService.putMap("audio_cache.dat", null);
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Sends a first part, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 16384);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 16384, body.length - 16384);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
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
        IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter savedFilter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.SAVED");
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, savedFilter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test: what registered with it leaves.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        cache().onDestroy();
        release.countDown();
        server.stop(0);
    }

    private static AudioCacheService cache() {
        return Device.service(AudioCacheService.class);
    }

    private static void send(AudioCacheService service, String action, String url) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", url), 0, 1);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Device.settle();
        }
    }

    private static com.android.internal.view.menu.ContextMenuBuilder menu(Audio506151 screen, int row) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        return menu;
    }

    private static List<Integer> groups(Audio506151 screen, int row) {
        List<Integer> groups = new ArrayList<>();
        android.view.Menu menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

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

    private static org.robolectric.android.controller.ActivityController<Audio506151> openScreen() {
        Device.bindable(AudioService.class, "com.torvelio.azc.audio.action.START");
        Device.bindable(AudioCacheService.class, (String) null);
        org.robolectric.android.controller.ActivityController<Audio506151> controller =
                Robolectric.buildActivity(Audio506151.class).setup();
        Device.settle();
        return controller;
    }

    @Test
    public void fromTheTrackMenuARemoteTrackIsDownloadedAndDeleted() throws IOException {
        HttpServer device = Device.serve();
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            Audio506151 screen = controller.get();
            String url = "http://127.0.0.1:" + Device.PORT + "/media/remote_track.wav";

            assertFalse(groups(screen, 3).contains(12));
            select(screen, 2, 12);
            waitFor(() -> cache().isCached(url));
            assertTrue(new File(cache().getItemPath(url)).exists());

            select(screen, 2, 19);
            waitFor(() -> !cache().isCached(url));
            assertFalse(new File(cache().getItemPath(url)).exists());
            controller.pause().stop().destroy();
        } finally {
            device.stop(0);
        }
    }

    @Test
    public void downloadIntentLandsTheFileInTheCache() throws IOException {
        String url = base + "/track.mp3";
        send(cache(), "DOWNLOAD", url);
        waitFor(() -> cache().isCached(url));

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        File file = new File(cache().getItemPath(url));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertEquals(file.getPath(), cache().getCachePath(cache().getItem(url).fileName));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "/slow.mp3";
        send(cache(), "DOWNLOAD", url);
        waitFor(() -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        cache().cancelDownload(url);
        Device.settle();
        release.countDown();
        waitFor(() -> cache().getItem(url).state == CacheItem.CacheState.CANCELLED);

        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getItemPath(url)).exists());
    }

    @Test
    public void deleteIntentRemovesTheFileEvenOffline() {
        String url = base + "/track.mp3";
        send(cache(), "DOWNLOAD", url);
        waitFor(() -> cache().isCached(url));
        File file = new File(cache().getItemPath(url));

        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(cache(), "DELETE", url);
        waitFor(() -> !cache().isCached(url));

        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache().getItem(url).state);
    }

    @Test
    public void aWebPageIsNotStoredAsTheTrack() {
        String url = base + "/page";
        send(cache(), "DOWNLOAD", url);
        waitFor(() -> cache().getItem(url).state == CacheItem.CacheState.ERROR);

        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertEquals(url, errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void theMapIsSavedAndReadBackOnTheNextStart() {
        String url = base + "/track.mp3";
        AudioCacheService first = cache();
        first.switchFile("audio_cache.dat");
        send(first, "DOWNLOAD", url);
        waitFor(() -> first.isCached(url) && !saved.isEmpty());
        first.onDestroy();
        AudioCacheService.putMap("audio_cache.dat", null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchFile("audio_cache.dat");
        waitFor(() -> next.isCached(url));

        assertEquals(next.getCacheDirectory(), new File(next.getItemPath(url)).getParent());
        assertTrue(new File(next.getItemPath(url)).exists());
        next.onDestroy();
    }

    private static String cacheState(Audio506151 screen, int row) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        android.widget.TextView state = list.getChildAt(row).findViewById(R.id.cache_state);
        return state.getVisibility() == android.view.View.VISIBLE ? state.getText().toString() : "";
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhichResumesWhereItStoppedUntilRewound() throws IOException {
        HttpServer device = Device.serve();
        try {
            org.robolectric.android.controller.ActivityController<Audio506151> controller = openScreen();
            Audio506151 screen = controller.get();
            AudioService player = Device.service(AudioService.class);
            String url = "http://127.0.0.1:" + Device.PORT + "/media/remote_track.wav";
            assertEquals("", cacheState(screen, 2));

            select(screen, 2, 11);
            waitFor(() -> player.isPlaying() && url.equals(player.getCurrentItem().uri));
            assertTrue(cache().isCached(url));
            assertFalse(player.isStreaming());
            assertEquals(screen.getString(R.string.cache_state_cached), cacheState(screen, 2));

            player.seekTo(700);
            Device.settle();
            select(screen, 2, 16);
            Device.settle();
            int paused = player.getPosition();
            assertTrue(paused >= 700);
            assertEquals(paused, cache().getItem(url).progress);
            select(screen, 2, 17);
            select(screen, 2, 11); // cached now: plays at once, from where it stopped
            waitFor(() -> player.isPlaying() && player.getPosition() >= paused);

            select(screen, 2, 17);
            Device.settle();
            assertTrue(cache().getItem(url).progress >= paused);
            select(screen, 2, 18);
            Device.settle();
            assertEquals(0, cache().getItem(url).progress);
            select(screen, 2, 15);
            waitFor(player::isPlaying);
            Device.settle();
            assertTrue(player.getPosition() < paused);
            controller.pause().stop().destroy();
        } finally {
            device.stop(0);
        }
    }
}
