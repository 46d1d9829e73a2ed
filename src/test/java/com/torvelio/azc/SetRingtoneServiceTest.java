/*
 * Exercises SetRingtoneService under Robolectric by calling its onHandleIntent directly and
 * recording every local broadcast it sends. Each test then checks the reported action, the system
 * default sound for the requested type, and the MediaStore state. A local HttpServer on a free
 * port serves one small remote file. The tests cover three cases: a missing file, a downloaded
 * file, and a live stream.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    /**
     * Holds every received intent in arrival order, so tests read results by index in the order of
     * their setSound calls.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Only broadcasts sent through LocalBroadcastManager reach this receiver, and they arrive
        // on the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The service is created but not started, so the intent is handled synchronously on the
        // test thread and the work ends before this line returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // Runs queued main-looper work, which is where LocalBroadcastManager delivers the
        // service's broadcasts, so broadcasts holds them once setSound returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MediaStore row that the default sound of this type points at: _data, title, mime_type, flag. */
    private String[] defaultRow(int type, String flag) {
        // The assertion fails the test if the service never set a default for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The projection order fixes the indices of the returned array: 0 is the file path and 3
        // is the flag column.
        Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, flag }, null, null, null);
        // Fails if the default URI points at no row.
        assertTrue(row.moveToFirst());
        String[] values = { row.getString(0), row.getString(1), row.getString(2), row.getString(3) };
        row.close();
        return values;
    }

    @Test
    public void remoteFileIsDownloadedIntoTheAlarms() throws Exception {
        final byte[] body = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path under /media/, such as missing.wav, gets
        // a 404 from the server.
        server.createContext("/media/remote_track.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
            // A file the server doesn't have is an ERROR and leaves the default alone.
            setSound(new AudioItem(url + "missing.wav", "Missing", "", AudioItem.Type.FILE), "", RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

            setSound(new AudioItem(url + "remote_track.wav", "Remote", "", AudioItem.Type.FILE), "", RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }

        // The service's message extra serves as the assertion message, so a failure shows its
        // explanation.
        assertEquals(broadcasts.get(1).getStringExtra(SetRingtoneService.EXTRA_MESSAGE),
                SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(1).getAction());
        // Index 0 is the _data column, which holds the saved file's path.
        File copy = new File(defaultRow(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM)[0]);
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
        // The saved copy must match the served bytes exactly.
        assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void liveStreamGivesError() {
        // No server is started on this address, and the item is typed STREAM rather than FILE.
        setSound(new AudioItem("http://127.0.0.1:18089/live", "Live", "", AudioItem.Type.STREAM), "",
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // An empty insert list means no MediaStore row was created for the stream.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
