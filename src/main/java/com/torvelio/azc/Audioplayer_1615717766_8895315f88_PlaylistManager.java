/*
 * Runs playlist loading, expansion and saving as an IntentService. LOAD, EXPAND and SAVE intents
 * are handled one by one on the worker thread by onHandleIntent, which calls loadPlaylist, builds
 * tracks through a PlaylistBuilder, or calls savePlaylist. Progress goes through setStatus, which
 * updates the volatile status field and also commits the status name to shared preferences, so the
 * static readStatus helpers can query it from any context. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which all instances and the static accessors share. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which marks the storage and builder cancelled
 * so that the worker's later checks take the cancelled branch.
 */
package com.torvelio.azc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a Playlist
 */

public class Audioplayer_1615717766_8895315f88_PlaylistManager extends IntentService {

    /** Current playlist. */
    private static Playlist currentPlaylist = null;
    /** Current PlaylistStorage instance managing loading or saving. */
    private volatile Playlist.PlaylistStorage storage;
    /* manages expanding the playlist in a background thread */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Read by broadcastError and by the PLAYLIST_NOT_LOADED broadcast, so it must be set before
     * those intents are built; volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand for a CANCEL intent and never reset, so every later LOAD and
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast depends on it, so no handler may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1615717766_8895315f88_PlaylistManager() {
        // The name given to the superclass names the worker thread on which onHandleIntent runs.
        super(Audioplayer_1615717766_8895315f88_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent for startService; callers wanting the one-day default that
     * onHandleIntent applies must build an intent without the max-age extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.LOAD", null, context, Audioplayer_1615717766_8895315f88_PlaylistManager.class);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);        // 0 disables the age check
        return intent;
    }

    /**
     * Opens the stored playlist and reads it only if it is young enough, returning null when it is
     * stale, missing, unreadable, cancelled or failed; the outcome is left in status for the
     * caller's broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
        // load cancelled.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before open, so time spent opening doesn't add to the age.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // If storage is cancelled or failed after open, nothing is read, the status
                // is left as the caller set it, and null is returned.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // A non-positive limit skips the check, and a timestamp later than now counts
                    // as stale whenever a limit applies. Example: with a limit of 86,400,000 ms,
                    // an age of 7,200,000 is read, while 90,000,000 is STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before onHandleIntent checks for cancellation and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {                // playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status committed by setStatus in any instance, or UNKNOWN when none is
     * stored; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names used here begin with this prefix; the extra keys use the
     * shorter com.torvelio.azc.PlaylistManager.extra. form and do not.
     */
    public static String getPrefix() {
        return "com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist
     *
     * @param playlist The playlist to save.
     * @param filename The playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Bad input is reported as ERROR_SAVING with an error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // In the EXPAND path this moves the status from EXPANDED to SAVING, so after saving,
        // readers see SAVED or ERROR_SAVING rather than EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only when write returns without an
            // IOException.
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum constant's name, which readStatus turns back into the enum with
                // valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the extras, so callers set the failing status before calling
     * this; a null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the last playlist loaded, expanded or set, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


// MARK: - Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service stay within the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING, so a save
        // underway when the service is destroyed is left to run.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

// MARK: - IntentService

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, in arrival order, so EXPAND and SAVE see
        // the currentPlaylist left by earlier intents.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first, so when the storage fails after open, LOADING is the
                // status that remains stored.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day. createLoadIntent always sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra("com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation outranks any result: a playlist that was read successfully is
                    // still dropped and CANCELLED_LOADING is broadcast. The expander may be a
                    // builder left by an earlier EXPAND intent.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced here only after a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the storage failed after open.
                        broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if ("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static is copied to a local, so a later reassignment by other code doesn't
                // change which playlist this run expands.
                final Playlist currentPlaylist = Audioplayer_1615717766_8895315f88_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Each array id defaults to 0 when absent, and all four are looked up with
                // getStringArray, so callers must supply valid ids.
                final int filesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here; a null one reaches savePlaylist,
                // which rejects it as ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {

                        // A fresh builder starts from the current playlist's id and name, so the
                        // expanded playlist keeps the same id.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] fileArray = resources.getStringArray(filesResId);
                            final String[] titleArray = resources.getStringArray(titlesResId);
                            final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                            // The builder takes the current playlist's modes and owner before the
                            // resource arrays are applied.
                            expander.expandMode = currentPlaylist.expandMode;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            playlist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
                                    .build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during addTracks discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is notified before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1615717766_8895315f88_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save comes after the PLAYLIST_EXPANDED broadcast, so receivers learn of
                    // the expansion even if saving then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static currentPlaylist; when there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            // The work of CANCEL is done in onStartCommand, so nothing is left for it here.
            if ("com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag work that is already
        // running on the worker thread.
        if (intent != null && "com.torvelio.azc.Audioplayer_1615717766_8895315f88.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which then runs onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // Passing the intent on to the superclass still queues CANCEL for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
