/*
 * Runs an Android service that keeps an in-memory audio cache map and drives three helper
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Commands arrive as intents in onStartCommand or as direct calls
 * on the bound service. Each helper reports back by broadcast to one of three inner receivers,
 * which update the map and send an AudioCache event to the rest of the app. The fields loadedFile,
 * savingFile, loadingFile and pendingFile together order the switch between cache files: queueFile
 * saves the current file first, and the saver receiver starts loading the pending one once that
 * save ends in any way. CacheStore calls are forwarded to the map, with fallback values while it
 * is null.
 */
package com.garsazo.apps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself, so a caller holding the service can use it like the map; each such
 * method forwards to cache.
 */
public class AudioCacheService extends Service implements CacheStore {
	private final Handler handler = new Handler();
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose contents are in cache now; it stays empty until a load
	 * completes, which queueFile treats as nothing loaded.
	 */
	String loadedFile = "";
	/**
	 * Each flag is true while a save or load request is out to its helper service; saveCache or
	 * loadCache sets it, and the matching receiver or onDestroy clears it.
	 */
	boolean saving, loading;
	/**
	 * savingFile and loadingFile hold the name of the request in flight and are the key that
	 * incoming broadcasts must match; pendingFile names a file to load after the current save
	 * ends. The first two start null and become empty in onCreate once their receivers register.
	 */
	String savingFile, loadingFile, pendingFile = "";
	/**
	 * The map is replaced wholesale when a load completes and set to null in onDestroy, which is
	 * why every forwarding method checks it.
	 */
	CacheStore cache = new AudioCacheMap();
	CacheListener listener;
	@Override
	public void onCreate() {
		// The field initializer already creates a map, so this only replaces a null value or
		// AudioCacheMap.EMPTY before the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// Each receiver is created and registered at most once; the null checks guard against
		// registering a second copy.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garsazo.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garsazo.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsazo.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garsazo.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garsazo.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Resets the save state, so a new instance starts with no save in flight and
				// savingFile is empty rather than null.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsazo.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garsazo.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garsazo.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	/**
	 * On Android 13 (TIRAMISU) and later the receivers are registered as not exported, so only
	 * broadcasts from within the app reach them. Older versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. An unrecognised action matches no branch, so only the
		// START_NOT_STICKY return applies.
		final String action = intent.getAction();
		if (action.equals("com.garsazo.apps.AudioCache.action.START")) {
			// starting needs no further work
		} else if (action.equals("com.garsazo.apps.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name, so a
			// bare SAVE_CACHE intent still saves.
			if (filename == null || filename.length() == 0) filename = "com.garsazo.apps_cache.dat";
			this.saveCache(filename);
		} else if (action.equals("com.garsazo.apps.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.garsazo.apps_cache.dat";
			this.loadCache(filename);
		} else if (action.equals("com.garsazo.apps.AudioCache.action.SET_ITEM")) {
			// setting an item is not handled here
		} else if (action.equals("com.garsazo.apps.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.garsazo.apps.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.garsazo.apps.extra.AUTOPLAY", false);
			// OVERWRITE and AUTOPLAY default to false when their extras are absent; download
			// rejects a null or empty FROM_URI.
			this.download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.garsazo.apps.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
			this.deleteItem(fromUri);
		}
		// With START_NOT_STICKY, the system does not restart the service if its process is killed.
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no receiver in this instance hears the result
		// of the final save started below.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile must be cleared before the saveCache call below. Otherwise a save of
			// loadedFile already in flight would make saveCache skip this final save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Saves the loaded file one last time. Nothing is saved if no file was ever loaded,
		// because saveCache ignores an empty name.
		saveCache(loadedFile);
		// After the listener is detached and the map is nulled, every forwarding method returns
		// its fallback value.
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	/**
	 * Returns false when there is no map, no URI, or the URI is not marked cached. Returns true
	 * without changing anything when the entry is cached but has no path. If the file exists, a
	 * FileDeleteTask deletes it and DeleteCompleteCallback finishes the work later. If the file is
	 * already gone, the entry is marked uncached and READY at once.
	 */
	public boolean deleteItem(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (cache.isCached(fromUri) == false) return false;
		final String toPath = cache.getPath(fromUri);
		if (toPath == null || toPath.length() <= 0) return true;
		if (new File(toPath).exists()) {
			final DeleteCompleteCallback deleteCompleteCallback = new DeleteCompleteCallback(this, fromUri, toPath);
			final FileDeleteTask deleteTask = new FileDeleteTask(deleteCompleteCallback);
			deleteTask.execute(toPath);
		} else {
			cache.setCached(fromUri, false);
			cache.setStatus(fromUri, CacheStatus.READY);
		}
		return true;
	}
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL intent to FileDownloader; QUEUED and other
	 * statuses are left alone. The status is not changed here; it changes only when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(String file) {
		if (cache == null || file == null || file.length() <= 0) return;
		final CacheStatus status = cache.getStatus(file);
		if (status == CacheStatus.QUEUED) {
			// a queued download is left alone
		} else if (status == CacheStatus.DOWNLOADING) {
			final Intent cancelIntent = new Intent("com.garsazo.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.garsazo.apps.extra.FROM_URI", file);
			startService(cancelIntent);
		}
	}
	/**
	 * Returns true when a download was started or the file was already present, and false when
	 * there is no map, the URI is empty, or there is no network.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		// The shortcut needs both the cached flag and the file on disk. For example, cached=true
		// with a deleted file falls through and downloads again, and overwrite=true always skips
		// the shortcut.
		if (overwrite == false && cache.isCached(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (new File(toPath).exists()) {
				cache.setStatus(fromUri, CacheStatus.READY);
				final Intent alreadyCached = new Intent();
				alreadyCached.setAction("com.garsazo.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyCached.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
				alreadyCached.putExtra("com.garsazo.apps.extra.TO_PATH", toPath);
				alreadyCached.putExtra("com.garsazo.apps.extra.AUTOPLAY", autoplay);
				sendBroadcast(alreadyCached);
				return true;
			} //if cached=true but file is missing, we'll overwrite
		}
		// With no connection nothing is queued, and the item's status stays as it was.
		if (!NetworkUtil.isConnected()) {
			return false;
		} else {
			// The status starts at QUEUED here. FileDownloaderReceiver later moves it to
			// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts arrive.
			cache.setStatus(fromUri, CacheStatus.QUEUED);
			final File dir = new File(cache.getCacheDirPath());
			dir.mkdirs();
			// A fresh path is created and stored before the intent is built; the TO_PATH extra
			// then reads it back from the map.
			final String toPath = cache.createPath(fromUri);
			cache.setPath(fromUri, toPath);
			final Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.garsazo.apps.extra.TO_PATH", cache.getPath(fromUri));
			downloadIntent.putExtra("com.garsazo.apps.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.garsazo.apps.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite; the overwrite argument only decides
			// whether the cache check above is skipped.
			downloadIntent.putExtra("com.garsazo.apps.extra.OVERWRITE", false);
			final ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			downloadIntent.putStringArrayListExtra("com.garsazo.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
			startService(downloadIntent);
			return true;
		}
	}
	/**
	 * Skips when the name equals savingFile, so two requests to save the same file while one save
	 * is out start only one AudioCacheSaver request. A different name replaces savingFile, and the
	 * receiver then ignores the earlier save's broadcast. The cast requires cache to be an
	 * AudioCacheMap, because the whole map travels in the intent.
	 */
	void saveCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFile)) return;
		final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		saveIntent.putExtra("com.garsazo.apps.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(saveIntent);
	}
	/**
	 * Follows the same single-request rule as saveCache, keyed on loadingFile. Loading the pending
	 * file also clears pendingFile, so the saver receiver does not load it a second time.
	 */
	void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.loadingFile)) return;
		final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(loadIntent);
		if (filename.equals(this.pendingFile)) pendingFile = "";
	}
	/**
	 * Handles three cases. If nothing is loaded yet, filename loads at once. If another file is
	 * loaded, filename becomes pending and the loaded file is saved first; AudioCacheSaverReceiver
	 * then starts the load. If the same file is loaded, any pending request is dropped. For
	 * example, with loadedFile "a", queueFile("b") sets pendingFile to "b" and saves "a"; when
	 * SAVED for "a" arrives, "b" is loaded.
	 */
	public void queueFile(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (loadedFile == null || loadedFile.length() == 0) loadCache(filename);
		else if (filename.equals(this.loadedFile) == false) {
			pendingFile = filename;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}
	/**
	 * This and the CacheStore methods below forward to the map. While the map is null they do
	 * nothing or return a fallback: false, an empty string, -1, NONE or CacheItem.empty().
	 */
	@Override
	public void setCached(String fromUri, boolean cached) {
		if (cache != null) cache.setCached(fromUri, cached);
	}
	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}
	@Override
	public void setPath(String fromUri, String path) {
		if (cache != null) cache.setPath(fromUri, path);
	}
	@Override
	public void setPosition(String fromUri, int position) {
		if (cache != null) cache.setPosition(fromUri, position);
	}
	@Override
	public boolean contains(String fromUri) {
		return (cache != null) ? cache.contains(fromUri) : false;
	}
	@Override
	public boolean isCached(String fromUri) {
		return (cache != null) ? cache.isCached(fromUri) : false;
	}
	@Override
	public String getPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}
	@Override
	public String createPath(String fromUri) {
		return (cache != null) ? cache.createPath(fromUri) : "";
	}
	@Override
	public String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}
	@Override
	public int getPosition(String fromUri) {
		return (cache != null) ? cache.getPosition(fromUri) : -1;
	}
	@Override
	public CacheStatus getStatus(String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}
	@Override
	public void setItemStatus(String fromUri, int position, CacheStatus status) {
		if (cache != null) cache.setItemStatus(fromUri, position, status);
	}
	@Override
	public CacheItem getItem(String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	@Override
	public String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}
	/**
	 * Unlike the other CacheStore methods, this one is not forwarded. The map's own listener is
	 * the one set in onCreate or by the loader receiver.
	 */
	@Override
	public void setListener(CacheListener cacheListener) {
		this.listener = cacheListener;
	}
	/**
	 * Sends the DOWNLOADED event, carrying the AUTOPLAY flag taken from the downloader's
	 * broadcast.
	 */
	void broadcastDownloaded(String fromUri, final String toPath, boolean autoplay) {
		final Intent downloaded = new Intent();
		downloaded.setAction("com.garsazo.apps.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.garsazo.apps.extra.TO_PATH", toPath);
		downloaded.putExtra("com.garsazo.apps.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded);
	}
	void broadcastDownloading(String fromUri, String toPath) {
		final Intent downloading = new Intent();
		downloading.setAction("com.garsazo.apps.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		downloading.putExtra("com.garsazo.apps.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
	}
	void broadcastDeleted(String fromUri, String toPath) {
		final Intent deleted = new Intent();
		deleted.setAction("com.garsazo.apps.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.garsazo.apps.extra.FROM_URI", fromUri);
		deleted.putExtra("com.garsazo.apps.extra.TO_PATH", toPath);
		sendBroadcast(deleted);
	}
	/**
	 * The status is sent as the enum constant's name string.
	 */
	void broadcastStatusChange (String file, CacheStatus status) {
		final Intent statusChange = new Intent();
		statusChange.setAction("com.garsazo.apps.AudioCache.broadcast.STATUS_CHANGE");
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		statusChange.putExtra("com.garsazo.apps.extra.STATUS", status.name());
		statusChange.putExtra("com.garsazo.apps.extra.FILE", file);
		sendBroadcast(statusChange);
	}
	void broadcastSaved (String filename) {
		final Intent saved = new Intent();
		saved.setAction("com.garsazo.apps.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		sendBroadcast(saved);
	}
	void broadcastLoaded (String filename) {
		final Intent loaded = new Intent();
		loaded.setAction("com.garsazo.apps.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		sendBroadcast(loaded);
	}
	/**
	 * This, broadcastErrorFile and broadcastError all share the ERROR action. broadcastError sends
	 * an empty FILE, so a receiver cannot tell which item failed.
	 */
	void broadcastErrorMessage (String file, String errorMessage) {
		final Intent error = new Intent();
		error.setAction("com.garsazo.apps.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.garsazo.apps.extra.ERROR_MESSAGE", errorMessage);
		error.putExtra("com.garsazo.apps.extra.FILE", file);
		sendBroadcast(error);
	}
	void broadcastErrorFile (String file) {
		final Intent error = new Intent();
		error.setAction("com.garsazo.apps.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.garsazo.apps.extra.FILE", file);
		sendBroadcast(error);
	}
	void broadcastError () {
		final Intent error = new Intent();
		error.setAction("com.garsazo.apps.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.garsazo.apps.extra.FILE", "");
		sendBroadcast(error);
	}
	/**
	 * Used for cancelled saves and loads, keyed by the cache file name.
	 */
	void broadcastCancelled (String filename) {
		final Intent cancelled = new Intent();
		cancelled.setAction("com.garsazo.apps.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.garsazo.apps.extra.FILENAME", filename);
		sendBroadcast(cancelled);
	}
	/**
	 * Handles AudioCacheLoader results. Each branch first checks that the file name matches
	 * loadingFile, so results of an earlier, superseded load are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garsazo.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.loadingFile) == false) return;
				service.loadedFile = filename;
				// The loaded map replaces the current one wholesale, so unsaved entries of the old
				// map are gone from memory.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.garsazo.apps.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile)) service.pendingFile = "";
				// The new map gets a LoaderCacheListener. The LOADED event goes out before the
				// in-flight load state is cleared.
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			} else if ("com.garsazo.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.loadingFile) == false) return;
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			} else if ("com.garsazo.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.loadingFile) == false) return;
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each end the save the same way
	 * and then start the pending load if one is queued, so a failed save still lets queueFile
	 * switch files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garsazo.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.savingFile) == false) return;
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			} else if ("com.garsazo.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.savingFile) == false) return;
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			} else if ("com.garsazo.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
				if (filename == null || filename.equals(service.savingFile) == false) return;
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
	/**
	 * Passes FileDownloader progress into the map and out as AudioCache events. URIs the map does
	 * not contain are ignored, for example a download started before a different cache file was
	 * loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) return;
				final String toPath = intent.getStringExtra("com.garsazo.apps.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
			if ("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) return;
				final String toPath = intent.getStringExtra("com.garsazo.apps.extra.TO_PATH");
				// DOWNLOADED sets the cached flag that download and deleteItem check, along with
				// the status.
				service.cache.setCached(fromUri, true);
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				final boolean autoplay = intent.getBooleanExtra("com.garsazo.apps.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			} else if ("com.garsazo.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) return;
				// CANCELLED only updates the status; no AudioCache event is sent.
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			} else if ("com.garsazo.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || service.cache.contains(fromUri) == false) return;
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.garsazo.apps.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is sent along with the URI; otherwise the generic
				// error, with no file name, is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorMessage(fromUri, errorMessage);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
