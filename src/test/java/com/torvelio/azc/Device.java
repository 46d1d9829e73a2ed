package com.torvelio.azc;

import android.app.Application;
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
    private static int startId;

    private Device() {
    }

    static HttpServer serve() throws IOException {
        final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/sine_c.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/media/", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.createContext("/live", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.createContext("/7.html", exchange -> {
            java.util.concurrent.CountDownLatch held = gate;
            try {
                if (held != null) {
                    held.await(5, java.util.concurrent.TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = ("<html><body>" + statistics + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    /** While slow, the statistics page is held back until it is served normally again. */
    static void serveSlowly(boolean slow) {
        java.util.concurrent.CountDownLatch held = gate;
        gate = slow ? new java.util.concurrent.CountDownLatch(1) : null;
        if (held != null) {
            held.countDown();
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
     * Runs what the system runs until all is quiet: each started service gets its intent, the main thread its
     * messages (and, through them, what the services' worker threads post).
     */
    static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int quiet = 0;
        while (quiet < 10) {
            Intent intent = app.getNextStartedService();
            if (intent != null && bindIntents.contains(new Intent.FilterComparison(intent))) {
                quiet = 0; // Robolectric lists a bind among the started services; the system starts none.
            } else if (intent != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = 0;
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static void install() {
        shutdown();
        bindIntents.clear();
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
