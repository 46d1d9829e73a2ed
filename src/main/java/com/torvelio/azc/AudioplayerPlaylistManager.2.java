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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can take effect while another request is
 * still running. Progress is kept in SharedPreferences so the static getters can read it without a
 * service instance.
 */
public class AudioplayerPlaylistManager extends IntentService {
    private static final String SHARED_PREFS_NAME = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager";
    private static final String LOAD_ACTION = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.sampledev.azc.PlaylistManager.extra.FILENAME";
    private static final String LOADED_BROADCAST = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.azc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sampledev.azc.PlaylistManager.extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    private static final String ERROR_BROADCAST = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.broadcast.ERROR";
    private static final String EXPAND_ACTION = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.azc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.azc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXPANDED_BROADCAST = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVE_ACTION = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.action.SAVE";
    private static final String SAVED_BROADCAST = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String CANCEL_ACTION = "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.action.CANCEL";
    /**
     * Static and shared by every instance. It is replaced only after a load or expand succeeds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1615706715_f2df1e4afd_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent("com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.action.LOAD",
                null, ctxt, AudioplayerPlaylistManager.class);
        intent.putExtra("com.sampledev.azc.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would default to 24 hours.
        intent.putExtra("com.sampledev.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. A stored string must be a
     * PlaylistStatus name, because valueOf throws for any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        return prefs == null || !prefs.contains(STATUS_KEY) ?
                PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses commit rather than apply, so the value is on disk before any broadcast that follows.
     * Receivers that call getStatus then see the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field used in broadcasts and the stored value used by getStatus in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * Reports whatever status is current, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. For the
     * last two cases the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return null;
        }
        try {
            // The time is taken before opening, so the time spent opening does not count toward
            // the age.
            long now = System.currentTimeMillis();
            storage.open(this, filename);
            if (!storage.isCancelled() && !storage.hasFailed()) {
                // Example: saved 25 h ago with maxAge 86,400,000 gives diff 90,000,000, so the
                // playlist is STALE.
                long diff = now - storage.savedAt;
                // With a positive maximum age, a playlist saved too long ago (or in the future) is stale
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Runs before onHandleIntent makes p the current playlist.
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. The error
     * broadcast is sent only on failure, because success returns early.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(p);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage that is writing is not cancelled while SAVING, so destroying the service does
        // not cut a write short.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isRunning() || storage.isWaiting())) {
            storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isWaiting())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && LOAD_ACTION.equals(intent.getAction())) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.sampledev.azc.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.sampledev.azc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // Cancellation requested from onStartCommand during the load wins over any result the
            // load produced.
            if (cancelled || (storage != null && storage.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p != null) {
                if (p != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(LOADED_BROADCAST);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    loaded.putExtra("com.sampledev.azc.PlaylistManager.extra.FILENAME",
                            filename);
                    loaded.putExtra("com.sampledev.azc.PlaylistManager.extra.PLAYLIST_ID",
                            p.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                Intent notLoaded = new Intent();
                notLoaded.setAction(NOT_LOADED_BROADCAST);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra("com.sampledev.azc.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if (intent != null && EXPAND_ACTION.equals(intent.getAction())) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the shared playlist. A null playlist fails with
            // ERROR_EXPANDING and no playlist id.
            Playlist expanding = currentPlaylist;
            Playlist p = null;
            if (expanding != null) {
                String oldPlaylistId = expanding.id;
                // Resource ids default to 0, so all four extras must be supplied for
                // getStringArray to find the arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check too; savePlaylist then reports ERROR_SAVING.
                boolean justSave = !"".equals(saveAs)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expanding.id);
                    p = null;
                } else if (expanding != null) {
                    Resources res = getResources();
                    if (res != null) {
                        builder = new Playlist.PlaylistBuilder(expanding.id, expanding.name);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(typesResId);
                            // The expanded playlist keeps the properties of the current one
                            builder.metadata = expanding.metadata;
                            builder.settings = expanding.settings;
                            builder.extras = expanding.extras;
                            builder.attributes = expanding.attributes;
                            p = builder
                                    .addTracks(files,
                                            titles,
                                            descs,
                                            types)
                                    .build();
                        }
                    }
                }
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the playlist from before the expansion, since currentPlaylist is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(expanding);
                    if (p != null) {
                        Intent built = new Intent();
                        built.setAction(EXPANDED_BROADCAST);
                        built.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        built.putExtra("com.sampledev.azc.PlaylistManager.extra.PLAYLIST_ID",
                                p.id);
                        broadcastManager.sendBroadcast(built);
                    }
                    // The save runs after the expanded broadcast and reports through the saved or
                    // error broadcast.
                    if (justSave) {
                        savePlaylist(p, saveAs);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (intent != null && SAVE_ACTION.equals(intent.getAction())) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.sampledev.azc.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if (intent != null) {
            // Cancel requests are handled in onStartCommand
            CANCEL_ACTION.equals(intent.getAction());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Stays set for the rest of this instance's life, so every later LOAD or EXPAND it
            // handles reports a cancellation.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, so it reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The common start of every action and broadcast name above.
     */
    public static String getActionPrefix() {
        return "com.sampledev.azc.Audioplayer_1615706715_f2df1e4afd.PlaylistManager.";
    }
}
