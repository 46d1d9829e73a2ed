/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, per-row context menus and a track-info dialog. In onStart the activity
 * binds to AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of it. The playlist is either built at once from resource arrays or, when those
 * arrays name local files, loaded or expanded by Audio506160_PlaylistManager, which answers with
 * broadcasts. The playlist, audioService and audioCacheService fields are shared by the receivers,
 * the service connections and the background CacheSyncTask.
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
 * Acts as the click listener for the transport buttons and as the row-click and row context-menu
 * listener that PlaylistAdapter calls back. Most state changes come back as broadcasts rather than
 * as return values.
 */
public class Audio506160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean                         initialized                      = true;

  /**
   * A static checker shared by every instance of this activity; isParentReachable asks it whether
   * the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentNavigator                  = new AndromoActivity.ParentChecker();

  // Indicates the color scheme to use for this activity's subtree
  int                                            colorScheme                      = -1;

  /**
   * Set to true when a non-configuration instance is retained across a configuration change, and
   * reset to false in onPause.
   */
  private boolean                                retainingConfig;
  /**
   * True when Playlist.hasLocalFiles reports local files in the track resource arrays. In that
   * case the list is loaded or expanded through the playlist manager and saved again in onStop,
   * and onRestart resyncs it. The value is carried through saved instance state.
   */
  private boolean                                playlistExpandable;
  /**
   * When true and no autoplay index is waiting, refreshList and onServiceConnected play track 0,
   * but only if the service is idle. Each of them clears it after use.
   */
  private boolean                                refreshPending;
  /**
   * Row to start playing, read from the "AutoPlayTrack" extra of the launching intent. -1 means
   * none. It is used once, by refreshList or onServiceConnected, whichever first finds both a
   * playlist and a service, and is then reset to -1.
   */
  private int                                    autoPlayIndex                    = -1;
  private int                                    displayRotation                  = -1;
  /**
   * Root view of the track-info dialog. It is inflated in onCreateDialog, filled in
   * onPrepareDialog, and read in onSaveInstanceState for the scroll position.
   */
  private View                                   trackInfoView;

  /**
   * The list this screen shows. Playlist-manager broadcasts may replace it, and onServiceConnected
   * may replace it with the service's own instance so that both sides share one current index.
   */
  private Playlist                               playlist;
  /**
   * Set when the audio service connects and cleared in onDestroy. Nearly every control path checks
   * it for null, because until the bind completes the UI has no service to talk to.
   */
  private AudioService                           audioService;
  private AudioCacheService                      audioCacheService;
  /**
   * The newest cache reconciliation pass. syncCache cancels the previous one before it starts
   * another, and onStop cancels it.
   */
  private CacheSyncTask                          cacheSyncTask;

  private AudioCacheInterface                    cacheObserver;
  private AudioServiceReceiver                   audioServiceReceiver;
  private PlaylistManagerReceiver                playlistManagerReceiver;
  private SetRingtoneReceiver                    ringtoneReceiver;
  private AudioCacheServiceReceiver              cacheReceiver;

  /**
   * audioServiceBound and audioServiceBindRequested together keep onStart from binding twice while
   * a bind is in flight. onStop unbinds when either of them is set.
   */
  private boolean                                audioServiceBound                = false;
  private boolean                                audioServiceBindRequested        = false;
  /**
   * Set from the return value of bindService in onStart, and set again on connection, so onStop
   * can unbind even before the connection arrives.
   */
  private boolean                                cacheServiceBound;
  /**
   * Whether the options menu keeps its refresh action. It is true for expandable playlists and is
   * carried through saved instance state.
   */
  private boolean                                refreshNeeded;

  // Determines the reason for the request for WRITE_EXTERNAL_STORAGE permission
  private int                                    pendingPermissionType            = -1;
  /**
   * Row index paired with pendingPermissionType while a ringtone, notification or alarm request
   * waits for permission dialogs. Both are -1 when no request is outstanding.
   */
  private int                                    pendingPermissionTrack           = -1;

  private LocalBroadcastManager                  broadcastManager;

  /**
   * Records that the refresh animation was asked for before the refresh menu item existed.
   * onCreateOptionsMenu starts it once the item has been found.
   */
  private boolean                                progressPending;

  /**
   * Extra key under which a download request to the cache service carries the PendingIntent that
   * plays the track once the download ends.
   */
  static final String                            AUTOPLAY_INTENT                  = "com.torvelio.azc.extra.AUTOPLAY_INTENT";

  /**
   * 1440 minutes × 60 seconds × 1000 ms = 86,400,000 ms, which is one day. It is passed as the
   * maximum age of the saved playlist file to load.
   */
  private static final long                      LOAD_RECENCY_MILLISECS           = 1440 * 60 * 1000;
  /**
   * Request code of the system write-settings screen. onActivityResult matches it to resume a
   * ringtone request.
   */
  private static final int                       REQUEST_CODE_WRITE_SETTINGS      = 50;

  /**
   * File name under which the playlist manager saves and loads this screen's playlist. The load,
   * save and expand intents all use it, as does the load intent attached to autoplay downloads.
   */
  private static final String                    SERIALIZE_FILENAME               = "Audio506160_playlist.json";

  // UI elements
  private SeekBar                                seekBar;
  /**
   * The last text passed to setTrackTitle. Several checks compare it with the no_track string to
   * tell a real title from the placeholder.
   */
  private String                                 nowPlaying;
  private TextView                               currentTimeView;
  private TextView                               totalTimeView;
  private TextView                               trackTitleView;
  private ImageButton                            playButton;
  private ImageButton                            pauseButton;
  /**
   * Handle to the refresh action while it is present in the menu. It is null when the menu lacks
   * the item, and then the animation can only be marked pending.
   */
  private MenuItem                               refreshMenuItem;
  protected LinearLayoutManager                  layoutManager;
  protected RecyclerView                         recyclerView;

  // Groups of the context menu items
  private static final int                       MENU_CATEGORY_RINGTONE           = Menu.FIRST;
  private static final int                       MENU_CATEGORY_NOTIFICATION       = Menu.FIRST + 1;
  private static final int                       MENU_CATEGORY_ALARM              = Menu.FIRST + 2;
  private static final int                       MENU_CATEGORY_SHARE              = Menu.FIRST + 3;
  /**
   * The item id of each context-menu entry is the row index and its group id is the action.
   * Menu.FIRST is 1, so the first four groups are 1 to 4, and the remaining groups (6 and 11 to
   * 19) must stay distinct from them.
   */
  private static final int                       MENU_CATEGORY_TRACK_INFO         = 6;
  private static final int                       MENU_CATEGORY_DOWNLOAD_AND_PLAY  = 11;
  private static final int                       MENU_CATEGORY_DOWNLOAD           = 12;
  private static final int                       MENU_CATEGORY_CANCEL_DOWNLOAD    = 13;
  private static final int                       MENU_CATEGORY_START              = 14;
  private static final int                       MENU_CATEGORY_PLAY               = 15;
  private static final int                       MENU_CATEGORY_PAUSE              = 16;
  private static final int                       MENU_CATEGORY_STOP               = 17;
  private static final int                       MENU_CATEGORY_RESTART            = 18;
  private static final int                       MENU_CATEGORY_DELETE             = 19;

  // Request codes for the WRITE_EXTERNAL_STORAGE permission
  private static final int                       RINGTONE_REQUEST_PERMISSION      = 1;
  /**
   * These codes also serve as the pendingPermissionType value and as the request code passed to
   * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which sound type to
   * set.
   */
  private static final int                       NOTIFICATION_REQUEST_PERMISSION  = 2;
  private static final int                       ALARM_REQUEST_PERMISSION         = 3;

  // Dialog ids
  static final int                               TRACK_INFO_DIALOG_ID             = 2;
  /**
   * Ids for the legacy showDialog API. The progress dialog starts the metadata lookup, and the
   * info dialog shows its result.
   */
  static final int                               PROGRESS_TRACK_INFO_DIALOG_ID    = 3;

  private int                                    swatchColor;
  /**
   * Initial colors only. applyThemeColors, called at the end of onCreate and again when the
   * toolbar swatch is ready, replaces both.
   */
  private int                                    accentColor                      = 0xdfffffff;
  private int                                    tintColor                        = 0xdfffffff;

  private static final String                    MIME_TEXT_PLAIN                  = "text/plain";

  /**
   * Sent as the PLAYER_TYPE extra with start and play intents to the audio service.
   */
  private static final int                       PLAYERTYPE_LOCAL_PLAYER          = 0;

  /**
   * Each of these four flags decides whether the matching context-menu entry is added and whether
   * its handler acts.
   */
  private boolean                                ringtoneOn                       = true;
  private boolean                                notificationOn                   = true;
  private boolean                                alarmOn                          = true;
  private boolean                                shareOn                          = true;

  /**
   * Despite its name, it decides whether the share action is kept, and shown always, in the
   * options menu.
   */
  private boolean                                trackInfoOn                      = true;

  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType                             streamMode                       = PlayerType.STREAM;

  // A Handler for the main thread
  private final Handler                          handler                          = new Handler();

  // Used to discard repeat requests to load track information for a URL
  volatile String                                lastFailedUrl;

  /**
   * A single Toast that showToast reuses, so a new message replaces the visible one instead of
   * queueing behind it.
   */
  private Toast                                  toast                            = null;

  /**
   * The item whose track info is being fetched. It is set before showDialog for the progress
   * dialog and saved as a parcelable, so a lookup in flight during a restart is redone. It is
   * cleared when the lookup finishes or is cancelled.
   */
  AudioItem                                      pendingItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoLoader                                pendingTask;

  // Data used when showing track/episode info dialog
  boolean                                        showingTrackInfo;
  /**
   * Vertical scroll of the description in the info dialog. It is saved with the instance state and
   * restored by a post after layout.
   */
  int                                            trackInfoScrollY;
  String                                         trackInfoTitle;
  String                                         trackInfoAlbum;
  String                                         trackInfoArtist;
  String                                         trackInfoYear;
  String                                         trackInfoShoutcast;
  String                                         trackInfoDescription;

  /**
   * Visibility applied on the next blink tick. The blinker runnable flips it after each use.
   */
  private boolean                                blinkVisible                     = false;

  // We use a ServiceConnection object in order to bind ourselves to the audio 
  // player service.
  private ServiceConnection                      audioConnection                  = new ServiceConnection()
                                                                                  {
                                                                                    // When the service connects, the UI is drawn from
                                                                                    // the service state first. Then the two playlists
                                                                                    // are reconciled, any pending autoplay or refresh
                                                                                    // runs, and last the shuffle and repeat indicators
                                                                                    // are redrawn.
                                                                                    @Override
                                                                                    public final void onServiceConnected( ComponentName className, IBinder service )
                                                                                    {
                                                                                      // We've bound to our service, get a reference to the object
                                                                                      audioService = (AudioService) ( (ServiceBinder) service ).service.get();
                                                                                      audioServiceBound = true;

                                                                                      // Set up the UI
                                                                                      updatePlaybackUi();

                                                                                      // Resumes the paused-time blink when the service is
                                                                                      // paused on this very list, because the Paused
                                                                                      // broadcast that would start it may have arrived
                                                                                      // before this screen listened.
                                                                                      if ( audioService != null && isQueuePlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
                                                                                      {
                                                                                        if ( blinker != null )
                                                                                          blinker.start();
                                                                                      }

                                                                                      // Nothing is reconciled until a playlist exists. The
                                                                                      // playlist-manager receiver calls
                                                                                      // syncWithServicePlaylist later for lists that
                                                                                      // arrive afterwards.
                                                                                      if ( playlist != null && audioService != null )
                                                                                      {
                                                                                        Playlist servicePlaylist = audioService.getPlaylist();
                                                                                        // An empty service gets this screen's list with
                                                                                        // start index 0 and auto-start off, so binding alone
                                                                                        // never starts playback.
                                                                                        if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                                                                                        {
                                                                                          audioService.setPlaylist( playlist );
                                                                                          audioService.startIndex = 0;
                                                                                          audioService.setAutoStart( false );
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                          // When the service already holds the same content,
                                                                                          // the screen adopts the service's instance and
                                                                                          // passes it to the adapter, so the rows show the
                                                                                          // service's current track and state.
                                                                                          boolean sameItems = playlist.isSamePlaylist( servicePlaylist );
                                                                                          if ( sameItems )
                                                                                          {
                                                                                            playlist = servicePlaylist;
                                                                                            audioService.startIndex = 0;
                                                                                            audioService.setAutoStart( false );
                                                                                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                                                                            if ( adapter != null )
                                                                                              adapter.setPlaylist( servicePlaylist );
                                                                                          }
                                                                                        }

                                                                                        // An autoplay index from the launching intent takes
                                                                                        // priority over a pending refresh. Each is used once
                                                                                        // and then reset. As in refreshList, either plays only
                                                                                        // when the service is stopped, or paused on another list.
                                                                                        boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() );
                                                                                        // Example: an AutoPlayTrack extra of 3 with the
                                                                                        // service stopped plays row 3. With the service
                                                                                        // paused on this same list, nothing plays, but the
                                                                                        // index is still reset to -1.
                                                                                        if ( autoPlayIndex >= 0 )
                                                                                        {
                                                                                          if ( idle )
                                                                                            playTrack( autoPlayIndex );
                                                                                          autoPlayIndex = -1;
                                                                                          refreshPending = false;
                                                                                        }
                                                                                        else if ( refreshPending )
                                                                                        {
                                                                                          if ( idle )
                                                                                            playTrack( 0 );
                                                                                          refreshPending = false;
                                                                                        }
                                                                                      }

                                                                                      // The modes are resolved again after the playlist
                                                                                      // may have been replaced, because the fallback in
                                                                                      // resolveShuffleMode and resolveRepeatMode reads the
                                                                                      // playlist.
                                                                                      updateShuffleIndicator( resolveShuffleMode() );
                                                                                      updateRepeatIndicator( resolveRepeatMode() );
                                                                                    }

                                                                                    @Override
                                                                                    public final void onServiceDisconnected( ComponentName className )
                                                                                    {
                                                                                      // Only the flag is cleared here. audioService keeps
                                                                                      // its last reference until onDestroy.
                                                                                      audioServiceBound = false;
                                                                                    }
                                                                                  };

  // Connection to the audio cache service.
  private ServiceConnection                      cacheConnection                  = new ServiceConnection()
                                                                                  {
                                                                                    // The two file calls run before syncCache, so the
                                                                                    // reconciliation pass sees the cache entries as they
                                                                                    // stand after the switch and merge.
                                                                                    @Override
                                                                                    public final void onServiceConnected( ComponentName className, IBinder service )
                                                                                    {
                                                                                      // We've bound to our service, get a reference to the object
                                                                                      audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).service.get();
                                                                                      cacheServiceBound = true;
                                                                                      audioCacheService.switchFile( "audio_cache.dat" );
                                                                                      audioCacheService.mergeAndDelete( "Audio506160_cache.dat" );
                                                                                      syncCache();
                                                                                    }

                                                                                    @Override
                                                                                    public final void onServiceDisconnected( ComponentName className )
                                                                                    {
                                                                                      // Clearing the flag lets the next onStart bind
                                                                                      // again.
                                                                                      cacheServiceBound = false;
                                                                                      cacheObserver = null;
                                                                                    }
                                                                                  };

  // Blinks the label with track time information.  This is
  // used whenever the player is paused.
  private BlinkHandler                           blinker                          = new BlinkHandler( new Runnable()
                                                                                  {
                                                                                    // Each tick flips the current-time label between
                                                                                    // shown and hidden, which gives the paused blink.
                                                                                    // BlinkHandler decides when ticks happen, and
                                                                                    // stopBlinking ends it and leaves the label visible.
                                                                                    @Override
                                                                                    public final void run()
                                                                                    {
                                                                                      if ( currentTimeView != null )
                                                                                      {
                                                                                        currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                                                                                        blinkVisible = !blinkVisible;
                                                                                      }
                                                                                    }
                                                                                  } );

  // Runnable for updating the seek bar time/ progress display
  private Runnable                               progressUpdater                  = new Runnable()
                                                                                  {
                                                                                    // Copies the service position into the seek bar and
                                                                                    // the time label, then reschedules itself one second
                                                                                    // later while the service is playing. It stops
                                                                                    // rescheduling itself as soon as playback stops, and
                                                                                    // it does nothing while the seek bar is null after
                                                                                    // onStop.
                                                                                    @Override
                                                                                    public final void run()
                                                                                    {
                                                                                      if ( audioService != null )
                                                                                      {
                                                                                        if ( seekBar != null )
                                                                                        {
                                                                                          int currentPosition = audioService.getPosition();
                                                                                          // -1 means the service has no position, so the label
                                                                                          // shows 0:00 instead of a formatted negative time.
                                                                                          if ( currentPosition != -1 )
                                                                                          {
                                                                                            seekBar.setProgress( currentPosition );
                                                                                            setCurrentTimeText( TimeFormat.format( currentPosition ) );
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                            seekBar.setProgress( currentPosition );
                                                                                            setCurrentTimeText( "0:00" );
                                                                                          }

                                                                                          if ( audioService.isPlaying() )
                                                                                          {
                                                                                            seekBar.postDelayed( progressUpdater, 1000 );
                                                                                          }
                                                                                        }
                                                                                      }
                                                                                    }
                                                                                  };

  // Updates the display if the playback states changes
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    // Call back used to respond to player broadcasts
    @Override
    public void onReceive( Context context, Intent intent )
    {
      // Every action is ignored unless the service is playing this screen's list, so broadcasts
      // about another list never touch these controls.
      final String action = intent.getAction();

      if ( !isQueuePlaying() )
        return;

      if ( "com.torvelio.azc.broadcast.STATE_CHANGED".equals( action ) )
      {
        String state = intent.getStringExtra( "com.torvelio.azc.extra.STATE" );
        intent.getIntExtra( "com.torvelio.azc.extra.PLAYER_TYPE", 0 );
        // Enum.valueOf throws when the STATE extra is missing or is not one of the PlaybackState
        // names.
        switch ( AudioService.PlaybackState.valueOf( state ) )
        {
        // The service is preparing to play a track.
        case Preparing:
          // A new track is starting, so the title comes from the service, the pause button shows,
          // any blink stops, and the bar and time go back to zero.
          if ( audioService != null )
          {
            setTrackTitle( audioService.getTitle() );
          }
          // Update the icon on the play/pause button
          updatePlayPauseButtons( true );
          stopBlinking();
          // Set the seek bar to zero position
          if ( seekBar != null )
            seekBar.setProgress( 0 );
          // Reset current time field
          setCurrentTimeText( "0:00" );
          break;
        // Reset the UI.
        case Stopped:
          // onStop sets seekBar to null, so the view is looked up again before it is reset.
          if ( seekBar == null )
          {
            // Find the seek bar in the layout
            seekBar = (SeekBar) Audio506160.this.findViewById( R.id.seekbar );
          }
          // Set the seek bar to zero position
          if ( seekBar != null )
            seekBar.setProgress( 0 );

          // Reset current time field
          setCurrentTimeText( "0:00" );
          updatePlayPauseButtons( false );

          stopBlinking();

          // The title is blanked only when it holds a real title, so the no_track placeholder is
          // left as it is.
          if ( nowPlaying != null && !nowPlaying.equals( getString( R.string.no_track ) ) )
          {
            setTrackTitle( "" );
          }
          break;
        case Playing:
          // Playing redraws everything, including the duration, and starts the one-second progress
          // updates.
          updatePlaybackUi();
          updatePlayPauseButtons( true );
          stopBlinking();
          break;
        // The current track has been paused. 
        case Paused:
          // Paused shows the play button and starts the blink that marks the time as paused.
          updatePlayPauseButtons( false );
          // The label is made to blink to remind the user that the player is
          // paused.
          if ( blinker != null )
            blinker.start();
          break;
        default:
          break;
        }
        // Update the item view in the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws all rows, because the row for the current track shows its own
        // playback state.
        if ( adapter != null )
          adapter.notifyDataSetChanged();

      }
      else if ( "com.torvelio.azc.broadcast.POSITION_CHANGED".equals( action ) )
      {
        // Applies a seek position that the service reports, for example after seekTo, without
        // waiting for the next progress tick.
        if ( seekBar != null )
        {
          int seekPosition = intent.getIntExtra( "com.torvelio.azc.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( seekPosition );
          setCurrentTimeText( TimeFormat.format( seekPosition ) );
        }
      }
      else if ( "com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
      {
        // Empty or missing text becomes the no_track placeholder. A non-empty text that arrives
        // while the service is stopped and a real title is showing is replaced by an empty string.
        String text = intent.getStringExtra( "com.torvelio.azc.extra.NOW_PLAYING_TEXT" );
        // There is no current track
        if ( text == null || text.length() == 0 )
        {
          text = getString( R.string.no_track );
        }
        else
        {
          if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) && nowPlaying != null && !nowPlaying.equals( getString( R.string.no_track ) ) )
          {
            text = "";
          }
        }
        setTrackTitle( text );
      }
      else if ( "com.torvelio.azc.broadcast.TRACK_CHANGED".equals( action ) )
      {
      }
      else if ( "com.torvelio.azc.broadcast.ERROR".equals( action ) )
      {
        // Shows the service's error message in the title label. A broadcast without a message
        // changes nothing.
        String errorMessage = intent.getStringExtra( "com.torvelio.azc.extra.ERROR_MESSAGE" );

        if ( errorMessage != null )
          setTrackTitle( errorMessage );
      }
    }

  }

  /**
   * Cache status broadcasts change what the rows show, so every broadcast redraws the list. A
   * LOADED broadcast also starts a new reconciliation pass, because a freshly loaded cache map may
   * disagree with the files on disk.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    // Call back used to respond to cache broadcasts
    @Override
    public void onReceive( Context context, Intent intent )
    {
      // A newly loaded cache map is also checked against the files; every broadcast redraws the list.
      if ( "com.torvelio.azc.AudioCache.broadcast.LOADED".equals( intent.getAction() ) )
        syncCache();
      if ( recyclerView != null && recyclerView.getAdapter() != null )
        recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  /*
   * Receives the broadcasts from the Playlist Manager service and takes the appropriate action,
   * e.g. refreshes the UI
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    // Called by the system when a broadcast is sent
    @Override
    public void onReceive( Context context, Intent intent )
    {
      boolean sameAsPlaying;
      Playlist.RepeatMode existingRepeatMode;
      Playlist.ShuffleMode existingShuffleMode;
      // The handler reacts to the manager's outcomes. LOADED and EXPANDED adopt the manager's
      // current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR of
      // ERROR_EXPANDING stops the refresh animation.
      final String action = intent.getAction();

      // sameAsPlaying is computed before the playlist field is replaced, because afterwards the
      // comparison would be against the new list. A service with no list counts as the same.
      if ( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
      {
        // Whether the audio service is playing this list
        sameAsPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
        // The modes are resolved before the swap and written onto the adopted list, so the saved
        // user choice overrides whatever modes the file held.
        existingRepeatMode = resolveRepeatMode();
        existingShuffleMode = resolveShuffleMode();
        // The manager hands the loaded list over through a static accessor rather than the intent.
        // A null result leaves the screen as it was.
        Playlist existingPlaylist = Audio506160_PlaylistManager.getCurrentPlaylist();
        if ( existingPlaylist != null )
        {
          playlist = existingPlaylist;
          playlist.repeatMode = existingRepeatMode;
          playlist.shuffleMode = existingShuffleMode;
          // Lets the service's current track keep its place in the new list, then gives the list
          // to the service.
          syncWithServicePlaylist( playlist );

          // Update the UI list
          refreshList();
          updateShuffleIndicator( resolveShuffleMode() );
          updateRepeatIndicator( resolveRepeatMode() );

          // The adopted list, now carrying the current modes, is passed back to the manager to be
          // saved.
          savePlaylistFile();

          // When the service was playing the old version of this list, it is pointed at the new
          // instance again with start index 0.
          if ( sameAsPlaying )
          {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }

          // Updates the UI based on the state of the media player
          updatePlaybackUi();

          // Restarts the paused blink when the service is paused on this list, as
          // onServiceConnected does.
          if ( audioService != null && isQueuePlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
          {
            if ( blinker != null )
              blinker.start();
          }
        }
      }
      else if ( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
      {
        // If the file is not loaded, need to expand from internal resources
        expandPlaylist();
      }
      else if ( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
      {
        // Whether the audio service is playing this list
        sameAsPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
        // Same adoption as for LOADED, except that the list is not saved from here, because the
        // expand intent already asks the manager to save after expanding.
        existingRepeatMode = resolveRepeatMode();
        existingShuffleMode = resolveShuffleMode();

        Playlist existingPlaylist = Audio506160_PlaylistManager.getCurrentPlaylist();
        if ( existingPlaylist != null )
        {
          playlist = existingPlaylist;
          playlist.repeatMode = existingRepeatMode;
          playlist.shuffleMode = existingShuffleMode;
          syncWithServicePlaylist( playlist );

          // Update the UI list
          refreshList();
          updateShuffleIndicator( resolveShuffleMode() );
          updateRepeatIndicator( resolveRepeatMode() );

          if ( sameAsPlaying )
          {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
        }
        // The animation stops whether or not a playlist was returned, so a failed expansion cannot
        // leave it spinning.
        stopRefreshAnimation();
      }
      else if ( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
      {
      }
      else if ( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.ERROR".equals( action ) )
      {
        String status = intent.getStringExtra( "com.torvelio.azc.PlaylistManager.extra.STATUS" );
        if ( status != null )
        {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the UI.
          PlaylistStatus stat = PlaylistStatus.valueOf( status );
          switch ( stat )
          {
          case ERROR_EXPANDING:
            // Stop the UI "working" animation
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      final String action = intent.getAction();

      if ( "com.torvelio.azc.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {
      }
      else if ( "com.torvelio.azc.SetRingtoneService.ERROR".equals( action ) )
      {
      }
    }
  }

  /**
   * Runs in the background to bring the cache entry of each playlist row into line with the files
   * on disk and with what the service is playing. It returns true when any entry changed, and
   * onPostExecute then redraws the list. It reads the activity's playlist and service fields from
   * its worker thread.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    Audio506160 activity;

    // Performs any needed background actions to bring the cache in 
    // sync with the current situation
    @Override
    protected final Boolean doInBackground( Object... params )
    {
      // Stays false when either the playlist or the cache service is missing, so no redraw
      // follows.
      boolean changed = false;

      if ( activity.playlist == null || activity.audioCacheService == null )
      {
        if ( activity.playlist != null )
        {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }
      else
      {
        boolean inPlaylistAsCurrentSong;

        // With caching disabled, no file counts as present, so every entry flagged as cached has
        // its flag cleared and every DOWNLOADED entry falls back to NONE.
        boolean enableCaching = ConnectivityUtils.isCachingEnabled();
        boolean enableAutoDownload = ConnectivityUtils.isAutoDownloadEnabled();

        // With a bound service, the pass also fixes the playing, streaming and paused display
        // states. Without one, the else branch does only the file checks.
        if ( activity.audioService != null )
        {
          inPlaylistAsCurrentSong = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
          // When the service plays another list, an empty item stands in for the current one, so
          // isSameTrack matches no row of this list.
          AudioItem currentItem = inPlaylistAsCurrentSong ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int numItems = activity.playlist.size();
          // The loop checks isCancelled on every row, so a newer syncCache or onStop ends the pass
          // early.
          for ( int i = 0; i < numItems && !isCancelled(); i++ )
          {
            AudioItem playlistItem = activity.playlist.getItem( i );
            if ( playlistItem != null )
            {
              String itemUrl = playlistItem.uri;
              boolean sameAsCurrentSong = playlistItem.isSameTrack( currentItem );

              if ( activity.audioCacheService.containsItem( itemUrl ) )
              {
                CacheItem cacheItem = activity.audioCacheService.getItem( itemUrl );
                // A flagged entry must still have a non-empty file name whose cache path exists.
                // Otherwise its flag is cleared and the pass counts a change.
                if ( cacheItem.cached )
                {
                  // Need to see if the file is in the cache
                  boolean cacheExists = false;
                  if ( enableCaching && activity.audioCacheService != null )
                  {
                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                    {
                      cacheExists = new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists();
                    }
                  }

                  if ( !cacheExists )
                  {
                    activity.audioCacheService.setItemFlag( itemUrl, false );
                    changed = true;
                  }
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                {
                  boolean cacheExists = false;
                  if ( enableCaching && activity.audioCacheService != null )
                  {
                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                    {
                      cacheExists = new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists();
                    }
                  }
                  // If the file exists, then the item should be flagged
                  if ( cacheExists )
                  {
                    activity.audioCacheService.setItemFlag( itemUrl, true );
                  }
                  else
                  {
                    // The item should not appear to be in the cache
                    activity.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }

                // Restart any queued items if auto download is allowed
                CacheItem.CacheState itemState = cacheItem.state;
                // The state read here was taken before the checks above, so a QUEUED entry is
                // restarted only when auto-download is on and the item is downloadable and not a
                // live stream.
                if ( enableAutoDownload && itemState == CacheItem.CacheState.QUEUED )
                {
                  if ( playlistItem.isDownloadable() && !playlistItem.type.isLiveStream() )
                    activity.audioCacheService.startDownload( playlistItem.uri );
                }
                else if ( itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING )
                {
                  // Playing/streaming cache items should not be shown as such while not playing
                  if ( !inPlaylistAsCurrentSong || !sameAsCurrentSong )
                  {
                    activity.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.STOPPED );
                    changed = true;
                  }
                }
              }

              // If this items is now current, set its cache display state
              if ( inPlaylistAsCurrentSong && sameAsCurrentSong )
              {
                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if ( activity.audioService.isPlaying() )
                {
                  if ( activity.audioService.isStreaming() )
                  {
                    status = CacheItem.CacheState.STREAMING;
                    activity.audioCacheService.setItemStatus( itemUrl, status );
                    changed = true;
                  }
                  else
                  {
                    status = CacheItem.CacheState.PLAYING;
                    activity.audioCacheService.setItemStatus( itemUrl, status );
                    changed = true;
                  }
                }
                else if ( activity.audioService.isPaused() )
                {
                  status = CacheItem.CacheState.PAUSED;
                  activity.audioCacheService.setItemStatus( itemUrl, status );
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the cached flags and the DOWNLOADED states are checked against
          // the files. Playback marks are left as they are.
          int numItems = activity.playlist.size();
          for ( int i = 0; i < numItems && !isCancelled(); i++ )
          {
            AudioItem playlistItem = activity.playlist.getItem( i );
            if ( playlistItem != null )
            {
              String itemUrl = playlistItem.uri;
              if ( activity.audioCacheService.containsItem( itemUrl ) )
              {
                CacheItem cacheItem = activity.audioCacheService.getItem( itemUrl );
                if ( cacheItem.cached )
                {
                  // Need to see if the file is in the cache
                  boolean cacheExists = false;
                  if ( enableCaching && activity.audioCacheService != null )
                  {
                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                    {
                      cacheExists = new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists();
                    }
                  }

                  if ( !cacheExists )
                  {
                    activity.audioCacheService.setItemFlag( itemUrl, false );
                    changed = true;
                  }
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                {
                  boolean cacheExists = false;
                  if ( enableCaching && activity.audioCacheService != null )
                  {
                    if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                    {
                      cacheExists = new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists();
                    }
                  }
                  // If the file exists, then the item should be flagged.
                  if ( cacheExists )
                  {
                    activity.audioCacheService.setItemFlag( itemUrl, true );
                  }
                  else
                  {
                    // The item should not appear to be in the cache
                    activity.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled()
    {

    }

    // Runs on the UI thread
    @Override
    protected final void onPostExecute( Boolean changed )
    {
      // A cancelled pass never redraws, even when it changed entries before it stopped, which
      // leaves the redraw to the pass that replaced it.
      if ( !isCancelled() && changed )
      {
        if ( activity.recyclerView != null )
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Runs CacheSyncTask, which brings the rows' cache states in line and redraws the list.
  private void syncCache()
  {
    // Cancels any running pass, with interruption, so only the newest one reports a result.
    if ( cacheSyncTask != null )
      cacheSyncTask.cancel( true );
    cacheSyncTask = new CacheSyncTask();
    // The activity must be set before execute, because doInBackground dereferences it at once.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Sets up the controls and the list, restores the track-info and menu state, then picks one of
   * three playlist sources: an expansion already running, a saved or expanded file via the
   * manager, or a direct build from resources. Binding happens later, in onStart.
   */
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Every receiver registered in onStart goes through this local manager, so only broadcasts
    // from inside the app reach them.
    broadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle( R.string.Audio506160_activity_title );

    // Inflates the music controls into the ViewStub
    final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
    if ( viewStub != null )
    {
      viewStub.setLayoutResource( R.layout.music_controls );
      // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of taking
      // a new one.
      viewStub.setInflatedId( ViewStub.NO_ID );
      View inflatedControls = viewStub.inflate();
      if ( inflatedControls == null )
      {
        viewStub.setVisibility( View.GONE );
      }
    }

    // Set references to the control button icons
    if ( playButton == null )
      playButton = (ImageButton) findViewById( R.id.play );
    if ( playButton != null )
      playButton.setOnClickListener( this );
    if ( pauseButton == null )
      pauseButton = (ImageButton) findViewById( R.id.pause );
    if ( pauseButton != null )
      pauseButton.setOnClickListener( this );
    ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
    if ( prevButton != null )
      prevButton.setOnClickListener( this );
    ImageButton nextButton = (ImageButton) findViewById( R.id.next );
    if ( nextButton != null )
      nextButton.setOnClickListener( this );
    ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
    if ( indicator != null )
      indicator.setOnClickListener( this );
    indicator = (ImageButton) findViewById( R.id.indicator_repeat );
    if ( indicator != null )
      indicator.setOnClickListener( this );

    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView) findViewById( R.id.recycler );
    recyclerView.setHasFixedSize( true );

    // use a linear layout manager
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    // -1 means not yet resolved. The resolved value later picks the app label used in share texts.
    if ( colorScheme == -1 )
    {
      colorScheme = AppLabel.resolveId( this );
    }

    boolean trackInfoPending;
    // Restores what onSaveInstanceState stored. A track-info dialog that was showing, or a lookup
    // that was in flight, marks track info as pending, and that forces a reload of the playlist
    // file below.
    if ( savedInstanceState != null )
    {
      trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = trackInfoPending;
      lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );
      // A saved pending item means a metadata lookup was interrupted. Because the showDialog state
      // restores the progress dialog, onPrepareDialog then starts the lookup again.
      pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
      if ( pendingItem != null )
        trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

      nowPlaying = savedInstanceState.getString( "StatusText" );
      // Puts the last title back on screen before the service connects.
      if ( nowPlaying != null )
        setTrackTitle( nowPlaying );

      progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }
    else
    {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if ( intent != null )
    {
      // Read on every create, including after a rotation, so the launching intent's autoplay row
      // is acted on again after a recreate.
      autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
      intent.getBooleanExtra( "fromNotification", false );
    }
    refreshPending = false;

    // While the manager is still expanding, no second expansion or load is started. A fresh start
    // only works out whether the list is expandable, and the result arrives later as a broadcast.
    if ( Audio506160_PlaylistManager.isExpanding( this ) )
    {
      if ( savedInstanceState == null )
      {
        playlistExpandable = Playlist.hasLocalFiles( this, R.array.Audio506160_track_types, R.array.Audio506160_track_files );
        refreshNeeded = playlistExpandable;
      }
      // Lets the user know something is happening in the background.
      if ( Audio506160_PlaylistManager.isSavingOrExpanding( this ) )
      {
        // Usually runs before the menu exists, so it only sets progressPending, and
        // onCreateOptionsMenu starts the real animation.
        startRefreshAnimation();
      }
    }
    else
    {
      playlistExpandable = Playlist.hasLocalFiles( this, R.array.Audio506160_track_types, R.array.Audio506160_track_files );
      if ( playlistExpandable )
      {
        // The refresh action is offered only for expandable lists. The maximum age is one day, or
        // 0 when track info is pending.
        refreshNeeded = true;
        // Load the current playlist if it is not too old; reload it when track info is pending
        loadPlaylistFile( !showingTrackInfo && !trackInfoPending ? LOAD_RECENCY_MILLISECS : 0L );
      }
      else
      {
        // A list without local files is built synchronously from the four resource arrays and
        // shown at once. The manager is not involved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = "Audio506160/playlist_4";
        builder = builder.fromResources( this, R.array.Audio506160_track_files, R.array.Audio506160_track_titles, R.array.Audio506160_track_descriptions, R.array.Audio506160_track_types );
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }

    // This controls the volume even if the phone is not in a call.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    AdLoader.loadContentAds( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );

    // The rotation is stored for later use. A null default display leaves it at -1.
    Display defaultDisplay = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
    if ( defaultDisplay != null )
    {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
    applyThemeColors( -1 );
  }

  /**
   * The legacy dialog API calls this once per id and reuses the dialog until removeDialog.
   * onPrepareDialog runs before each show and fills in the content.
   */
  @Override
  protected Dialog onCreateDialog( int id )
  {
    Dialog dialog = null;
    switch ( id )
    {
    case TRACK_INFO_DIALOG_ID:
      LayoutInflater layoutInflater = LayoutInflater.from( this );
      // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
      // its scroll position.
      trackInfoView = layoutInflater.inflate( R.layout.audio_track_info, null );

      // Both the OK button and cancelling clear showingTrackInfo, so a later save does not reopen
      // the dialog.
      dialog = new AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick( DialogInterface dialog, int id )
        {
          showingTrackInfo = false;
        }
      } ).setOnCancelListener( new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel( DialogInterface dialog )
        {
          showingTrackInfo = false;
        }
      } ).create();

      break;
    // Cancelling the progress dialog also cancels the lookup and removes the dialog, so the next
    // request builds a fresh one and starts a new lookup.
    case PROGRESS_TRACK_INFO_DIALOG_ID:
      ProgressDialog progressDialog = new ProgressDialog( this );
      dialog = progressDialog;
      progressDialog.setMessage( getString( R.string.getting_track_info ) );
      progressDialog.setIndeterminate( true );
      progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel( DialogInterface dialog )
        {
          if ( pendingTask != null )
          {
            pendingTask.cancel( true );
            pendingTask = null;
            pendingItem = null;

            removeDialog( PROGRESS_TRACK_INFO_DIALOG_ID );
          }
        }
      } );
      break;

    default:
      dialog = super.onCreateDialog( id );
      break;
    }
    return dialog;
  }

  /**
   * For the info dialog, each show fills it from the trackInfo fields. For the progress dialog,
   * each show starts the metadata lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    super.onPrepareDialog( id, dialog );

    // Captured first, because the branches below reassign pendingItem.
    final AudioItem currentItem = pendingItem;

    switch ( id )
    {
    case TRACK_INFO_DIALOG_ID:
      // Each of the five sections (artist, album, year, stream, description) is shown only when
      // its text is non-empty. Its heading, divider line and text are shown or hidden together.
      if ( showingTrackInfo && trackInfoView != null )
      {
        TextView tv = (TextView) trackInfoView.findViewById( R.id.title_text );
        // If no episode title then display standard message
        if ( tv != null )
          tv.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );

        // showTrackInfo sets artist, album and year to empty strings, so after a lookup these
        // three sections stay hidden.
        boolean fArtistInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;

        View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
        View artistLine = trackInfoView.findViewById( R.id.artist_line );
        tv = (TextView) trackInfoView.findViewById( R.id.artist_text );

        if ( fArtistInfo )
        {
          if ( artistHeading != null )
            artistHeading.setVisibility( View.VISIBLE );

          if ( artistLine != null )
            artistLine.setVisibility( View.VISIBLE );

          if ( tv != null )
          {
            tv.setText( trackInfoArtist );
            tv.setVisibility( View.VISIBLE );
          }
        }
        else
        {
          if ( artistHeading != null )
            artistHeading.setVisibility( View.GONE );

          if ( artistLine != null )
            artistLine.setVisibility( View.GONE );

          if ( tv != null )
            tv.setVisibility( View.GONE );

        }

        boolean fAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

        View albumHeading = trackInfoView.findViewById( R.id.album_heading );
        View albumLine = trackInfoView.findViewById( R.id.album_line );
        tv = (TextView) trackInfoView.findViewById( R.id.album_text );

        if ( fAlbumInfo )
        {
          if ( albumHeading != null )
            albumHeading.setVisibility( View.VISIBLE );

          if ( albumLine != null )
            albumLine.setVisibility( View.VISIBLE );

          if ( tv != null )
          {
            tv.setText( trackInfoAlbum );
            tv.setVisibility( View.VISIBLE );
          }
        }
        else
        {
          if ( albumHeading != null )
            albumHeading.setVisibility( View.GONE );

          if ( albumLine != null )
            albumLine.setVisibility( View.GONE );

          if ( tv != null )
            tv.setVisibility( View.GONE );

        }

        boolean fYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;

        View yearHeading = trackInfoView.findViewById( R.id.year_heading );
        View yearLine = trackInfoView.findViewById( R.id.year_line );
        tv = (TextView) trackInfoView.findViewById( R.id.year_text );

        if ( fYearInfo )
        {
          if ( yearHeading != null )
            yearHeading.setVisibility( View.VISIBLE );

          if ( yearLine != null )
            yearLine.setVisibility( View.VISIBLE );

          if ( tv != null )
          {
            tv.setText( trackInfoYear );
            tv.setVisibility( View.VISIBLE );
          }
        }
        else
        {
          if ( yearHeading != null )
            yearHeading.setVisibility( View.GONE );

          if ( yearLine != null )
            yearLine.setVisibility( View.GONE );

          if ( tv != null )
            tv.setVisibility( View.GONE );

        }

        boolean fShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

        View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
        View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
        tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

        if ( fShoutcastInfo )
        {
          if ( shoutcastHeading != null )
            shoutcastHeading.setVisibility( View.VISIBLE );

          if ( shoutcastLine != null )
            shoutcastLine.setVisibility( View.VISIBLE );

          if ( tv != null )
          {
            tv.setText( trackInfoShoutcast );
            tv.setVisibility( View.VISIBLE );
          }
        }
        else
        {
          if ( shoutcastHeading != null )
            shoutcastHeading.setVisibility( View.GONE );

          if ( shoutcastLine != null )
            shoutcastLine.setVisibility( View.GONE );

          if ( tv != null )
            tv.setVisibility( View.GONE );

        }

        boolean fDescriptionInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;

        View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
        View descriptionLine = trackInfoView.findViewById( R.id.description_line );
        tv = (TextView) trackInfoView.findViewById( R.id.description_text );

        if ( fDescriptionInfo )
        {
          if ( descriptionHeading != null )
            descriptionHeading.setVisibility( View.VISIBLE );

          if ( descriptionLine != null )
            descriptionLine.setVisibility( View.VISIBLE );

          if ( tv != null )
          {
            tv.setText( trackInfoDescription );
            tv.setVisibility( View.VISIBLE );

            // The scroll is posted because the text has only just been set and the scroll view has
            // no layout yet. An immediate scrollTo would be cut short.
            final ScrollView sv = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
            if ( sv != null )
            {
              // Restore the scroll position once the layout is done
              sv.post( new Runnable()
              {
                @Override
                public final void run()
                {
                  sv.scrollTo( 0, trackInfoScrollY );
                }
              } );
            }
          }
        }
        else
        {
          if ( descriptionHeading != null )
            descriptionHeading.setVisibility( View.GONE );

          if ( descriptionLine != null )
            descriptionLine.setVisibility( View.GONE );

          if ( tv != null )
            tv.setVisibility( View.GONE );
        }
      }

      break;

    // Starts the lookup that suits the item. Its listener later calls showTrackInfo, which swaps
    // the progress dialog for the info dialog.
    case PROGRESS_TRACK_INFO_DIALOG_ID:
      if ( currentItem != null )
      {
        if ( currentItem.type.isLiveStream() )
        {
          // A stream URL equal to lastFailedUrl is not queried again, and the item is shown with
          // empty metadata.
          if ( isNewFailedUrl( currentItem.uri ) )
          {
            pendingItem = currentItem;
            StreamMetadataTask streamTask = new StreamMetadataTask( new Audio506160_StreamMetadataListener( this, currentItem ) );
            pendingTask = streamTask;
            streamTask.execute( new String[] { currentItem.uri } );
          }
          else
          {
            // Failed request earlier so no page to display.  Just display the item.
            showTrackInfo( currentItem, StreamMetadata.empty() );
          }
        }
        else
        {
          // For items that are not live, the file's tags are shown and the dialog shows no stream
          // section.
          pendingItem = currentItem;
          TrackTagListener processor = new Audio506160_TrackTagListener( this, currentItem );

          // Asset tracks are opened from the APK. Example: folder "music" and uri "a.mp3" open
          // "music/a.mp3", while an empty or null folder opens "a.mp3" as it is.
          if ( currentItem.isAsset() )
          {
            AssetMetadataTask assetMetadataTask = new AssetMetadataTask( processor );
            pendingTask = assetMetadataTask;
            try
            {
              String assetPath = currentItem.uri;
              String folder = playlist.folder;
              if ( folder != null && !"".equals( folder ) )
              {
                assetPath = folder + "/" + assetPath;
              }
              // openFd throws IOException when the asset is missing or cannot be opened as a
              // descriptor, which leads to the error path below.
              assetMetadataTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
            }
            catch ( IOException e )
            {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              // Removing the dialog (and telling the user) is posted rather than done directly
              // because this runs while the dialog is being prepared for display. The removal then
              // happens after showDialog returns.
              if ( handler != null )
              {
                handler.post( new Audio506160_TrackInfoError( this ) );
              }
            }
          }
          else
          {
            // Tracks that are neither live streams nor assets have their tags read from their URI
            // by a remote task.
            RemoteMetadataTask fileMetadataTask = new RemoteMetadataTask( processor );
            pendingTask = fileMetadataTask;
            fileMetadataTask.execute( new String[] { currentItem.uri } );
          }
        }
      }
      else
      {
        // With no item to look up, the dialog is removed by a post rather than directly, because
        // this runs while the dialog is being prepared for display.
        if ( handler != null )
        {
          handler.post( new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog( PROGRESS_TRACK_INFO_DIALOG_ID );
            }
          } );
        }
      }

      break;

    default:
      break;
    }
  }

  /**
   * Inflates the actions and drops share when trackInfoOn is off and refresh when refreshNeeded is
   * off. The refresh item is kept in a field so the animation can attach to it.
   */
  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.audio_list_options_menu, menu );

    if ( trackInfoOn )
    {
      MenuItem menuItem = menu.findItem( R.id.share );
      if ( menuItem != null )
        menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

      if ( menuItem != null )
      {
        menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        menuItem.setIcon( R.drawable.ic_share_black_24dp );
      }
    }
    else
    {
      menu.removeItem( R.id.share );
    }
    if ( refreshNeeded )
    {
      // Regain handle so an animation may be started and stopped
      refreshMenuItem = menu.findItem( R.id.refresh );
      // Starts an animation that was requested while the menu did not yet exist.
      if ( progressPending )
        startRefreshAnimation();
    }
    else
    {
      // No handle is needed for the item
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }
    return super.onCreateOptionsMenu( inflater, menu, false );
  }

  /**
   * -1 means the toolbar produced no swatch, and the music-control bar keeps its color. The theme
   * colors are applied either way.
   */
  @Override
  protected void onToolbarSwatchReady( int swatch, int dominantColor )
  {
    if ( swatch != -1 )
    {
      swatchColor = swatch;
      LinearLayout colorLayout = (LinearLayout) findViewById( R.id.music_controls );
      if ( colorLayout != null )
        colorLayout.setBackgroundColor( swatchColor );
    }

    applyThemeColors( dominantColor );
  }

  /**
   * Loads the content ads again once the delayed ad load is due.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAds( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Maps each request code to the sound type to set. Only the first grant result is checked, since
   * one permission is requested. The pending pair is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
  {
    switch ( requestCode )
    {
    case RINGTONE_REQUEST_PERMISSION:
    {
      // If request is cancelled, the result arrays are empty.  
      if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
      break;
    }

    case NOTIFICATION_REQUEST_PERMISSION:
    {
      // If request is cancelled, the result arrays are empty.  
      if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
      break;
    }

    case ALARM_REQUEST_PERMISSION:
    {
      // If request is cancelled, the result arrays are empty.  
      if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        setAsRingtone( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
      break;
    }

    default:
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Handles result from activity launched with startActivityForResult to get WRITE_SETTINGS permission. 
   */
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // On return from the system write-settings screen, the ringtone flow goes on to the
    // storage-permission step when the permission is now granted and a request is still pending.
    // Otherwise it is dropped.
    switch ( requestCode )
    {
    case REQUEST_CODE_WRITE_SETTINGS:
    {
      if ( canWriteSettings() )
      {
        if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
        {
          requestStoragePermission( pendingPermissionType, pendingPermissionTrack );
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
      break;
    }

    // super runs for every request code, including the one handled here.
    super.onActivityResult( requestCode, resultCode, data );
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * When the activity comes back from stopped, an expandable list is brought up to date from the
   * manager's status: EXPANDED starts a new expansion, and SAVED loads the file with a one-day
   * maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if ( playlistExpandable )
    {
      AdLoader.restart();

      PlaylistStatus status = Audio506160_PlaylistManager.readStatus( this );
      if ( status == PlaylistStatus.EXPANDED )
      {
        expandPlaylist();
      }
      else if ( status == PlaylistStatus.SAVED )
      {
        long maxAge = LOAD_RECENCY_MILLISECS;
        loadPlaylistFile( maxAge );
      }
    }
  }

  /**
   * Cancels the metadata lookup so its listener cannot update a destroyed activity. Then the
   * service reference is dropped, and unbinding is left to onStop.
   */
  @Override
  public void onDestroy()
  {
    if ( pendingTask != null )
    {
      pendingTask.cancel( true );
      pendingTask = null;
    }
    pendingItem = null;

    // This does not stop the service if it is playing the current track.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Every key written here is read back in onCreate. The scroll is measured only while the info
   * dialog is showing, and otherwise the last stored value is written.
   */
  @Override
  public void onSaveInstanceState( Bundle outInstanceState )
  {
    super.onSaveInstanceState( outInstanceState );

    // Only a lookup in flight stores its item. clearTrackInfoState and showTrackInfo set it to
    // null once a lookup finishes.
    if ( pendingItem != null )
    {
      outInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
    }
    outInstanceState.putString( "LastBad7Html", lastFailedUrl );
    outInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

    if ( showingTrackInfo && trackInfoView != null )
    {
      View v = trackInfoView.findViewById( R.id.scrollview );
      if ( v != null )
      {
        trackInfoScrollY = v.getScrollY();
        outInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }

    outInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
    outInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
    outInstanceState.putString( "TrackInfoYear", trackInfoYear );
    outInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

    outInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );

    outInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
    outInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

    outInstanceState.putString( "StatusText", nowPlaying );
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  public void onResume()
  {
    super.onResume();

  }

  /**
   * Binds both services and registers the four receivers, each only when not already done, so a
   * second onStart without an onStop adds nothing. onStop undoes each step.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType( this );

    // The START action intent also tells the service which player type to use. BIND_AUTO_CREATE
    // creates the service if it is not running.
    if ( !audioServiceBound && !audioServiceBindRequested )
    {
      audioServiceBindRequested = true;
      final Intent intent = new Intent( "com.torvelio.azc.audio.action.START", null, this, AudioService.class );
      intent.putExtra( "com.torvelio.azc.extra.PLAYER_TYPE", PLAYERTYPE_LOCAL_PLAYER );

      // Bind to the audio service
      this.bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );

    }

    // Bind to the cache service and listen to its broadcasts
    if ( !cacheServiceBound )
      cacheServiceBound = this.bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
    // Each receiver field is null only while unregistered. onStop unregisters it and sets it back
    // to null, which keeps registrations one to one.
    if ( cacheReceiver == null )
    {
      final IntentFilter filter = new IntentFilter( "com.torvelio.azc.AudioCache.broadcast.STATUS_CHANGE" );
      filter.addAction( "com.torvelio.azc.AudioCache.broadcast.LOADED" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver( cacheReceiver, filter );
    }

    // Start listening to broadcasts from the audio service
    if ( audioServiceReceiver == null )
    {
      final IntentFilter filter = new IntentFilter( "com.torvelio.azc.broadcast.STATE_CHANGED" );
      filter.addAction( "com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.torvelio.azc.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.torvelio.azc.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.torvelio.azc.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null )
        broadcastManager.registerReceiver( audioServiceReceiver, filter );
    }

    // Start listening to broadcasts from the SetRingtone service
    if ( ringtoneReceiver == null )
    {
      final IntentFilter filter = new IntentFilter( "com.torvelio.azc.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.torvelio.azc.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null )
        broadcastManager.registerReceiver( ringtoneReceiver, filter );
    }

    // Start listening to broadcasts from the playlist manager
    if ( playlistManagerReceiver == null )
    {
      final IntentFilter filter = new IntentFilter( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.torvelio.azc.Audio506160.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null )
        broadcastManager.registerReceiver( playlistManagerReceiver, filter );
    }

    // Draws the idle state until the service connects, because audioService is still null on a
    // first start.
    updatePlaybackUi();
  }

  /**
   * Saves the list unless the manager is busy, cancels the cache pass, unbinds, unregisters every
   * receiver and forgets cached views. Nothing from the services or broadcasts reaches this screen
   * until the next onStart.
   */
  @Override
  public void onStop()
  {

    super.onStop();

    // While the manager is saving or expanding, no save is sent, so the file it is writing is not
    // overwritten by an older copy.
    if ( playlistExpandable && !Audio506160_PlaylistManager.isSavingOrExpanding( this ) )
    {
      savePlaylistFile();
    }

    if ( cacheSyncTask != null )
    {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }

    if ( audioServiceBound || audioServiceBindRequested )
    {
      // Unbind from audio service
      this.unbindService( audioConnection );
      audioServiceBound = false;
      audioServiceBindRequested = false;
    }
    if ( cacheServiceBound )
    {
      this.unbindService( cacheConnection );
      cacheServiceBound = false;
    }
    if ( cacheReceiver != null )
    {
      broadcastManager.unregisterReceiver( cacheReceiver );
      cacheReceiver = null;
    }
    if ( audioServiceReceiver != null )
    {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if ( ringtoneReceiver != null )
    {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }
    if ( playlistManagerReceiver != null )
    {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    // These views are looked up again on next use. updatePlaybackUi looks up the seek bar on every
    // call anyway.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Plays the item that the user clicked in the list.
   * @param position the position of the item to play 
   */
  @Override
  public void onItemClick( int position )
  {
    // Negative positions are ignored. Any other position goes to playTrack.
    if ( position < 0 )
      return;

    playTrack( position );

    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Stores the top visible row, and the list's state and index, whenever the screen leaves the
   * foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    // Make sure the list location is remembered
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Ticks the entries of the shuffle and repeat submenus to match resolveShuffleMode and
   * resolveRepeatMode, which read the saved preferences first.
   */
  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    // Check the requested shuffle mode if a submenu has been inflated
    MenuItem item = menu.findItem( R.id.shuffle_mode );
    if ( item != null )
    {
      SubMenu modeMenu = item.getSubMenu();
      if ( modeMenu != null )
      {
        item = null;
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
          item = modeMenu.findItem( R.id.shuffle_mode_off );
        else
          item = modeMenu.findItem( R.id.shuffle_mode_on );
        if ( item != null )
          item.setChecked( true );
      }
    }

    // Check the requested repeat mode if a submenu has been inflated
    item = menu.findItem( R.id.repeat_mode );
    if ( item != null )
    {
      SubMenu modeMenu = item.getSubMenu();
      if ( modeMenu != null )
      {
        item = null;
        Playlist.RepeatMode repeatMode = resolveRepeatMode();
        int repeatResId = R.id.repeat_mode_off;
        // OFF maps to the off entry and ONE_TRACK and ALL_TRACKS to theirs. Any other value also
        // falls back to the off entry.
        if ( repeatMode == Playlist.RepeatMode.ONE_TRACK )
          repeatResId = R.id.repeat_mode_single;
        else if ( repeatMode == Playlist.RepeatMode.ALL_TRACKS )
          repeatResId = R.id.repeat_mode_all;
        item = modeMenu.findItem( repeatResId );
        if ( item != null )
          item.setChecked( true );
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    int id = item.getItemId();
    boolean result = false;

    switch ( id )
    {
    // The repeat choices act only when a playlist exists. The shuffle choices always act but
    // return false, so super also sees them.
    case R.id.repeat_mode_off:
      if ( playlist != null )
      {
        setRepeatMode( Playlist.RepeatMode.OFF, null );
        result = true;
      }
      break;

    case R.id.repeat_mode_single:
      if ( playlist != null )
      {
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
        result = true;
      }
      break;

    case R.id.repeat_mode_all:
      if ( playlist != null )
      {
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
        result = true;
      }
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
      result = false;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
      result = false;
      break;

    case R.id.goto_current_track:
      Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
      result = true;
      break;

    // Stop goes to the service as an intent rather than a direct call, through the service's own
    // stop action.
    case R.id.stop:
      if ( audioService != null )
        this.startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

      result = true;
      break;

    // Stores the list position first, because the expanded list that arrives later restores the
    // scroll from it.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;

    // Example: a service track titled "Song" with a shareable URI gives the listening_to text for
    // "Song", a space, and then the URI. With no service track, the list's current item is
    // described instead. If nothing yields text, the app label is used.
    case R.id.share:
      String shareText = "";
      if ( audioService != null && audioService.hasTrack() )
      {
        String title = audioService.getTitle();
        if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
        {
          shareText = getString( R.string.listening_to, title );
        }
        AudioItem currentItem = audioService.getCurrentItem();

        if ( currentItem != null && currentItem.hasShareableUri() )
        {
          if ( shareText.length() > 0 )
            shareText += " ";
          shareText += currentItem.uri;
        }
      }
      // Describe the current track of the list if the service has no track
      else if ( playlist != null && playlist.getCurrentIndex() != -1 )
      {
        shareText = describeTrack( playlist.getCurrentItem() );
      }

      if ( shareText.length() == 0 )
        shareText = getString( R.string.listening_to, AppLabel.getText( this, colorScheme ) );
      final Intent intent = new Intent( Intent.ACTION_SEND );
      intent.setType( MIME_TEXT_PLAIN );
      intent.putExtra( Intent.EXTRA_TEXT, shareText );
      startActivity( intent );
      result = true;
      break;

    default:
      break;
    }

    // The menu item counts as handled when a branch set result, or when super handles it.
    return result || super.onOptionsItemSelected( item );
  }

  /**
   * Applies themed colors to the player controls.
   */
  private void applyThemeColors( int dominantColor )
  {
    if ( dominantColor == -1 )
    {
      int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
      if ( toolbarTheme != 0 )
      {
        Context themedContext = ThemeUtils.themedContext( this, toolbarTheme );
        int themeColor = ThemeUtils.getTintColor( themedContext );
        dominantColor = themeColor;
        accentColor = themeColor;
      }
    }
    else
    {
      accentColor = dominantColor;
    }

    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
    if ( toolbarTheme != 0 )
    {
      Context themedContext = ThemeUtils.themedContext( this, toolbarTheme );
      tintColor = ThemeUtils.getAltTintColor( themedContext, accentColor );
    }

    ImageView img = (ImageView) findViewById( R.id.play );
    if ( img != null )
      img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
    img = (ImageView) findViewById( R.id.pause );
    if ( img != null )
      img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
    TextView label = (TextView) findViewById( R.id.track_title );
    if ( label != null )
      label.setTextColor( accentColor );

    label = (TextView) findViewById( R.id.time_current );
    if ( label != null )
      label.setTextColor( accentColor );

    img = (ImageView) findViewById( R.id.prev );
    if ( img != null )
      img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

    img = (ImageView) findViewById( R.id.next );
    if ( img != null )
      img.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

    // Both indicators start with the plain tint. updateShuffleIndicator and updateRepeatIndicator
    // recolor them with the accent when a mode is active.
    img = (ImageView) findViewById( R.id.indicator_shuffle );
    if ( img != null )
      img.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

    img = (ImageView) findViewById( R.id.indicator_repeat );
    if ( img != null )
      img.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

    label = (TextView) findViewById( R.id.time_total );
    if ( label != null )
      label.setTextColor( accentColor );
  }

  /**
   * Builds the context menu for an item of the list.
   */
  @Override
  public void onCreateItemContextMenu( ContextMenu menu, int position )
  {
    if ( playlist == null || !playlist.isValidIndex( position ) )
      return;

    AudioItem item = playlist.getItem( position );
    if ( item != null )
    {
      menu.setHeaderTitle( item.title );
      menu.add( MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
    }
    else
      menu.setHeaderTitle( R.string.audio_context_menu_title );

    if ( ringtoneOn )
    {
      // Can not set ringtone if we do not have a radio
      if ( hasCellularRadio() )
        menu.add( MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
    }

    if ( notificationOn )
    {
      menu.add( MENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
    }

    if ( alarmOn )
    {
      menu.add( MENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
    }

    if ( shareOn )
    {
      menu.add( MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share );
    }

    // Cache and player entries, each shown where its handler in onContextItemSelected acts
    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
    {
      menu.add( MENU_CATEGORY_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play );
      menu.add( MENU_CATEGORY_DOWNLOAD, position, 0, R.string.audio_context_menu_download );
    }
    if ( item != null && audioCacheService != null )
      menu.add( MENU_CATEGORY_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download );
    menu.add( MENU_CATEGORY_PLAY, position, 0, R.string.audio_context_menu_play );
    // Pause and stop are offered only for the service's current track of this list. Restart also
    // needs the service, and it is offered for other rows when the cache service can reset their
    // progress.
    boolean current = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
    if ( current )
    {
      menu.add( MENU_CATEGORY_PAUSE, position, 0, R.string.audio_context_menu_pause );
      menu.add( MENU_CATEGORY_STOP, position, 0, R.string.audio_context_menu_stop );
    }
    if ( audioService != null && ( current || audioCacheService != null ) )
      menu.add( MENU_CATEGORY_RESTART, position, 0, R.string.audio_context_menu_rewind );
    if ( item != null )
      menu.add( MENU_CATEGORY_DELETE, position, 0, R.string.audio_context_menu_delete );
  }

  /**
   * Handles the context menu items; the item id is the index of the track and
   * the group id is the action.
   */
  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    int index = item.getItemId();

    if ( index == -1 )
    {
      return super.onContextItemSelected( item );
    }
    int category = item.getGroupId();
    // Only records the item and shows the progress dialog. onPrepareDialog then starts the actual
    // lookup.
    if ( category == MENU_CATEGORY_TRACK_INFO )
    {
      if ( playlist != null )
      {
        AudioItem trackItem = playlist.getItem( index );
        if ( trackItem != null )
        {
          pendingItem = trackItem;
          showDialog( PROGRESS_TRACK_INFO_DIALOG_ID );
        }
      }
      return true;
    }

    AudioItem selectedItem;

    switch ( category )
    {
    // Each sound type first needs the write-settings permission, then the storage permission, and
    // only then setAsRingtone. The pending pair carries the row through those dialogs.
    case MENU_CATEGORY_RINGTONE:
      if ( ringtoneOn )
      {
        if ( canWriteSettings() )
          requestStoragePermission( RINGTONE_REQUEST_PERMISSION, index );
        else
          requestWriteSettingsPermission( RINGTONE_REQUEST_PERMISSION, index );
      }
      return true;

    case MENU_CATEGORY_NOTIFICATION:
      if ( notificationOn )
      {
        if ( canWriteSettings() )
          requestStoragePermission( NOTIFICATION_REQUEST_PERMISSION, index );
        else
          requestWriteSettingsPermission( NOTIFICATION_REQUEST_PERMISSION, index );
      }
      return true;

    case MENU_CATEGORY_ALARM:
      if ( alarmOn )
      {
        if ( canWriteSettings() )
          requestStoragePermission( ALARM_REQUEST_PERMISSION, index );
        else
          requestWriteSettingsPermission( ALARM_REQUEST_PERMISSION, index );
      }
      return true;

    case MENU_CATEGORY_SHARE:
      if ( shareOn )
      {
        Intent intent = null;
        if ( playlist != null )
        {
          AudioItem trackItem = playlist.getItem( index );
          if ( trackItem != null )
          {
            final String message = describeTrack( trackItem );
            String content = message;
            if ( content.length() == 0 )
            {
              content = getString( R.string.listening_to, AppLabel.getText( this, colorScheme ) );
            }

            intent = new Intent( Intent.ACTION_SEND );
            intent.setType( MIME_TEXT_PLAIN );
            intent.putExtra( Intent.EXTRA_TEXT, content );
          }
          else
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
          Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

        if ( intent != null )
          startActivity( intent );
      }
      return true;

    // Builds a play intent for this row and list, wraps it in a PendingIntent, and hands it to the
    // cache service, which can start playback after the download. The play intent also carries a
    // PendingIntent for loading the saved playlist file.
    case MENU_CATEGORY_DOWNLOAD_AND_PLAY:
      if ( playlist != null )
      {
        selectedItem = playlist.getItem( index );
        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
        {
          // Each PendingIntent gets a new request code, so PendingIntents with different extras
          // are not merged into one another.
          int playRequestCode = RequestCodeGenerator.next();

          // Gets a PendingIntent that plays the item after download
          PendingIntent autoplayPI = null;
          Intent playIntent = null;
          Playlist cachedPlaylist = playlist;
          String titleToPlay = selectedItem.title;

          playIntent = new Intent( "com.torvelio.azc.audio.action.PLAY", null, this, AudioService.class );
          playIntent.putExtra( "com.torvelio.azc.extra.TRACK_INDEX", index );
          playIntent.putExtra( "com.torvelio.azc.extra.PLAYER_TYPE", PLAYERTYPE_LOCAL_PLAYER );
          if ( cachedPlaylist != null )
          {
            playIntent.putExtra( "com.torvelio.azc.extra.PLAYLIST_ID", cachedPlaylist.id );
          }
          playIntent.putExtra( "com.torvelio.azc.extra.PLAYLIST_MANAGER_PREFIX", Audio506160_PlaylistManager.getPrefix() );

          if ( titleToPlay != null && !titleToPlay.isEmpty() )
          {
            playIntent.putExtra( "com.torvelio.azc.extra.TITLE", titleToPlay );
          }
          // Generates pending file load intent
          Intent loadIntent = Audio506160_PlaylistManager.createLoadIntent( this, SERIALIZE_FILENAME );
          PendingIntent loadPending = PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 );
          playIntent.putExtra( "com.torvelio.azc.extra.PLAYLIST_LOAD_INTENT", loadPending );
          autoplayPI = PendingIntent.getService( this, playRequestCode, playIntent, 0 );

          if ( autoplayPI != null )
          {
            // With the cache service bound it is called directly. Otherwise a DOWNLOAD intent
            // starts the service with the same URI, the autoplay flag and the PendingIntent.
            if ( audioCacheService != null )
            {
              audioCacheService.download( selectedItem.uri, false, true, autoplayPI );
            }
            else
            {
              Intent cacheIntent = new Intent( "com.torvelio.azc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
              cacheIntent.putExtra( "com.torvelio.azc.extra.FROM_URI", selectedItem.uri );
              cacheIntent.putExtra( "com.torvelio.azc.extra.AUTOPLAY", true );
              cacheIntent.putExtra( AUTOPLAY_INTENT, autoplayPI );
              startService( cacheIntent );
            }

            analyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
          }
        }
      }
      return true;

    // A plain download without autoplay, offered only for downloadable, non-live items.
    case MENU_CATEGORY_DOWNLOAD:
      if ( playlist != null )
      {
        selectedItem = playlist.getItem( index );
        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
        {
          if ( audioCacheService != null )
          {
            audioCacheService.startDownload( selectedItem.uri );
          }
          else
          {
            Intent cacheIntent = new Intent( "com.torvelio.azc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
            cacheIntent.putExtra( "com.torvelio.azc.extra.FROM_URI", selectedItem.uri );
            cacheIntent.putExtra( "com.torvelio.azc.extra.AUTOPLAY", false );
            startService( cacheIntent );
          }
        }
      }
      return true;

    case MENU_CATEGORY_CANCEL_DOWNLOAD:
      if ( playlist != null && audioCacheService != null )
      {
        selectedItem = playlist.getItem( index );
        if ( selectedItem != null )
        {
          audioCacheService.cancelDownload( selectedItem.uri );
        }
      }
      return true;

    // Acts only when the row is the service's current track of this list. Auto-start is turned off
    // before the pause intent is sent.
    case MENU_CATEGORY_PAUSE:
      // Only pause the audio if this selection matches the currently playing item.
      if ( audioService != null && playlist != null )
      {
        boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
        if ( isCurrentTrack )
        {
          audioService.startIndex = 0;
          audioService.setAutoStart( false );

          this.startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
      }
      return true;

    case MENU_CATEGORY_STOP:
      // Only stop the audio if this selection matches the currently playing item.
      if ( audioService != null && playlist != null )
      {
        boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
        if ( isCurrentTrack )
        {
          audioService.startIndex = 0;
          audioService.setAutoStart( false );

          this.startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
      }
      return true;

    // The current track is sought to 0 and its cached progress reset. Any other row only has its
    // cached progress reset, which needs the cache service. The list is redrawn when either
    // happened.
    case MENU_CATEGORY_RESTART:
      if ( audioService != null && playlist != null )
      {
        // Start over the indicated track
        boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
        boolean fUpdate = false;
        if ( isCurrentTrack )
        {
          audioService.startIndex = 0;
          audioService.setAutoStart( false );
          audioService.seekTo( 0 );
          if ( audioCacheService != null )
            audioCacheService.setItemProgress( playlist.getUriAt( index ), 0 );

          fUpdate = true;
        }
        else
        {
          if ( audioCacheService != null )
          {
            audioCacheService.setItemProgress( playlist.getUriAt( index ), 0 );
            fUpdate = true;
          }
        }
        // Update the views for this list item
        if ( fUpdate )
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null )
            adapter.notifyDataSetChanged();
        }
      }
      return true;

    // Deletes the item's cached copy, directly when the cache service is bound and through a
    // DELETE intent otherwise.
    case MENU_CATEGORY_DELETE:
      if ( playlist != null )
      {
        AudioItem file = playlist.getItem( index );
        if ( file != null )
        {
          if ( audioCacheService == null )
          {
            Intent cacheIntent = new Intent( "com.torvelio.azc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
            cacheIntent.putExtra( "com.torvelio.azc.extra.FROM_URI", file.uri );
            startService( cacheIntent );
          }
          else
          {
            audioCacheService.deleteItem( file.uri );
          }
        }
      }
      return true;

    // START shares the PLAY handling, so both play the row.
    case MENU_CATEGORY_START:
    case MENU_CATEGORY_PLAY:
      playTrack( index );

      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;

    default:
      break;
    }

    return super.onContextItemSelected( item );
  }

  /**
   * Save the user's expected shuffle mode in persistent storage.
   *
   * @param shuffleMode The new shuffle mode.
   */
  private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
  {
    if ( playlist != null )
    {
      playlist.shuffleMode = shuffleMode;
      // Shuffling makes a random play order; SEQUENTIAL plays the list in its own order again.
      if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
        playlist.shuffle();
    }

    Playlist servicePlaylist;
    if ( audioService != null )
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;

    // If these are separate instances, then the audio service needs to hear of the change
    if ( servicePlaylist != null )
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
      {
        // When both fields hold one instance, it was already shuffled above, and hasSameOrder
        // keeps it from being shuffled twice. A separate instance in a different order is shuffled
        // on its own.
        boolean sameAsSelectedPlaylist = playlist != null ? servicePlaylist.hasSameOrder( playlist ) : false;
        if ( !sameAsSelectedPlaylist )
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator( shuffleMode );

    SharedPreferences settings = appPreferences();
    if ( settings != null )
    {
      SharedPreferences.Editor ed = settings.edit();
      if ( ed != null )
      {
        // resolveShuffleMode reads this key before anything else, so the stored mode wins over any
        // list's own mode on later screens.
        ed.putString( "PLAYLIST_MODE", shuffleMode.name() );
        ed.commit();
      }
    }

    if ( message != null && message.length() > 0 )
      showToast( message );
  }

  /**
   * Save the user's expected repeat mode in persistent storage.
   *
   * @param repeatMode The new repeat mode.
   */
  private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
  {

    if ( audioService != null )
    {
      audioService.setRepeatMode( repeatMode );
    }
    if ( playlist != null )
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator( repeatMode );

    SharedPreferences settings = appPreferences();
    if ( settings != null )
    {
      SharedPreferences.Editor ed = settings.edit();
      if ( ed != null )
      {
        ed.putString( "REPEAT_MODE", repeatMode.name() );
        ed.commit();
      }
    }

    if ( message != null && message.length() > 0 )
      showToast( message );
  }

  // Sends the UI control requests to the audio service; the UI is updated
  // from the broadcasts of the service.
  @Override
  public void onClick( View v )
  {
    if ( v == null )
      return;
    int viewId = v.getId();
    if ( viewId == R.id.play )
    {
      if ( audioService != null )
      {
        // Play the current song
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra( "com.torvelio.azc.extra.TRACK_INDEX", index );
        playIntent.putExtra( "com.torvelio.azc.extra.PLAYER_TYPE", PLAYERTYPE_LOCAL_PLAYER );
        this.startService( playIntent );

        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if ( viewId == R.id.pause )
    {
      if ( audioService != null )
        this.startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
    }
    else if ( viewId == R.id.stop )
    {
      if ( audioService != null )
        this.startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
    }
    else if ( viewId == R.id.prev )
    {
      // While the service plays this list, previous and next go to the service. Otherwise only the
      // list's selection moves and the rows are redrawn, and nothing starts playing.
      if ( isQueuePlaying() )
      {
        this.startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
      }
      else if ( playlist != null )
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }
    else if ( viewId == R.id.next )
    {
      if ( isQueuePlaying() )
      {
        this.startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
      }
      else if ( playlist != null )
      {
        playlist.advance( Playlist.AdvanceReason.MANUAL );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }
    else if ( viewId == R.id.indicator_shuffle )
    {
      // Toggles between sequential and shuffle, starting from the resolved mode, and shows a toast
      // naming the new state.
      Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
      if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
      else
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
    }
    else if ( viewId == R.id.indicator_repeat )
    {
      Playlist.RepeatMode repeatMode = resolveRepeatMode();
      // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
      // a toast for the new mode.
      switch ( repeatMode )
      {
      case OFF:
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
        break;
      case ONE_TRACK:
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
        break;
      case ALL_TRACKS:
        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
        break;
      default:
        break;
      }
    }
  }

  /**
   * Checks to see whether the app has permissions to set the ringtone.
   *
   * @return true if app has permission, false otherwise.
   */
  private boolean canWriteSettings()
  {
    // Before Android M no such permission exists, so the answer is always true there.
    boolean fCanWriteSettings = true;

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      fCanWriteSettings = Settings.System.canWrite( this );

    return fCanWriteSettings;
  }

  // Updates the seek bar, times, title and buttons from the audio service.
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar) findViewById( R.id.seekbar );

    if ( seekBar != null )
    {
      // Only do anything if the service is active and it plays this list
      if ( audioService == null || !isQueuePlaying() )
      {
        seekBar.setEnabled( false );
        seekBar.setProgress( 0 );

        updatePlayPauseButtons( false );

        setCurrentTimeText( "0:00" );
        setTotalTimeText( "0:00" );
        setTrackTitle( getString( R.string.no_track ) );

        // Make sure the blinking has stopped
        stopBlinking();

        // Update the item view in the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
          adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled( true );

        // Without a loaded track the bar is only reset. The duration, title and time labels keep
        // their previous text.
        boolean fHasMedia = audioService.hasTrack();

        if ( fHasMedia )
        {
          seekBar.setMax( audioService.getDuration() );

          // The title is taken from the service only when no real title is showing, so a
          // now-playing text from a broadcast is not overwritten.
          if ( trackTitleView == null || nowPlaying == null || nowPlaying.equals( getString( R.string.no_track ) ) )
          {
            String title = audioService.getTitle();
            setTrackTitle( title );
          }

          int currentPosition = audioService.getPosition();
          String itemTime = "0:00";
          if ( currentPosition != -1 )
          {
            seekBar.setProgress( currentPosition );
            itemTime = TimeFormat.format( currentPosition );
          }
          else
          {
            seekBar.setProgress( 0 );
          }
          setCurrentTimeText( itemTime );

          // The duration goes into the same variable. A duration of -1 shows 0:00.
          currentPosition = audioService.getDuration();

          itemTime = "0:00";
          if ( currentPosition != -1 )
            itemTime = TimeFormat.format( currentPosition );
          setTotalTimeText( itemTime );

          if ( audioService.isPlaying() )
          {
            // Starts the one-second refresh loop only while playing. progressUpdater keeps it
            // going.
            seekBar.postDelayed( progressUpdater, 1000 );
          }
        }
        else
        {
          seekBar.setProgress( 0 );
        }

        // Handle seeking if user manually drags progress
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {

          @Override
          public final void onStartTrackingTouch( SeekBar seekBar )
          {
          }

          @Override
          public final void onStopTrackingTouch( SeekBar seekBar )
          {
          }

          @Override
          public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
          {
            if ( fromUser && audioService != null )
            {
              if ( isQueuePlaying() )
                audioService.seekTo( progress );
              setCurrentTimeText( TimeFormat.format( progress ) );
            }
          }
        } );

        updatePlayPauseButtons( audioService.isPlaying() );
      }
    }
  }

  /**
   * Updates the appearance of the shuffle icon.
   *
   * @param shuffleMode The shuffle mode to show.
   */
  private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
  {
    // In shuffle mode the icon gets the accent color to mark it active. Sequential and any other
    // value restore the plain icon with the tint.
    ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
    if ( shuffle == null )
      return;

    switch ( shuffleMode )
    {
    case SEQUENTIAL:
      shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
      shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      break;
    case SHUFFLE:
      shuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
      break;
    default:
      shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
      shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      break;
    }
  }

  /**
   * Updates the repeat mode indicator.
   *
   * @param repeatMode The repeat mode to show.
   */
  private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
  {
    // ONE_TRACK uses its own icon. OFF and ALL_TRACKS share an icon and differ only in color, with
    // the accent marking an active mode.
    ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
    if ( repeat == null )
      return;

    switch ( repeatMode )
    {
    case OFF:
      repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
      repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      break;
    case ONE_TRACK:
      repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
      repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
      break;
    case ALL_TRACKS:
      repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
      repeat.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ) );
      repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
      break;

    default:
      repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
      repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
      break;
    }
  }

  /**
   * Set the play/pause button image.
   *
   * @param playing Whether the controls should display "pause" (playing is true) or
   * "play" (playing is false).
   */
  private void updatePlayPauseButtons( boolean playing )
  {
    // The pause button shows only when playing is requested and the service plays this list.
    // Otherwise the play button shows.
    boolean fCurrentlyPlaying = playing && isQueuePlaying();

    if ( playButton == null )
    {
      playButton = (ImageButton) findViewById( R.id.play );
    }
    if ( playButton != null )
    {
      if ( fCurrentlyPlaying )
        playButton.setVisibility( View.GONE );
      else
        playButton.setVisibility( View.VISIBLE );
    }

    if ( pauseButton == null )
    {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if ( pauseButton != null )
    {
      if ( fCurrentlyPlaying )
        pauseButton.setVisibility( View.VISIBLE );
      else
        pauseButton.setVisibility( View.GONE );
    }
  }

  /**
   * Shows a toast message, reusing a single Toast instance.
   */
  private void showToast( String message )
  {
    // Empty or null messages are skipped. The same Toast is reused, so a quick series of taps
    // shows only the latest text.
    if ( message == null || message.length() == 0 )
      return;

    if ( toast == null )
    {
      toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
    }

    if ( toast != null )
    {
      toast.setText( message );
      toast.show();
    }
  }

  /**
   * Starts the refresh animation, or remembers to start it once the menu item is available.
   */
  private void startRefreshAnimation()
  {
    // Attaches the progress view to the refresh item when the item exists. Otherwise
    // progressPending is left true, so onCreateOptionsMenu can start the animation later.
    boolean fPending = true;
    if ( refreshMenuItem != null )
    {
      MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
      fPending = false;
    }
    progressPending = fPending;
  }

  /**
   * Removes the progress view and clears the pending mark in both cases, so a menu built later
   * does not restart the animation.
   */
  private void stopRefreshAnimation()
  {
    if ( refreshMenuItem != null )
      MenuItemCompat.setActionView( refreshMenuItem, null );
    progressPending = false;
  }

  /*
   * Begins playing the given track
   */
  private void playTrack( int index )
  {
    if ( playlist != null )
      playlist.setCurrentIndex( index );

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem( index ) : null;
    if ( audioItem != null )
    {
      if ( audioService != null )
      {
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        audioService.setAutoStart( false );

        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.torvelio.azc.extra.TRACK_INDEX", index );
        this.startService( intent );
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // When the service is not bound, the play intent is also used to bind it again.
        // onServiceConnected then redraws the UI instead of this method.
        if ( !audioServiceBound )
        {
          audioServiceBindRequested = true;
          bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Sets the playlist of the adapter and starts any pending autoplay.
   */
  private void refreshList()
  {
    // Gives the adapter the current list, creating the adapter only the first time, and scrolls
    // back to the stored row. Then a pending autoplay or refresh runs when the service is
    // available.
    if ( recyclerView == null )
      return;

    if ( recyclerView.getAdapter() == null )
    {
      recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio506160 ) );
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ( adapter != null )
        adapter.setPlaylist( playlist );
    }

    restoreListPosition();

    if ( playlist != null && audioService != null )
    {
      // Plays only when the service is stopped, or paused on another list. Example: service paused
      // on this list gives no play. The index is used once whatever happens.
      if ( autoPlayIndex >= 0 )
      {
        boolean sameAsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped() || audioService.isPaused() && !sameAsPlaying )
          playTrack( autoPlayIndex );
        autoPlayIndex = -1;
      }
      else
      {
        if ( !refreshPending )
          return;
        boolean sameAsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped() || audioService.isPaused() && !sameAsPlaying )
          playTrack( 0 );
      }
      refreshPending = false;
    }
  }

  /**
   * Lets the audio service use the given playlist, keeping the index of the
   * track that is playing when the service already has the same content.
   */
  private void syncWithServicePlaylist( Playlist selectedPlaylist )
  {
    if ( audioService != null && selectedPlaylist != null )
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if ( servicePlaylist != null )
      {
        Playlist.ensureInitialized();
        if ( !servicePlaylist.isSameInstance( playlist ) )
        {
          // When the content differs, the method returns early and the service keeps its own list.
          // The setPlaylist call at the end is skipped in that case.
          if ( !servicePlaylist.isSamePlaylist( selectedPlaylist ) )
            return;

          // Be sure the index of the current track is not changed, if possible.
          int index = servicePlaylist.getCurrentIndex();
          // If the service list's index no longer points at the playing item, the item is searched
          // for in the new list by value, then by URI. Example: a re-expanded list whose metadata
          // changed but whose URL did not is still found by its URI.
          if ( index == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null )
            {
              // Get the index for the same track if possible
              index = selectedPlaylist.indexOf( currentItem );

              // If the url has not changed, this will still find the track
              if ( index == -1 )
                index = selectedPlaylist.indexOf( currentItem.uri );
            }
            else
              index = -1;
          }
          // A -1 or out-of-range index leaves the new list's current index as it was.
          if ( selectedPlaylist.isValidIndex( index ) )
            selectedPlaylist.setCurrentIndex( index );
        }
        // Be sure the playlist knows the playback state
        selectedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist( selectedPlaylist );
      audioService.startIndex = 0;
    }
  }

  /**
   * Gets the preferences file for AudioActivity settings.
   */
  private SharedPreferences appPreferences()
  {
    // Both modes are stored under this one private preferences file shared by the audio screens.
    // Scroll positions go into the activity's own preferences instead.
    SharedPreferences prefs = getSharedPreferences( "com.torvelio.azc.AudioActivity", Context.MODE_PRIVATE );
    return prefs;
  }

  /**
   * Gets the preferred shuffle mode for the playlist associated with the activity.
   */
  private Playlist.ShuffleMode resolveShuffleMode()
  {
    // The saved preference is read first. readSavedShuffleMode returns null only when no
    // preferences object exists, since it defaults to SEQUENTIAL, so the list's or service's mode
    // is used only in that case.
    Playlist.ShuffleMode ret = readSavedShuffleMode();
    if ( ret == null )
    {
      if ( playlist != null )
        ret = playlist.shuffleMode;
      else if ( audioService != null )
        ret = audioService.getShuffleMode();
      else
        ret = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return ret;
  }

  /**
   * Gets the preferred repeat mode for the playlist associated with the activity.
   */
  private Playlist.RepeatMode resolveRepeatMode()
  {
    Playlist.RepeatMode ret = readSavedRepeatMode();
    if ( ret == null )
    {
      if ( playlist != null )
        ret = playlist.repeatMode;
      else if ( audioService != null )
        ret = audioService.getRepeatMode();
      else
        ret = Playlist.RepeatMode.OFF;
    }
    return ret;
  }

  /**
   * Gets the user's saved shuffle mode from persistent storage.
   *
   * @return The user's saved shuffle mode, SEQUENTIAL if none was saved.
   */
  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences settings = appPreferences();
    Playlist.ShuffleMode ret = null;
    if ( settings != null )
    {
      // valueOf throws when the stored name is not a ShuffleMode constant.
      ret = Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
    }
    return ret;
  }

  /**
   * Gets the user's saved repeat mode from persistent storage.
   *
   * @return The user's saved repeat mode, OFF if none was saved.
   */
  private Playlist.RepeatMode readSavedRepeatMode()
  {
    SharedPreferences settings = appPreferences();
    Playlist.RepeatMode ret = null;
    if ( settings != null )
    {
      // valueOf throws when the stored name is not a RepeatMode constant.
      ret = Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
    }
    return ret;
  }

  /**
   * Scrolls the list to the saved position.
   */
  private void restoreListPosition()
  {
    // Scrolls to the stored top row, or to row 0 when none was stored.
    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if ( prefs != null )
    {
      int index = prefs.getInt( "listIndex", 0 );
      if ( layoutManager != null )
        layoutManager.scrollToPosition( index );
    }
  }

  /**
   * Saves the index of the top item and the state of the playlist.
   */
  private void saveListPosition()
  {
    if ( layoutManager == null )
      return;

    int indexToRemember = 0;

    // Returns -1 when no row is fully visible, and row 0 is stored then.
    int previousTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    indexToRemember = previousTopIndex != -1 ? previousTopIndex : indexToRemember;

    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if ( prefs == null )
      return;

    SharedPreferences.Editor editor = prefs.edit();
    if ( editor == null )
      return;
    editor.putInt( "listIndex", indexToRemember );
    if ( playlist != null )
    {
      // Stores the list's playback state and current index next to the scroll position.
      editor.putString( "playerState", playlist.playbackState.name() );
      editor.putInt( "currentTrack", playlist.getCurrentIndex() );
    }
    editor.commit();
  }

  /** Whether the audio service is playing the selected playlist.
   */
  private boolean isQueuePlaying()
  {
    // True only when a service is bound and its list has the same content as this screen's list.
    // Most UI updates check this first.
    boolean result = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    return result;
  }

  private void setTotalTimeText( String text )
  {
    if ( totalTimeView == null )
      totalTimeView = (TextView) findViewById( R.id.time_total );

    if ( totalTimeView != null )
    {
      totalTimeView.setText( text );
    }
  }

  private void setCurrentTimeText( String text )
  {
    if ( currentTimeView == null )
      currentTimeView = (TextView) findViewById( R.id.time_current );

    if ( currentTimeView != null )
    {
      currentTimeView.setText( text );
    }
  }

  /**
   * Gives the label used in ringtone error toasts. Any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String ringtoneTypeLabel( int ringtoneType )
  {
    String label = "";
    switch ( ringtoneType )
    {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString( R.string.ringtone );
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString( R.string.notification_sound );
      break;

    case RingtoneManager.TYPE_ALARM:
      label = getString( R.string.alarm_sound );
      break;

    default:
      throw new IllegalArgumentException( "Invalid type: " + String.valueOf( ringtoneType ) );
    }

    return label;
  }

  private void setTrackTitle( String text )
  {
    // nowPlaying is stored even when the label view is missing, so later checks and saved state
    // still see the latest text.
    nowPlaying = text;
    if ( trackTitleView == null )
      trackTitleView = (TextView) findViewById( R.id.track_title );

    if ( trackTitleView != null )
      trackTitleView.setText( text );
  }

  private void stopBlinking()
  {
    // Does nothing while the time label is unknown, since the label could not be made visible
    // again.
    if ( blinker != null && currentTimeView != null )
    {
      blinker.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  /**
   * Asks the playlist manager to load the playlist file.
   *
   * @param maxAge The maximum age in milliseconds of the file to load.
   */
  private void loadPlaylistFile( long maxAge )
  {
    // The manager loads the named file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    // maxAge is the file-age limit in milliseconds.
    Intent loadIntent = new Intent( "com.torvelio.azc.Audio506160.PlaylistManager.action.LOAD", null, this, Audio506160_PlaylistManager.class );
    loadIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.FILENAME", SERIALIZE_FILENAME );
    loadIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
    startService( loadIntent );
  }

  /**
   * Asks the playlist manager to save the current playlist.
   */
  private void savePlaylistFile()
  {
    Intent saveIntent = new Intent( "com.torvelio.azc.Audio506160.PlaylistManager.action.SAVE", null, this, Audio506160_PlaylistManager.class );
    saveIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.FILENAME", SERIALIZE_FILENAME );
    // The list is handed over through the manager's static slot before the SAVE intent starts,
    // because the intent carries only the file name.
    Audio506160_PlaylistManager.setCurrentPlaylist( playlist );
    startService( saveIntent );
  }

  /**
   * Drops the finished lookup, so a save does not store its item as still pending.
   */
  void clearTrackInfoState()
  {
    // Called when a lookup ends without a result to show, so a later save does not store the item
    // as still being fetched.
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * Makes the next info dialog start scrolled to the top.
   */
  void resetTrackInfoView()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the track info fields and shows the track info dialog.
   */
  void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
  {
    // The pending state is cleared at once. The dialog switch is posted to the main thread, since
    // metadata listeners may call this from elsewhere.
    pendingTask = null;
    pendingItem = null;
    if ( handler != null )
    {
      handler.post( new Runnable()
      {
        @Override
        public final void run()
        {
          // Dismiss the progress dialog
          removeDialog( PROGRESS_TRACK_INFO_DIALOG_ID );

          String message = "";
          // Shows full track information for streams
          if ( metadata != null && metadata != StreamMetadata.empty() )
          {
            final String EOL = System.getProperty( "line.separator" );
            // Example: station "Radio" with song "Hit" gives the title "Radio", two line
            // separators, then "Hit". An empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + EOL + EOL + metadata.getSongTitle() : item.title;
            // A non-zero status is shown as online. Listener counts and bitrate follow, one
            // per line.
            message = ( metadata.status != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + EOL + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + EOL + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + EOL + getString( R.string.metadata_max_listeners, metadata.maxListeners ) + EOL + getString( R.string.metadata_bitrate, metadata.bitrate );

          }
          else
            trackInfoTitle = item.title;

          // The stream section holds the status, listener and bitrate lines. It stays empty for
          // files and for streams without metadata, so onPrepareDialog hides it.
          trackInfoShoutcast = message;

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog( TRACK_INFO_DIALOG_ID );

          isNewFailedUrl( item.uri );
        }
      } );
    }
  }

  /**
   * Puts an empty list with this screen's id and current modes in the manager's slot, then asks
   * the manager to fill it from the four resource arrays and save it to the file. The manager
   * answers with PLAYLIST_EXPANDED or an ERROR, and both stop the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent( "com.torvelio.azc.Audio506160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio506160_PlaylistManager.class );

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
    playlistBuilder.id = "Audio506160/playlist_4";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = resolveShuffleMode();
    playlistBuilder.repeatMode = resolveRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Playlist playlistEmpty = playlistBuilder.build();

    Audio506160_PlaylistManager.setCurrentPlaylist( playlistEmpty );
    int fileResourceId = R.array.Audio506160_track_files;
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID", fileResourceId );
    int titlesResId = R.array.Audio506160_track_titles;
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID", titlesResId );
    int descriptionsResId = R.array.Audio506160_track_descriptions;
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId );
    int typesResId = R.array.Audio506160_track_types;
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId );
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.FILENAME", SERIALIZE_FILENAME );
    expandIntent.putExtra( "com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

    startService( expandIntent );
    startRefreshAnimation();
  }

  /* Allows a track to be written as ringtone, notification sound, or alarm. 
   * The permission has to be requested before using this method.
   */
  private void setAsRingtone( int index, int ringtoneType )
  {
    if ( isExternalStorageMounted() )
    {
      if ( playlist != null )
      {
        AudioItem item = null;
        if ( playlist.isValidIndex( index ) )
        {
          item = playlist.getItem( index );
        }
        if ( item != null )
        {
          if ( item.type.isLiveStream() )
          {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            return;
          }

          // Do not set the ringtone if there is no ability to play it
          if ( !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
          {
            Toast.makeText( Audio506160.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
          }
          Intent intent = new Intent( this, SetRingtoneService.class );
          intent.putExtra( "com.torvelio.azc.SetRingtoneService.AUDIO_ITEM", item );
          intent.putExtra( "com.torvelio.azc.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
          intent.putExtra( "com.torvelio.azc.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
          startService( intent );
        }
        else
          Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
      }
      else
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }
    else
      Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();

  }

  /**
   * Builds the "listening to" text for a track: the title with artist, album
   * and year in parentheses, followed by the URL for streams.
   */
  private String describeTrack( AudioItem item )
  {
    String description = "";
    if ( item != null )
    {
      String title = item.title;

      if ( title != null && title.length() > 0 )
      {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;

        boolean fValidArtistInfo = artist != null && artist.length() > 0;
        boolean fValidAlbumInfo = album != null && album.length() > 0;
        boolean fValidYearInfo = year != null && year.length() > 0;

        description = title;

        // Add summary information in parentheses, if available
        if ( fValidArtistInfo || fValidAlbumInfo || fValidYearInfo )
        {
          description = title + " (";
          if ( fValidArtistInfo )
          {
            description += artist;
            if ( fValidAlbumInfo )
            {
              description += ", " + album;
            }
            if ( fValidYearInfo )
            {
              description += ", " + year;
            }
          }
          else if ( fValidAlbumInfo )
          {
            description += album;
            if ( fValidYearInfo )
            {
              description += ", " + year;
            }
          }
          else if ( fValidYearInfo )
          {
            description += year;
          }
          description += ")";
        }

        // If the track is a stream then add the URL to the description
        if ( item.hasShareableUri() )
        {
          if ( description.length() > 0 )
            description += " ";
          description += item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if ( url != null && url.length() > 0 )
        {
          description = item.uri;
        }
      }
    }
    description = getString( R.string.listening_to, description );
    return description;
  }

  /**
   * True for any non-null URL other than lastFailedUrl. A null URL gives false.
   */
  private boolean isNewFailedUrl( String url )
  {
    boolean result = false;
    if ( url != null && !url.equals( lastFailedUrl ) )
      result = true;
    return result;
  }

  /**
   * Stores the request, then asks the user to confirm before opening the system write-settings
   * screen for this package. Declining or cancelling clears the pending request, while confirming
   * leads to onActivityResult.
   */
  private void requestWriteSettingsPermission( final int requestCode, final int index )
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = index;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick( DialogInterface dialog, int which )
      {
        switch ( which )
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
          intent.setData( Uri.parse( "package:com.torvelio.azc" ) );
          startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );

          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        }
      }
    };

    DialogInterface.OnCancelListener onClickCancel = new DialogInterface.OnCancelListener()
    {

      @Override
      public final void onCancel( DialogInterface dialog )
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

      }
    };

    showConfirmDialog( getString( R.string.write_settings_permission_request ), onClickListener, onClickCancel );
  }

  /**
   * If storage permission is already granted, the sound is set at once and the pending pair
   * cleared. Otherwise the permission is requested, with a confirm dialog first when the platform
   * says a rationale should be shown, and onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermission( final int requestCode, int trackIndex )
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackIndex;
    if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
    {
      // Should we show an explanation?
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
      {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick( DialogInterface dialog, int which )
          {
            switch ( which )
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is read from the field at click time. Because it equals one of
              // the three permission codes, onRequestPermissionsResult can pick the sound type.
              ActivityCompat.requestPermissions( Audio506160.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType );
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        };

        DialogInterface.OnCancelListener onClickCancel = new DialogInterface.OnCancelListener()
        {

          @Override
          public final void onCancel( DialogInterface dialog )
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

          }
        };

        showConfirmDialog( getString( R.string.file_save_permission_request ), onClickListener, onClickCancel );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions( this,
            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
            requestCode );
      }
    }
    else
    {
      // Permission has already been granted - save the file
      switch ( requestCode )
      {
      case RINGTONE_REQUEST_PERMISSION:
        setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
        break;
      case NOTIFICATION_REQUEST_PERMISSION:
        setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
        break;
      case ALARM_REQUEST_PERMISSION:
        setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
        break;

      default:
        break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * OK and Cancel share one listener that switches on the button. Dismissing with back goes to the
   * cancel listener instead.
   */
  private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
  {
    AlertDialog.Builder builder = new AlertDialog.Builder( this );
    builder.setMessage( message );
    builder.setPositiveButton( android.R.string.ok, onClickListener )
    .setNegativeButton( android.R.string.cancel, onClickListener )
    .setOnCancelListener( onCancelListener )
    .create()
    .show();
  }

  /*
   * Returns whether this device has a radio that can be used on a regular cell network.
   */
  private boolean hasCellularRadio()
  {
    boolean fCellularRadio = true;

    TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
      fCellularRadio = false;

    return fCellularRadio;
  }

  private static boolean isExternalStorageMounted()
  {
    boolean result = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    return result;
  }

  /**
   * Always returns "audio_event", the lower-cased type name plus "_event".
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Audio506160_activity_title );
  }

  @Override
  protected void setContentView()
  {
    setContentView( R.layout.audio_main );
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  /**
   * Asks the shared checker whether the parent screen can be reached, using the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentNavigator.checkReachable( this, "material" );
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
}
