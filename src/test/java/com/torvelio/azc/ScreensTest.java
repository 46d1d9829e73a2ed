/*
 * Acts as a user on the three launcher screens and checks the screen and the shared AudioService
 * together. setUp starts the HttpServer and prepares Device; each screen is opened with a launcher
 * intent through open, which records its controller. tearDown takes down any screen still alive,
 * settles, shuts Device down and stops the server if a test has not already done so. Helpers lay
 * the track list out, click views, choose context and options menu entries and advance the main
 * looper. Each of these helpers settles afterwards. Several tests loop over all three screens, so
 * every check applies to each of them.
 */
package com.torvelio.azc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does, run through the three screens as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The three launcher screens; the first test also asserts that the launcher lists exactly
     * three entries.
     */
    private static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();

    static {
        SCREENS.add(Audio506151.class);
        SCREENS.add(Audio506154.class);
        SCREENS.add(Audio506160.class);
    }

    private HttpServer server;
    /**
     * Every controller that a test builds goes here, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Device.serve();
        Device.install();
        ShadowEnvironment.setExternalStorageState("mounted");
        Device.bindable(AudioService.class, "com.torvelio.azc.audio.action.START");
        Device.bindable(AudioCacheService.class, (String) null);
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Screens that a test has already destroyed are skipped, since destroying one twice is
            // not a valid lifecycle step.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Device.settle();
        Device.shutdown();
        // The server is null when a test stopped it itself, as the stream-failure test does.
        if (server != null) {
            server.stop(0);
        }
    }

    private Activity open(Class<? extends Activity> type) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        opened.add(controller);
        Device.settle();
        return controller.get();
    }

    private static AudioService service() {
        return Device.service(AudioService.class);
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Laying out first creates the row views. The child index equals the adapter position only
        // while the list is scrolled to the top.
        layOut(list, 1600);
        return list.getChildAt(index);
    }

    private static void layOut(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    private static String text(Activity screen, int id) {
        // Throws if the view is missing, so a screen without that view fails the test.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Device.settle();
    }

    /** Long-presses a row and picks the context menu entry of a group, as the user does. */
    private static boolean contextEntry(Activity screen, int index, int group) {
        // The menu is built the way a long press builds it. The first entry whose group matches is
        // passed to the screen, and false means the row offers no such entry. The groups used
        // below are 1 to 3 for the sound types, 4 for share and 6 for track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                Device.settle();
                return true;
            }
        }
        return false;
    }

    private static void optionsItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is prepared before the item is chosen, so the screen can update it first, as it
        // would before showing it.
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        Device.settle();
    }

    private static void elapse(long millis) {
        // Advances the main looper's clock, so timed work such as playback progress and blinking
        // runs as if the time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.settle();
    }

    @Test
    public void eachLauncherEntryOpensItsScreenWithItsTracksAndControls() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The launcher must list exactly three entries. Each screen's titles come from the array
        // named after its class, for example Audio506151_track_titles.
        assertEquals(3, entries.size());
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String[] titles = screen.getResources().getStringArray(
                    screen.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array",
                            screen.getPackageName()));
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            assertEquals(titles[1], ((TextView) row(screen, 1).findViewById(R.id.title)).getText().toString());
            // Every screen must contain the play, previous, next, seek and repeat controls.
            for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_repeat}) {
                assertNotNull(screen.findViewById(id));
            }
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Activity screen = open(Audio506151.class);
        row(screen, 1).performClick();
        Device.settle();
        assertTrue(service().isPlaying());
        assertEquals("Sine C", service().getCurrentItem().title);
        assertEquals("Sine C", text(screen, R.id.track_title));
        // The second track lasts 1500 ms, which sets both the total time text and the seek bar
        // maximum.
        assertEquals(TimeFormat.format(1500), text(screen, R.id.time_total));
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        elapse(1000);
        // After 1000 ms the current time reads "0:01".
        assertEquals("0:01", text(screen, R.id.time_current));
        elapse(600);
        // A further 600 ms brings the time to 1600 ms, past the 1500 ms end, so completion moves
        // playback on to the next track.
        assertEquals("at completion, repeat off moves on", "Remote Tone", text(screen, R.id.track_title));
    }

    @Test
    public void aStreamThatFailsToOpenShowsTheServicesError() {
        Activity screen = open(Audio506151.class);
        // The server is stopped before the stream row is tapped, so opening the stream fails.
        // Setting the field to null keeps tearDown from stopping the server again.
        server.stop(0);
        server = null;
        row(screen, 3).performClick();
        Device.settle();
        assertTrue(service().isStopped());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Live Tone Stream"), text(screen, R.id.track_title));
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStopDriveTheService() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            row(screen, 0).performClick();
            Device.settle();
            String first = service().getCurrentItem().title;
            click(screen, R.id.pause);
            assertTrue(service().isPaused());
            View time = screen.findViewById(R.id.time_current);
            int before = time.getVisibility();
            elapse(600);
            // While paused, the current time must change visibility within 600 ms; the test checks
            // only that it changed.
            assertTrue("paused time blinks", time.getVisibility() != before);
            click(screen, R.id.play);
            assertTrue(service().isPlaying());
            click(screen, R.id.next);
            assertEquals(screen.getResources().getStringArray(screen.getResources().getIdentifier(
                    type.getSimpleName() + "_track_titles", "array", screen.getPackageName()))[1],
                    service().getCurrentItem().title);
            click(screen, R.id.prev);
            assertEquals(first, service().getCurrentItem().title);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // A drag is simulated with the seek bar's own listener: start, a progress change
            // marked as coming from the user, then stop. The service must end at position 900 or
            // later.
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seekBar);
            seekBar.setProgress(900);
            drag.onProgressChanged(seekBar, 900, true);
            drag.onStopTrackingTouch(seekBar);
            Device.settle();
            assertTrue(service().getPosition() >= 900);
            optionsItem(screen, R.id.stop);
            assertTrue(service().isStopped());
        }
    }

    @Test
    public void playbackCarriesOnAcrossScreens() {
        Activity first = open(Audio506151.class);
        row(first, 1).performClick();
        Device.settle();
        // A second screen is opened while the first track plays; the service keeps playing the
        // same track.
        open(Audio506160.class);
        assertTrue(service().isPlaying());
        assertEquals("Sine C", service().getCurrentItem().title);
    }

    @Test
    public void repeatCyclesFromTheButtonAndMenuPersistsAndReachesTheService() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            row(screen, 0).performClick();
            Device.settle();
            // All screens share this preferences file; the repeat mode is saved under REPEAT_MODE.
            SharedPreferences prefs = screen.getSharedPreferences("com.torvelio.azc.AudioActivity", 0);
            // From the button, two presses give ONE_TRACK and then ALL_TRACKS; the menu entry then
            // sets OFF directly.
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            optionsItem(screen, R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
            assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        }
    }

    /**
     * Reads the titles of the laid-out rows in list order.
     */
    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layOut(list, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysTheOtherTracksInARandomOrderUntilItIsOff() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            SharedPreferences prefs = screen.getSharedPreferences("com.torvelio.azc.AudioActivity", 0);
            // Shuffle is switched off first, so the test starts from list order.
            optionsItem(screen, R.id.shuffle_mode_off);
            List<String> rows = rowTitles(screen);
            int size = rows.size();
            List<String> ownOrder = new ArrayList<>();
            // ownOrder is the order in which the other tracks would play after row 1 without
            // shuffle, wrapping around the list. For four rows this is rows 2, 3 and 0.
            for (int i = 2; i < size + 1; i++) {
                ownOrder.add(rows.get(i % size));
            }
            click(screen, R.id.indicator_shuffle);
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            List<String> played = ownOrder;
            // A shuffled order can match list order by chance, so up to 20 attempts are made.
            // played starts equal to ownOrder, so at least one attempt always runs.
            for (int attempt = 0; attempt < 20 && played.equals(ownOrder); attempt++) {
                row(screen, 1).performClick();
                Device.settle();
                // Shuffling must change only the playing order; the rows keep their order.
                assertEquals(rows, rowTitles(screen));
                assertEquals(rows.get(1), service().getCurrentItem().title);
                assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
                played = new ArrayList<>();
                // Pressing next size minus 1 times from row 1 must visit every other track.
                for (int i = 1; i < size; i++) {
                    click(screen, R.id.next);
                    played.add(service().getCurrentItem().title);
                }
                assertTrue(played.containsAll(ownOrder));
                // Between attempts shuffle is switched off and on, and the track playing at that
                // moment must stay current.
                optionsItem(screen, R.id.shuffle_mode_off);
                optionsItem(screen, R.id.shuffle_mode_on);
                assertEquals("the current track stays current", played.get(size - 2), service().getCurrentItem().title);
            }
            assertFalse("a random order", played.equals(ownOrder));

            optionsItem(screen, R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            String current = service().getCurrentItem().title;
            click(screen, R.id.next);
            // With shuffle off, next moves to the following row, wrapping to the first after the
            // last.
            assertEquals(rows.get((rows.indexOf(current) + 1) % size), service().getCurrentItem().title);

            optionsItem(screen, R.id.shuffle_mode_on);
            // Shuffle is left on, the screen is destroyed and then reopened; the rows must still
            // appear in list order.
            opened.get(opened.size() - 1).pause().stop().destroy();
            Device.settle();
            assertEquals(rows, rowTitles(open(type)));
        }
    }

    @Test
    public void shareSendsTheNowPlayingTextAndTheChosenTrack() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            row(screen, 1).performClick();
            Device.settle();
            String title = service().getCurrentItem().title;
            optionsItem(screen, R.id.share);
            // The share menu must start a SEND intent whose text contains the current title.
            // Context group 4 must do the same for row 0's title.
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(title));
            assertTrue(contextEntry(screen, 0, 4));
            sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(
                    ((TextView) row(screen, 0).findViewById(R.id.title)).getText()));
        }
    }

    /**
     * Opens a screen, picks Track info on a row and waits for the info dialog that the lookup ends in; Robolectric
     * prepares a dialog only when it creates it.
     */
    private Dialog trackInfo(Class<? extends Activity> type, int index) {
        Activity screen = open(type);
        // Resetting the dialog record first means getLatestDialog can only return a dialog that
        // this lookup created.
        ShadowDialog.reset();
        assertTrue(contextEntry(screen, index, 6));
        awaitInfo();
        return ShadowDialog.getLatestDialog();
    }

    private static void awaitInfo() {
        // A dialog without title_text, such as a progress dialog, does not end the wait; only the
        // info dialog does.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    /** The screen's running track info lookup. */
    private static android.os.AsyncTask<?, ?, ?> lookup(Activity screen) throws IllegalAccessException {
        // getDeclaredFields covers only fields declared on the screen's own class. The first field
        // of type TrackInfoLoader is returned, and the method throws when there is none.
        for (java.lang.reflect.Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoLoader.class) {
                field.setAccessible(true);
                return (android.os.AsyncTask<?, ?, ?>) field.get(screen);
            }
        }
        throw new IllegalStateException("no lookup field");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTagsOrStreamFiguresAndACancelledLookupShowsNothing() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String asset = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                    type.getSimpleName() + "_track_files", "array", screen.getPackageName()))[0];
            AssetFileDescriptor fd = screen.getAssets().openFd(asset);
            // The metadata is registered under the same descriptor, offset and length as the first
            // track's asset, so a retriever opened on that asset sees the artist and year.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

            Dialog info = trackInfo(type, 0);
            assertTrue(info.isShowing());
            assertEquals("Tone Maker", text(info, R.id.artist_text));
            assertEquals("2021", text(info, R.id.year_text));

            // Row 3 is a stream, so its info shows figures instead of tags. The title must contain
            // "Tone Radio", and the figures must contain the bitrate text for 128.
            info = trackInfo(type, 3);
            assertTrue(text(info, R.id.title_text).contains("Tone Radio"));
            assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));

            // Given a statistics line it cannot read, the dialog leaves the figures empty. The
            // line is reset afterwards for the screens that follow in the loop.
            Device.statistics = "not a statistics line";
            info = trackInfo(type, 3);
            assertEquals("", text(info, R.id.shoutcast_text));
            Device.statistics = "2,1,5,100,3,128,Tone Radio";

            screen = open(type);
            ShadowDialog.reset();
            // A slow server keeps the lookup running, so the progress dialog can be cancelled
            // while the lookup is still active. The task is read before the cancel so it can be
            // awaited afterwards.
            Device.serveSlowly(true);
            assertTrue(contextEntry(screen, 3, 6));
            Dialog progress = ShadowDialog.getLatestDialog();
            android.os.AsyncTask<?, ?, ?> lookup = lookup(screen);
            progress.cancel();
            Device.serveSlowly(false);
            Device.waitFor(() -> lookup.getStatus() == android.os.AsyncTask.Status.FINISHED);
            Device.settle();
            // After the cancelled lookup finishes, no new dialog may appear; the progress dialog
            // stays the latest.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSoundButALiveStreamDoesNot() {
        // Settings writes are allowed and storage permission is granted, so setting a default
        // sound can succeed.
        shadowOf((android.app.AppOpsManager) RuntimeEnvironment.getApplication().getSystemService("appops")).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // Groups 1, 2 and 3 map to types[group - 1]: ringtone, notification and alarm. Each
            // must leave a default sound URI behind.
            for (int group = 1; group <= 3; group++) {
                assertTrue(contextEntry(screen, 0, group));
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            }
            // For the live stream in row 3, group 3 must show the toast naming the alarm sound.
            assertTrue(contextEntry(screen, 3, 3));
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void listPositionAndTheShownInfoDialogAreKeptAcrossRecreation() {
        for (Class<? extends Activity> type : SCREENS) {
            Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), type);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            opened.add(controller);
            Device.settle();
            // The row height is measured while the list is laid out 1600 pixels tall.
            int rowHeight = row(controller.get(), 0).getHeight();
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            ShadowDialog.reset();
            assertTrue(contextEntry(controller.get(), 0, 6));
            awaitInfo();
            list.scrollToPosition(2);
            // Laying the list out exactly one row tall leaves only row 2 in view after scrolling,
            // so the last visible position identifies the kept scroll position.
            layOut(list, rowHeight);
            controller.recreate();
            Device.settle();
            // recreate builds a new activity, so the list must be looked up again before it is
            // laid out.
            list = controller.get().findViewById(R.id.recycler);
            layOut(list, rowHeight);
            assertEquals("the third row is in view again", 2, ((android.support.v7.widget.LinearLayoutManager)
                    list.getLayoutManager()).findLastVisibleItemPosition());
            Bundle state = new Bundle();
            // The recreated screen must still record in its saved state that the info dialog is
            // showing.
            controller.saveInstanceState(state);
            assertTrue(state.getBoolean("ShowingTrackInfo"));
        }
    }
}
