package com.torvelio.azc;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for the start runner and the tests: serves the remote content of the
 * track arrays on 127.0.0.1:18089 (a file, a live stream and the stream server's statistics page), and tells
 * MediaPlayer each medium's duration, read from its WAV header. A live stream has no duration; a source that
 * can't be opened fails as soon as it plays.
 */
final class Device {

    static final int PORT = 18089;
    static String statistics = "2,1,5,100,3,128,Tone Radio";
    private static volatile java.util.concurrent.CountDownLatch gate;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final java.util.Set<Intent.FilterComparison> bindIntents = new java.util.HashSet<>();
    private static final java.util.List<Intent> held = new java.util.ArrayList<>();
    private static int startId;

    private Device() {
    }

    static HttpServer serve() throws IOException {
        final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/sine_c.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/media/", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav, 0, 16384);
                out.flush();
                hold();
                out.write(wav, 16384, wav.length - 16384);
            } catch (IOException e) {
                // the client went away
            }
        });
        server.createContext("/live", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.createContext("/7.html", exchange -> {
            hold();
            byte[] page = ("<html><body>" + statistics + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    /** While slow, the statistics page and the rest of a media file wait until they are served normally again. */
    static void serveSlowly(boolean slow) {
        java.util.concurrent.CountDownLatch held = gate;
        gate = slow ? new java.util.concurrent.CountDownLatch(1) : null;
        if (held != null) {
            held.countDown();
        }
    }

    private static void hold() {
        java.util.concurrent.CountDownLatch held = gate;
        try {
            if (held != null) {
                held.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The running instance of a service, created as the system creates it on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Ends a service as the system ends one that stopped itself. */
    static void end(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Stops the services as the system stops them when the app ends. */
    static void shutdown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Lets the screens bind a service with an intent of each action, as the system binds it. */
    static void bindable(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service(type).onBind(intent));
        }
    }

    /**
     * Runs what the system runs until nothing is left to run: each started service gets its intent, each
     * IntentService's worker thread and the main thread their messages, until none starts anything more.
     */
    static void settle() {
        settle(null);
    }

    /** As settle(), but the intents that start the given service wait until a settle() without one. */
    static void settle(Class<? extends Service> holding) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            Intent intent = app.getNextStartedService();
            if (intent == null && holding == null && !held.isEmpty()) {
                intent = held.remove(0);
            }
            if (intent != null && holding != null && holding.getName().equals(intent.getComponent().getClassName())) {
                held.add(intent);
            } else if (intent != null && bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists a bind among the started services; the system starts none.
            } else if (intent != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // The workers first: once idle, none posts anything more to the main thread.
                boolean ran = idleWorkers();
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                } else if (!ran) {
                    return;
                }
            }
        }
        throw new IllegalStateException("still running after 30 s");
    }

    /** Runs each IntentService's worker looper until it is idle; false when all were idle already. */
    private static boolean idleWorkers() {
        boolean ran = false;
        for (Service service : new java.util.ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper worker = (Looper) field.get(service);
                    if (worker.getThread().isAlive() && !shadowOf(worker).isIdle()) {
                        shadowOf(worker).idle();
                        ran = true;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ran;
    }

    /** Runs what the system runs until the condition holds; fails after 10 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            Thread.yield();
        }
    }

    static void install() {
        shutdown();
        bindIntents.clear();
        held.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> "wav:" + duration(fd, offset) + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = key(source);
            if (key.startsWith("wav:")) {
                return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(key.substring(4, key.indexOf('@'))), 0);
            }
            return remote(key);
        });
    }

    private static ShadowMediaPlayer.MediaInfo remote(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                byte[] header = new byte[44];
                int n = 0;
                while (n < header.length) {
                    int read = in.read(header, n, header.length - n);
                    if (read < 0) {
                        throw new IOException("short header");
                    }
                    n += read;
                }
                if (connection.getContentLengthLong() >= 0) {
                    return new ShadowMediaPlayer.MediaInfo(duration(ByteBuffer.wrap(header)), 0);
                }
                // A live stream has no duration and no end.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                return info;
            }
        } catch (IOException e) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
            info.scheduleErrorAtOffset(1, 1, -1004);
            return info;
        }
    }

    private static String duration(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(44);
            channel.read(header, offset);
            header.flip();
            return String.valueOf(duration(header));
        } catch (IOException e) {
            return "-1";
        }
    }

    /** Milliseconds of sound in a canonical 44-byte WAV header: data size over byte rate. */
    private static int duration(ByteBuffer header) {
        header.order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = header.getInt(28) & 0xffffffffL;
        long dataSize = header.getInt(40) & 0xffffffffL;
        return byteRate == 0 ? -1 : (int) (dataSize * 1000 / byteRate);
    }

    private static String key(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
