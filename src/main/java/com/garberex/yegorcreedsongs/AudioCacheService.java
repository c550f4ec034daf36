/*
 * Keeps an Android service that owns the in-memory audio cache map for one current cache file,
 * starts downloads of keys into it, and hands loading, saving and deferred updates to separate
 * services. Work goes out as started Intents to AudioCacheLoader, AudioCacheSaver, FileDownloader
 * and AudioCacheUpdater. Results come back as local broadcasts, which four inner receivers turn
 * into map state changes and this service's own AudioCache broadcasts. Maps are exchanged with the
 * loader and saver through the static registry keyed by filename, with only the filename in the
 * Intent. activeCount and pendingDownloads track outstanding downloads so the foreground
 * notification ends and the map is saved after the last one, while lastChangeTime against
 * lastSaveTime decides whether a save is needed. onCreate must run before anything else, since it
 * sets localBroadcast, the notification channel and the receivers.
 */
package com.garberex.yegorcreedsongs;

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

/**
 * Bound clients reach this instance through ServiceBinder in onBind, and started clients send
 * actions handled in onStartCommand; both paths act on the same cacheMap.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Registry of cache maps by cache filename, shared by all instances, filled by the loader
	 * through putCacheMap and read by the saver and updater through getCacheMap. It is created
	 * lazily, so it is null until the first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers cache under key, or removes the key's entry when cache is null, so passing null
	 * unregisters a file. ConcurrentHashMap rejects null keys and values, which is why a null key
	 * returns early and a null cache becomes a remove.
	 */
	public static void putCacheMap(String key, AudioCacheMap cache)
	{
		if (key == null || key.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps == null)
			return;

		if (cache != null)
			cacheMaps.put(key, cache);
		else
			cacheMaps.remove(key);
	}

	/**
	 * Returns null for a null or empty key, before the first put, or when nothing is registered
	 * under key; switchFile reads null as "not loaded yet" and starts the loader.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if (key == null || key.length() == 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(key);
	}

	/**
	 * Never left negative: every decrement site clamps it back to zero.
	 */
	private int activeCount;

	/**
	 * Stamped with the wall-clock time of each status change reported by the map and of each
	 * merged background load; hasChanged compares it with lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Stamped when the saver reports SAVED for the file in savingFile.
	 */
	private long lastSaveTime;

	/**
	 * Cache filename that the live cacheMap belongs to, empty until changeFile or switchFile sets
	 * it. Downloads carry it so their results can be matched back to this map.
	 */
	private String currentFile = "";
	/**
	 * After a save ends, a non-empty nextFile is loaded and cleared; loadFile also clears it when
	 * it starts loading that same name.
	 */
	private String nextFile = "";
	/**
	 * Name being saved, or empty. While it is set, startSaver drops another save of that name, and
	 * saver results for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name being loaded, or empty; loadFile drops a repeat request for it until a loader result
	 * clears it.
	 */
	private String loadingFile;

	/**
	 * Attached to every map this service adopts, so deletions the map performs come out as DELETED
	 * or ERROR broadcasts.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The live map. switchFile and the merge path replace it and onDestroy sets it to null, which
	 * is why the public methods check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Optional extra callback; statusListener forwards each status change to it after
	 * broadcasting.
	 */
	private CacheLoader.AudioCacheListener listener;
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanged true so the next
	 * saveCurrent writes the map, then broadcasts STATUS_CHANGE with the state name and key.
	 */
	private CacheLoader.AudioCacheListener statusListener = new CacheLoader.AudioCacheListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garberex.yegorcreedsongs.extra.STATUS", state.name());
			intent.putExtra("com.garberex.yegorcreedsongs.extra.FILE", key);

			localBroadcast.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};
	/**
	 * Skips the save unless a change came after the last confirmed save; for example
	 * lastChangeTime 5000 with lastSaveTime 4000 saves, while equal times do not.
	 */
	private void saveCurrent()
	{
		if (!hasChanged())
			return;

		startSaver(currentFile, cacheMap);
	}
	/**
	 * Flags in private preferences that filename has no stored cache, so loadInBackground skips it
	 * afterwards; apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * The map is registered under filename before the saver starts, because the Intent carries
	 * only the name. ContextCompat.startForegroundService uses the foreground start on newer
	 * platforms, where the started service must call startForeground promptly.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFile))
			return;

		Intent saver = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cache);
		saver.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);
		savingFile = filename;

		ContextCompat.startForegroundService(this, saver);
	}

	private void switchFile(String filename, boolean keepItems)
	{
		AudioCacheMap map = getCacheMap(filename);
		boolean loadFile = false;

		// With no registered map, a new map (holding the current items when keepItems is set) is
		// registered at once and the loader is started. The loaded data takes its place later
		// through the LOADED broadcast, merging its items.
		if (map == null)
		{
			AudioCacheMap gathered = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.audioCacheListener = statusListener;
			if (keepItems && gathered != null)
				cacheMap.mergeFrom(gathered);
			putCacheMap(filename, cacheMap);
			loadFile = true;
		}
		else {
			// Rebinding both listeners makes a map created by the loader report deletions and
			// status changes through this service.
			map.cacheMapListener = mapListener;
			map.audioCacheListener = statusListener;

			// The identity check avoids merging the current map into itself when it is already the
			// registered one.
			if (keepItems && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);

			cacheMap = map;
		}

		currentFile = filename;

		// loadFile runs after currentFile is set, so when LOADED arrives for this name the loader
		// receiver treats it as current and calls switchFile again, which then finds the
		// registered map and merges the items gathered meanwhile.
		if (loadFile)
			loadFile(filename);
	}

	private boolean hasChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
	 * process get them.
	 */
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Carries a message and the file or key it concerns; from deletion paths FILE holds a download
	 * key rather than a cache filename.
	 */
	final void broadcastError(String filename, String error)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FILE", filename);

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Sends no message, and FILE is empty, so receivers cannot tie this error to a particular
	 * file.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FILE", "");

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Serves both loader and saver cancellations; receivers can tell them apart only by the
	 * filename.
	 */
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Pairs the source key (FROM_URI) with the local path it was stored at.
	 */
	final void broadcastDownloaded(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", key);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.TO_PATH", path);

		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", key);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.TO_PATH", path);

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Keys this service started or saw downloading and still expects a result for. It is null
	 * rather than empty when no key is left, so every removal site sets it to null after the last
	 * key.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onCreate sets
	 * them and onDestroy clears them.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcast;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so the text and progress set on PROGRESS update the same builder.
	 * setOnlyAlertOnce keeps the repeated notify calls silent, and the channel id matches the one
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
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
	 * Unlike saveCurrent, this saves whether or not anything changed.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * loadingFile stays set until a loader result clears it: LOADED for the current file, or
	 * CANCELLED, FILE_NOT_FOUND or ERROR for that name.
	 */
	final void loadFile(String filename)
	{
		if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
			return;

		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);
		loadingFile = filename;

		startService(loader);

		// The queued name is now loading, so it need not be loaded again after a save.
		if (filename.equals(nextFile))
			nextFile = "";
	}

	private void markPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * Null-safe for both the set and the key, so callers may test before any download was marked.
	 */
	final boolean isPending(String key)
	{
		return (pendingDownloads != null && key != null &&
				pendingDownloads.contains(key));
	}

	/**
	 * A plain download of key, without overwrite or autoplay; returns what startDownload returns.
	 */
	public final boolean download(String key)
	{
		return startDownload(key, false, false, null);
	}

	/**
	 * Gives back the activeCount slot of a request that starts no download; at zero the cache is
	 * saved and the service leaves the foreground, as after a finished download.
	 */
	private boolean endRequest(boolean result)
	{
		--activeCount;
		if (activeCount <= 0)
		{
			// The clamp keeps a surplus result from pushing the count below zero.
			activeCount = 0;
			saveCurrent();
			stopForeground(true);
		}
		return result;
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or a
	 * download was started; returns false when there is no map, the key is empty, or caching is
	 * disabled.
	 */
	public final boolean startDownload(String key, boolean overwrite,
								 boolean autoplay, PendingIntent autoplayIntent)
	{
		// A pending key returns before activeCount is raised, so a duplicate request takes no
		// extra slot.
		if (isPending(key))
			return true;

		final Notification notification = getNotificationBuilder()
				.setContentText("").build();

		// activeCount counts downloads holding the foreground notification. Each DOWNLOADED,
		// CANCELLED or ERROR result for a current or pending key takes one off, and a request that
		// starts no download gives its one back at once. At zero the cache is saved and the
		// service leaves the foreground.
		++activeCount;

		// The foreground notification starts before the key is checked, so the service is in the
		// foreground, until endRequest, even for a request that then fails.
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap == null || key == null || key.length() <= 0)
			return endRequest(false);

		// Without overwrite, a cached key whose file still exists is set READY and answered with
		// ALREADY_IN_CACHE instead of downloading; if the file is gone, a fresh download follows.
		if (!overwrite && cacheMap.isCached(key))
		{
			String filePath = cacheMap.getFilePath(key);

			if ((new File(filePath)).exists())
			{
				cacheMap.setState(key, CacheItem.CacheState.READY);

				final Intent intent = new Intent();
				intent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", key);
				intent.putExtra("com.garberex.yegorcreedsongs.extra.TO_PATH", filePath);

				localBroadcast.sendBroadcast(intent);

				return endRequest(true);
			}
		}

		if (!CacheSettings.isCachingEnabled())
			return endRequest(false);

		// QUEUED lets cancelDownload act before FileDownloader reports DOWNLOADING.
		cacheMap.setState(key, CacheItem.CacheState.QUEUED);

		(new File(cacheMap.getDirectory())).mkdirs();
		String path = cacheMap.createFilePath(key);
		cacheMap.setFilePath(key, path);

		Intent downloader = new Intent(this, FileDownloader.class);
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", key);
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.TO_PATH", cacheMap.getFilePath(key));
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.ACCEPT_HEADER", "audio/*");
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", autoplay);
		// Stamping the current filename lets the receiver decide later whether the result belongs
		// to this map or, if the file changed meanwhile, goes to the updater.
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloader.putExtra("com.garberex.yegorcreedsongs.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null)
			downloader.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", autoplayIntent);

		downloader.putExtra("com.garberex.yegorcreedsongs.extra.OVERWRITE", false);
		ArrayList<String> unacceptables = new ArrayList<>();
		unacceptables.add("text/html");
		downloader.putStringArrayListExtra("com.garberex.yegorcreedsongs.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptables);
		startService(downloader);

		// Marked after the downloader is started, so a second request for the same key returns
		// true at the top.
		markPending(key);

		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING keys are cancelled. The CANCELLED state and the activeCount
	 * release come later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key)
	{
		if (cacheMap == null || key == null || key.length() <= 0)
			return;

		CacheItem.CacheState state = cacheMap.getState(key);

		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
			return;

		Intent intent = new Intent("com.garberex.yegorcreedsongs.FileDownloader.action.CANCEL",
				null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", key);
		intent.putExtra("com.garberex.yegorcreedsongs.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.garberex.yegorcreedsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}

	/**
	 * Returns false when there is no map, no key, caching is off, or the key is not cached. True
	 * means the item was handled or a deletion started, with the outcome arriving later as DELETED
	 * or ERROR.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (cacheMap == null || key == null || key.length() <= 0 || !CacheSettings.isCachingEnabled() || !cacheMap.isCached(key))
			return false;

		final String path = cacheMap.getFilePath(key);

		// With no stored path there is nothing to delete, so this counts as success without
		// touching the item.
		if (path == null || path.length() <= 0) {
			return true;
		}

		// The file is already gone, so only the pin and state are reset, and no DELETED broadcast
		// is sent.
		if (!(new File(path)).exists()) {
			cacheMap.setPinned(key, false);
			cacheMap.setState(key, CacheItem.CacheState.READY);

			return true;
		}

		// The deletion goes to DeleteFileTask, and its callback unpins the item and resets it to
		// READY only on success.
		DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
			@Override
			public void onResult(boolean success) {
				if (success)
				{
					cacheMap.setPinned(key, false);
					cacheMap.setState(key, CacheItem.CacheState.READY);
					broadcastDeleted(key, path);
				}
				else
					broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		});
		task.execute(path);

		return true;
	}

	/**
	 * Turns FileDownloader broadcasts into map states, AudioCache broadcasts and activeCount
	 * releases; each branch first needs a non-empty FROM_URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;

			// Broadcasts that name another cache file change the current map only when the key is
			// also in it; a finished download for another file also goes to the updater. isCurrent
			// decides whether this service owns the result.
			String audioCacheFile = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.AUDIO_CACHE_FILENAME");

			if (audioCacheFile != null && audioCacheFile.equals(currentFile))
				isCurrent = true;

			if ("com.garberex.yegorcreedsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isCurrent && !cacheMap.isInCache(fromUri))
					return;

				String toPath = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.TO_PATH");

				cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
				markPending(fromUri);

				final Intent downloading = new Intent();
				downloading.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", fromUri);
				downloading.putExtra("com.garberex.yegorcreedsongs.extra.TO_PATH", toPath);

				localBroadcast.sendBroadcast(downloading);
			}

			if ("com.garberex.yegorcreedsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (isCurrent || cacheMap.isInCache(fromUri))
				{
					String toPath = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.TO_PATH");

					// A finished download is pinned and marked DOWNLOADED.
					cacheMap.setPinned(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							// send throws CanceledException when the PendingIntent has been
							// cancelled; autoplay is then skipped.
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}

					// active is worked out before the key leaves pendingDownloads, because
					// isPending would be false afterwards.
					boolean active = true;

					if (!isCurrent && !isPending(fromUri))
						active = false;

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(fromUri, toPath);

					if (active)
					{
						--activeCount;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				// downloads for another cache file are recorded by the updater service
				if (!isCurrent)
				{
					String toPath = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.TO_PATH");

					if (audioCacheFile == null || audioCacheFile.isEmpty())
						return;

					if (fromUri == null || fromUri.isEmpty())
						return;

					if (toPath == null || toPath.isEmpty())
						return;

					Intent updaterIntent = new Intent("com.garberex.yegorcreedsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);

					if (intent != null)
					{
						// All of the downloader's extras, autoplay ones included, are copied so
						// the updater gets the whole result; the three explicit extras then set
						// the names the updater reads.
						updaterIntent.putExtras(intent.getExtras());
					}

					updaterIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
					updaterIntent.putExtra("com.garberex.yegorcreedsongs.extra.KEY", fromUri);
					updaterIntent.putExtra("com.garberex.yegorcreedsongs.extra.PATH", toPath);

					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}

			else if ("com.garberex.yegorcreedsongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isCurrent && !cacheMap.isInCache(fromUri))
					return;

				// Missing byte counts default to 0.
				long progress = intent.getLongExtra("com.garberex.yegorcreedsongs.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.garberex.yegorcreedsongs.extra.TOTAL_BYTES", 0);
				String file = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.TO_PATH");
				String title = "";

				// The title is the last path segment: '/' is tried first, then a backslash. For
				// example "/cache/a/song.mp3" gives "song.mp3".
				if (file != null)
				{
					title = file;

					int pos = title.lastIndexOf('/');
					if (pos < 0)
						pos = title.lastIndexOf('\\');

					if (pos >= 0)
						title = title.substring(pos + 1);
				}

				final Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int)total, (int)progress, false)
						.build();
				// Notifying with the id used by startForeground replaces the foreground
				// notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			else if ("com.garberex.yegorcreedsongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isCurrent && !cacheMap.isInCache(fromUri))
					return;

				cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

				// Only a result for the current file or a pending key releases a slot; results for
				// keys of other files only change the item's state.
				boolean active = true;

				if (!isCurrent && !isPending(fromUri))
					active = false;

				if (active)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeCount;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}

			else if ("com.garberex.yegorcreedsongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isCurrent && !cacheMap.isInCache(fromUri))
					return;

				cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

				// A non-empty message is forwarded without FILE; otherwise broadcastError sends an
				// error with FILE empty.
				String error = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					final Intent errorIntent = new Intent();
					errorIntent.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE", error);

					localBroadcast.sendBroadcast(errorIntent);
				}
				else
					broadcastError();

				if (isCurrent || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeCount;
					if (activeCount <= 0) {
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Ignored once onDestroy has set cacheMap to null.
	 */
	public final void setState(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	/**
	 * After onDestroy these accessors return neutral values: an empty item, false, or an empty
	 * path.
	 */
	public final CacheItem getItem(String key)
	{
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isInCache(String key)
	{
		return (cacheMap != null ? cacheMap.isInCache(key) : false);
	}

	public final boolean isCached(String key)
	{
		return (cacheMap != null ? cacheMap.isCached(key) : false);
	}

	/**
	 * Moving away from a named file registers and saves the old map, then switches without keeping
	 * items. Moving from no file keeps the items gathered so far in the new file's map. With no
	 * map it only switches.
	 */
	public final void changeFile(String newFile)
	{
		// newFile must not be null; only the empty case is checked.
		if (newFile.length() <= 0)
			return;

		if (cacheMap != null) {
			if (newFile.equals(currentFile))
				return;

			if (currentFile == null || currentFile.length() <= 0) {
				switchFile(newFile, true);
				return;
			}

			// Registered under the old name so the saver started next can find it.
			putCacheMap(currentFile, cacheMap);

			saveFile(currentFile);
		}

		switchFile(newFile, false);
	}

	public final String getFilePath(String key)
	{
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	/**
	 * Starts a loader with MERGE_AND_DELETE for another file; the loader receiver merges that
	 * file's items into the current map and deletes the file. Files flagged as not found earlier
	 * and the current file are skipped.
	 */
	public final void loadInBackground(String filename)
	{
		boolean notFound = false;

		// filename must not be null; only the empty case is checked.
		if (filename.length() <= 0)
			return;

		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" +
						filename, false);
		}

		if (notFound || filename.equals(currentFile))
			return;

		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);
		loader.putExtra("com.garberex.yegorcreedsongs.extra.MERGE_AND_DELETE", true);

		startService(loader);
	}

	public final void setPinned(String key, boolean pinned)
	{
		if (cacheMap != null)
			cacheMap.setPinned(key, pinned);
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	/**
	 * Handles the updater's results for downloads it took over. Only keys still pending release an
	 * activeCount slot, while SAVED broadcasts DOWNLOADED either way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.PATH");

				if (intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT");

					if (autoplayIntent != null)
					{
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// ignored
						}
					}
				}

				// A true isPending also guarantees pendingDownloads is non-null here.
				if (isPending(key)) {
					pendingDownloads.remove(key);

					if (pendingDownloads.isEmpty())
						pendingDownloads = null;

					broadcastDownloaded(key, path);

					--activeCount;

					if (activeCount <= 0) {
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				if (!isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);

					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				--activeCount;

				if (activeCount <= 0) {
					activeCount = 0;
					saveCurrent();
					stopForeground(true);
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				if (!isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);

					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				--activeCount;
				if (activeCount <= 0) {
					activeCount = 0;
					saveCurrent();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE adopts another file's loaded map, merges the current items into
	 * it and makes it current. It then deletes that file's stored copy and unregisters it. A plain
	 * LOADED for currentFile adopts the loaded map through switchFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.MERGE_AND_DELETE", false))
					{
						boolean delete = false;

						// The current file is never merged and deleted this way.
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap map = getCacheMap(filename);

							if (map != null) {
								if (map != null) {
									map.cacheMapListener = mapListener;
									map.audioCacheListener = statusListener;

									if (map != cacheMap && cacheMap != null)
										map.mergeFrom(cacheMap);

									cacheMap = map;

									// Registered under currentFile, not filename, so the saver for
									// the current file finds the merged map.
									putCacheMap(currentFile, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();

								if (f.exists())
								{
									DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
										@Override
										public void onResult(boolean success) {
											// result not needed
										}
									});
									task.execute(path);
								}

								// Flagged so loadInBackground will not load the merged file again.
								markNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);

								delete = true;
							}
						}

						if (delete)
						{
							// Stamping a change makes the merged items count as unsaved, so the
							// next saveCurrent writes them.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// keepItems merges items changed while loading into the loaded map.
						switchFile(filename, true);

						if (filename.equals(nextFile))
							nextFile = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");

				// A background merge only flags the file; a foreground load for loadingFile
				// reports an error and clears it.
				if (intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);

				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");

				// Errors from background merges are dropped without any broadcast.
				if (intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.MERGE_AND_DELETE", false))
					return;

				if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Only results for savingFile count. Each outcome clears savingFile and then loads a queued
	 * nextFile, so a load waits for the running save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;

				// After this stamp hasChanged is false until the next status change or merge.
				lastSaveTime = System.currentTimeMillis();

				final Intent saved = new Intent();
				saved.setAction("com.garberex.yegorcreedsongs.AudioCache.broadcast.SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.garberex.yegorcreedsongs.extra.FILENAME", filename);

				localBroadcast.sendBroadcast(saved);
				savingFile = "";

				if (nextFile != null && nextFile.length() > 0) {
					loadFile(nextFile);
					nextFile = "";
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}

			else if ("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);

		}

		// Makes sure cacheMap is a map of its own and not the shared EMPTY one before
		// statusListener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);

		cacheMap.audioCacheListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garberex.yegorcreedsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garberex.yegorcreedsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garberex.yegorcreedsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garberex.yegorcreedsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, filter);
				// No save is running yet, so savingFile starts empty.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garberex.yegorcreedsongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcast.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so late results change no state. The map is then saved
		// if changed, detached from both listeners and dropped.
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		if (cacheMap != null)
		{
			cacheMap.audioCacheListener = null;
			cacheMap.cacheMapListener = null;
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

		// Dispatches started-service actions to the same methods bound clients call;
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		final String action = intent.getAction();

		if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.START"))
		{
			// starting the service is all that is needed
		}

		else if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");

			// A missing FILENAME falls back to the current file.
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}

			// With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; otherwise it
			// always runs.
			if (!intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.ONLY_IF_CHANGED", false) ||
					hasChanged())
				saveFile(filename);
		}

		else if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FILENAME");

			// As with saving, a missing name falls back to the current file, and loadFile ignores
			// an empty one.
			if ((filename == null || filename.length() == 0) && currentFile != null &&
					currentFile.length() > 0)
				filename = currentFile;

			loadFile(filename);
		}

		else if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}

		else if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT");

			// The result is not used; outcomes reach clients through the AudioCache broadcasts.
			startDownload(key, overwrite, autoplay, autoplayIntent);
		}

		else if (action.equals("com.garberex.yegorcreedsongs.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.FROM_URI");
			deleteCachedFile(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
