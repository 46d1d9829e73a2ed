/*
 * Shows a fixed list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and Audio506154_PlaylistManager
 * loads, expands and saves the list as a JSON file. The playlist field is the shared state: the
 * adapter draws it, the service plays it, and SyncCacheTask sets each row's cache state from it.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes each
 * of those steps; the connection callbacks then hand the list to the service and run any pending
 * auto-play. After that, broadcasts from the services and the playlist manager drive the screen
 * updates for playback, cache and loading changes. Row long-presses open a context menu for
 * ringtones, sharing, downloads and a track-info dialog whose data background tasks fetch.
 */
package com.torvelio.azc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport and mode buttons, for row taps and for row
 * long-presses, so these arrive in methods of this class rather than in separate listener objects.
 */
public class Audio506154 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts and
     * unregistered in onStop. LocalBroadcastManager delivers on the main thread, so the adapter
     * can be notified directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A newly loaded cache map is also checked against the files; every broadcast redraws the list.
            if ("com.torvelio.azc.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            // The adapter exists only after refreshList has run once, and a cache broadcast can
            // arrive while the playlist is still loading, so both checks are needed.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies playback broadcasts from AudioService onto the seek bar, time labels, title and
     * play/pause buttons. Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is unbound or holds a different playlist or
            // none, so playback started from another list does not change this screen's controls.
            if (!Audio506154.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torvelio.azc.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.torvelio.azc.extra.STATE");
                intent.getIntExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the exact name of a
                // PlaybackState constant, so the sender must put the constant's name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        // On Preparing the title comes from the service, the pause button is shown
                        // as if playing, and the position is reset to zero before any
                        // POSITION_CHANGED arrives.
                        if (Audio506154.this.audioService != null) {
                            Audio506154.this.setTrackTitle(Audio506154.this.audioService.getTitle());
                        }
                        Audio506154.this.updatePlayPauseButtons(true);
                        Audio506154.this.stopTitleBlink();
                        if (Audio506154.this.seekBar != null) {
                            Audio506154.this.seekBar.setProgress(0);
                        }
                        Audio506154.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio506154.this.resetSeekBar();
                        Audio506154.this.updatePlayPauseButtons(false);
                        Audio506154.this.stopTitleBlink();
                        // On Stopped a null title stays null and the no-track message is kept; any
                        // other title is blanked. Example: a statusText of "Song A" becomes "".
                        if (Audio506154.this.statusText != null
                                && !Audio506154.this.statusText.equals(Audio506154.this.getString(R.string.no_track))) {
                            Audio506154.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // On Playing, refreshPlaybackUi sets the seek bar's maximum to the
                        // duration, shows position and total time, and starts progressUpdater.
                        Audio506154.this.refreshPlaybackUi();
                        Audio506154.this.updatePlayPauseButtons(true);
                        Audio506154.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio506154.this.updatePlayPauseButtons(false);
                        // On Paused the current-time text starts blinking through blinkHelper; the
                        // Preparing, Stopped and Playing branches stop the blink and leave the
                        // text visible.
                        Audio506154.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate, which runs before onStart registers this
                // receiver, so it is set here; only the adapter may be missing before refreshList.
                RecyclerView.Adapter adapter = Audio506154.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same value becomes both the seek bar progress and the current-time text, so it
            // must be in the unit the service uses for getDuration, which refreshPlaybackUi sets
            // as the bar's maximum.
            if ("com.torvelio.azc.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio506154.this.seekBar != null) {
                    int position = intent.getIntExtra("com.torvelio.azc.extra.SEEK_POSITION", 0);
                    Audio506154.this.seekBar.setProgress(position);
                    Audio506154.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty or missing text becomes the no-track message. Non-empty text is blanked when
            // the service is stopped and a title other than the no-track message is showing,
            // matching the Stopped branch. Example: service Stopped, title "Song A", text "Song B"
            // gives "".
            if ("com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torvelio.azc.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio506154.this.audioService != null
                            && Audio506154.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio506154.this.statusText != null
                            && !Audio506154.this.statusText.equals(Audio506154.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio506154.this.getString(R.string.no_track);
                }
                Audio506154.this.setTrackTitle(text);
                return;
            }
            // Only an ERROR broadcast that carries a message changes the screen, by showing the
            // message as the title; TRACK_CHANGED leaves everything as it is.
            if (!"com.torvelio.azc.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvelio.azc.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.torvelio.azc.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio506154.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torvelio.azc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvelio.azc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the cached state of each playlist item with the files on disk and the current playback.
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by syncCache before execute. doInBackground reads the activity's playlist and
         * service fields through it, so a task run without it fails with NullPointerException.
         */
        Audio506154 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true when any cache flag or status was changed, which makes onPostExecute
            // redraw the list. Nothing is checked unless there is both a playlist and a bound
            // cache service.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // A cached flag survives only while isCachingEnabled is true and the file is on
                // disk; queued downloads are started only while isAutoDownloadEnabled is true.
                boolean cacheEnabled = ConnectivityUtils.isCachingEnabled();
                boolean hasNetwork = ConnectivityUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // With the audio service bound, each row is also compared with the service's
                    // current track so the playing row's state can be set; current is the empty
                    // item when the service is on another playlist.
                    boolean playingCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = playingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    // isCancelled ends the scan early when syncCache starts a newer task or onStop
                    // cancels this one.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(current);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A row flagged as cached whose file is gone, or with caching
                                // turned off, loses the flag. A row not flagged but in state
                                // DOWNLOADED gains the flag if its file exists, and otherwise
                                // drops back to NONE. Each of these updates marks the list as
                                // changed.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED row starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream. Otherwise a
                                // row left in PLAYING or STREAMING that is not the service's
                                // current track on this playlist is reset to STOPPED.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service's own state, even when its URI is not in the cache map. When
                            // the service is neither playing nor paused, the row is left as it is.
                            if (playingCurrent && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag is reconciled: no download is
                    // started and no playing state is touched. The continue statements skip rows
                    // that need no change, so changed is set only after an actual update.
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread after doInBackground; the list is redrawn only when some
            // row's cache state was changed.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives results from Audio506154_PlaylistManager: a loaded or expanded list replaces the
     * playlist field, is handed to the audio service, and the list and mode indicators are
     * redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true unless the service is unbound or already holds a different playlist; a
            // service with no playlist counts as the same. It is computed against the old list,
            // before that list is replaced below.
            boolean servicePlaylistIsSameAsLoaded = true;
            if ("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio506154.this.audioService == null
                        || Audio506154.this.audioService.getPlaylist() != null
                        && !Audio506154.this.audioService.getPlaylist().isSamePlaylist(Audio506154.this.playlist)) {
                    servicePlaylistIsSameAsLoaded = false;
                }
                // The modes last stored by setShuffleMode and setRepeatMode are copied onto the
                // new list, so a loaded list takes the user's current choice.
                Playlist.RepeatMode repeatMode = Audio506154.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio506154.this.resolveShuffleMode();
                // The manager passes its result through the static current-playlist holder rather
                // than through the broadcast; null leaves the screen unchanged.
                Playlist loadedPlaylist = Audio506154_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio506154.this.playlist = loadedPlaylist;
                    Audio506154.this.playlist.repeatMode = repeatMode;
                    Audio506154.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current index over to the new
                    // list, so it runs before refreshList draws it; savePlaylist then writes the
                    // list with the new modes back to the JSON file.
                    Audio506154.this.syncServicePlaylist(Audio506154.this.playlist);
                    Audio506154.this.refreshList();
                    Audio506154.this.updateModeIndicators();
                    Audio506154.this.savePlaylist();
                    // Reached only with a bound service, since an unbound one set the flag to
                    // false above; it repeats the hand-over already done in syncServicePlaylist.
                    if (servicePlaylistIsSameAsLoaded) {
                        // Every setPlaylist call in this class is followed by startIndex = 0. Keep
                        // the two together.
                        Audio506154.this.audioService.setPlaylist(Audio506154.this.playlist);
                        Audio506154.this.audioService.startIndex = 0;
                    }
                    // A service paused on this list gets the blinking time text back, as in
                    // onServiceConnected.
                    Audio506154.this.refreshPlaybackUi();
                    if (Audio506154.this.audioService != null && Audio506154.this.isPlayingCurrentPlaylist()
                            && Audio506154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio506154.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading gives no list, it is rebuilt from the resource arrays by expansion,
                // which also starts the refresh spinner.
                Audio506154.this.expandPlaylist();
                return;
            }
            // Same hand-over as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
            // already passes SAVE_AFTER_EXPANDING to the manager, and without refreshPlaybackUi.
            // The spinner stops here even when no list came back.
            if ("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio506154.this.audioService == null
                        || Audio506154.this.audioService.getPlaylist() != null
                        && !Audio506154.this.audioService.getPlaylist().isSamePlaylist(Audio506154.this.playlist)) {
                    servicePlaylistIsSameAsLoaded = false;
                }
                Playlist.RepeatMode repeatMode = Audio506154.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio506154.this.resolveShuffleMode();
                Playlist expandedPlaylist = Audio506154_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio506154.this.playlist = expandedPlaylist;
                    Audio506154.this.playlist.repeatMode = repeatMode;
                    Audio506154.this.playlist.shuffleMode = shuffleMode;
                    Audio506154.this.syncServicePlaylist(Audio506154.this.playlist);
                    Audio506154.this.refreshList();
                    Audio506154.this.updateModeIndicators();
                    if (servicePlaylistIsSameAsLoaded) {
                        Audio506154.this.audioService.setPlaylist(Audio506154.this.playlist);
                        Audio506154.this.audioService.startIndex = 0;
                    }
                }
                Audio506154.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. An ERROR carrying ERROR_EXPANDING stops the spinner;
            // other statuses are ignored, and PlaylistStatus.valueOf throws on a name that is no
            // constant.
            if (!"com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torvelio.azc.Audio506154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.torvelio.azc.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio506154.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean sFirstRun;
    /**
     * One checker is shared by every instance, created in the static block; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Flips on each blink tick, and decides which visibility the time text gets on the next one.
     */
    private boolean blinkOn;
    private BlinkHandler blinkHelper;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's result in onStart and by the connection callbacks; onStop unbinds the
     * cache service only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheInterface pendingCacheRequest;
    private AudioService audioService;
    /**
     * Set before each bindService call and cleared only in onStop, not in onServiceConnected, so
     * onStop unbinds even when the connection never completed.
     */
    private boolean bindingInProgress;
    private ServiceConnection audioConnection;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and clears it.
     */
    private SyncCacheTask cacheTask;
    /**
     * -1 until onCreate resolves it; it supplies the app name used in share texts.
     */
    int appLabelId;
    /**
     * The text last given to setTrackTitle. Several handlers compare it with the no-track string
     * to decide whether a new title may replace it, and it survives recreation through the saved
     * state.
     */
    private String statusText;
    private PlayerType playerType;
    private Toast toast;
    private boolean serviceBound;
    /**
     * Both start with the same constructor value and are replaced by applyThemeColors at the end
     * of onCreate and again when the toolbar swatch is ready. activeColor tints controls and modes
     * that are on; inactiveColor tints modes that are off.
     */
    private int activeColor;
    private int inactiveColor;
    private int swatchColor;
    /**
     * These switches start as true in the constructor and gate the context-menu entries and the
     * share action.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed; the spinner methods then only record startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it is true, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.hasLocalFiles for the track arrays; when true the list is loaded from and
     * saved to the JSON file instead of being built straight from resources.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    /**
     * True while the track-info dialog (id 2) is open; it is saved with the instance state and
     * makes onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3); saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Scroll offset of the info dialog, read from its scroll view on save and applied after the
     * description is filled.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's texts, filled by setTrackInfo or by the asset-error path in
     * onPrepareDialog, read by onPrepareDialog for dialog 2, and kept across recreation through
     * the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Compared with a track URI in isNewFailedUrl. It is saved and restored under the key
     * "LastBad7Html", and both uses must keep that exact spelling.
     */
    volatile String lastFailedUrl;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity;
     * showTrackInfo and onPrepareDialog use it for dialog changes.
     */
    private final Handler handler;
    /**
     * Reposts itself every 1000 ms while the service reports isPlaying, keeping the seek bar and
     * time text current between broadcasts.
     */
    private Runnable progressUpdater;
    /**
     * The list this screen shows; the playlist manager's broadcasts may replace it, and
     * onServiceConnected may swap in the service's own instance of the same list.
     */
    private Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 meaning none; refreshList or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation;
    /**
     * The ringtone request waiting on a permission dialog or the write-settings screen: a menu
     * group from 1 to 3 and a row index, both -1 when nothing is waiting.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionItem;

    /**
     * Sets defaults and builds the connection callbacks and runnables; no view exists yet, so
     * everything that needs views waits for onCreate.
     */
    public Audio506154() {
        this.appLabelId = -1;
        this.blinkOn = false;
        this.autoPlayTrack = -1;
        this.lastRotation = -1;
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
        this.handler = new Handler();
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors are replaced by applyThemeColors(-1) at the end of onCreate.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast expects the service's binder to be a ServiceBinder; any other binder
                // type throws ClassCastException here.
                Audio506154.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio506154.this.serviceBound = true;
                Audio506154.this.refreshPlaybackUi();
                if (Audio506154.this.audioService != null && Audio506154.this.isPlayingCurrentPlaylist()
                        && Audio506154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio506154.this.startTitleBlink();
                }
                // Three cases: a service with no list, or an empty one, takes this one without
                // auto-starting; a service on the same list lends its instance, so activity,
                // adapter and service share one object and its current index; a service on another
                // list is left alone.
                if (!(Audio506154.this.playlist == null || Audio506154.this.audioService == null)) {
                    Playlist servicePlaylist = Audio506154.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio506154.this.audioService.setPlaylist(Audio506154.this.playlist);
                        Audio506154.this.audioService.startIndex = 0;
                        Audio506154.this.audioService.setAutoStart(false);
                    } else if (Audio506154.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio506154.this.playlist = servicePlaylist;
                        Audio506154.this.audioService.startIndex = 0;
                        Audio506154.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio506154.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending auto-play from the launch intent wins over play-first. Both are
                    // cleared so a later rebind does not start playback again. As in refreshList,
                    // either plays only when the service is stopped, or paused on another playlist.
                    boolean idle = Audio506154.this.audioService.isStopped() || (Audio506154.this.audioService.isPaused()
                            && !Audio506154.this.playlist.isSamePlaylist(Audio506154.this.audioService.getPlaylist()));
                    if (Audio506154.this.autoPlayTrack >= 0) {
                        if (idle) {
                            Audio506154.this.playTrack(Audio506154.this.autoPlayTrack);
                        }
                        Audio506154.this.autoPlayTrack = -1;
                        Audio506154.this.playFirstPending = false;
                    } else if (Audio506154.this.playFirstPending) {
                        if (idle) {
                            Audio506154.this.playTrack(0);
                        }
                        Audio506154.this.playFirstPending = false;
                    }
                }
                Audio506154.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio506154.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // syncCache runs last, after the service is stored and its cache file switched and
                // merged, since SyncCacheTask skips all work while audioCacheService is null.
                Audio506154.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio506154.this.cacheBound = true;
                Audio506154.this.audioCacheService.switchFile("audio_cache.dat");
                Audio506154.this.audioCacheService.mergeAndDelete("Audio506154_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio506154.this.cacheBound = false;
                Audio506154.this.pendingCacheRequest = null;
            }
        };
        // Each tick shows or hides the current-time text and flips blinkOn, so the text
        // alternates; nothing flips while the view has not been found.
        this.blinkHelper = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (Audio506154.this.currentTimeView != null) {
                    if (Audio506154.this.blinkOn) {
                        Audio506154.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio506154.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio506154.this.blinkOn = !Audio506154.this.blinkOn;
                }
            }
        });
        // A position of -1 means the service reports none and is shown as 0:00. The runnable
        // reposts itself only while isPlaying is true, so the loop ends on pause or stop and
        // refreshPlaybackUi starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio506154.this.audioService != null && Audio506154.this.seekBar != null) {
                    int position = Audio506154.this.audioService.getPosition();
                    if (position != -1) {
                        Audio506154.this.seekBar.setProgress(position);
                        Audio506154.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio506154.this.seekBar.setProgress(position);
                        Audio506154.this.setCurrentTime("0:00");
                    }
                    if (Audio506154.this.audioService.isPlaying()) {
                        Audio506154.this.seekBar.postDelayed(Audio506154.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    static {
        sFirstRun = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * setRingtone requires this before it starts SetRingtoneService, and shows a toast otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the text even when the view is missing, and finds the view lazily because onStop and
     * playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Pause is shown only for a true argument while this list is the one playing; afterwards
     * exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying) {
            showPause = isPlayingCurrentPlaylist();
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The list is placed in the manager's static holder before the service starts, so it is there
     * when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torvelio.azc.Audio506154.PlaylistManager.action.SAVE", null, this, Audio506154_PlaylistManager.class);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", "Audio506154_playlist.json");
        Audio506154_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAgeMilliseconds goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 or 86400000
     * ms (24 hours), onRestart 86400000.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.torvelio.azc.Audio506154.PlaylistManager.action.LOAD", null, this, Audio506154_PlaylistManager.class);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", "Audio506154_playlist.json");
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Puts a list built from only the id, the automatic expand mode and the stored modes into the
     * static holder, and passes the resource array ids for track files, titles, descriptions and
     * types so the manager can fill it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torvelio.azc.Audio506154.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio506154_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio506154/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio506154_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio506154_track_files);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio506154_track_titles);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio506154_track_descriptions);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio506154_track_types);
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", "Audio506154_playlist.json");
        intent.putExtra("com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * With the refresh item present its progress view replaces the icon at once; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshSpinner() {
        boolean startWhenMenuReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startWhenMenuReady = false;
        }
        this.startProgressWhenReady = startWhenMenuReady;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * True only when the service is bound and its list is the same playlist as this one, as
     * isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Leaves the time text visible, so a blink stopped mid-cycle does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * False for a null or empty name or without the cache service; otherwise checks that the file
     * at the service's cache path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /** Runs SyncCacheTask, which brings the rows' cache states in line and redraws the list. */
    private void syncCache() {
        // An AsyncTask can run only once, so each sync builds a new task; cancel(true) also
        // interrupts the previous task's thread.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new SyncCacheTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this very object, only the playback state is
                // copied. A service on a different playlist returns early and is not given the new
                // list at all.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // A valid service index that still points at the service's current item is
                    // reused as is. Otherwise the new list is searched for the current item, then
                    // for its URI: with the service's index at -1 and the current track at
                    // position 5 of the new list, the new list's index becomes 5. A miss gives -1,
                    // which isValidIndex rejects, so the new list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = playlist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The list records the service's state here; saveListPosition later stores it
                // under playerState.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its list, restores the scroll
     * position, then starts any pending auto-play once the service is bound; without a bound
     * service onServiceConnected does that instead.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio506154));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The request is cleared even when playback does not start, so a later refresh
                // does not retry it.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Reads the row index that saveListPosition stored in onPause, 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio506154_activity_title);
    }

    /**
     * Returns "audio_event": the lower-cased activity type plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shuffle and repeat modes live in this named preference file; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvelio.azc.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name that is not a constant makes valueOf throw.
     * null is returned only without a preference object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored or default mode wins whenever preferences exist; the list's mode, then the
     * service's, then SEQUENTIAL are used only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order for repeat: stored mode, else the list's, else the service's, else OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Selects the row in the list first, then starts it only when the adapter has an item there
     * and the service is bound; otherwise the selection moves but nothing plays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The service gets the list before the PLAY intent, which carries only the track
            // index.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When the connection was lost, the play intent is also used to bind;
            // onServiceConnected then runs refreshPlaybackUi, so it is skipped here.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Has two outcomes: unless the service is playing this list, each control is reset to its idle
     * look and the title set to the no-track text; otherwise the seek bar, times and title are
     * read from the service and the progress loop starts.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the shown one only when none is known or it is the
                // no-track text, so a message such as an error text stays until a state change
                // replaces it.
                if (this.trackTitleView == null || this.statusText == null) {
                    setTrackTitle(this.audioService.getTitle());
                } else if (this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormat.format(position));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is the one playing; the time label
            // follows the thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio506154.this.audioService != null) {
                        if (Audio506154.this.isPlayingCurrentPlaylist()) {
                            Audio506154.this.audioService.seekTo(progress);
                        }
                        Audio506154.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shuffles the activity's list when switching to SHUFFLE. The service's list is shuffled only
     * when there is no local list or its order differs from the local
     * one. The mode is stored under "PLAYLIST_MODE" with commit(), which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service, the list and the indicator, then stores it with commit, so
     * resolveRepeatMode reads it back at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is showing and takes the active color; SEQUENTIAL and any other
     * mode show the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color; any other mode is drawn as off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatColor = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes a RingtoneManager type: ringtone, notification or alarm. Anything else throws, so
     * callers must convert the alarm menu group to the alarm type first.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * menuGroup here is the menu group (1, 2, 3), not the RingtoneManager type. The group and
     * item are stored first so the permission callbacks can finish the request, and the group is
     * also the request code that onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int menuGroup, int itemIndex) {
        this.pendingPermissionGroup = menuGroup;
        this.pendingPermissionItem = itemIndex;
        // With the storage permission granted the ringtone is set at once below; otherwise a
        // rationale dialog or a direct request follows and onRequestPermissionsResult finishes the
        // job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        // The positive button requests the permission. The negative button, and any
                        // other button, drops the pending request.
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio506154.this.pendingPermissionGroup = -1;
                                Audio506154.this.pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio506154.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio506154.this.pendingPermissionGroup);
                                return;
                            default:
                                Audio506154.this.pendingPermissionGroup = -1;
                                Audio506154.this.pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio506154.this.pendingPermissionGroup = -1;
                        Audio506154.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The menu group is the request code, so group 3 comes back as 3 and is mapped to the
            // alarm type there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            return;
        }
        // Maps menu group to RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm;
        // any other group does nothing. The pending request is cleared afterwards.
        switch (menuGroup) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks first through a dialog; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult picks up the stored group and item.
     */
    private void requestWriteSettingsAndSet(int menuGroup, int itemIndex) {
        this.pendingPermissionGroup = menuGroup;
        this.pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio506154.this.pendingPermissionGroup = -1;
                        Audio506154.this.pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.torvelio.azc"));
                        Audio506154.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio506154.this.pendingPermissionGroup = -1;
                        Audio506154.this.pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio506154.this.pendingPermissionGroup = -1;
                Audio506154.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by button id; back or a touch outside
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; before that there is no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, an item, not a live stream, and
     * for the ringtone type a telephony device; each failure shows a long toast. Only then is
     * SetRingtoneService started with the item, folder and type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist p = this.playlist;
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(itemIndex)) {
                    item = p.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSetRingtoneLabel receives the RingtoneManager type here, not the menu
                        // group.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torvelio.azc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torvelio.azc.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    intent.putExtra("com.torvelio.azc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewFailedUrl(String url) {
        // False for null and for the URI already stored in lastFailedUrl.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Metadata counts only when it is neither null nor the instance returned by
     * StreamMetadata.empty(). The title gains the stream's song after a blank line: item "Radio"
     * and song "Song" give "Radio", two line separators, "Song". The statistics text starts with
     * online when status is non-zero, otherwise offline. Artist, album and year are always
     * cleared.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /** Drops the finished or abandoned lookup, so a save does not store its item as still pending. */
    void clearTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /** The info dialog opens at the top. */
    void resetTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the task references at once, then posts the dialog work so it runs on the handler's
     * thread whatever thread calls this: removeDialog(3) discards the progress dialog and its
     * saved instance so the next fetch builds and prepares a fresh one, then the info is stored,
     * the scroll reset and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio506154.this.removeDialog(3);
                    Audio506154.this.setTrackInfo(item, metadata);
                    Audio506154.this.trackInfoScrollY = 0;
                    Audio506154.this.showingTrackInfo = true;
                    Audio506154.this.showDialog(2);
                    Audio506154.this.isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * -1 derives the active color from the toolbar theme's tint, keeping the old value when the
     * theme attribute is missing. The inactive color is the theme's alternate tint for it, or
     * equals the active color without a toolbar theme. The mode indicators are painted inactive
     * here, so a later call shows a set mode as off until updateModeIndicators runs again.
     */
    private void applyThemeColors(int activeColor) {
        int toolbarTheme;
        if (activeColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTintColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getAltTintColor(ThemeUtils.themedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * The layout set here must contain the controls stub, the recycler and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 means no swatch; the controls' background is then left as it is, while the tint is
        // still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio506154_activity_title);
        // The controls are inflated into the stub before the button lookups below, which would
        // otherwise find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // There is no null check: the layout must contain the recycler, and refreshList and the
        // receivers rely on it being set here.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean resumingTrackInfoFetch = false;
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabel.resolveId(this);
        }
        // Restores the track-info texts, the title and the menu flags; a restored pendingItem
        // marks a fetch that was under way.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                resumingTrackInfoFetch = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; the request is carried out by refreshList or
            // onServiceConnected.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While the manager is busy the list comes from its broadcast, so none is built here; the
        // refresh action is decided anew only on a first launch.
        if (Audio506154_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasLocalFiles(this, R.array.Audio506154_track_types, R.array.Audio506154_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio506154_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // A list with local files is loaded from the saved JSON; otherwise it is built
            // straight from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.hasLocalFiles(this, R.array.Audio506154_track_types, R.array.Audio506154_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A max age of 0 is passed when the info dialog is open or its fetch was pending,
                // and 86400000 ms (24 hours) otherwise.
                if (this.showingTrackInfo || resumingTrackInfoFetch) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio506154/playlist_3";
                Playlist.PlaylistBuilder fromResources = builder.fromResources(this, R.array.Audio506154_track_files, R.array.Audio506154_track_titles, R.array.Audio506154_track_descriptions, R.array.Audio506154_track_types);
                fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = resolveShuffleMode();
                fromResources.repeatMode = resolveRepeatMode();
                fromResources.ownerClassName = getClass().getName();
                this.playlist = fromResources.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colors come from the toolbar theme here; onToolbarSwatchReady may repaint them later.
        applyThemeColors(-1);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * showing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * pendingItem is written only when set, so onCreate reads null otherwise; the scroll offset is
     * read from the info dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only an expandable list is refreshed: status EXPANDED expands again, SAVED reloads with a
     * 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.restart();
            PlaylistStatus status = Audio506154_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, before the activity can be stopped or killed.
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: the list is saved unless the manager is already saving or expanding, the
     * sync is cancelled, both services are unbound, each receiver is unregistered, and cached
     * views are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio506154_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindingInProgress counts as bound, since a binding made by bindService must be released
        // with unbindService even before it connects.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The first fully visible row is stored together with the list's state and current index;
     * commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // When no row is fully visible, 0 is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode: any shuffle mode but SEQUENTIAL checks
     * "on", and any repeat mode but ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A negative position is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Nothing is added for a position outside the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its switch; notification and alarm
            // need only theirs.
            if (this.showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and player entries (11 to 19), each shown where its handler acts.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && this.audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the row the service is on in this list; rewind also
            // appears when a cache service can reset stored progress.
            boolean current = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && (current || this.audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 is not a row position, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // Write-settings permission is checked first, then storage permission inside
            // setRingtoneWithPermission.
            case 1:
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            String text = listeningText.length() == 0
                                    ? getString(R.string.listening_to, AppLabel.getText(this, this.appLabelId))
                                    : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play builds a PLAY PendingIntent for the audio service, handed to the
            // cache service with autoplay, plus a second PendingIntent that reloads the saved
            // list. Fresh request codes give each PendingIntent its own identity, so extras from
            // an earlier request are not reused. Without a bound cache service the same request
            // goes out as a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodeGenerator.next();
                        Playlist p = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.torvelio.azc.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", position);
                        intent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.torvelio.azc.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.torvelio.azc.extra.PLAYLIST_MANAGER_PREFIX", Audio506154_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.torvelio.azc.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio506154_PlaylistManager.createLoadIntent(this, "Audio506154_playlist.json");
                        intent.putExtra("com.torvelio.azc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torvelio.azc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torvelio.azc.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: through the bound service when present, else by intent with AUTOPLAY
            // false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.torvelio.azc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torvelio.azc.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        this.audioCacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only for the row the service is playing in this list; other rows
            // are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: the current row seeks to 0 and, with a cache service, its stored progress is
            // reset; another row can only have its stored progress reset. The list is redrawn when
            // either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean backToBeginning = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUriAt(position), 0);
                        }
                        backToBeginning = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUriAt(position), 0);
                        backToBeginning = true;
                    }
                    if (backToBeginning) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service, or by DELETE intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.torvelio.azc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the list to the service and starts at the list's current index, 0 without
            // a list; without a bound service the button does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int startTrackIndex = 0;
                if (this.playlist != null) {
                    startTrackIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", startTrackIndex);
                intent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list; otherwise only the
            // list's selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is true; a spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries are handled only with a list; otherwise they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's current track: its title in the listening-to
            // format, then its URI after a space when shareable. Otherwise the list's current item
            // is described, and with neither the app name is shared.
            case R.id.share:
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(this.playlist.getCurrentItem());
                }
                String text = listeningText.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getText(this, this.appLabelId))
                        : listeningText;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI after a space
     * when shareable, and wraps the result in the listening-to format. Example: title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)". Without a title only the URI is
     * used.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        details = new StringBuilder().append(details).append(year).toString();
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stops a second bind during the gap before onServiceConnected sets
        // serviceBound.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The service is bound with its START action and player type 0; onServiceConnected
            // then hands over the list.
            Intent intent = new Intent("com.torvelio.azc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is tried again on the next
        // start.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so no receiver is registered twice.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.torvelio.azc.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.torvelio.azc.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torvelio.azc.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torvelio.azc.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torvelio.azc.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.torvelio.azc.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torvelio.azc.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.torvelio.azc.Audio506154.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // When the service is not bound yet this shows the idle controls; onServiceConnected
        // refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsAndSet. With the permission now
        // granted the stored request continues, possibly into a storage permission request;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    setRingtoneWithPermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group from setRingtoneWithPermission, mapped to its
        // RingtoneManager type as there.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so it counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including request codes that this
        // class did not issue.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info; its view is kept for onPrepareDialog and for saving
            // the scroll offset. OK and cancel both clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio506154.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio506154.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and
            // removes the dialog, so the next showDialog(3) builds and prepares it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio506154.this.trackInfoTask != null) {
                            Audio506154.this.trackInfoTask.cancel(true);
                            Audio506154.this.trackInfoTask = null;
                            Audio506154.this.pendingItem = null;
                            Audio506154.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View heading;
        View divider;
        TextView textView;
        // Each section is hidden when its text is null or empty and shown with the text otherwise;
        // a missing title shows the no-title text instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(title);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    // The description is filled last; when it is empty the method returns here and
                    // the saved scroll offset is not applied.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new texts are laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio506154.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts each time dialog 3 is prepared: live streams ask for stream
            // metadata, assets read tags from the bundled file, and anything else reads tags from
            // its URI. Each task's listener receives the item.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream whose URI equals lastFailedUrl skips the fetch and shows the dialog
                // with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask.Listener metadataHandler = new Audio506154_StreamMetadataListener(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataHandler);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackTagListener tagListener = new Audio506154_TrackTagListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist.folder;
                        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio506154.this.removeDialog(3);
                                    Audio506154.this.trackInfoTitle = item.title;
                                    Audio506154.this.trackInfoAlbum = "";
                                    Audio506154.this.trackInfoArtist = "";
                                    Audio506154.this.trackInfoYear = "";
                                    Audio506154.this.trackInfoShoutcast = "";
                                    Audio506154.this.trackInfoDescription = item.description;
                                    Audio506154.this.trackInfoScrollY = 0;
                                    Audio506154.this.showingTrackInfo = true;
                                    Audio506154.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed; posting lets the current
            // showDialog call finish first.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio506154.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the item and service references before the base class
        // tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
}
