/*
 * Keeps an in-memory map of cached audio items and drives separate worker services that download,
 * save, load and update them, all by starting intents. It learns their outcomes through
 * local-broadcast receivers, which are registered in onCreate and unregistered in onDestroy. The
 * receivers and public methods share state: the current map and its filename, the set of pending
 * download URLs, the count of active downloads, and the in-flight save and load filenames that
 * block duplicate requests. A static registry lets a map be handed to a worker service by filename
 * alone. A foreground notification is raised when a download starts and removed once the active
 * count drops to zero; at that point the map is saved if it changed.
 */
package lanbenor.nohadev;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Prefix for the start-command actions that onStartCommand dispatches on.
	 */
	private static final String ACTION_PREFIX = "lanbenor.nohadev.AudioCache.action.";

	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
	public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

	/**
	 * Extra keys placed on the intents sent to worker services and on the broadcasts this service
	 * sends.
	 */
	public static final String EXTRA_PREFIX = "lanbenor.nohadev.extra.";

	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";

	/**
	 * Actions of the broadcasts this service sends through the local broadcast manager.
	 */
	private static final String BROADCAST_PREFIX = "lanbenor.nohadev.AudioCache.broadcast.";

	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

	/**
	 * Static registry of maps keyed by cache filename, created on the first put. onDestroy does
	 * not clear it, so maps stay reachable after a service instance is gone.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Filename that the current map belongs to. It stays empty until setCurrentFile runs, is the
	 * default for save and load commands, and tags each download so its result can be matched to
	 * this map.
	 */
	String currentFilename = "";

	/**
	 * The saver receiver is registered once per instance and only acts on results whose filename
	 * equals saveFilename.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Filename of the save in progress. While it is non-empty, startSave refuses a second save of
	 * the same name; any saver result for that name clears it back to empty.
	 */
	private String saveFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename of the load in progress. startLoad uses it the same way startSave uses
	 * saveFilename, to skip repeats.
	 */
	private String loadFilename;
	/**
	 * A load deferred until the running save ends. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then resets it to empty.
	 */
	private String queuedLoadFilename = "";
	private AudioCacheApi.StatusListener listener;

	/**
	 * Turns the map's deletion results into either a DELETED broadcast or an ERROR broadcast
	 * carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String key, String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map is created when the service is constructed. onCreate replaces it only when it is
	 * null or the EMPTY sentinel.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	/**
	 * URLs whose download was started here or reported as DOWNLOADING. Every removal site sets the
	 * field back to null once the set is empty, and isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started through downloadFile. Completion handlers decrement it and clamp
	 * it at zero; reaching zero triggers saveIfChanged and removes the foreground notification.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Timestamps that drive hasUnsavedChanges. Example: activity at 100, a save starts at 200,
	 * more activity at 250, the save finishes, lastSaveTime becomes 200, and 250 > 200 keeps the
	 * map marked unsaved.
	 */
	private long lastActivityTime;
	private long lastSaveTime;
	private long saveStartTime;

	public AudioCacheService() {
	}

	/**
	 * A null map removes the entry, and a null or empty filename is ignored. ConcurrentHashMap
	 * rejects null keys and values, which these checks avoid.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	/**
	 * Reads the "notfound_" flag for the name from the "AudioCacheService" preferences, defaulting
	 * to false. The name must be non-null because length() is called on it.
	 */
	static boolean isMarkedNotFound(Context c, String filename) {
		boolean notfound = false;
		if (filename.length() > 0) {
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				notfound = sp.getBoolean("notfound_" + filename, false);
			}
		}
		return notfound;
	}

	/**
	 * Sets the same preference flag to true. apply() writes it to disk in the background, while
	 * in-memory readers see it at once.
	 */
	private static void markNotFound(Context c, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves under currentFilename only when there has been activity since the last completed save.
	 * startSave ignores an empty name, so nothing is saved before setCurrentFile has run.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFilename, cacheMap);
		}
	}

	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates change the notification that startForeground
	 * posted. The "audio_cache" channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set ignores duplicates, so repeated DOWNLOADING reports for one URL leave a single
	 * entry.
	 */
	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new binder that wraps this service instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any receiver is registered or any broadcast helper runs, since all of
		// them use it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels are needed from API 26 on, and this channel must exist before
		// startForeground posts to it. It is low importance, hidden on the lock screen, and has no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
											getString(R.string.audio_manager_notification_channel),
											NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY sentinel so that later status and path changes land in a real,
		// writable map.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		// Hooks the shared status listener into the map, so every status change counts as activity
		// and is broadcast.
		cacheMap.statusListener = statusListener;

		// Listens to the downloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
		// broadcasts for this service's whole lifetime.
		if (downloaderReceiver == null) {
			IntentFilter receiverIntentFilter =
					new IntentFilter("lanbenor.nohadev.FileDownloader.broadcast.DOWNLOADED");
			receiverIntentFilter.addAction("lanbenor.nohadev.FileDownloader.broadcast.DOWNLOADING");
			receiverIntentFilter.addAction("lanbenor.nohadev.FileDownloader.broadcast.PROGRESS");
			receiverIntentFilter.addAction("lanbenor.nohadev.FileDownloader.broadcast.CANCELLED");
			receiverIntentFilter.addAction("lanbenor.nohadev.FileDownloader.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, receiverIntentFilter);
			}
		}

		// Resetting saveFilename here means the first startSave of any name is not blocked.
		if (saverReceiver == null) {
			IntentFilter receiverIntentFilter =
					new IntentFilter("lanbenor.nohadev.AudioCacheSaver.broadcast.SAVED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheSaver.broadcast.CANCELLED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheSaver.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, receiverIntentFilter);
				saveFilename = "";
			}
		}

		// Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR results.
		if (loaderReceiver == null) {
			IntentFilter receiverIntentFilter =
					new IntentFilter("lanbenor.nohadev.AudioCacheLoader.broadcast.LOADED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheLoader.broadcast.CANCELLED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheLoader.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, receiverIntentFilter);
				loadFilename = "";
			}
		}

		// Listens for the outcomes of downloads that were forwarded to the updater because they
		// belong to a cache file other than the current one.
		if (updaterReceiver == null) {
			IntentFilter receiverIntentFilter =
					new IntentFilter("lanbenor.nohadev.AudioCacheUpdater.broadcast.SAVED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheUpdater.broadcast.CANCELLED");
			receiverIntentFilter.addAction("lanbenor.nohadev.AudioCacheUpdater.broadcast.ERROR");
			receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, receiverIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no callback runs against state that
		// is being torn down. As a result, the outcome of that last save is never observed here.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing saveFilename before saveIfChanged keeps a still-running save from blocking
			// the final one.
			saveFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts the saver with the map registered statically, so the save can finish after this
		// instance is gone.
		saveIfChanged();

		// The map may stay in the static registry, so its listeners are detached to stop it from
		// calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects an intent that carries an action. START_NOT_STICKY means the system does not
		// recreate the service just to redeliver a null intent.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			//Do nothing
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// A missing or empty name falls back to currentFilename. With ONLY_IF_CHANGED set, the
			// save is skipped when there has been no activity since the last completed save.
			String fn = intent.getStringExtra(EXTRA_FILENAME);
			if ((fn == null) || (fn.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					fn = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if ((!onlyIfChanged) || hasUnsavedChanges()) {
				saveCache(fn);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// Same filename fallback as for saves. startLoad then drops empty names and repeats of
			// the load already in progress.
			String fn = intent.getStringExtra(EXTRA_FILENAME);
			if ((fn == null) || (fn.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					fn = currentFilename;
				}
			}
			startLoad(fn);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// ignored
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// The autoplay flag and PendingIntent are passed through to the downloader. They come
			// back on its DOWNLOADED broadcast and are fired there.
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra("lanbenor.nohadev.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("lanbenor.nohadev.extra.AUTOPLAY_INTENT");
			downloadFile(uri, overwrite, autoplay, pendingIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks the system to call onRebind, rather than onBind again, when clients
		// bind later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Starts AudioCacheLoader with only the filename, and its result arrives at the loader
	 * receiver. loadFilename is set before the start, so a second request for the same name is
	 * ignored until a result clears it.
	 */
	final void startLoad(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadFilename = filename;
			startService(intent);

			if (filename.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name.
	 */
	final void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * The map is registered under the filename before the saver starts, because the saver is given
	 * only that name. A save of the same name already in progress makes this a no-op. The start
	 * time is kept so a successful save can set lastSaveTime.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0) && (map != null)) {
			if (!filename.equals(saveFilename)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				saveFilename = filename;
				saveStartTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * With no registered map, a fresh empty map becomes current and is registered, and a load of
	 * the file is started. With a registered map, that map becomes current; if andDeletePrevious
	 * is true, the previous current map is merged into it first. Without the merge, the previous
	 * entries stay only under their old registry name.
	 */
	final void setCurrentFile(String filename, boolean andDeletePrevious) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			startLoad(filename);
		} else {
			map.deleteListener = mapDeleteListener;
			map.statusListener = statusListener;
			if (andDeletePrevious) {
				if ((cacheMap != null) && (map != cacheMap)) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	final boolean isPending(String url) {

		// Null-safe check: a null set or a null url gives false.
		return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
	}

	/**
	 * Returns true when the download is already pending, the file is already cached on disk, or a
	 * download was started. It returns false when there is no map, the uri is empty, or there is
	 * no connectivity. The foreground notification is raised only when a download is started, and
	 * the active-download count rises with it.
	 */
	public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A URL that is already pending returns true without starting anything, so activeDownloads
		// is not counted twice for it.
		if (isPending(uri)) {
			return true;
		}

		if (cacheMap != null) {
			if ((uri != null) && (uri.length() > 0)) {
				// Only a cache record whose file still exists on disk short-circuits to READY plus
				// ALREADY_IN_CACHE, with no notification. A record whose file is gone falls
				// through to a fresh download.
				if (!overwrite && cacheMap.isCached(uri)) {
					String toPath = cacheMap.getPath(uri);
					File file = new File(toPath);
					if (file.exists()) {
						cacheMap.setStatus(uri, CacheItem.State.READY);
						Intent downloadedIntent = new Intent();
						downloadedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra(EXTRA_FROM_URI, uri);
						downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(downloadedIntent);
						return true;
					}
				}

				// Without connectivity the method returns false and leaves the item's status
				// unchanged.
				if (ConnectivityChecker.isAvailable(getApplicationContext())) {
					cacheMap.setStatus(uri, CacheItem.State.QUEUED);

					// mkdirs returns false when the directory already exists, so its result is not
					// checked.
					File file = new File(cacheMap.getDirectory(this));
					//noinspection ResultOfMethodCallIgnored
					file.mkdirs();

					// The new path is stored in the map before the download starts, so getPath
					// returns it for the downloader extra and for later lookups.
					String toPath = cacheMap.createPath(this, uri);
					cacheMap.setPath(uri, toPath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra("lanbenor.nohadev.extra.AUTOPLAY", autoplay);
					// Tags the download with the current cache filename. The receiver compares
					// this tag with currentFilename to decide whether the result updates the
					// current map or is forwarded to the updater.
					intent.putExtra("lanbenor.nohadev.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("lanbenor.nohadev.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						intent.putExtra("lanbenor.nohadev.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// The count rises before startForeground. Each completion path lowers it and
					// clamps it at zero.
					activeDownloads += 1;
					// Uses the same notification id as the PROGRESS handler, so progress updates
					// replace this notification rather than adding new ones.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);

					// Marked pending after the downloader is started. The DOWNLOADING broadcast
					// also adds the URL.
					addPendingDownload(uri);
					return true;
				}
			}
		}

		return false;
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE, used when no item or message applies.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to one item key, carrying a readable message.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a download without overwrite or autoplay and returns the same result as downloadFile.
	 */
	public boolean queueDownload(String uri) {

		return downloadFile(uri, false, false, null);
	}

	/**
	 * Returns true for an item marked cached: either a background delete was started, or the file
	 * or path was already missing. Returns false with no map, an empty uri, no connectivity, or an
	 * item that is not marked cached.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cacheMap != null) {
			if ((uri != null) && (uri.length() > 0)) {
				if (ConnectivityChecker.isAvailable(getApplicationContext())) {
					if (cacheMap.isCached(uri)) {
						final String path = cacheMap.getPath(uri);
						if ((path != null) && (path.length() > 0)) {
							File file = new File(path);
							if (file.exists()) {
								// The callback reads the cacheMap field when it runs, so it
								// updates whichever map is current at that moment.
								AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
									@Override
									public void onFinished(boolean deleted) {
										if (deleted) {
											cacheMap.setPersisted(uri, false);
											cacheMap.setStatus(uri, CacheItem.State.READY);
											broadcastDeleted(uri, path);
										} else {
											broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								fileDeleter.execute(path);
								return true;
							} else {
								// The file is already gone, so the item is only reset to not
								// persisted and READY. No DELETED broadcast is sent in this case.
								cacheMap.setPersisted(uri, false);
								cacheMap.setStatus(uri, CacheItem.State.READY);
							}
						}
						return true;
					}
				}
			}
		}

		return false;
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public CacheItem getItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * These accessors forward to the current map. With no map, setters do nothing, checks return
	 * false and getItemPath returns an empty string.
	 */
	@Override
	public void setItemStatus(String uri, CacheItem.State status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	@Override
	public void setItemPersisted(String uri, boolean persisted) {
		if (cacheMap != null) {
			cacheMap.setPersisted(uri, persisted);
		}
	}

	@Override
	public void setItemProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	@Override
	public boolean hasItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(uri);
		}
		return false;
	}

	@Override
	public boolean isItemCached(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	@Override
	public String getItemPath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getPath(uri);
		}
		return "";
	}

	/**
	 * Results are matched only against saveFilename, and results for other names are ignored. Each
	 * outcome clears saveFilename and starts a queued load, but only SAVED advances lastSaveTime,
	 * so a cancelled or failed save leaves changes unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanbenor.nohadev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null) {
					if (filename.equals(saveFilename)) {
						// Marks the map as saved as of the save's start, so that changes made while it
						// was written stay unsaved. hasUnsavedChanges compares this against
						// lastActivityTime.
						lastSaveTime = saveStartTime;
						broadcastSaved(filename);
						saveFilename = "";

						if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
							startLoad(queuedLoadFilename);
							queuedLoadFilename = "";
						}
					}
				}
			} else if ("lanbenor.nohadev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null) {
					if (filename.equals(saveFilename)) {
						broadcastCancelled(filename);
						saveFilename = "";

						if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
							startLoad(queuedLoadFilename);
							queuedLoadFilename = "";
						}
					}
				}
			} else if ("lanbenor.nohadev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null) {
					if (filename.equals(saveFilename)) {
						broadcastError();
						saveFilename = "";

						if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
							startLoad(queuedLoadFilename);
							queuedLoadFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader outcomes. Non-merge outcomes are matched against currentFilename or
	 * loadFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanbenor.nohadev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0)) {
					// Merge path, example with current "b" and LOADED "a": the map registered as
					// "a" absorbs the current entries, becomes current and is registered as "b".
					// Then file "a" is deleted, "a" is marked not found and its registry entry is
					// removed.
					if (intent.getBooleanExtra("lanbenor.nohadev.extra.MERGE_AND_DELETE", false)) {
						boolean processed = false;
						// A merge report for the current file itself, or with no registered map,
						// changes nothing and sends no broadcast.
						if ((filename.length() > 0) && !filename.equals(currentFilename)) {
							AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
							if (newMap != null) {
								newMap.deleteListener = mapDeleteListener;
								newMap.statusListener = statusListener;
								if (newMap != cacheMap) {
									if (cacheMap != null) {
										newMap.merge(cacheMap);
									}
								}
								cacheMap = newMap;
								AudioCacheService.putCacheMap(currentFilename, cacheMap);
								// Resolves the name inside the app's private files directory,
								// where getFileStreamPath looks.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onFinished(boolean deleted) {
										}
									});
									fileDeleter.execute(path);
								}
								// Flags the merged-away file so that isMarkedNotFound reports true
								// for it from now on.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0)) {
									if (AudioCacheService.cacheMaps != null) {
										AudioCacheService.cacheMaps.remove(filename);
									}
								}
								processed = true;
							}
						}

						if (processed) {
							// A completed merge counts as activity, so the combined map is saved
							// on the next saveIfChanged.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						// The merge path always returns here and never falls through to the
						// plain-load handling below.
						return;
					}
					// A plain load is applied only when it is for the current file. setCurrentFile
					// with true then merges the placeholder map, created while the load was
					// pending, into the registered map.
					if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(queuedLoadFilename)) {
							queuedLoadFilename = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadFilename = "";
					}
				}

			} else if ("lanbenor.nohadev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null) {
					// A cancellation is reported only for the load in progress.
					if (filename.equals(loadFilename)) {
						broadcastCancelled(filename);
						loadFilename = "";
					}
				}

			} else if ("lanbenor.nohadev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file during a merge only records the not-found flag, with no
				// broadcast. Otherwise the active load reports a generic error.
				if (intent.getBooleanExtra("lanbenor.nohadev.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null) {
					if (filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}

			} else if ("lanbenor.nohadev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors during a merge are dropped without a broadcast.
				if (!intent.getBooleanExtra("lanbenor.nohadev.extra.MERGE_AND_DELETE", false) && (filename != null)) {
					if (filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Every status change counts as activity for hasUnsavedChanges. The new state is broadcast by
	 * enum name with the item key in EXTRA_FILE, then passed to the listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.State status) {
			lastActivityTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILE, uri);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Handles downloader results. A result applies to the current map when it is tagged with
	 * currentFilename or when the map already has the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("lanbenor.nohadev.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCacheFile = (filename != null) && filename.equals(currentFilename);

			if ("lanbenor.nohadev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (isCurrentCacheFile || cacheMap.hasItem(uri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setStatus(uri, CacheItem.State.DOWNLOADING);
						// A download that reports DOWNLOADING is treated as pending even if
						// downloadFile here did not start it.
						addPendingDownload(uri);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
						downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("lanbenor.nohadev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (isCurrentCacheFile || cacheMap.hasItem(uri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// The item is marked persisted before DOWNLOADED is set, so listeners
						// reacting to the status see it as stored.
						cacheMap.setPersisted(uri, true);
						cacheMap.setStatus(uri, CacheItem.State.DOWNLOADED);
						if (intent.getBooleanExtra("lanbenor.nohadev.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("lanbenor.nohadev.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A PendingIntent that has been cancelled is ignored, and the
									// download result is still recorded.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// This must be read before the URL is removed from the pending set,
						// because the removal changes what isPending returns.
						boolean normalCompletion = isCurrentCacheFile || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, toPath);

						// Only downloads tagged with the current file or pending here lower the
						// count, so results for unrelated downloads cannot end the foreground
						// state early.
						if (normalCompletion) {
							activeDownloads -= 1;
							// After the last active download the map is saved if it changed, and
							// stopForeground(true) also removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This can run after the branch above when the map has the URL but the tag
					// names another file, so both the current map and the updater get the result.
					if (!isCurrentCacheFile) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Downloads for another cache file are recorded in that file by the updater service
						if ((filename != null) && (filename.length() > 0) &&
								(uri != null) && (uri.length() > 0) &&
								(toPath != null) && (toPath.length() > 0)) {
							// Copies every downloader extra, including the autoplay ones, and adds
							// filename, key and path. The updater's outcome comes back to the
							// updater receiver.
							Intent updaterIntent = new Intent("lanbenor.nohadev.AudioCacheUpdater.action.SET_DOWNLOADED",
															  null,
															  getApplicationContext(),
															  AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("lanbenor.nohadev.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("lanbenor.nohadev.extra.KEY", uri);
							updaterIntent.putExtra("lanbenor.nohadev.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}

			} else if ("lanbenor.nohadev.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (isCurrentCacheFile || cacheMap.hasItem(uri)) {
						// A missing total leaves max at 0, and setProgress then shows no bar.
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path == null) {
							path = "";
						} else {
							// Keeps only the last path segment for display. Example:
							// "/cache/audio/song.mp3" shows "song.mp3". A backslash is tried only
							// when there is no forward slash.
							int lastIndexOfSlash = path.lastIndexOf('/');
							if (lastIndexOfSlash < 0) {
								lastIndexOfSlash = path.lastIndexOf('\\');
							}
							if (lastIndexOfSlash >= 0) {
								path = path.substring(lastIndexOfSlash + 1);
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Reposting with the foreground id updates the same notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("lanbenor.nohadev.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (isCurrentCacheFile || cacheMap.hasItem(uri)) {
						// Unlike DOWNLOADED, the pending set is trimmed here only for downloads of
						// the current file or ones pending here.
						cacheMap.setStatus(uri, CacheItem.State.CANCELLED);

						boolean normalCompletion = isCurrentCacheFile || isPending(uri);
						if (normalCompletion) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("lanbenor.nohadev.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (isCurrentCacheFile || cacheMap.hasItem(uri)) {
						cacheMap.setStatus(uri, CacheItem.State.ERROR);

						// Forwards the downloader's message when there is one, and otherwise sends
						// the generic error.
						String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if ((errorMsg != null) && (errorMsg.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
							errorIntent.putExtra(EXTRA_FILE, uri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						boolean normalCompletion = isCurrentCacheFile || isPending(uri);
						if (normalCompletion) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Outcomes from the updater, keyed by the download URL in the KEY extra rather than by a cache
	 * filename.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanbenor.nohadev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("lanbenor.nohadev.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					String toPath = intent.getStringExtra("lanbenor.nohadev.extra.PATH");
					// Autoplay fires here because the updater copied the downloader's extras,
					// which include the flag and the PendingIntent.
					if (intent.getBooleanExtra("lanbenor.nohadev.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("lanbenor.nohadev.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// A pending URL finishes its bookkeeping as an active download; any other URL
					// only has DOWNLOADED broadcast.
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, toPath);

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, toPath);
					}
				}
			} else if ("lanbenor.nohadev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates send no broadcast and only release the pending
				// entry and its active count.
				String uri = intent.getStringExtra("lanbenor.nohadev.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("lanbenor.nohadev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("lanbenor.nohadev.extra.KEY");
				if ((uri != null) && (uri.length() > 0)) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
