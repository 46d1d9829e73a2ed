/*
 * Runs a screen that lists one playlist's audio tracks under play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService and download state through
 * a bound AudioCacheService. The playlist is built straight from resource arrays, or, when local
 * files are present, is loaded or expanded by the playlist manager service, which hands it back
 * through a static shared slot and reports the outcome by local broadcast. Four receivers turn the
 * service and manager broadcasts into seek bar, title, button and list updates. onStart binds both
 * services and registers the receivers, and onStop undoes all of it and saves the playlist.
 * Long-pressing a row opens a context menu whose group id picks the action (ringtone after a
 * permission chain, share, download, delete, track info). Track info is fetched in background
 * tasks behind a progress dialog.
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
 * Serves as the click listener for the transport buttons and as both the row-click and
 * context-menu listener of the PlaylistAdapter, which refreshAdapter builds with this activity in
 * all three roles.
 */
public class Audio506151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the cache STATUS_CHANGE and LOADED actions on the local
		 * broadcast manager, and unregistered again in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheDebugging();
			// A newly loaded cache map is also checked against the files; every broadcast redraws the list.
			if ("com.torvelio.azc.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				syncCache();
			}
			// Both checks are needed because a cache broadcast can arrive before the first
			// playlist reaches refreshAdapter, while the recycler view has no adapter yet.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Returns at once unless the service holds this activity's playlist, so playback of
		 * another playlist never moves this screen's seek bar, title or buttons.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String extra;
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.torvelio.azc.broadcast.STATE_CHANGED".equals(action)) {
				extra = intent.getStringExtra("com.torvelio.azc.extra.STATE");
				intent.getIntExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string.
				switch (AudioService.PlaybackState.valueOf(extra)) {
				// Preparing shows the new title, switches to the pause button and resets the shown
				// position to 0:00 before the new track's duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// A stop clears the shown title, unless it already holds the no_track text, which
				// is kept.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(com.torvelio.azc.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updatePlaybackUi reads the duration and position from the service and schedules
				// the one-second progress updater.
				case Playing:
					isStateTracking();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A pause shows the play button and makes the current time blink until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list, so the rows can follow the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The SEEK_POSITION value goes straight into the seek bar, whose maximum
			// updatePlaybackUi set from getDuration, so both use the same unit.
			if ("com.torvelio.azc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.torvelio.azc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugging();
				return;
			}
			// Empty or missing text becomes no_track. Non-empty text that arrives while the
			// service is stopped is blanked, unless the title already shows no_track.
			if ("com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isNowPlayingTracking();
				extra = intent
						.getStringExtra("com.torvelio.azc.extra.NOW_PLAYING_TEXT");
				if (extra != null && extra.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(com.torvelio.azc.R.string.no_track))) {
						extra = "";
					}
				} else {
					extra = getString(com.torvelio.azc.R.string.no_track);
				}
				setTrackTitle(extra);
				return;
			}
			// TRACK_CHANGED needs no work here. Only an ERROR broadcast with a message puts that
			// message in the title line.
			if (!"com.torvelio.azc.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torvelio.azc.broadcast.ERROR".equals(action)) {
				extra = intent
						.getStringExtra("com.torvelio.azc.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Starts true and turns false when no service is bound or the service holds a
			// different non-empty playlist. So when it is still true, audioService is non-null and
			// receiving the new playlist cannot cut off other playback.
			boolean serviceTakesPlaylist = true;
			if ("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceTakesPlaylist = false;
				}
				// The modes are read before the playlist is swapped, so the fallback in
				// getRepeatMode and getShuffleMode, used only without preferences, still sees the
				// old playlist.
				Playlist.RepeatMode repeatmode = getRepeatMode();
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist loadedPlaylist = Audio506151_PlaylistManager
						.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// syncServicePlaylist carries the service's current track over to the new list
					// first, so refreshAdapter then marks the right row and any auto-play decision
					// sees the service's state.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Writes the loaded playlist back through the manager, which receives it
					// through the shared slot set in savePlaylist.
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isStateTracking();
					updatePlaybackUi();
					isDebugging();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// When the service was already paused on this playlist, the blinking time
						// is restarted, since the state broadcast for that pause may have come
						// before this screen existed.
						startBlinking();
					}
					isCacheDebugging();
				}
				return;
			}
			// When the manager reports that nothing could be loaded, a fresh expansion from the
			// resource arrays is started, and its result arrives as PLAYLIST_EXPANDED.
			if ("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Follows the same steps as PLAYLIST_LOADED but does not save: expandPlaylist
				// already asked the manager to save after expanding. The refresh spinner is
				// stopped whether or not a playlist came back.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceTakesPlaylist = false;
				}
				Playlist.RepeatMode repeatmode = getRepeatMode();
				Playlist.ShuffleMode shufflemode = getShuffleMode();
				Playlist expandedPlaylist = Audio506151_PlaylistManager
						.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheDebugging();
				}
				hideRefreshing();
				return;
			}
			// PLAYLIST_SAVED needs no UI change. An ERROR must carry a PlaylistStatus constant
			// name, and only ERROR_EXPANDING stops the refresh spinner.
			if (!"com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torvelio.azc.Audio506151.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.torvelio.azc.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torvelio.azc.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.torvelio.azc.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Brings the cache state of every playlist track in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute. doInBackground then reads the activity's playlist and
		 * both service references from the worker thread.
		 */
		Audio506151 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Does nothing until both the playlist and the cache service exist. cacheConnection
			// calls syncCache once the cache service is bound, and a LOADED broadcast triggers
			// another run.
			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made during a run applies from
				// the next syncCache.
				boolean cachingEnabled = ConnectivityUtils.isCachingEnabled();
				boolean autoDownload = ConnectivityUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, this is only a placeholder. The samePlaylist
					// checks below keep any track from being treated as current in that case.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on each pass so that syncCache or onStop, by
					// cancelling, ends a stale walk early.
					for (int j = 0; j < count && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							// Tracks the cache service has no entry for skip the flag repair, but
							// can still be marked as playing or paused below.
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Repairs the cached flag against the disk. A flagged item whose
								// file is gone, or caching off, loses the flag. An unflagged
								// DOWNLOADED item gains the flag if its file exists, else it drops
								// back to NONE. For example, a deleted file with cached=true gets
								// setItemFlag(uri, false) and changed=true.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheItem.state;
								// With auto-download on, QUEUED entries start downloading if they
								// can be downloaded and are not live streams. Otherwise a PLAYING
								// or STREAMING mark on any track that is not the service's current
								// one becomes STOPPED.
								if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((cachestate == CacheItem.CacheState.PLAYING
										|| cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service. When the service is neither playing nor paused, continue
							// leaves the entry and the changed flag as they are.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player service, only the cached-flag repair runs. No
					// playing, paused or queued state is touched.
					int j = activity.playlist.size();
					changed = false;
					for (int k = 0; k < j && !isCancelled(); k++) {
						AudioItem item = activity.playlist.getItem(k);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Consistent entries hit continue and leave changed alone.
									// Only a real repair sets it.
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Returned boxed as a Boolean, which onPostExecute unboxes on the main thread.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only for a non-empty name whose path, as built by the bound cache service, exists on
	 * disk. It is false while the cache service is unbound.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/** Runs CacheSyncTask, which brings the rows' cache states in line and redraws the list. */
	private void syncCache() {
		// Stops an earlier run first, and a new task is made each time because an AsyncTask
		// instance can only be executed once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. A title with details gets them in parentheses: album, then artist,
	 * then year, joined by ", ". For example, title "Song", artist "B" and year "1999" with no
	 * album gives "Song (B, 1999)". A shareable item then gets its uri after a space. A blank
	 * title falls back to the uri alone, and the result is set into the listening_to string.
	 */
	private String trackDisplayText(AudioItem audioitem) {
		String text = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String album = audioitem.album;
				String artist = audioitem.artist;
				String year = audioitem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist)
							details = details + ", " + artist;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasArtist) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + artist;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = audioitem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
			} else {
				String uri = audioitem.uri;
				if (uri != null && uri.length() > 0)
					text = audioitem.uri;
			}
		}
		return getString(com.torvelio.azc.R.string.listening_to, text);
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when switching to SHUFFLE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shufflemode;
			// The service playlist is reshuffled only when its order differs from the local one.
			// When both are the same instance, shared since onServiceConnected, it has just been
			// shuffled and is left alone.
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shufflemode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				// Saved by enum name in the shared preferences file. loadSavedShuffleMode reads it
				// back with valueOf, and commit writes before the toast appears.
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode first, then the local playlist. The mode is stored by name under
	 * REPEAT_MODE in the same preferences file that loadSavedRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the alternate tint. SHUFFLE keeps the current drawable
	 * and takes the main tint. Any other value gets the icon and alternate tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(com.torvelio.azc.R.id.indicator_shuffle);
		if (imagebutton != null) {
			int tint;
			switch (shufflemode) {
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_shuffle_black_24dp));
				tint = tintColorAlt;
				break;
			case SHUFFLE:
				tint = tintColor;
				break;
			default:
				imagebutton.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
				return;
			}
			imagebutton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the alternate tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both finally filtered with the main tint through SRC_IN.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageview = (ImageView) findViewById(com.torvelio.azc.R.id.indicator_repeat);
		if (imageview != null) {
			int tint;
			switch (repeatMode) {
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_repeat_black_24dp));
				tint = tintColorAlt;
				break;
			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_repeat_one_black_24dp));
				tint = tintColor;
				break;
			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.getThemeColor(this, com.torvelio.azc.R.attr.colorPrimary));
				tint = tintColor;
				break;
			default:
				imageview.setImageDrawable(getResources().getDrawable(
						com.torvelio.azc.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageview.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts an expansion. An empty playlist with this activity's id and current modes goes into
	 * the manager's shared slot, and the intent names the four resource arrays, the save file and
	 * save-after-expanding. The outcome comes back as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.torvelio.azc.Audio506151.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio506151_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id as the playlist built in onCreate, which isSamePlaylist comparisons
		// elsewhere in this class rely on.
		builder.id = "Audio506151/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio506151_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.FILES_RES_ID",
				com.torvelio.azc.R.array.Audio506151_track_files);
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.TITLES_RES_ID",
				com.torvelio.azc.R.array.Audio506151_track_titles);
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.torvelio.azc.R.array.Audio506151_track_descriptions);
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.torvelio.azc.R.array.Audio506151_track_types);
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.FILENAME",
				"Audio506151_playlist.json");
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Shows the spinner on the refresh item now, or later once the menu exists.
		// PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
		showRefreshing();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.torvelio.azc.R.string.Audio506151_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.torvelio.azc.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.checkReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Overridden without calling super, so the base activity's own leave-hint handling does not
	 * run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private void updatePlaybackUi() {
		// Looks the seek bar up on every call, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(com.torvelio.azc.R.id.seekbar);
		if (seekBar != null) {
			// Syncs with the service only while it holds this playlist. Otherwise the controls are
			// reset to the no-track state below.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// With a loaded track, the seek range becomes the track duration. The title is
				// replaced only when none is shown yet or it still shows no_track, which keeps a
				// now-playing text already set by a broadcast.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null
							|| statusText.equals(getString(com.torvelio.azc.R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String timeText;
					// getPosition returns -1 when no position is known, and that shows as 0 and
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the progressUpdater chain, which reposts itself every second for as
					// long as the service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. Only user drags seek, and only while the
				// service holds this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// No bound service or another playlist: the seek bar is disabled and reset, the play
			// button shows, and the title falls back to no_track.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.torvelio.azc.R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean servicePlaying) {
		boolean playing = servicePlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.torvelio.azc.R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.torvelio.azc.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A tint of -1 asks for the main tint to be derived from the toolbar theme. When that theme
	 * attribute cannot be resolved, tintColor keeps its current value.
	 */
	private void applyTheme(int tint) {
		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, com.torvelio.azc.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tint = ThemeUtils.getTintColor(ThemeUtils.themedContext(this, toolbarTheme));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}
		// The alternate tint defaults to the main tint and is replaced only when the toolbar theme
		// provides one.
		tintColorAlt = tintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, com.torvelio.azc.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColorAlt = ThemeUtils.getAltTintColor(ThemeUtils.themedContext(this, toolbarTheme), tintColor);
		}
		// Buttons and time labels take the main tint. The shuffle and repeat indicators take the
		// alternate tint, matching updateShuffleIndicator and updateRepeatIndicator.
		ImageView playView = (ImageView) findViewById(com.torvelio.azc.R.id.play);
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(com.torvelio.azc.R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView titleLabel = (TextView) findViewById(com.torvelio.azc.R.id.track_title);
		if (titleLabel != null)
			titleLabel.setTextColor(tintColor);
		TextView currentTimeLabel = (TextView) findViewById(com.torvelio.azc.R.id.time_current);
		if (currentTimeLabel != null)
			currentTimeLabel.setTextColor(tintColor);
		ImageView prevView = (ImageView) findViewById(com.torvelio.azc.R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(com.torvelio.azc.R.id.next);
		if (nextView != null)
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(com.torvelio.azc.R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(com.torvelio.azc.R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
		TextView totalTimeLabel = (TextView) findViewById(com.torvelio.azc.R.id.time_total);
		if (totalTimeLabel != null)
			totalTimeLabel.setTextColor(tintColor);
	}

	private void restoreListPosition() {
		// These are per-activity preferences, apart from the shared ones
		// in getPrefs.
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			// A missing listIndex gives 0, so a first visit opens at the top of the list.
			int listIndex = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a manual refresh. Along with the scroll position it records
	 * the playlist's playback state name and current track index in the activity-private
	 * preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// No fully visible item is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so storage must be mounted
		// read-write.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * The first call creates the adapter with this activity as click, item and context-menu
	 * listener. Later calls only hand it the new playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							com.torvelio.azc.R.layout.audio_list_row_audio506151));
		} else {
			PlaylistAdapter audiolistadapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (audiolistadapter != null) {
				audiolistadapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play waits for both the playlist and the service. When either is missing,
		// autoPlayTrack and autoPlayOnStart are kept for onServiceConnected to handle.
		if (playlist != null && audioService != null) {
			// A track index from the launching intent wins over starting at track 0. Either
			// request is cleared after one attempt, whether or not it played.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The mode preferences live in this named file, apart from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torvelio.azc.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. The playlist, then the service, then OFF are used only when
		// no preferences object is returned, since a missing key already yields OFF.
		Playlist.RepeatMode repeatmode = loadSavedRepeatMode();
		if (repeatmode == null) {
			if (playlist != null)
				repeatmode = playlist.repeatMode;
			else if (audioService != null)
				repeatmode = audioService.getRepeatMode();
			else
				repeatmode = Playlist.RepeatMode.OFF;
		}
		return repeatmode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: saved preference, then the playlist, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shufflemode = loadSavedShuffleMode();
		if (shufflemode == null) {
			if (playlist != null)
				shufflemode = playlist.shuffleMode;
			else if (audioService != null)
				shufflemode = audioService.getShuffleMode();
			else
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sharedpreferences = getPrefs();
		// The stored text must be a RepeatMode constant name, because valueOf throws for any other
		// string.
		return sharedpreferences != null
				? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sharedpreferences = getPrefs();
		return sharedpreferences != null
				? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * True whenever the bound service holds this playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False for null and for the stream URL whose metadata fetch last came back empty.
	 * onPrepareDialog uses this to skip asking that stream again.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Remembers the ringtone type and track, then asks the user to open the system write-settings
	 * screen for this package. onActivityResult with request code 50 picks the request up again,
	 * while any other button or a cancel clears it.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		permissionRequestType = type;
		permissionRequestTrack = track;
		showConfirmDialog(
				getString(com.torvelio.azc.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.torvelio.azc"));
							startActivityForResult(intent, 50);
							return;
						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant, so writing is allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularService() {
		// "phone" is Context.TELEPHONY_SERVICE. PHONE_TYPE_NONE marks a device with no telephony
		// radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager is treated as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum age in milliseconds.
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.torvelio.azc.Audio506151.PlaylistManager.action.LOAD",
				null, this, Audio506151_PlaylistManager.class);
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.FILENAME",
				"Audio506151_playlist.json");
		intent.putExtra(
				"com.torvelio.azc.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name. The playlist itself goes into the manager's shared
	 * slot before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torvelio.azc.Audio506151.PlaylistManager.action.SAVE", null, this,
				Audio506151_PlaylistManager.class);
		intent.putExtra("com.torvelio.azc.PlaylistManager.extra.FILENAME", "Audio506151_playlist.json");
		Audio506151_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the pending type and track first, so the dialog and onRequestPermissionsResult can
	 * find them. With the permission already granted, the ringtone is set right away and the
	 * pending values are cleared.
	 */
	private void ensureStoragePermission(int type, int track) {
		permissionRequestType = type;
		permissionRequestTrack = track;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The permission request code is the menu type from 1 to 3, so
			// onRequestPermissionsResult can map it back. Types 1, 2 and 3 become RingtoneManager
			// types: ringtone, notification and alarm.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(com.torvelio.azc.R.string.file_save_permission_request);
				DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int which) {
						switch (which) {
						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
						// Any answer other than positive drops the pending request.
						// positive drops the pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio506151.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									permissionRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialoginterface) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				};
				showConfirmDialog(message, onclicklistener, oncancellistener);
			} else {
				// Without a rationale, the system prompt is shown directly, with the menu type as
				// its request code.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								type);
			}
		} else {
			switch (type) {
			case 1:
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the phone ringtone. Only then does SetRingtoneService get the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int track, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(com.torvelio.azc.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, com.torvelio.azc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			// Each failed check shows its own long toast and returns before the service
			// is started.
			return;
		}
		AudioItem audioitem;
		if (playlist.isValidIndex(track)) {
			audioitem = playlist.getItem(track);
		} else {
			audioitem = null;
		}
		if (audioitem == null) {
			Toast.makeText(this, com.torvelio.azc.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioitem.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(com.torvelio.azc.R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The phone ringtone requires telephony. Notification and alarm sounds do
		// not.
		if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, com.torvelio.azc.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.torvelio.azc.SetRingtoneService.AUDIO_ITEM", audioitem);
		intent.putExtra("com.torvelio.azc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.torvelio.azc.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Gives the display name used in the ringtone error toasts for the three RingtoneManager
	 * types.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = com.torvelio.azc.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = com.torvelio.azc.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = com.torvelio.azc.R.string.alarm_sound;
			break;
		default:
			// Only the ringtone, notification and alarm types are accepted.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	/**
	 * Reuses one Toast object and only changes its text, so quick mode toggles update a single
	 * toast. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel. Each caller tells them apart by the which
		// argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setCurrentTimeText(String text) {
		// Found lazily and cached. onStop does not clear this reference, unlike titleView and
		// seekBar.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.torvelio.azc.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.torvelio.azc.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, because other methods compare it
		// with no_track and onSaveInstanceState keeps it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.torvelio.azc.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Moves the local current index first, then plays only when the adapter has an item at that
	 * index and a service reference exists. The service gets the whole playlist and a play action
	 * with TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that the next setTrackTitle looks the title view up again.
			titleView = null;
			// When the service is not bound yet, the UI update waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Clears the pending fetch, then posts to the main-thread handler. There dialog 3 is removed,
	 * the info fields are filled, the scroll position is reset and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata is compared by reference with StreamMetadata.empty(), so only the empty singleton
	 * or null takes the plain branch. With a song title, the dialog title becomes the track title,
	 * two line separators, then the song. For example, "Radio X" and "Tune" give "Radio X", a
	 * blank line, then "Tune".
	 */
	private void setShoutcastTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// One line each for online or offline status, current and unique listeners, peak,
			// maximum and bitrate, separated by the platform line separator.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? com.torvelio.azc.R.string.metadata_status_online
							: com.torvelio.azc.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.torvelio.azc.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(com.torvelio.azc.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(com.torvelio.azc.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(com.torvelio.azc.R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info has no tag fields, so artist, album and year are blanked and their sections
		// stay hidden in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Moves the current track of the service's playlist over to the newly loaded one. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this very instance, the index needs no work. A
				// different instance must be the same logical playlist, or the method returns and
				// the service keeps what it is playing.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only while its item matches the
					// service's current item. Otherwise the current item is searched in the new
					// list, first as an item and then by uri, and -1 leaves the new list's index
					// alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service state so the new playlist reflects whether its track is
				// playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever a service is bound: the service takes the new playlist even when it
			// held none before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.torvelio.azc.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Before the options menu exists, only progressWhenReady is set. onCreateOptionsMenu shows the
	 * spinner once the refresh item is found, and the flag is also kept across recreation.
	 */
	private void showRefreshing() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * blinkTimer runs the toggle below, which flips the current time between visible and
	 * invisible.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// After stopping, the current time is forced visible so a blink phase cannot leave it
		// hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean isStateTracking() {
		return true;
	}

	private static boolean isDebugging() {
		return false;
	}

	private static boolean isNowPlayingTracking() {
		return true;
	}

	private static boolean isCacheDebugging() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, position, 0, com.torvelio.azc.R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(com.torvelio.azc.R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony, matching the check in setAsRingtone.
			if (showRingtoneMenu && hasCellularService()) {
				contextmenu.add(1, position, 0, com.torvelio.azc.R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
				contextmenu.add(2, position, 0, com.torvelio.azc.R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				contextmenu.add(3, position, 0, com.torvelio.azc.R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				contextmenu.add(4, position, 0, com.torvelio.azc.R.string.audio_context_menu_share);
			// Cache and player entries (11 to 19), each shown where its handler acts.
			if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
				contextmenu.add(11, position, 0, com.torvelio.azc.R.string.audio_context_menu_download_and_play);
				contextmenu.add(12, position, 0, com.torvelio.azc.R.string.audio_context_menu_download);
			}
			if (audioitem != null && audioCacheService != null)
				contextmenu.add(13, position, 0, com.torvelio.azc.R.string.audio_context_menu_cancel_download);
			contextmenu.add(15, position, 0, com.torvelio.azc.R.string.audio_context_menu_play);
			// True only for the row that is current in the playlist the service holds, so pause
			// and stop appear on that row alone.
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (current) {
				contextmenu.add(16, position, 0, com.torvelio.azc.R.string.audio_context_menu_pause);
				contextmenu.add(17, position, 0, com.torvelio.azc.R.string.audio_context_menu_stop);
			}
			// Rewind resets the service position for the current row, or only the saved cache
			// progress for other rows, so it needs one of the two.
			if (audioService != null && (current || audioCacheService != null))
				contextmenu.add(18, position, 0, com.torvelio.azc.R.string.audio_context_menu_rewind);
			if (audioitem != null)
				contextmenu.add(19, position, 0, com.torvelio.azc.R.string.audio_context_menu_delete);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestWriteSettingsPermission. Once writing is allowed, the
		// remembered request moves on to the storage permission step, and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					ensureStoragePermission(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == com.torvelio.azc.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.torvelio.azc.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.torvelio.azc.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.torvelio.azc.R.id.prev) {
			// Previous and next go to the service while it holds this playlist. Otherwise only the
			// local cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, com.torvelio.azc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == com.torvelio.azc.R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, com.torvelio.azc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == com.torvelio.azc.R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a confirming
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.torvelio.azc.R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.torvelio.azc.R.string.audio_shuffle_is_off));
		} else if (id == com.torvelio.azc.R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.torvelio.azc.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.torvelio.azc.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.torvelio.azc.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 is not a row position from onCreateItemContextMenu, so the base activity
		// handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only stores the item and shows progress dialog 3. onPrepareDialog then starts
		// the fetch for it.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// On API 23 and later, setting a sound first needs write-settings access, then storage
		// permission, and only then setAsRingtone.
		case 1:
			if (showRingtoneMenu) {
				if (canWriteSettings()) {
					ensureStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (showShareMenu) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = trackDisplayText(audioItem);
						// When the track text is empty, the share falls back to listening_to with
						// the app label.
						String shareText = text.length() == 0
								? getString(com.torvelio.azc.R.string.listening_to,
										AppLabel.getText(this, appLabelId)) : text;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, com.torvelio.azc.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.torvelio.azc.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Downloads and then plays. The play intent carries the track index, playlist id, manager
		// prefix, title and a pending load intent for the saved playlist. Each PendingIntent gets
		// its own generated request code, so neither replaces the other.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodeGenerator.next();
					Playlist playlist1 = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.torvelio.azc.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.torvelio.azc.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
					if (playlist1 != null) {
						playIntent.putExtra("com.torvelio.azc.extra.PLAYLIST_ID", playlist1.id);
					}
					playIntent.putExtra("com.torvelio.azc.extra.PLAYLIST_MANAGER_PREFIX",
							Audio506151_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.torvelio.azc.extra.TITLE", title);
					}
					Intent loadIntent = Audio506151_PlaylistManager.createLoadIntent(this,
							"Audio506151_playlist.json");
					playIntent.putExtra("com.torvelio.azc.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// Goes through the bound cache service if there is one, and otherwise
						// starts the cache service with a DOWNLOAD action that carries the
						// autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.torvelio.azc.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.torvelio.azc.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, com.torvelio.azc.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Download only: without a bound cache service, it is started with a DOWNLOAD
					// action and AUTOPLAY false.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.torvelio.azc.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.torvelio.azc.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.startDownload(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Group 14 is handled like play, though the menu built here only adds 15.
		case 14:
		case 15:
			playTrack(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Checks again that the row is the service's current track, because the playlist or
			// service may have changed since the menu opened.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// The current row seeks to 0 and clears its saved cache progress. Any other row
				// only has its cache progress reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Without a bound cache service, deletion is requested by starting it with a
					// DELETE action.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.torvelio.azc.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.torvelio.azc.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.torvelio.azc.R.string.Audio506151_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.torvelio.azc.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.torvelio.azc.R.layout.music_controls);
			// The inflated controls keep the ids from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.torvelio.azc.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.torvelio.azc.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.torvelio.azc.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.torvelio.azc.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.torvelio.azc.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.torvelio.azc.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.torvelio.azc.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppLabel.resolveId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Key names match those written in onSaveInstanceState.
			lastFailedUrl = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack picks a row to start. refreshAdapter or onServiceConnected plays it
			// once a service is available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Starting track 0 by itself only happens on a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = bundle == null && !fromNotification;
		// While the manager is already loading or expanding, for example across a rotation, no new
		// request is sent and the pending broadcast delivers the playlist.
		if (!Audio506151_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasLocalFiles(this, com.torvelio.azc.R.array.Audio506151_track_types,
					com.torvelio.azc.R.array.Audio506151_track_files);
			// Only playlists with local files use the manager and get the refresh action. The age
			// limit drops to 0 while track info is being shown or restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// a cached playlist older than a day is reloaded
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Other playlists are built synchronously from the four resource arrays and shown
				// at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio506151/playlist_2";
				Playlist.PlaylistBuilder builder1 = builder.fromResources(this, com.torvelio.azc.R.array.Audio506151_track_files,
						com.torvelio.azc.R.array.Audio506151_track_titles,
						com.torvelio.azc.R.array.Audio506151_track_descriptions,
						com.torvelio.azc.R.array.Audio506151_track_types);
				builder1.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder1.shuffleMode = getShuffleMode();
				builder1.repeatMode = getRepeatMode();
				builder1.ownerClassName = getClass().getName();
				playlist = builder1.build();
				refreshAdapter();
			}
		} else {
			// On a fresh launch the expandable flags are worked out here. With a saved bundle they
			// were already restored above.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.hasLocalFiles(this,
						com.torvelio.azc.R.array.Audio506151_track_types,
						com.torvelio.azc.R.array.Audio506151_track_files);
			}
			if (Audio506151_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// The volume keys control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAds(this, (LinearLayout) findViewById(com.torvelio.azc.R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE. The rotation is stored at creation.
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Starts from the toolbar theme's tint. onToolbarSwatchReady may apply a swatch tint
		// later.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.torvelio.azc.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialoginterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.torvelio.azc.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// Cancelling the progress dialog also cancels the fetch and clears the pending
					// item, so a late result is dropped by the identity checks in onPrepareDialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.torvelio.azc.R.menu.audio_list_options_menu, menu);
		if (showShareOption) {
			MenuItem item = menu.findItem(com.torvelio.azc.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.torvelio.azc.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.torvelio.azc.R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and its reference lets
		// showRefreshing and hideRefreshing swap in the progress view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.torvelio.azc.R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.torvelio.azc.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAds(this, (LinearLayout) findViewById(com.torvelio.azc.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch and drops the service reference, so later callbacks find
		// nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// This entry always answers with the no_current_track toast.
		case com.torvelio.azc.R.id.goto_current_track:
			Toast.makeText(this, com.torvelio.azc.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case com.torvelio.azc.R.id.refresh:
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.torvelio.azc.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case com.torvelio.azc.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case com.torvelio.azc.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case com.torvelio.azc.R.id.share: {
			String trackText = "";
			// Share text comes from the service's title and shareable uri when it has a track,
			// otherwise from the local current item, and falls back to the app label.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0
						&& !title.equals(getString(com.torvelio.azc.R.string.no_track))) {
					trackText = getString(com.torvelio.azc.R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = trackDisplayText(playlist.getCurrentItem());
			}
			String text = trackText.length() == 0
					? getString(com.torvelio.azc.R.string.listening_to, AppLabel.getText(this, appLabelId))
					: trackText;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle entries change the mode without a toast and leave handled false, so the base
		// activity's handler also sees them.
		case com.torvelio.azc.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case com.torvelio.azc.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case com.torvelio.azc.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause. retainingConfig is cleared here and set
		// again in onRetainCustomNonConfigurationInstance.
		saveListPosition();
		retainingConfig = false;
	}

	/** Shows or hides a heading, its divider and its text depending on whether the text is empty. */
	private void showTrackInfoSection(View heading, View line, TextView textView, String text) {
		if (text != null && text.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills dialog 2 from the trackInfo fields. Empty artist, album, year, stream and
			// description sections are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.torvelio.azc.R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.torvelio.azc.R.string.track_has_no_title));
				}
				showTrackInfoSection(trackInfoView.findViewById(com.torvelio.azc.R.id.artist_heading),
						trackInfoView.findViewById(com.torvelio.azc.R.id.artist_line),
						(TextView) trackInfoView.findViewById(com.torvelio.azc.R.id.artist_text), trackInfoArtist);
				showTrackInfoSection(trackInfoView.findViewById(com.torvelio.azc.R.id.album_heading),
						trackInfoView.findViewById(com.torvelio.azc.R.id.album_line),
						(TextView) trackInfoView.findViewById(com.torvelio.azc.R.id.album_text), trackInfoAlbum);
				showTrackInfoSection(trackInfoView.findViewById(com.torvelio.azc.R.id.year_heading),
						trackInfoView.findViewById(com.torvelio.azc.R.id.year_line),
						(TextView) trackInfoView.findViewById(com.torvelio.azc.R.id.year_text), trackInfoYear);
				showTrackInfoSection(trackInfoView.findViewById(com.torvelio.azc.R.id.shoutcast_heading),
						trackInfoView.findViewById(com.torvelio.azc.R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(com.torvelio.azc.R.id.shoutcast_text),
						trackInfoShoutcast);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(com.torvelio.azc.R.id.description_text);
				showTrackInfoSection(trackInfoView.findViewById(com.torvelio.azc.R.id.description_heading),
						trackInfoView.findViewById(com.torvelio.azc.R.id.description_line),
						descriptionText, trackInfoDescription);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(com.torvelio.azc.R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams ask the stream for metadata, unless this URL failed last time, in
				// which case the dialog opens at once with the empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewFailedUrl(item.uri)) {
						pendingTrackInfoItem = item;
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								// Results for an item that is no longer pending, cancelled or
								// replaced, are dropped by identity comparison.
								if (pendingTrackInfoItem != item) {
									return;
								}
								// A null result records the URL as failed, so the next info
								// request for that stream skips the network.
								if (metadata == null) {
									lastFailedUrl = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackTagListener listener = new TrackTagListener() {
					@Override
					public void onTagsLoaded(String title, String album, String artist, String year) {
						// The same stale-result check applies to tag loading. A blank tag title
						// falls back to the item title.
						if (pendingTrackInfoItem != item) {
							return;
						}
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset paths are prefixed with the playlist folder when set. For example,
						// folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With nothing pending, for example after recreation once the item was cleared, the
			// progress dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.torvelio.azc.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.torvelio.azc.R.id.shuffle_mode_off : com.torvelio.azc.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.torvelio.azc.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id = com.torvelio.azc.R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = com.torvelio.azc.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = com.torvelio.azc.R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu types passed by ensureStoragePermission. The pending
		// values are cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's stored status picks the step on return: EXPANDED
		// expands again and SAVED reloads with a one-day age limit.
		if (playlistExpandable) {
			AdLoader.restart();
			PlaylistStatus status = Audio506151_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the configuration change and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is saved so a recreated activity can prepare dialog 3 with it again.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing.
		// Otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.torvelio.azc.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The player service is bound with a START action and player type 0. serviceConnection
			// completes the set-up when the binding arrives.
			Intent intent = new Intent("com.torvelio.azc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torvelio.azc.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.torvelio.azc.AudioCache.broadcast.LOADED");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.broadcast.STATE_CHANGED");
			filter.addAction("com.torvelio.azc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvelio.azc.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvelio.azc.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvelio.azc.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvelio.azc.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvelio.azc.Audio506151.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the service connects this shows the no-track state, and onServiceConnected calls
		// it again with real data.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio506151_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when bound or when a bind is still pending, and clears both flags so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title and seek bar references are cleared and found again lazily. A cleared seek bar
		// also ends the progressUpdater chain at its next tick.
		titleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tint) {
		// -1 means no toolbar swatch. tint is handed to applyTheme, where -1 also means derive from
		// the theme.
		if (swatchColor != -1) {
			// The swatch colour becomes the background of the inflated controls bar.
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(com.torvelio.azc.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(tint);
	}

	@Override
	protected void setContentView() {
		setContentView(com.torvelio.azc.R.layout.audio_main);
	}

	/**
	 * True when the refresh menu entry should be kept, which is only for playlists with local
	 * files.
	 */
	private boolean needRefreshAction;

	/**
	 * After onServiceConnected this can be the very instance the service holds, so index and order
	 * changes are shared between them.
	 */
	private Playlist playlist;

	/**
	 * -1 means no request pending. Values 1 to 3 stand for ringtone, notification and alarm, and
	 * this value is also the permission request code.
	 */
	private int permissionRequestType = -1;

	private int permissionRequestTrack = -1;

	private AudioService audioService;

	/**
	 * On connect, the UI is synced and the playlists are reconciled. A non-empty service playlist
	 * that matches is adopted with its instance. An empty or missing one receives ours. A
	 * different playlist leaves both untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioService = (AudioService) ((ServiceBinder) ibinder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			isDebugging();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// setAutoStart gets the constant result of isCacheDebugging.
						audioService.setAutoStart(isCacheDebugging());
						isCacheDebugging();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isCacheDebugging());
				}
				isCacheDebugging();
				// As in refreshAdapter, playback starts only when the service is stopped, or paused
				// on another playlist, so a launch does not interrupt what is playing.
				boolean idle = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Runs the launch auto-play that refreshAdapter could not run before the service
				// was bound, under the same idle rule, and clears both requests.
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			// Only the bound flag is cleared, and the service reference stays as it was.
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	private static boolean isFirstLaunch = true;

	private AudioCacheService audioCacheService;

	/**
	 * On connect, calls switchFile and mergeAndDelete with the two cache file names, then runs a
	 * cache sync so the rows show the merged state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).service.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio506151_cache.dat");
			syncCache();
			isCacheDebugging();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheServiceBound = false;
			pendingCacheTask = null;
			isCacheDebugging();
		}
	};

	private boolean cacheServiceBound;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The latest cache sync run. syncCache cancels it before starting another, and onStop cancels
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean retainingConfig;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private boolean playlistExpandable;

	/**
	 * serviceBound turns true in onServiceConnected. bindRequested covers the time from
	 * bindService until then, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Set in onCreate for a fresh launch not started from the notification, and cleared after the
	 * first auto-play attempt.
	 */
	private boolean autoPlayOnStart;

	private boolean showRingtoneMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showAlarmMenu = true;

	private boolean showShareMenu = true;

	private boolean showShareOption = true;

	private int tintColor = -536870913;

	private int tintColorAlt = -536870913;

	/**
	 * -1 means no track was asked for by the launching intent.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView titleView;

	private String statusText;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private SeekBar seekBar;

	// toggles the current time on and off while playback is paused
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips toggleVisibility, so the time alternates between visible and
				// invisible while paused.
				if (toggleVisibility) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				toggleVisibility = !toggleVisibility;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private PlayerType playerType = PlayerType.STREAM;

	private MenuItem refreshMenuItem;

	private boolean progressWhenReady;

	private Toast toast = null;

	int appLabelId = -1;

	private int toolbarColor;

	private boolean toggleVisibility = false;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugging();
			}
		}
	};

	private int displayRotation = -1;

	private AudioCacheInterface pendingCacheTask;

	/**
	 * Marked volatile so a write from any thread is seen by the next isNewFailedUrl check.
	 */
	volatile String lastFailedUrl;

	/**
	 * The item whose info is being fetched. Listeners compare it by identity to drop results for
	 * an item that is no longer wanted.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * True while dialog 2 is meant to be open. OK or cancel clear it, and it is saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The dialog's scroll offset, saved in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The dialog's text fields are kept as fields so onSaveInstanceState can carry them across
	 * recreation.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	private View trackInfoView;

	String trackInfoDescription;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;
}
