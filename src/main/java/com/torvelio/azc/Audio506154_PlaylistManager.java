/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load intent reads a
 * stored playlist file unless it is older than a maximum age, an expand intent rebuilds the
 * current playlist from four string-array resources, and a save intent writes the current playlist
 * to a file. The last loaded or expanded playlist sits in a static field, so expand and save need
 * a prior load or setCurrentPlaylist. Each step records its PlaylistStatus in private shared
 * preferences, which the static helpers read from any context, and each outcome goes out as a
 * local broadcast; a cancel intent is acted on in onStartCommand by flagging the store and builder
 * the worker thread is using.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio506154_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; broadcastError and onDestroy read it, and preferences hold a
     * copy for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Storage object of the latest load or save, replaced by each one; onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while the worker thread uses it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistStorage playlistStore;

    /**
     * Builder of the latest expansion; like playlistStore it is cancelled from the main thread
     * while the worker thread runs it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a cancel intent on the main thread; the load and expand branches check it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance of the service; expand and save take their input
     * from it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio506154_PlaylistManager() {
        super("Audio506154_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent retVal = new Intent(ACTION_LOAD, null, context, Audio506154_PlaylistManager.class);

        retVal.putExtra(EXTRA_FILENAME, fileName);

        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retVal;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing, unreadable, or the open
     * was cancelled or failed; the reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMSecs) {
        Playlist retVal = null;

        boolean loadFile = true;

        playlistStore = new Playlist.PlaylistStorage();

        if (playlistStore != null) {
            try {
                long currTimeMSecs = System.currentTimeMillis();

                playlistStore.open(this, playlistFileName);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAgeMSec = currTimeMSecs - playlistStore.timestamp;

                    // A negative age means the stored timestamp lies after the current time and
                    // also counts as stale. Example: max age 86,400,000 ms and a file written
                    // 90,000,000 ms ago gives STALE and a null result without reading.
                    if (maxAgeMSecs > 0 && (fileAgeMSec < 0 || fileAgeMSec > maxAgeMSecs)) {
                        loadFile = false;

                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // A cancelled or failed open leaves status at LOADING and returns null, so the
                    // caller sends PLAYLIST_NOT_LOADED with LOADING unless it detects the
                    // cancellation.
                    loadFile = false;
                }

                if (loadFile) {
                    retVal = playlistStore.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the caller stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(retVal);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    /**
     * Works without a running service instance; an absent key gives UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(STATUS)) {
                String statusName = playlistManagerPrefs.getString(STATUS, retVal.name());

                retVal = PlaylistStatus.valueOf(statusName);
            }
        }

        return retVal;
    }

    public static String getActionPrefix() {
        return "com.torvelio.azc" + ".Audio506154.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.torvelio.azc" + ".Audio506154.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * ACTION_PREFIX is not a compile-time constant, so it is assigned in textual order;
     * BROADCAST_PREFIX and the action names below must stay after this line or they would be built
     * from null.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * Extras use a prefix without the Audio506154 part, unlike the actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.torvelio.azc" + ".PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it in this process.
     */
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
     * with nothing written; a write IOException ends the same way, and success gives SAVED plus a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlistToWrite, String fileNameToWrite) {
        if (playlistToWrite == null || fileNameToWrite == null || "".equals(fileNameToWrite)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileNameToWrite, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStorage(playlistToWrite);

            if (playlistStore != null) {
                try {
                    playlistStore.write(this, fileNameToWrite);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileNameToWrite);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(fileNameToWrite, null);
                }
            }
        }
    }

    /**
     * The field is set before preferences are written, and broadcastError reads the field, so
     * callers set the status first and then broadcast the error.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus from another thread sees the new value once
     * setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so they work from any component
     * holding a context and reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so it must be set before onHandleIntent runs,
        // which the service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other read or write of the store is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting()) {
                    playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the max age is one day. createLoadIntent passes 0 instead.
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMSecs);

                    // && binds tighter than ||, so each null check guards its own isCancelled
                    // call; cancellation is checked first and wins even if a playlist was read.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(loadedPlaylist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING after a cancelled or failed open.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist from another thread during
                // expansion does not change the input.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    Playlist expandedPlaylist = null;

                    // Missing extras default to 0; each of the four ids must name a string-array
                    // resource for getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty file name disables saving, but a null one with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder keeps the source playlist's id and name, and the four
                            // copied modes follow, so the expanded playlist replaces the old one
                            // under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.expandMode = playlistToExpand.expandMode;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlistExpander.ownerClassName = playlistToExpand.ownerClassName;

                                expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build shows up here, taking precedence over any
                    // built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist, for example before any load, makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlistToWrite = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToWrite, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued; since intents
     * are handled one at a time, a cancel left in the queue would only run after the current job,
     * so it acts here. The cancel intent is still passed to super and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a running or pending
                // builder.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
