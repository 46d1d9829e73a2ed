/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers such as isLoadingOrExpanding can report
 * progress from any context without a service instance. Results go out as local broadcasts. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and SAVE then
 * work on, so a load or setSharedPlaylist call must come first. CANCEL is caught in onStartCommand
 * on the main thread, where it flags the running job's storage or builder and stops the service.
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

public class Audio506151_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD
     * and EXPAND jobs replace it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Mirrors the value that setStatus persists; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send this field's name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel the running read or write.
     */
    private volatile Playlist.PlaylistStorage playlistIo;
    /**
     * Shared across threads like playlistIo; the main thread cancels the builder that the EXPAND
     * job is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio506151_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio506151_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.torvelio.azc.Audio506151.PlaylistManager.action.LOAD", null,
                context, Audio506151_PlaylistManager.class);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without
        // this extra gets one day instead (see onHandleIntent).
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the stored playlist only if it opens and is young enough; every other outcome
     * returns null with the reason left in status. Example: with the one-day default (86,400,000
     * ms) and a file saved two hours ago, age is 7,200,000, so the status is FRESH; a timestamp
     * later than now gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistStorage();
        if (playlistIo != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistIo.open(this, filename);
                // If open reports cancelled or failed without throwing, status stays at whatever
                // the caller set, so a LOAD job reports LOADING.
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long age = now - playlistIo.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if ( maxAgeMillis <= 0L || ((age >= 0L) && (age <= maxAgeMillis)) ) {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Checked before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, which stores the enum's name(), so valueOf maps
     * it back; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.torvelio.azc.Audio506151.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        // The action and broadcast names start with this string; the extra keys use a different
        // prefix.
        return "com.torvelio.azc.Audio506151.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistStorage(p);
        if (playlistIo != null) {
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is also persisted, so other components reading through readStatus see
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.torvelio.azc.Audio506151.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the job moves on to
                // its next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any job runs, since every broadcast goes through this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a read or a write under some other status is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())) {
            playlistIo.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvelio.azc.Audio506151.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation from CANCEL or from onDestroy takes precedence over any result, so
                // a playlist read before the cancel is neither stored nor broadcast.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = loadedPlaylist;
                            resultIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from STATUS, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.torvelio.azc.Audio506151.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that the whole job works on one playlist even if
                // sharedPlaylist is replaced meanwhile.
                Playlist p = sharedPlaylist;
                Playlist resultPlaylist = null;
                String playlistId = (p != null ? p.id : null);
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is missing, and it is passed as is
                // to getStringArray.
                int filesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean alsoSave = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Checked before the resource arrays are read, so a cancel that arrives first
                // skips the expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // The builder keeps the current playlist's id and name, so the expanded
                        // playlist keeps that id.
                        playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (playlistExpander != null) {
                            files = rsrc.getStringArray(filesResId);
                            titles = rsrc.getStringArray(titlesResId);
                            descriptions = rsrc.getStringArray(descriptionsResId);
                            trackTypes = rsrc.getStringArray(trackTypesResId);
                            // The modes and owner are carried over from the current playlist, so
                            // expanding keeps them.
                            playlistExpander.expandMode = p.expandMode;
                            playlistExpander.shuffleMode = p.shuffleMode;
                            playlistExpander.repeatMode = p.repeatMode;
                            playlistExpander.ownerClassName = p.ownerClassName;
                            resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while the builder runs discards its result, even one
                // already built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist; sharedPlaylist is swapped only
                    // afterwards.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The PLAYLIST_EXPANDED broadcast is sent only after this assignment, so a
                        // receiver calling getSharedPlaylist gets the expanded playlist.
                        sharedPlaylist = resultPlaylist;
                        resultIntent.putExtra("com.torvelio.azc.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                    if (alsoSave) {
                        // Runs in the same job, so its status and SAVED or ERROR broadcast follow
                        // the EXPANDED broadcast.
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.torvelio.azc.Audio506151.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever sharedPlaylist holds now; if it is null, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME");
                savePlaylist(sharedPlaylist, filename);
            } else if ("com.torvelio.azc.Audio506151.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a job that the
        // worker thread is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvelio.azc.Audio506151.PlaylistManager.action.CANCEL".equals(action)) {
                // Checked by the LOAD and EXPAND jobs besides the storage and builder flags set
                // next.
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any read, write or
                // expansion still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
