/*
 * Runs each DOWNLOAD request as a job on a single-thread queue. The job hands the transfer to a
 * separate reader pool and waits on its Future, so a CANCEL can release the queue even while a
 * read is blocked. A CANCEL records its time per URL in cancelTimes. Queued downloads check that
 * time before starting, and the running one checks it between reads; a matching running download
 * is also interrupted at once. The pending count lives on the main thread and stops the service
 * once every queued request has finished.
 */
package com.torvelio.azc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads a URL with an HTTP GET into a file (AudioCacheService's DOWNLOAD requests), one at a
 * time, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that
 * carry the request's extras back. A CANCEL request for a URL stops its download, running or
 * queued, if that download was requested before the cancel; a running one ends at once, also while
 * its server sends nothing, and the next one starts.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.torvelio.azc.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus a name such as DOWNLOADED, and each extra key is
     * EXTRA plus a name such as FROM_URI.
     */
    private static final String BROADCAST = "com.torvelio.azc.FileDownloader.broadcast.";
    private static final String EXTRA = "com.torvelio.azc.extra.";

    /** URL to the time of its latest cancel request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Runs the queued jobs one at a time, in the order onStartCommand received them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Runs each download while the executor waits for it, so that a cancel can leave a stalled read behind. */
    private final ExecutorService readers = Executors.newCachedThreadPool();
    /**
     * Future of the current download on readers; cancel(true) interrupts its thread.
     */
    private volatile Future<?> running;
    private volatile Intent runningRequest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Download requests not yet finished; it is changed only on the main thread (onStartCommand
     * and the posted decrement), so it needs no lock.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // The latest cancel replaces any earlier time; with no TIMESTAMP it counts from
                // now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                Intent request = runningRequest;
                // Cancels the running download only if it is for this URL and was requested at or
                // before the cancel. cancel(true) is false when the download has already ended;
                // otherwise this side deletes the file and reports CANCELLED, and the interrupted
                // download reports nothing.
                if (request != null && url.equals(request.getStringExtra(EXTRA + "FROM_URI"))
                        && isCancelled(url, request.getLongExtra(EXTRA + "TIMESTAMP", 0)) && running.cancel(true)) {
                    new File(request.getStringExtra(EXTRA + "TO_PATH")).delete();
                    broadcast(request, "CANCELLED", null);
                }
            }
            // A cancel that arrives with no download pending is the only work for this start, so
            // the service stops.
            if (pending == 0) stopSelf(startId);
            return START_NOT_STICKY;
        }
        ++pending;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The wait happens here rather than the read, so get() can return on cancel while
                // the reader thread is still stuck in a read.
                running = readers.submit(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                    }
                });
                // Set after running, so a cancel that sees this request also finds its Future.
                runningRequest = intent;
                try {
                    running.get();
                } catch (Exception e) {
                    // cancelled: its read may still wait for data, and reports nothing more
                }
                runningRequest = null;
                // Decrements on the main thread, the same thread as the increment in
                // onStartCommand.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pending == 0) stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        readers.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A download requested at 1000 is cancelled by a cancel at 1000 or later, but not by one
        // at 999.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, and extras with the same key replace them.
        intent.putExtras(request);
        if (extras != null) intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    void download(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network use, so a download cancelled while queued ends here.
        if (isCancelled(url, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE a file already at the path is kept as the download.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        boolean started = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any code other than 200 is an error, including 206 and redirects the connection did
            // not follow.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, "HTTP " + code + " " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the lowercased media type: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so the list must hold lowercase types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, "Unacceptable content type " + type + " " + url);
                return;
            }
            // -1 when the server sends no length; it is passed on as is.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            boolean done;
            // From here the file may be overwritten, so the error path deletes it only after this
            // point, and a file that existed before is untouched on earlier errors.
            started = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(url, timestamp)) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS every 250 ms; the first chunk always reports, because
                    // lastReport starts at 0.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
                done = n == -1;
            }
            if (done) {
                broadcast(request, "DOWNLOADED", null);
            } else if (!Thread.currentThread().isInterrupted()) {
                file.delete();
                broadcast(request, "CANCELLED", null);
            }
        } catch (IOException e) {
            // An interrupted read fails with an IOException; the canceller has already reported
            // it, so no ERROR is sent.
            if (Thread.currentThread().isInterrupted()) return;
            if (started) file.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
