package com.torvelio.azc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The shared playback service. The screens bind it (action START), hand it their playlist and
 * start it with the play, pause, stop, previous and next actions. It plays with MediaPlayer and
 * reports by local broadcast (category DEFAULT): STATE_CHANGED, POSITION_CHANGED after a seek,
 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED when a track starts, and ERROR when a track can't
 * be played. While a track is loaded, a notification brings back the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.torvelio.azc.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.torvelio.azc.audio.action.PAUSE";
    static final String ACTION_STOP = "com.torvelio.azc.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.torvelio.azc.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.torvelio.azc.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.torvelio.azc.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.torvelio.azc.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.torvelio.azc.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.torvelio.azc.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.torvelio.azc.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torvelio.azc.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.torvelio.azc.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.torvelio.azc.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.torvelio.azc.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.torvelio.azc.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.torvelio.azc.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.torvelio.azc.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.torvelio.azc.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.torvelio.azc.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks; touched on the main thread only. */
    private static AudioService instance;

    /** The track PLAY starts at when it names no valid one, and the track an auto start plays. */
    public int startIndex;

    /** Set while a download-and-play request waits for its playlist; the screens turn it off. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    /** True while the current track plays from its file in the download cache. */
    private boolean playsCachedFile;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                keepPosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays the playlist's track at index (startIndex when index is not valid); PLAY on the loaded track resumes it. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
            if (!playlist.isValidIndex(index)) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    /** Opens item (an asset under the playlist's folder, or a URL) and prepares it; it starts once prepared. */
    private void playItem(AudioItem item) {
        releasePlayer();
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // The system may clear the cache directory; a file that is gone is streamed instead.
        playsCachedFile = item.isDownloadable() && cache != null && cache.isCached(item.uri)
                && new File(cache.getItemPath(item.uri)).exists();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (playsCachedFile) {
                FileInputStream in = new FileInputStream(cache.getItemPath(item.uri));
                player.setDataSource(in.getFD());
                in.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            playbackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            AudioCacheMap cache = cacheOfCurrentTrack();
            if (cache != null && cache.getItem(currentItem.uri).progress > 0) {
                mp.seekTo(cache.getItem(currentItem.uri).progress);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the playlist's repeat mode picks the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A cached track that ended starts from the beginning next time.
        keepPosition(0);
        playsCachedFile = false;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            playbackFailed();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
        }
    }

    /** Stops, then sends ERROR, so the screens show the message after they have reset for the stop. */
    private void playbackFailed() {
        String message = getString(R.string.error_unable_to_play, getTitle());
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            if (isPlaying() || isPaused()) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    /** The cache map while the current track plays from its cached file, else null. */
    private AudioCacheMap cacheOfCurrentTrack() {
        return playsCachedFile ? AudioCacheService.getMap("audio_cache.dat") : null;
    }

    /** Keeps a cached track's position as its resume position (the screens' rewind sets it to 0). */
    private void keepPosition(int position) {
        AudioCacheMap cache = cacheOfCurrentTrack();
        if (cache != null) {
            cache.setItemProgress(currentItem.uri, position);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Download and play for a playlist the service doesn't hold: the playlist's manager is asked to
     * load it (PLAYLIST_LOAD_INTENT), onPlaylistLoaded then plays the track. The manager's
     * NOT_LOADED or ERROR broadcast (under PLAYLIST_MANAGER_PREFIX) drops the request.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        startIndex = index;
        autoStart = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            unregisterManagerReceiver();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingPlaylist();
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlaylist();
            }
        }
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTitle = null;
        autoStart = false;
        unregisterManagerReceiver();
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** A manager has loaded playlist p (called from its worker thread). */
    public static void onPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && p != null) {
                    instance.playlistLoaded(p);
                }
            }
        });
    }

    /** A manager has expanded a playlist into p (called from its worker thread). */
    public static void onPlaylistExpanded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && p != null) {
                    instance.keepInStep(p);
                }
            }
        });
    }

    private void playlistLoaded(Playlist p) {
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            boolean start = autoStart;
            clearPendingPlaylist();
            if (start) {
                playlist = p;
                play(startIndex);
                return;
            }
        }
        keepInStep(p);
    }

    /**
     * A non-empty new copy of the playlist being played replaces it; the current track keeps its
     * place in the new copy.
     */
    private void keepInStep(Playlist p) {
        if (playlist == null || p == playlist || !playlist.isSamePlaylist(p) || p.size() == 0) {
            return;
        }
        if (currentItem != null) {
            int index = p.indexOf(currentItem);
            if (index == -1) {
                index = p.indexOf(currentItem.uri);
            }
            if (p.isValidIndex(index)) {
                p.setCurrentIndex(index);
            }
        }
        p.playbackState = state;
        playlist = p;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, else its uri; while a playlist loads for download and play, the title sent. */
    public String getTitle() {
        if (currentItem != null) {
            return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        return pendingTitle != null ? pendingTitle : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded from the network rather than from the app's assets or the download cache. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset() && !playsCachedFile;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 while no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
