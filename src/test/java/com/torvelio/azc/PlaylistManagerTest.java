/*
 * Drives the playlist managers of the screens through their service intents and checks the
 * results. Each manager is observed only through its local broadcasts, which the listener
 * registered in setUp collects. The tests cover loading, expanding, saving, handing the expanded
 * playlist to the player and cancelling. They also check the Playlist storage and local-file rules
 * directly. Static playlist holders are cleared before each test and Device is shut down after it.
 * The received list is shared by every test method and grows in arrival order.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Expandable playlists: each screen's manager loads, expands and saves its playlist; the Playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefixes of two managers: actions are prefix + "action.X" and broadcasts are prefix +
     * "broadcast.X".
     */
    private static final String M51 = "com.torvelio.azc.Audio506151.PlaylistManager.";
    private static final String M54 = "com.torvelio.azc.Audio506154.PlaylistManager.";
    /**
     * Extra names are shared by all managers, so one prefix serves every intent built here.
     */
    private static final String EXTRA = "com.torvelio.azc.PlaylistManager.extra.";

    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        // The managers keep their playlists in static holders, which are cleared so that no test
        // sees a playlist left by an earlier one.
        Audio506151_PlaylistManager.setSharedPlaylist(null);
        Audio506154_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Both managers' five broadcast kinds are listened for, ten actions in all.
        for (String prefix : new String[] {M51, M54}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts tagged with the default category arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent last(String action) {
        List<Intent> list = received(action);
        // Returns null when the action never arrived, which lets assertNull and assertNotNull test
        // presence alone.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void run(Intent intent) {
        // Starting the service only queues the command; the settle that follows lets its
        // broadcasts be collected before run returns.
        app.startService(intent);
        Device.settle();
    }

    /**
     * maxAge is the greatest file age in milliseconds that a load accepts; 86400000 is one day.
     */
    private Intent load51(long maxAge) {
        return new Intent(M51 + "action.LOAD", null, app, Audio506151_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio506151_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand51() {
        return new Intent(M51 + "action.EXPAND", null, app, Audio506151_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio506151_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio506151_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio506151_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio506151_track_types);
    }

    /**
     * Sets a playlist with an id, a repeat mode and an owner but no tracks, which the expand tests
     * then fill from the resource arrays; the expanded list must keep these three fields.
     */
    private void placeStub51() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio506151/playlist_2";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = Audio506151.class.getName();
        Audio506151_PlaylistManager.setSharedPlaylist(builder.build());
    }

    /** The screen asks its manager to load, gets NOT_LOADED, expands, shows and saves; a later start loads the file. */
    @Test
    public void screenLoadsExpandsSavesAndLaterLoadsItsPlaylist() {
        Device.bindable(AudioService.class, "com.torvelio.azc.audio.action.START");
        Device.bindable(AudioCacheService.class, (String) null);
        // The first start finds no saved file, so the screen goes through NOT_LOADED, EXPANDED and
        // SAVED before the file exists.
        ActivityController<Audio506154> first = Robolectric.buildActivity(Audio506154.class).setup();
        Audio506154 screen = first.get();
        Device.settle();

        assertEquals("NOT_FOUND", last(M54 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNotNull(last(M54 + "broadcast.PLAYLIST_EXPANDED"));
        assertNotNull(last(M54 + "broadcast.PLAYLIST_SAVED"));
        assertTrue(app.getFileStreamPath("Audio506154_playlist.json").exists());
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Sine E", rows.getItem(0).title);
        // Of the four expanded rows, the last one is a live stream.
        assertTrue(rows.getItem(3).type.isLiveStream());

        // Clearing the list before the second start means the later assertions see only that
        // start's broadcasts.
        received.clear();
        first.pause().stop().destroy();
        ActivityController<Audio506154> second = Robolectric.buildActivity(Audio506154.class).setup();
        Audio506154 later = second.get();
        Device.settle();

        assertNotNull(last(M54 + "broadcast.PLAYLIST_LOADED"));
        // A file exists now, so the second start must load it and never report NOT_LOADED.
        assertNull(last(M54 + "broadcast.PLAYLIST_NOT_LOADED"));
        PlaylistAdapter laterRows = (PlaylistAdapter) ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, laterRows.getItemCount());
        assertEquals("Sine G", laterRows.getItem(1).title);
        second.pause().stop().destroy();
    }

    @Test
    public void managerExpandsSavesLoadsAndRejectsAStaleFile() {
        // No file has been saved yet, so even a maximum age of 0 ends in NOT_FOUND rather than
        // STALE.
        run(load51(0L));
        assertEquals("NOT_FOUND", last(M51 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        placeStub51();
        run(expand51());
        assertNotNull(last(M51 + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = Audio506151_PlaylistManager.getSharedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("audio/sine_a.wav", expanded.getUriAt(0));
        assertEquals("Live Tone Stream", expanded.getItem(3).title);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(2).type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Audio506151.class.getName(), expanded.ownerClassName);
        // The manager records its last outcome, which readStatus returns: EXPANDED here, FRESH
        // after a load within the maximum age.
        assertEquals(PlaylistStatus.EXPANDED, Audio506151_PlaylistManager.readStatus(app));

        run(new Intent(M51 + "action.SAVE", null, app, Audio506151_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio506151_playlist.json"));
        assertNotNull(last(M51 + "broadcast.PLAYLIST_SAVED"));
        File file = app.getFileStreamPath("Audio506151_playlist.json");
        assertTrue(file.exists());

        // The held playlist is cleared so that a successful load has to come from the saved file.
        Audio506151_PlaylistManager.setSharedPlaylist(null);
        run(load51(86400000L));
        assertNotNull(last(M51 + "broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Audio506151_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio506151_PlaylistManager.readStatus(app));

        received.clear();
        // The file is dated two days back, 172800000 ms, which is older than the one-day maximum
        // age. The load therefore reports STALE instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(load51(86400000L));
        assertEquals("STALE", last(M51 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /** Each manager hands the player the expanded playlist, so the player plays the new tracks. */
    @Test
    public void expandHandsTheExpandedPlaylistToThePlayer() {
        AudioService player = Device.service(AudioService.class);
        expandFor(player, Audio506151_PlaylistManager.class, M51, Audio506151_PlaylistManager::setSharedPlaylist,
                Audio506151_PlaylistManager::getSharedPlaylist);
        expandFor(player, Audio506154_PlaylistManager.class, M54, Audio506154_PlaylistManager::setCurrentPlaylist,
                Audio506154_PlaylistManager::getCurrentPlaylist);
        expandFor(player, Audio506160_PlaylistManager.class, Audio506160_PlaylistManager.getPrefix(),
                Audio506160_PlaylistManager::setCurrentPlaylist, Audio506160_PlaylistManager::getCurrentPlaylist);
        expandFor(player, Audioplayer_1615717766_8895315f88_PlaylistManager.class,
                Audioplayer_1615717766_8895315f88_PlaylistManager.getPrefix(),
                Audioplayer_1615717766_8895315f88_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615717766_8895315f88_PlaylistManager::getCurrentPlaylist);
        expandFor(player, AudioplayerPlaylistManager.class, "com.torvelio.azc.Audioplayer_1615706438_b186164d34.PlaylistManager.",
                AudioplayerPlaylistManager::setLoadedPlaylist, AudioplayerPlaylistManager::getLoadedPlaylist);
    }

    private void expandFor(AudioService player, Class<?> manager, String prefix,
            java.util.function.Consumer<Playlist> set, java.util.function.Supplier<Playlist> get) {
        // The player starts with a one-track playlist under the same id as the manager's; after
        // the expand the manager must hold four tracks and the player the very same object.
        Playlist playing = new Playlist.PlaylistBuilder("Audio506151/playlist_2", "Tones")
                .addTracks(new String[] {"audio/sine_c.wav"}, new String[] {"Sine C"}, new String[] {""},
                        new String[] {"asset"}).build();
        set.accept(playing);
        player.setPlaylist(playing);
        // The expand intent keeps its resource extras but is re-aimed at another manager class
        // with that manager's own action prefix.
        run(expand51().setComponent(new android.content.ComponentName(app, manager)).setAction(prefix + "action.EXPAND"));
        assertEquals(4, get.get().size());
        // The manager's class name is the assertion message, so a failure names the manager that
        // did not pass its playlist on.
        assertSame(manager.getSimpleName(), get.get(), player.getPlaylist());
    }

    @Test
    public void expandAfterCancelReportsCancelledOnce() {
        placeStub51();
        // This start is left unsettled, so the cancel is already pending when the expand arrives.
        // The expand must then end in exactly one CANCELLED_EXPANDING error.
        app.startService(new Intent(M51 + "action.CANCEL", null, app, Audio506151_PlaylistManager.class));
        run(expand51());

        List<Intent> errors = received(M51 + "broadcast.ERROR");
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(last(M51 + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio506151_PlaylistManager.readStatus(app));
    }

    @Test
    public void storageReportsMissingAndBrokenFiles() throws IOException {
        try {
            new Playlist.PlaylistStorage().open(app, "none.json");
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the manager
        }
        // A file holding text that is not JSON makes open fail with an IOException and marks the
        // storage failed, as opposed to the missing-file case above.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        try {
            storage.open(app, "broken.json");
            fail("opened a broken file");
        } catch (IOException expected) {
            assertTrue(storage.isFailed());
        }
    }

    @Test
    public void localFilesMakeAListExpandable() {
        assertTrue(Playlist.hasLocalFiles(app, R.array.Audio506151_track_types, R.array.Audio506151_track_files));
        // Passing a different array as the types makes the result false for the same files.
        assertFalse(Playlist.hasLocalFiles(app, R.array.activity_000_classes, R.array.Audio506151_track_files));
    }

}
