/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each stage is recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so the static is* helpers can poll progress without
 * a reference to the service. Load reads a stored playlist, can reject it as stale, and keeps it
 * in the static loadedPlaylist. Expand builds a new playlist from that loaded one plus four
 * string-array resources and can then save it, so expand and save rely on an earlier load or
 * setLoadedPlaylist. Cancel arrives in onStartCommand on the main thread, sets a volatile flag and
 * cancels the current loader and builder, and the worker checks these after each step.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Preferences file that holds the status; writeStatus and the static readStatus must both use
     * it, or the is* checks would read a different file.
     */
    private static final String PREFS_NAME = "com.torvelio.azc.Audioplayer_1615706438_b186164d34.PlaylistManager";
    /**
     * Every action and broadcast name starts with this; getActionPrefix exposes it so receivers
     * can match these names.
     */
    private static final String ACTION_PREFIX = "com.torvelio.azc.Audioplayer_1615706438_b186164d34.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Extra keys use a shorter prefix than the actions, so receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.torvelio.azc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torvelio.azc.PlaylistManager.extra.STATUS";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance; load, expand, save and the static getter and
     * setter all share it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while a
     * request runs.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel intent; nothing in this class clears it, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when it is
     * above 0.
     */
    static Intent createLoadIntent(Context context , String filename) {
        Intent intent = new Intent(ACTION_LOAD , null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or an IO error, and the playlist after a read.
     * Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old give an age above the limit, so
     * STALE; a timestamp in the future gives a negative age and is stale too.
     */
    private Playlist loadPlaylist(String filename , long maxAgeMillis) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistStorage();
        if (this.playlistLoader == null) {
            return playlist;
        }

        PlaylistStatus errorStatus = null;

        try {
            long now = System.currentTimeMillis();

            this.playlistLoader.open(this , filename);

            // Returns without setting a status, so the caller's LOADING stays; the caller then
            // checks isCancelled to tell cancellation apart.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) return playlist;

            long age = now - this.playlistLoader.timestamp;
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            return playlist;
            }

            playlist = this.playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in loadedPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Static, so any ContextWrapper can read the status; it gives UNKNOWN when no status was ever
     * written. Stored strings come only from name() in writeStatus, so valueOf finds a matching
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusString = sharedPreferences.getString(STATUS_KEY , status.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist , String filename) {
        // A null playlist or a null or empty filename ends at ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename , null);
            return ;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistStorage(playlist);

        if (this.playlistLoader == null) {
            return;
        }

        try {
            this.playlistLoader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcast extras and onDestroy; the preference feeds the static checks. Both
     * change together here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key , PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key , status.name());
                // commit writes synchronously, which is allowed here because onHandleIntent runs
                // off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason, so callers must set the failing status before
     * calling this.
     */
    private void broadcastError(String filename , String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist;}

    /**
     * These checks read the persisted status, so they need no reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public AudioplayerPlaylistManager() { super("Audioplayer_1615706438_b186164d34_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled, but not while a save is running, so a write is
        // not cut short; a pending or running builder is cancelled as well.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) &&
                ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting()))) {
            this.playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) ||
                (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String filename = "";
        if (ACTION_LOAD.equals(action)) {
            // Stored before the read starts, so isLoadingOrExpanding returns true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. createLoadIntent always passes 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist myPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is tested first, so a playlist read just before a cancel is dropped
                // and not broadcast.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (myPlaylist != null) {
                        if (myPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only on success; the broadcast carries
                            // the filename and playlist id.
                            loadedPlaylist = myPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                } else {
                    // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING if the loader failed without an exception.
                    Intent failedIntent = new Intent();
                    failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    failedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failedIntent);
                }

            } else {
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setLoadedPlaylist call during the expand does not
            // change its source.
            Playlist expandFrom = loadedPlaylist;
            if (expandFrom != null) {
                String playlistId = expandFrom.id;
                // A missing extra gives id 0, which getStringArray cannot resolve and throws
                // Resources.NotFoundException for, so all four ids must be supplied.
                int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Catches a cancel that came before the build started; nothing is built and
                // loadedPlaylist stays unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandFrom.id);
                    return;
                } else if (expandFrom != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder gets the source's id and name; the mode and owner fields
                        // copied below keep the source's settings on the expanded playlist.
                        this.playlistExpander = new Playlist.PlaylistBuilder(expandFrom.id, expandFrom.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(arrayResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.playlistExpander.expandMode = expandFrom.expandMode;
                            this.playlistExpander.shuffleMode = expandFrom.shuffleMode;
                            this.playlistExpander.repeatMode = expandFrom.repeatMode;
                            this.playlistExpander.ownerClassName = expandFrom.ownerClassName;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // The builder's own cancel, set from onStartCommand or onDestroy, wins over any
                // result it returned.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, before loadedPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is told; this broadcast has the id but no
                        // filename.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save starts after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when resources or the builder are null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Nothing was loaded, so the error broadcast carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no loaded playlist, savePlaylist ends at ERROR_SAVING.
            savePlaylist(loadedPlaylist , filename);
        }
    }

    // Cancel is handled here, before queueing, so it reaches a load or expand that is already running.
    @Override
    public int onStartCommand (Intent intent , int flags , int startId) {
        // Runs on the main thread while the worker may be busy; the volatile fields let the worker
        // see the change. The cancel intent still goes to super and is queued, but no branch in
        // onHandleIntent matches it. stopSelf leads to onDestroy, which cancels work as well.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
