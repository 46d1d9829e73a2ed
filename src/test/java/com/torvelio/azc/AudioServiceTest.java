/*
 * Runs the playback service directly, with ShadowMediaPlayer standing in for the device. Every
 * source reports 10000 ms, and the stream URL throws when it is opened. A receiver records state,
 * position and error broadcasts in order, and lastState reads the newest state from them. send
 * delivers a start intent and idles the main looper, so posted work and broadcasts have run before
 * a test asserts. complete fires the completion listener of the most recently created player.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The playback service's rules, with the device's part played by ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Port 9 is never served; setUp registers an IOException for this source, so opening it fails.
     */
    private static final String STREAM = "http://127.0.0.1:9/live";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The create listener replaces this for each new player, so comparing identities shows whether
     * a track was opened again.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source lasts 10000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("connection refused"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The arrays run in parallel: two assets at indexes 0 and 1, then the failing stream at
        // index 2.
        playlist = new Playlist.PlaylistBuilder("test/playlist", "Tones")
                .addTracks(new String[] {"audio/sine_a.wav", "audio/sine_c.wav", STREAM},
                        new String[] {"A", "C", "Live"}, new String[] {"", "", ""},
                        new String[] {"asset", "asset", "stream"})
                .build();
        // Created directly rather than through Device, so each test gets its own instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the newest state string; null when no state broadcast has arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    private void complete() {
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist two = new Playlist.PlaylistBuilder("test/two", "Two")
                .addTracks(new String[] {"audio/sine_a.wav", "audio/sine_c.wav"}, new String[] {"A", "C"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        // With repeat OFF, completing track 0 moves to track 1 and playback continues.
        service.setPlaylist(two);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        complete();
        assertEquals(1, two.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK keeps index 1 but opens a new player for it.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowMediaPlayer player = lastPlayer;
        complete();
        assertEquals(1, two.getCurrentIndex());
        assertTrue("the track starts again", service.isPlaying() && player != lastPlayer);

        // ALL_TRACKS wraps from the last track, index 1, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, two.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat OFF, after the next action, the following completion stops playback and
        // broadcasts "Stopped".
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        complete();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aStreamThatFailsToOpenGivesAnError() {
        // Index 2 is the stream: the error is the last broadcast, its message uses the track's
        // title, and the service is left stopped with no track.
        send(service.getPlayAction(), 2);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Unable to play Live", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylist() {
        // The request names a playlist other than the service's; the service stays stopped but
        // takes the title from the extra.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "test/other")
                .putExtra(AudioService.EXTRA_TITLE, "C"), 0, 1);
        assertTrue(service.isStopped());
        assertEquals("C", service.getTitle());
        Playlist other = new Playlist.PlaylistBuilder("test/other", "Other")
                .addTracks(new String[] {"audio/sine_a.wav", "audio/sine_c.wav"}, new String[] {"A", "C"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        // Loading the named playlist makes it the service's playlist and starts the requested
        // index 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist() == other && service.isPlaying());
        assertEquals(1, other.getCurrentIndex());
    }
}
