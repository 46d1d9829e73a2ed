/*
 * Keeps a URL-keyed map of cached audio items tied to a named cache file, and drives separate
 * loader, saver, updater and downloader services through local broadcasts. Public calls such as
 * download, deleteItem and switchFile change currentMap and start helper services. The inner
 * receivers take those services' results, update item status and rebroadcast them under this
 * service's own AudioCache actions. A static registry holds maps by file name, and each map is
 * registered before the saver is started with only its name. Unsaved changes are tracked as
 * lastChangeTime against lastSaveTime, and activeDownloads decides when foreground mode ends and a
 * save runs.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
		extends Service
		implements AudioCacheInterface {

	/**
	 * Registry of maps by cache file name, shared by every instance of the service and created
	 * lazily in putMap. ConcurrentHashMap takes no null keys or values, so putMap skips empty
	 * names and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap>	audioCacheMaps;
	/**
	 * Name of the cache file that currentMap belongs to, empty until a file is chosen. It is sent
	 * with each download so that result broadcasts can be matched back to it (sameName).
	 */
	private	String	currentFileName = "";
	/**
	 * A file to load once the save in flight finishes; the saver receiver loads and clears it, and
	 * loadFile clears it when that file is loaded directly.
	 */
	private	String	pendingFileName = "";
	/**
	 * Set on every item status change and on each load; hasChanged compares it with lastSaveTime.
	 */
	private	long	lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file in flight, so a cancelled or failed save
	 * leaves hasChanged true.
	 */
	private long	lastSaveTime;
	/**
	 * URLs whose download was started or reported as downloading and has not ended yet. It is null
	 * when empty, and download returns early for any URL in it.
	 */
	private	Set<String>	pendingDownloads;
	/**
	 * Raised by one for each foreground start and lowered when a pending download ends. At zero it
	 * triggers a save and leaves foreground; it is clamped so it never goes below zero.
	 */
	private int		activeDownloads;
	private NotificationManager		notificationManager;
	private NotificationCompat.Builder	notificationBuilder;
	private FileDownloaderReceiver	downloaderReceiver;
	private AudioCacheSaverReceiver	saverReceiver;
	private AudioCacheLoaderReceiver	loaderReceiver;
	private AudioCacheUpdaterReceiver	updaterReceiver;
	/**
	 * Name the saver is working on, empty when idle. A second save of the same name is dropped,
	 * and saver results for any other name are ignored.
	 */
	private	String	saveFileName;
	/**
	 * Name of the plain load in flight, empty when idle; it plays the same role for loadFile and
	 * the loader receiver.
	 */
	private	String	loadFileName;

	LocalBroadcastManager	localBroadcastManager;
	/**
	 * Reports the outcome of a file deletion inside a map, as a DELETED broadcast or an error
	 * message naming the path.
	 */
	private AudioCacheMap.Listener	mapListener = new AudioCacheMap.Listener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the object is constructed; onCreate replaces it if it is null or the shared EMPTY
	 * map, then attaches itemListener.
	 */
	private AudioCacheMap	currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanged true until the next save,
	 * then broadcasts STATUS_CHANGE with the state's enum name and forwards the change to
	 * statusListener.
	 */
	private ItemListener itemListener = new ItemListener() {
		@Override
		public final void onItemStatusChanged(String key, CacheItem.CacheState status) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.torvelio.azc.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torvelio.azc.extra.STATUS", status.name());
			intent.putExtra("com.torvelio.azc.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			// Reading the field once means the null check and the call see the same listener.
			ItemListener l = statusListener;
			if (l != null) {
				l.onItemStatusChanged(key, status);
			}

		}
	};

	/**
	 * Optional second receiver of item status changes; it may be null, which onItemStatusChanged
	 * checks.
	 */
	private ItemListener statusListener;

	/**
	 * Every map this service creates is given this same size.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call is paired with one later decrement when the download ends. The id matches the
	 * progress notifications, so those replace this notification in place.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		int id = R.id.audio_download_notification;
		startForeground(id, notification);
	}

	/**
	 * A null or empty name is ignored; a null map unregisters the name instead of storing it.
	 */
	public static void putMap(String fileName, AudioCacheMap map) {

		if (fileName != null && fileName.length() > 0) {

			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}

			if (audioCacheMaps != null) {
				if (map != null) {
					audioCacheMaps.put(fileName, map);
				} else {
					audioCacheMaps.remove(fileName);
				}
			}
		}

	}

	/**
	 * Returns null for a null or empty name, for an unknown name, and before any map has been
	 * registered.
	 */
	public static AudioCacheMap getMap(String fileName) {
		AudioCacheMap	map = null;
		if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
			map = audioCacheMaps.get(fileName);
		}
		return map;
	}

	/**
	 * Records in private preferences, under "notfound_" plus the name, that a cache file is known
	 * to be missing, so that mergeAndDelete skips it later. apply writes in the background.
	 */
	private static void setNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences	sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map before starting the saver as a foreground service, passing only the file
	 * name. A repeat request while that same name is still being saved returns early, so duplicate
	 * saves collapse into one.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null) {
			if (fileName.equals(saveFileName)) return;
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putMap(fileName, map);
			intent.putExtra("com.torvelio.azc.extra.FILENAME", fileName);
			saveFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * An unknown name gets a fresh empty map (with merge set, the current map), which is
	 * registered and then filled by an asynchronous load. A known name reuses the registered
	 * map and reattaches the listeners, because onDestroy detaches them. With merge set, the
	 * previous current map's entries are folded into the reused map.
	 */
	private void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap	map = getMap(fileName);
		if (map == null) {
			if (!merge || currentMap == null) currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			currentMap.itemListener = itemListener;
			putMap(fileName, currentMap);
			// The load runs asynchronously; when LOADED arrives for this name, the loader receiver
			// calls setCurrentFile again, and that call takes the reuse branch.
			loadFile(fileName);
		} else {
			map.mapListener = mapListener;
			map.itemListener = itemListener;
			if (merge && currentMap != null && map != currentMap) {
				map.merge(currentMap);
			}
			currentMap = map;
		}
		// Set right after the load starts, which is in time for the LOADED check that compares
		// against currentFileName.
		currentFileName = fileName;
	}

	/**
	 * Returns false for an empty name or a name never marked as missing.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean	notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	/**
	 * Saves currentMap under currentFileName only when a status change is newer than the last
	 * successful save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFileName, currentMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUrl, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
		intent.putExtra("com.torvelio.azc.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder wrapping this service on each bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Registers the map under the current name before saving, so a later switch back to this name
	 * reuses the map held in memory.
	 */
	private void saveCurrentMap() {
		putMap(currentFileName, currentMap);
		saveFile(currentFileName);
	}

	@Override
	public void onCreate() {
		// Order matters here: the broadcast manager must exist before receivers are registered,
		// and on Android O and later the "audio_cache" channel must exist before the builder posts
		// to it.
		super.onCreate();
		ConnectivityUtils.setContext(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The shared EMPTY map must not get this service's listener attached, so it is replaced
		// with a fresh map.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		currentMap.itemListener = itemListener;
		// Each receiver is created and registered only while its field is null, so it is
		// registered at most once per instance.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvelio.azc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvelio.azc.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torvelio.azc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvelio.azc.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvelio.azc.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvelio.azc.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale in-flight name, so the first save is not mistaken for a
				// duplicate.
				saveFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvelio.azc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvelio.azc.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvelio.azc.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvelio.azc.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvelio.azc.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvelio.azc.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper results reach this service while it shuts
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save has to run before currentMap is cleared, because startSaver reads it.
		saveIfChanged();
		// The map can stay in the static registry after this service is gone, so its listeners are
		// detached; setCurrentFile attaches them again on reuse.
		if (currentMap != null) {
			currentMap.itemListener = null;
			currentMap.mapListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind on the next bind instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * A strict comparison, so a change stamped in the same millisecond as the save counts as
	 * saved.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String	action = intent.getAction();

		// START needs no work beyond the service being created; SET_ITEM is likewise ignored.
		if (action.equals("com.torvelio.azc.AudioCache.action.START")) {

		} else if (action.equals("com.torvelio.azc.AudioCache.action.SAVE_CACHE")) {

			String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
			// An empty file name falls back to the current one; if both are empty, startSaver
			// ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			// With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
			// successful save.
			boolean	onlyIfChanged = intent.getBooleanExtra("com.torvelio.azc.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasChanged()) saveFile(fileName);
			} else {
				saveFile(fileName);
			}

		} else if (action.equals("com.torvelio.azc.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// loadFile ignores an empty name and a name that is already loading.
			loadFile(fileName);
		} else if (action.equals("com.torvelio.azc.AudioCache.action.SET_ITEM")) {
			// Not handled here
		} else if (action.equals("com.torvelio.azc.AudioCache.action.DOWNLOAD")) {
			String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torvelio.azc.extra.OVERWRITE", false);
			boolean	autoplay = intent.getBooleanExtra("com.torvelio.azc.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT");
			download(fromUrl, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.torvelio.azc.AudioCache.action.DELETE")) {
			String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
			deleteItem(fromUrl);
		}
		// The system will not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * Built once and reused, so progress updates only change the content text and progress bar on
	 * the same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat
				.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles two kinds of load: plain loads started by loadFile, and merges started by
	 * mergeAndDelete, which the MERGE_AND_DELETE extra tells apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvelio.azc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean	mergeAndDelete = intent.getBooleanExtra("com.torvelio.azc.extra.MERGE_AND_DELETE", false);
					// The other file's loaded map absorbs the current entries and is then
					// registered under the current name, so currentFileName stays the same. For
					// example, with current "a" and merged "b", b's map gets a's items and is
					// stored as "a", b's file is deleted, notfound_b is set and "b" is
					// unregistered.
					if (mergeAndDelete) {
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap map = getMap(fileName);
							if (map != null) {
								map.mapListener = mapListener;
								map.itemListener = itemListener;
								if (map != currentMap && currentMap != null) {
									map.merge(currentMap);
								}
								currentMap = map;
								// Once registered under the current name, the next save writes the
								// merged entries into the current file.
								putMap(currentFileName, currentMap);
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
										@Override
										public void onResult(boolean result) {
											// The result of deleting the merged file is ignored
										}
									});
									fileDeleter.execute(path);
								}
								// Marked missing so that mergeAndDelete never loads the deleted
								// file again.
								setNotFound(AudioCacheService.this, fileName);
								if (audioCacheMaps != null) {
									audioCacheMaps.remove(fileName);
								}
								// Stamping a change here makes hasChanged true, so the merged data
								// gets saved.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						// Only a load of the current file is accepted; a late result for a file
						// that has since been switched away from is ignored.
						if (fileName.equals(currentFileName)) {
							// If the registry now holds a map other than currentMap, entries added
							// while the load ran are merged into it; otherwise the map is simply
							// kept.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingFileName)) pendingFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadFileName = "";
						}
					}
				}
			} else if ("com.torvelio.azc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				// Only the load in flight is reported; cancels for other names are dropped.
				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastCancelled(fileName);
					loadFileName = "";
				}
			} else if ("com.torvelio.azc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				boolean	mergeAndDelete = intent.getBooleanExtra("com.torvelio.azc.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is just recorded as missing. A plain load of a
				// missing file is reported as an error.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadFileName)) {
						broadcastError();
						loadFileName = "";
					}
				}
			} else if ("com.torvelio.azc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				boolean	mergeAndDelete = intent.getBooleanExtra("com.torvelio.azc.extra.MERGE_AND_DELETE", false);
				// Failures of merge loads are silent; only the plain load in flight is reported.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadFileName)) {
						broadcastError();
						loadFileName = "";
					}
				}
			}
		}
	}

	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// A second request for a name that is still loading is dropped.
			if (fileName.equals(loadFileName)) return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvelio.azc.extra.FILENAME", fileName);
			loadFileName = fileName;
			// Unlike the saver, the loader is started as an ordinary service.
			startService(intent);
			if (fileName.equals(pendingFileName)) pendingFileName = "";
		}
	}

	final void broadcastCancelled(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FILENAME", audioCacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FILENAME", audioCacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always saves currentMap, whatever name is given, so SAVE_CACHE with another name writes the
	 * current map under that name.
	 */
	private void saveFile(String fileName) {
		startSaver(fileName, currentMap);
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every ending (saved, cancelled or failed) for the save in flight clears saveFileName
			// and then starts any load that was waiting for the save.
			if ("com.torvelio.azc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					// Only a successful save moves lastSaveTime, which makes hasChanged false
					// until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent newIntent = new Intent();
					newIntent.setAction("com.torvelio.azc.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.torvelio.azc.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(newIntent);
					saveFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.torvelio.azc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastCancelled(fileName);
					saveFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.torvelio.azc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.torvelio.azc.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastError();
					saveFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * This error carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private	void addPending(String url) {
		// ArraySet ignores a URL that is added twice.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}

	final boolean isPending(String url) {
		// Null-safe; returns false while the set is null.
		return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
	}

	final void broadcastError(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUrl, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.torvelio.azc.extra.FILE", fromUrl);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUrl, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
		intent.putExtra("com.torvelio.azc.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles results of AudioCacheUpdater, which is started for downloads that belong to a cache
	 * file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvelio.azc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.torvelio.azc.extra.KEY");
				if (url != null && url.length() > 0) {
					String file = intent.getStringExtra("com.torvelio.azc.extra.PATH");
					boolean	autoplay = intent.getBooleanExtra("com.torvelio.azc.extra.AUTOPLAY", false);
					// The autoplay intent that travelled with the download is fired here, because
					// the current map's handler did not fire it.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Do nothing
							}
						}
					}
					// Only a download this service counted releases a slot; otherwise DOWNLOADED
					// is still broadcast so listeners learn where the file is.
					if (isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(url, file);
						// Paired with the increment in startForegroundNotification. For example,
						// after two started downloads the count is 2; the first ending leaves 1
						// and stays in foreground, the second reaches 0, saves and removes the
						// notification.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, file);
					}
				}
			} else if ("com.torvelio.azc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.torvelio.azc.extra.KEY");
				// Cancels and errors for URLs that are not pending are ignored entirely.
				if (url != null && url.length() > 0 && isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			} else if ("com.torvelio.azc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.torvelio.azc.extra.KEY");
				if (url != null && url.length() > 0 && isPending(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	final void broadcastDownloaded(String fromUrl, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
		intent.putExtra("com.torvelio.azc.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Accepts a download broadcast when it names the current cache file (sameName), or when the
	 * URL is already in currentMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.torvelio.azc.extra.AUDIO_CACHE_FILENAME");
			boolean	sameName = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if ("com.torvelio.azc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && (sameName || currentMap.containsItem(fromUrl))) {
					String toFile = intent.getStringExtra("com.torvelio.azc.extra.TO_PATH");
					currentMap.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
					// Adding the URL again is harmless, since the set ignores duplicates.
					addPending(fromUrl);
					broadcastDownloading(fromUrl, toFile);
				}
			}

			if ("com.torvelio.azc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (sameName || currentMap.containsItem(fromUrl)) {
						String toFile = intent.getStringExtra("com.torvelio.azc.extra.TO_PATH");
						// The flag is set before the status, so a listener that reacts to
						// DOWNLOADED already sees the flag.
						currentMap.setItemFlag(fromUrl, true);
						currentMap.setItemStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.torvelio.azc.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}
						// Computed before the removal below, because after it isPending would be
						// false; a broadcast for the current file counts as pending.
						boolean	wasPending = sameName || isPending(fromUrl);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUrl, toFile);
						if (wasPending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download started under another cache file is handed to AudioCacheUpdater
					// so that file's record gets updated. If currentMap also holds the URL, the
					// block above has already updated it too.
					if (!sameName) {
						String toFile = intent.getStringExtra("com.torvelio.azc.extra.TO_PATH");
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
								fromUrl != null && !fromUrl.isEmpty() && toFile != null && !toFile.isEmpty()) {

							Intent updaterIntent = new Intent("com.torvelio.azc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras, autoplay included, are copied
								// first; the key, path and file name are then set explicitly.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.torvelio.azc.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.torvelio.azc.extra.KEY", fromUrl);
							updaterIntent.putExtra("com.torvelio.azc.extra.PATH", toFile);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.torvelio.azc.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (sameName || currentMap.containsItem(fromUrl)) {
						long	progressBytes = intent.getLongExtra("com.torvelio.azc.extra.PROGRESS_BYTES", 0);
						long	totalBytes = intent.getLongExtra("com.torvelio.azc.extra.TOTAL_BYTES", 0);
						String	toFile = intent.getStringExtra("com.torvelio.azc.extra.TO_PATH");
						String	text = "";
						if (toFile != null) {
							text = toFile;
							// Keeps only the file name: "/data/cache/song.mp3" becomes "song.mp3",
							// and a backslash separator is used only when there is no '/'.
							int	i = text.lastIndexOf('/');
							if (i < 0) i = text.lastIndexOf('\\');
							if (i >= 0) text = text.substring(i + 1);
						}
						Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Uses the foreground notification's id, so each update replaces that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.torvelio.azc.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (sameName || currentMap.containsItem(fromUrl)) {
						currentMap.setItemStatus(fromUrl, CacheItem.CacheState.CANCELLED);
						boolean wasPending = false;
						// Only a counted download releases a slot, just as in the DOWNLOADED
						// branch.
						if (sameName || isPending(fromUrl)) {
							wasPending = true;
						}
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			} else if ("com.torvelio.azc.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.torvelio.azc.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (sameName || currentMap.containsItem(fromUrl)) {
						currentMap.setItemStatus(fromUrl, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.torvelio.azc.extra.ERROR_MESSAGE");
						// A broadcast with a non-empty message is forwarded with its URL;
						// otherwise a generic error without a message is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUrl, errorMessage);
						} else {
							broadcastError();
						}
						boolean wasPending = false;
						if (sameName || isPending(fromUrl)) {
							wasPending = true;
						}
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}

	}

	final void broadcastDownloading(String fromUrl, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.torvelio.azc.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
		intent.putExtra("com.torvelio.azc.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	//	Loads another cache file, merges the current map into it and deletes that file

	public final void mergeAndDelete(String audioCacheFileName) {
		// Skips the current file and names already marked missing. loadFileName is left untouched,
		// so a merge never blocks or cancels a plain load.
		if (audioCacheFileName.length() > 0 && !isNotFound(this, audioCacheFileName) && !audioCacheFileName.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvelio.azc.extra.FILENAME", audioCacheFileName);
			intent.putExtra("com.torvelio.azc.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Choosing the current name again does nothing. With a current name set, the current map is
	 * saved under the old name, then the new file is adopted with a fresh or registered map.
	 */
	public final void switchFile(String audioCacheFileName) {

		if (audioCacheFileName.length() > 0) {
			if (currentMap != null) {
				if (audioCacheFileName.equals(currentFileName)) return;
				if (currentFileName != null && currentFileName.length() > 0) {
					saveCurrentMap();
				} else {
					// For the first file chosen, merge is true, so items gathered before any file
					// was named are kept in the new file's map.
					setCurrentFile(audioCacheFileName, true);
					return;
				}
			}
			// Also reached when currentMap is null after onDestroy; a registered map is reused,
			// otherwise a fresh one is loaded.
			setCurrentFile(audioCacheFileName, false);
		}

	}

	public final boolean startDownload(String fromUrl) {
		return download(fromUrl, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file present, or a
	 * download was started; returns false with no map, an empty URL, or no connection.
	 */
	public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isPending(fromUrl)) return true;

		if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {

			// A cached item whose recorded file no longer exists falls through and is downloaded
			// again.
			if (!overwrite && currentMap.isCached(fromUrl)) {
				String toFile = currentMap.getItemPath(fromUrl);
				File file = new File(toFile);
				if (file.exists()) {
					// Setting READY fires the status listener; autoplay then fires right away,
					// because no download broadcast will come.
					currentMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUrl, toFile);
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Do nothing
						}
					}
					return true;
				}
			}

			// When offline, nothing is changed and no foreground notification is shown.
			if (ConnectivityUtils.isConnected()) {

				// Foreground is entered only for a download that starts, whose end releases it.
				NotificationCompat.Builder builder = getNotificationBuilder();
				Notification notification = builder.setContentText("").build();
				startForegroundNotification(notification);

				// QUEUED is set before the downloader starts, so cancelDownload can already act on
				// the item.
				currentMap.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);

				File dir = new File(currentMap.getCacheDirectory());
				// Makes sure the cache directory exists before a temp path inside it is handed
				// out.
				dir.mkdirs();

				String toFile = currentMap.getTempPath(fromUrl);
				// The temp path is stored as the item's path, and the downloader is given that
				// stored path.
				currentMap.setItemPath(fromUrl, toFile);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
				intent.putExtra("com.torvelio.azc.extra.TO_PATH", currentMap.getItemPath(fromUrl));
				intent.putExtra("com.torvelio.azc.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torvelio.azc.extra.AUTOPLAY", autoplay);
				// The downloader echoes this name back, which lets the receiver tell current-file
				// results from results for a file switched away from.
				intent.putExtra("com.torvelio.azc.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.torvelio.azc.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) intent.putExtra("com.torvelio.azc.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.torvelio.azc.extra.OVERWRITE", overwrite);

				ArrayList<String>	unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.torvelio.azc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The URL becomes pending within this same call, so repeat requests return early.
				addPending(fromUrl);
				return true;

			}

		}

		return false;

	}

	public final boolean containsItem(String fromUrl) {
		return currentMap != null && currentMap.containsItem(fromUrl);
	}

	public final boolean isCached(String fromUrl) {
		return (currentMap != null && currentMap.isCached(fromUrl));
	}

	/**
	 * Acts only on cached items and returns true even while the deletion is still running or when
	 * the path is empty. When the file is already gone, the flag is cleared at once.
	 */
	public final boolean deleteItem(String fromUrl) {

		if (currentMap != null && fromUrl != null && fromUrl.length() > 0 && currentMap.isCached(fromUrl)) {
			String path = currentMap.getItemPath(fromUrl);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The map is captured so the callback updates the map that held the item, even
					// if currentMap changes before the deletion finishes.
					final AudioCacheMap map = currentMap;
					FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
						@Override public void onResult(boolean success) {
							if (success) {
								map.setItemFlag(fromUrl, false);
								map.setItemStatus(fromUrl, CacheItem.CacheState.READY);
								broadcastDeleted(fromUrl, path);
							} else {
								broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleter.execute(path);
				} else {
					currentMap.setItemFlag(fromUrl, false);
					currentMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
				}
			}
			return true;
		}

		return false;
	}

	public final void cancelDownload(String fromUrl) {

		if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {

			CacheItem.CacheState	status = currentMap.getItemStatus(fromUrl);

			// Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast
			// then releases the slot.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.torvelio.azc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.torvelio.azc.extra.FROM_URI", fromUrl);
				intent.putExtra("com.torvelio.azc.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.torvelio.azc.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}

		}

	}

	/**
	 * This and the setters below do nothing while there is no current map.
	 */
	public final void setItemFlag(String fromUrl, boolean flag) {
		if (currentMap != null) {
			currentMap.setItemFlag(fromUrl, flag);
		}
	}

	public final void setItemProgress(String fromUrl, int progress) {
		if (currentMap != null) {
			currentMap.setItemProgress(fromUrl, progress);
		}
	}

	public final void setItemState(String fromUrl, int flag, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setItemState(fromUrl, flag, status);
		}
	}

	public final void setItemStatus(String fromUrl, CacheItem.CacheState status) {
		if (currentMap != null) {
			currentMap.setItemStatus(fromUrl, status);
		}
	}

	/**
	 * Without a map, the result of CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getItem(String fromUrl) {
		if (currentMap != null) {
			return currentMap.getItem(fromUrl);
		}
		return CacheItem.empty();
	}

	/**
	 * Without a map, this returns an empty string.
	 */
	public final String getItemPath(String fromUrl) {
		String	path = "";
		if (currentMap != null) {
			path = currentMap.getItemPath(fromUrl);
		}
		return path;
	}

	/**
	 * Empty when there is no map; getCachePath depends on this.
	 */
	public final String getCacheDirectory() {
		String directory = "";
		if (currentMap != null) {
			directory = currentMap.getCacheDirectory();
		}
		return directory;
	}

	/** The full path of a file in the cache directory, such as a CacheItem's fileName. */
	public final String getCachePath(String fileName) {
		// With no map the parent is empty, so java.io.File resolves the name against the default
		// directory, giving "/song.mp3" on Android.
		return new File(getCacheDirectory(), fileName).getPath();
	}

	/**
	 * Reverse lookup from a file path to its URL; empty without a map.
	 */
	public final String getItemUrl(String toFile) {
		String	url = "";
		if (currentMap != null) {
			url = currentMap.getItemUrl(toFile);
		}
		return url;
	}

}
