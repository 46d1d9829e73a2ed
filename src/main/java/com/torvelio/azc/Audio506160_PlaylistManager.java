/*
 * An IntentService that handles playlist load, expand, save and cancel requests one at a time on a
 * worker thread and reports each outcome through local broadcasts. Load reads a stored playlist
 * through Playlist.PlaylistStorage and accepts it only if it is not older than a maximum age.
 * Expand builds a new Playlist from four string-array resources with Playlist.PlaylistBuilder,
 * copying the modes of the current playlist, and can then save the result. The static
 * currentPlaylist links the actions: load and expand set it, while expand and save read it. Each
 * status change goes to a field and to SharedPreferences, so static helpers can query progress
 * from other components.
 */
package com.torvelio.azc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously handling Intent actions
 * to load, expand and save {@link Playlist} objects.
 */
public class Audio506160_PlaylistManager extends IntentService {

    /**
     * The action and broadcast strings are built from getPrefix(), but the extra keys use their
     * own literal prefix, so senders must use these constants rather than rebuild the strings.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.torvelio.azc.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long. When it is absent, one day is used, and a value of 0 or less accepts a
     * stored playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ignored when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers learn why an
     * action failed.
     */
    public static final String EXTRA_STATUS =
            "com.torvelio.azc.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;
    /**
     * Name of the SharedPreferences file that holds the persisted status under the PLAYLIST_STATUS
     * key.
     */
    private static final String PLAYLIST_MANAGER = "com.torvelio.azc.Audio506160.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Created in onCreate, and all broadcasts go through it, so only receivers in this process get
     * them.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true only by a cancel intent, and a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status set, and broadcastError and the not-loaded broadcast read it to
     * report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy flag these objects from another thread while
     * the worker is using them.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives this service instance and stays reachable through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio506160_PlaylistManager() {
        super(Audio506160_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for this service to perform action Load with the given
     * parameters. If the service is already performing a task this action will
     * be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio506160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 = no maximum age, load always
        return intent;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Kept in the field so that a cancel or onDestroy can flag this storage while it is
        // reading.
        loader = new Playlist.PlaylistStorage();

        if (loader != null) {
            try {
                // The age is measured from when loading started. With the default maximum, a
                // timestamp of 1,000 and a now of 90,001,000 give an age of 90,000,000, which is
                // over 86,400,000 and leads to STALE.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);

                // If open reports cancelled or failed, the status stays LOADING as set by
                // onHandleIntent, and null is returned.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // A negative age, meaning a timestamp in the future, passes only when no
                    // maximum age is set.
                    long age = now - loader.timestamp;

                    if (maxAgeInMilliseconds <= 0
                            || ( age >= 0  &&  age <= maxAgeInMilliseconds ))  {
                        // If it's not too old, load it from cache..
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent decides between
                        // a loaded broadcast and a cancelled one.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // ..otherwise indicate that is is stale and return null
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status through any context rather than this instance, so other
     * components can check progress. A missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if(settings != null && settings.contains(PLAYLIST_STATUS)) {
            String statusName = settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Static because the static action and broadcast constants call it while the class
     * initialises.
     */
    public static String getPrefix() {
        return "com.torvelio.azc.Audio506160.PlaylistManager.";
    }

    /**
     * Handles action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Stays false for a null playlist, a null or empty filename, or an IOException, and each
        // of these cases reaches the error branch below.
        boolean saved = false;

        if(playlist != null  &&  playlistFilename != null  &&  !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, although onDestroy skips cancelling it while the status
            // is SAVING.
            loader = new Playlist.PlaylistStorage(playlist);

            if (loader != null) {
                try {
                    loader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is sent, and the filename extra is left out when it is null.
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The field is updated before the value is persisted, so broadcasts built after this call
     * report the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which here blocks only the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field, so callers must call setStatus before this method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles action Expand in the provided background thread with the provided
     * parameters. Returns the expanded playlist, or null if it was not expanded.
     */
    private Playlist expandPlaylist(Playlist originalPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;

        // The id is captured up front because originalPlaylist must be non-null, which
        // onHandleIntent checks before calling.
        String playlistId = originalPlaylist.id;

        // A cancel received earlier stops the work before any resources are read.
        if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return null;
        } else {
            Resources res = getResources();

            if (res != null) {
                // Kept in the field so a cancel can stop addTracks partway through.
                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);

                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Modes and owner come from the original playlist, and only the tracks come
                    // from the resource arrays.
                    expander.expandMode = originalPlaylist.expandMode;
                    expander.shuffleMode = originalPlaylist.shuffleMode;
                    expander.repeatMode = originalPlaylist.repeatMode;
                    expander.ownerClassName = originalPlaylist.ownerClassName;

                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // A cancel that arrived while the tracks were being added.
        if(expander != null  &&  expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return null;
        }

        if(playlist != null) {
            // The order is: set EXPANDED, hand the playlist to AudioService, then replace
            // currentPlaylist and broadcast only the id.
            setStatus(PlaylistStatus.EXPANDED);

            // Hands the playlist to the AudioService
            AudioService.onPlaylistExpanded(playlist);

            if(playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(intent);
            }
        } else {
            // Reached when getResources returned null or the builder produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
        return playlist;
    }


    /**
     * Receivers of a loaded or expanded broadcast get only an id, so they fetch the playlist
     * object here.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the persisted status rather than an instance field, so it works without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so broadcaster exists before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish so the file is not abandoned halfway, while reads
        // are stopped by setting their state directly.
        if(status != PlaylistStatus.SAVING) {
            // Stop a running loader unless it is saving
            if(loader != null  &&  (loader.isReading()  || loader.isWriting())) {
                loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
        }
        if(expander != null  &&  (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent Either:
     *                ACTION_LOAD with the filename and max age extras,
     *                ACTION_SAVE with the filename extra,
     *                ACTION_EXPAND with the resource id extras and optionally the
     *                filename and save after expanding extras,
     *                ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so status queries show activity
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing, because
                // createLoadIntent always supplies 0.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

                if(filenameToLoad == null  || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeInMilliseconds);

                // Any of the three cancel signals wins over the result, even when AudioService
                // already received the loaded playlist inside loadPlaylist.
                if(cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenameToLoad, null);
                } else {
                    // Null covers STALE, NOT_FOUND, ERROR_LOADING, and an open that was cancelled
                    // or failed while the status stayed LOADING. EXTRA_STATUS tells these cases
                    // apart.
                    if(loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);

                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from whatever currentPlaylist holds when this intent is handled,
                // usually the last loaded one.
                final Playlist originalPlaylist = currentPlaylist;

                if(originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving whatever the flag says.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                if(expandedPlaylist != null  &&  saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel reaches the task that is already
        // running instead of waiting behind it.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, which leads to onDestroy. The cancel intent still
                // goes to super and is queued, but onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
