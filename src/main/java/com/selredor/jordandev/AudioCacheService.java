package com.selredor.jordandev;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheApi
{
	static final int CACHE_SIZE = 1024;

	String currentFile = "";

	/**
	 * Shared by every instance and keyed by cache filename; created lazily in registerCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private String loadingFile;
	private String savingFile;
	/**
	 * "" means no queued load.
	 */
	private String queuedFile = "";
	/**
	 * null whenever there are no pending downloads.
	 */
	private Set<String> pendingDownloads;
	private long lastSaveTime;
	private long lastChangeTime;
	private AudioCacheApi.StatusListener listener;

	LocalBroadcastManager localBroadcastManager;

	static int getCacheSize()
	{
		return CACHE_SIZE;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a reference to a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Get a reference to a notification manager
		// so we can display and update notifications
		// for ongoing downloads
		notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The id "audio_cache" must match the one passed to the notification builder.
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

		// Get the cache if we don't have one
		if (cache == null || cache == AudioCacheMap.emptyMap)
		{
			// The field initializer already made a map; it is replaced only when missing or the
			// shared empty map.
			cache = new AudioCacheMap(
				AudioCacheService.getCacheSize(), deleteListener);
		}

		// Status changes on the cache update lastChangeTime and reach the UI through this
		// listener.
		cache.statusListener = statusListener;

		// Connect to the downloader
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.example.app.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			localBroadcastManager.registerReceiver(
				downloaderReceiver, filter);
		}

		// Connect to the saver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.example.app.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			localBroadcastManager.registerReceiver(saverReceiver, filter);

			// "" means no save in progress; startSaving compares against it.
			savingFile = "";
		}

		// Connect to the loader
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.example.app.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			localBroadcastManager.registerReceiver(loaderReceiver, filter);

			loadingFile = "";
		}

		// Connect to the updater
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.example.app.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			localBroadcastManager.registerReceiver(
				updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Disconnect from the downloader
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Disconnect from the saver
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		// Disconnect from the loader
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		// Disconnect from the updater
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save cache before we destroy it
		// if there is still data that was not saved
		saveIfChanged();

		if (cache != null)
		{
			// The map can stay in the static registry, so its callbacks into this destroyed
			// service are cut.
			cache.statusListener = null;
			cache.evictionListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// Check what we're supposed to do
		if (action.equals("com.example.app.AudioCache.action.START"))
		{
			// Start or confirm start
			// of the audio cache system
		}
		else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
		{
			// Don't save cache if nothing has changed?
			boolean onlyIfChanged = intent.getBooleanExtra(
				"com.example.app.extra.ONLY_IF_CHANGED", false);

			// Get the filename
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

			// And null, use current
			if ((filename == null || filename.length() == 0)
				&& currentFile != null && currentFile.length() > 0)
			{
				// With no filename and no currentFile, the name stays empty and startSaving does
				// nothing.
				filename = currentFile;
			}

			// Save the current cache?
			if (!onlyIfChanged || isChangedSinceSave())
			{
				// startSaving skips the call when this file is already being saved.
				save(filename);
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
		{
			// Get the filename
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

			// And null, use current
			if ((filename == null || filename.length() == 0)
				&& currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}

			// A load asked for while saving starts after the save
			if (savingFile != null && savingFile.length() > 0)
			{
				queuedFile = filename;
			}
			else
			{
				// loadFile ignores empty names and a file that is already loading.
				loadFile(filename);
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
		{
			// Set the status of the item
			String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
			String status = intent.getStringExtra("com.example.app.extra.STATUS");

			if (uri != null && status != null)
			{
				setItemStatus(uri, CacheItem.CacheStatus.valueOf(status));
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
		{
			// Get the from and to
			String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
				"com.example.app.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
				"com.example.app.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
				"com.example.app.extra.AUTOPLAY_INTENT");

			// Do the download
			download(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.app.AudioCache.action.DELETE"))
		{
			// Get the uri
			String key = intent.getStringExtra("com.example.app.extra.FROM_URI");

			// Delete the file
			deleteItem(key);
		}

		// Don't restart if we get killed
		return Service.START_NOT_STICKY;
	}

	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only update our cache
			// and status listener
			// if we have the relevant details
			String filename = intent.getStringExtra(
				"com.example.app.extra.AUDIO_CACHE_FILENAME");

			boolean current = false;

			// current is true only when the broadcast names the cache file this service uses now;
			// otherwise the item must already be in the cache to be handled.
			if (filename != null && filename.equals(currentFile))
			{
				current = true;
			}

			// It is possible to get download broadcasts
			// that are not for anything in our current cache.
			// Make sure the thing we got is part of our current cache

			// Downloading
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.example.app.extra.FROM_URI");

				// If it is current or
				// part of the current cache
				if (fromUri != null && fromUri.length() > 0
					&& (current || cache.hasItem(fromUri)))
				{
					String path = intent.getStringExtra(
						"com.example.app.extra.TO_PATH");

					// Update status
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

					// Add to pending download set
					addPendingDownload(fromUri);

					// Broadcast the update back for the UI
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.example.app.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			// Got a downloaded file
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.example.app.extra.FROM_URI");

				// Sync with existing cache
				if (fromUri != null && fromUri.length() > 0)
				{
					// If it is current or
					// part of the current cache
					if (current || cache.hasItem(fromUri))
					{
						String path = intent.getStringExtra(
							"com.example.app.extra.TO_PATH");

						// Update the downloaded file flag
						cache.setItemFlag(fromUri, true);

						// Update status
						cache.setItemStatus(
							fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// Autoplay?
						boolean autoplay = intent.getBooleanExtra(
							"com.example.app.extra.AUTOPLAY", false);

						if (autoplay)
						{
							PendingIntent autoplayIntent =
								intent.getParcelableExtra(
									"com.example.app.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Nothing to do
								}
							}
						}

						// Only count down if this was current
						// or one of our pending downloads
						boolean downloaded = current || isPendingDownload(fromUri);

						// Remove from pending download set
						if (pendingDownloads != null)
						{
							// The pending check above must run before this removal, because
							// afterwards isPendingDownload returns false for this key and the
							// counter would not go down.
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								// An empty set is replaced by null; isPendingDownload and
								// addPendingDownload both handle null.
								pendingDownloads = null;
							}
						}

						// Broadcast out
						broadcastDownloaded(fromUri, path);

						if (downloaded)
						{
							// If we have no downloads
							// that are still loading,
							// stop the foreground state
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								// Clamped so extra terminal broadcasts cannot leave the counter
								// negative, e.g. one increment followed by two decrements leaves
								// 0, not -1.
								activeDownloads = 0;

								// Remove the download icon
								saveIfChanged();
								// The save is started before leaving foreground state; true also
								// removes the download notification.
								stopForeground(true);
							}
						}
					}

					// If this is not for the current cache,
					// hand it to the updater for its own cache
					if (!current)
					{
						// Make sure we have all the data we need
						String path = intent.getStringExtra(
							"com.example.app.extra.TO_PATH");

						// Forwarding needs the cache filename, the key and the target path; if any
						// is missing, a result for another cache is dropped.
						if (filename != null && filename.length() > 0)
						{
							if (fromUri != null && fromUri.length() > 0)
							{
								if (path != null && path.length() > 0)
								{
									Intent updaterIntent = new Intent(
										"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
												getApplicationContext(),
												AudioCacheUpdater.class);

									// Put in the original intent data
									// All original extras are copied first, so the explicit
									// puts below replace any same-named keys instead of being
									// replaced by them.
									updaterIntent.putExtras(
										intent.getExtras());

									updaterIntent.putExtra(
										"com.example.app.extra.AUDIO_CACHE_FILENAME",
										filename);

									updaterIntent.putExtra(
										"com.example.app.extra.KEY", fromUri);

									updaterIntent.putExtra(
										"com.example.app.extra.PATH", path);

									// Start the updater
									ContextCompat.startForegroundService(
										AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}

			// Progress
			if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.example.app.extra.FROM_URI");

				// If it is current or
				// part of the current cache
				if (fromUri != null && fromUri.length() > 0
					&& (current || cache.hasItem(fromUri)))
				{
					long progressBytes = intent.getLongExtra(
						"com.example.app.extra.PROGRESS_BYTES", 0);

					long totalBytes = intent.getLongExtra(
						"com.example.app.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra(
						"com.example.app.extra.TO_PATH");

					String name = "";

					if (path != null)
					{
						name = path;

						// Keeps only the last path segment, trying '/' before '\\';
						// "/data/a/b.mp3" gives "b.mp3", and a path with neither separator is
						// shown whole.
						int separator = name.lastIndexOf('/');

						if (separator < 0)
						{
							separator = name.lastIndexOf('\\');
						}

						if (separator >= 0)
						{
							name = name.substring(separator + 1);
						}
					}

					// One shared builder and the same notification id as startForeground, so each
					// progress update replaces the foreground notification instead of adding
					// another.
					Notification notification = getNotificationBuilder()
						.setContentText(name)
					.setProgress(
						(int)totalBytes, (int)progressBytes, false)
					.build();

					notificationManager.notify(
						R.id.audio_download_notification, notification);
				}
			}

			// Cancel
			if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.example.app.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// We should only update status
					// if we have this file in our cache
					if (current || cache.hasItem(fromUri))
					{
						// Update status
						cache.setItemStatus(
							fromUri, CacheItem.CacheStatus.CANCELLED);

						// Only count down if this was current
						// or otherwise part of our pending set
						if (current || isPendingDownload(fromUri))
						{
							// Remove from pending download set
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// Remove the download icon if we have
							// no downloads that are still loading
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Remove the download icon
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// Error
			if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(
					"com.example.app.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// We should only update and broadcast status
					// if we have this file in our cache
					if (current || cache.hasItem(fromUri))
					{
						// Update status
						cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

						// Broadcast out the error
						String error = intent.getStringExtra(
							"com.example.app.extra.ERROR_MESSAGE");

						if (error != null && error.length() > 0)
						{
							// Pass on the error message
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", error);

							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							// Broadcast the raw status info
							broadcastError();
						}

						// Only count down if this was current
						// or otherwise part of our pending set
						if (current || isPendingDownload(fromUri))
						{
							// Remove from pending download set
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// Remove the download icon if we have
							// no downloads that are still loading
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Remove the download icon
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				// Only the result for the file this service is saving is acted on; results for
				// other names are ignored.
				if (filename != null && filename.equals(savingFile))
				{
					// Remember the last save time
					lastSaveTime = System.currentTimeMillis();

					// And broadcast out the saved notification
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.app.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(savedIntent);

					// Clear the save-in-progress flag
					savingFile = "";

					// Start a pending request to load if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						// Any queued load starts once the save of savingFile ends, whether saved,
						// cancelled or failed.
						loadFile(queuedFile);

						queuedFile = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
				{
					// And broadcast out the cancel
					broadcastCancelled(filename);

					// Clear the save-in-progress flag
					savingFile = "";

					// Start a queued file if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);

						queuedFile = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
				{
					// Broadcast out the error
					broadcastError();

					// Clear the save-in-progress flag
					savingFile = "";

					// Start a queued file if any
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);

						queuedFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Get the filename
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				// A LOADED broadcast without a filename is ignored.
				if (filename == null || filename.length() == 0)
				{
					return;
				}

				// Just merge?
				boolean merge = intent.getBooleanExtra(
					"com.example.app.extra.MERGE_AND_DELETE", false);

				// MERGE_AND_DELETE loads merge the current cache into the map registered for that
				// file, switch to it, delete the file, flag it as not found and forget its name.
				if (merge)
				{
					boolean done = false;

					if (filename.length() > 0
						&& !filename.equals(currentFile))
					{
						// If we already have a cache
						// for this file then use it
						// and just merge this one in
						// then switch to that and
						// delete the old one

						// Get the cache, if there is one
						AudioCacheMap map = AudioCacheService.getCacheMap(filename);

						// Do we have a cache for this file?
						if (map != null)
						{
							// Switch it over
							map.evictionListener = deleteListener;
							map.statusListener = statusListener;

							// Merge in the cached data from our current cache
							if (map != cache && cache != null)
							{
								map.mergeFrom(cache);
							}

							// Switch the cache
							cache = map;

							// Register the existing cache
							AudioCacheService.registerCacheMap(currentFile, cache);

							// Delete the old file
							File file = AudioCacheService.this.getFileStreamPath(filename);
							String absolutePath = file.getAbsolutePath();

							if (file.exists())
							{
								// Deletion runs asynchronously and its result is ignored.
								new FileDeleteTask(result -> {
									// Currently nothing to do here
								}).execute(absolutePath);
							}

							// Remember the file was not found
							markNotFound(AudioCacheService.this, filename);

							// And forget the map
							if (filename.length() > 0 && cacheMaps != null)
							{
								cacheMaps.remove(filename);
							}

							// Done
							done = true;
						}
					}

					// When no registered map exists for filename, nothing is switched or
					// broadcast.
					if (done)
					{
						// Reset the last change time
						lastChangeTime = System.currentTimeMillis();

						// And broadcast out the loaded notification
						broadcastLoaded(filename);
					}

					return;
				}
				else
				{
					// Check that this is the file
					// we were supposed to be loading
					if (!filename.equals(loadingFile))
					{
						return;
					}

					// Switch to the loaded cache,
					// merging in the current one
					switchToFile(filename, true);

					if (filename.equals(queuedFile))
					{
						queuedFile = "";
					}

					// Reset the last change time
					lastChangeTime = System.currentTimeMillis();
				}

				// And broadcast out the loaded notification
				broadcastLoaded(filename);

				// Clear the loading-in-progress flag
				loadingFile = "";
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile))
				{
					// And broadcast out the cancel
					broadcastCancelled(filename);

					// Clear the loading-in-progress flag
					loadingFile = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				boolean merge = intent.getBooleanExtra(
					"com.example.app.extra.MERGE_AND_DELETE", false);

				// For merge loads a missing file is only recorded; no error is broadcast.
				if (merge)
				{
					// Remember that we were supposed to check on this file
					// but it is currently not found
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					// Just broadcast the error
					if (filename != null && filename.equals(loadingFile))
					{
						// Broadcast out the error
						broadcastError();

						// Clear the loading-in-progress flag
						loadingFile = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

				// Just merge?
				boolean merge = intent.getBooleanExtra(
					"com.example.app.extra.MERGE_AND_DELETE", false);

				if (merge)
				{
					// Do nothing
				}
				else
				{
					// Just broadcast the error
					if (filename != null && filename.equals(loadingFile))
					{
						// Broadcast out the error
						broadcastError();

						// Clear the loading-in-progress flag
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Get the key
			String key;

			// Results for caches other than the current one; only keys still pending lower the
			// counter, but SAVED is broadcast either way.
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.example.app.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// Get the path
					String path = intent.getStringExtra("com.example.app.extra.PATH");

					// Autoplay?
					boolean autoplay = intent.getBooleanExtra(
						"com.example.app.extra.AUTOPLAY", false);

					if (autoplay)
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra(
								"com.example.app.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Nothing to do
							}
						}
					}

					// Count down only if this was
					// one of our pending downloads
					if (isPendingDownload(key))
					{
						// Remove from pending download set
						pendingDownloads.remove(key);

						// The remove above cannot meet null, because isPendingDownload only
						// returns true for a non-null set.
						if (pendingDownloads != null
							&& pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						// Broadcast out
						broadcastDownloaded(key, path);

						// If we have no downloads
						// that are still loading,
						// stop the foreground state
						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Remove the download icon
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// Broadcast out
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.example.app.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						// Remove from pending download set
						pendingDownloads.remove(key);

						if (pendingDownloads != null
							&& pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						// If we have no downloads
						// that are still loading,
						// stop the foreground state
						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Remove the download icon
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.example.app.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						// Remove from pending download set
						pendingDownloads.remove(key);

						if (pendingDownloads != null
							&& pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						// If we have no downloads
						// that are still loading,
						// stop the foreground state
						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Remove the download icon
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void showForegroundNotification(Notification notification)
	{
		// Each call raises the counter by one; terminal download, cancel, error and updater
		// broadcasts lower it, and foreground state ends when it reaches zero.
		activeDownloads++;

		startForeground(
			R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored; apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean(
						"notfound_" + filename, true);

					editor.apply();
				}
			}
		}
	}

	private AudioCacheMap.EvictionListener deleteListener =
		(key, path, result) -> {
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(
					R.string.unable_to_delete_file, path));
			}
		};

	/**
	 * Field initializers run in textual order, so deleteListener must stay declared above this
	 * line or the map would receive null; statusListener is declared below and is attached in
	 * onCreate instead.
	 */
	AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

	/**
	 * Every status change stamps lastChangeTime, which is what makes saveIfChanged and
	 * ONLY_IF_CHANGED saves do any work.
	 */
	private AudioCacheApi.StatusListener statusListener =
		(key, status) -> {
			// Update the last changed time
			lastChangeTime = System.currentTimeMillis();

			// Broadcast message out that we are changing this item
			Intent intent = new Intent();
			intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.app.extra.STATUS", status.name());
			intent.putExtra("com.example.app.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			// And notify the local event listener
			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		};

	/**
	 * One save per filename runs at a time. Starting a save for another name replaces savingFile,
	 * so the saver receiver then ignores results for the earlier name. The map is registered under
	 * filename so it can be found by name through getCacheMap.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFile))
			{
				Intent intent = new Intent(
					this, AudioCacheSaver.class);

				// Register the cache with the filename
				AudioCacheService.registerCacheMap(filename, map);

				// Add in the filename
				intent.putExtra("com.example.app.extra.FILENAME", filename);

				// Mark that we are saving the current filename
				savingFile = filename;

				// Start saving via the foreground service
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	final void save(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * loadingFile is set before the loader starts, so a repeat request for the same file is
	 * ignored until a result clears it.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 &&
			!filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);

			// Add in the filename
			intent.putExtra("com.example.app.extra.FILENAME", filename);

			// Mark that we are loading the current filename
			loadingFile = filename;

			// Start loading
			startService(intent);

			if (filename.equals(queuedFile))
			{
				queuedFile = "";
			}
		}
	}

	private boolean isChangedSinceSave()
	{
		// Strictly greater: a change in the same millisecond as the save counts as saved. Both
		// start at 0, so nothing is saved until a status change stamps lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * With no registered map for filename, the current cache is dropped without merging whatever
	 * merge says; an empty map is registered and filled by the loader. currentFile changes only at
	 * the end, after the load has been started.
	 */
	final void switchToFile(String filename, boolean merge)
	{
		// Get the cache registered for this file, if any
		AudioCacheMap nextCache = AudioCacheService.getCacheMap(filename);

		// Create a new cache with the next filename
		if (nextCache == null)
		{
			cache = new AudioCacheMap(getCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, cache);

			// Load the file into it
			loadFile(filename);
		}
		else
		{
			// Switch it over
			nextCache.evictionListener = deleteListener;
			nextCache.statusListener = statusListener;

			// Merge in the cached data from our current cache
			if (merge && cache != null && nextCache != cache)
			{
				nextCache.mergeFrom(cache);
			}

			// Start using the next cache
			cache = nextCache;
		}

		// Remember the cache file name
		currentFile = filename;
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(
		String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.app.extra.FILE", key);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.app.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.app.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String key)
	{
		return (pendingDownloads != null && key != null
			&& pendingDownloads.contains(key));
	}

	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and reused; the content text and progress are set per update.
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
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
	 * The registry is static, so entries outlive the service instance. A null map removes the
	 * entry; null or empty names are ignored, which also keeps null keys out of ConcurrentHashMap.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		// Register the map
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMaps == null)
			{
				AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
			}

			if (map != null)
			{
				AudioCacheService.cacheMaps.put(filename, map);
			}
			else
			{
				AudioCacheService.cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(filename);
			}
		}

		return null;
	}

	/**
	 * Saves under currentFile; when that is empty, nothing is saved.
	 */
	private void saveIfChanged()
	{
		if (isChangedSinceSave())
		{
			// Save the current cache
			startSaving(currentFile, cache);
		}
	}

	public final boolean downloadIfNeeded(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when the uri is already pending, already cached on disk, or queued; false only
	 * when the cache, uri or storage is unavailable. The uri is added to the pending set after the
	 * downloader starts; the DOWNLOADING broadcast adds it again, which a set ignores.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// If this is already downloading, report success
		if (isPendingDownload(uri))
		{
			return true;
		}

		if (cache != null && uri != null && uri.length() > 0)
		{
			// Unless told to overwrite, use the cached file if it exists
			if (!overwrite && cache.isCached(uri))
			{
				// Get the item path
				String path = cache.getItemPath(uri);

				// Is the item cached?
				if (new File(path).exists())
				{
					// Set the status as being ready for use
					cache.setItemStatus(uri, CacheItem.CacheStatus.READY);

					// Send a message
					broadcastAlreadyInCache(uri, path);

					// Done
					return true;
				}
			}

			// If storage is not available, don't cache
			if (StorageCheck.isAvailable())
			{
				// Set the status as being queued
				cache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);

				// Make sure download directory exists
				String path = cache.getCachePath();
				File dir = new File(path);

				dir.mkdirs();

				// Allocate a path
				path = cache.allocateItemPath(uri);

				// Save the path to the map
				cache.setItemPath(uri, path);

				// Build the intent
				Intent result = new Intent(
					this, FileDownloader.class);

				// Poke in the data
				result.putExtra("com.example.app.extra.FROM_URI", uri);
				result.putExtra("com.example.app.extra.TO_PATH", cache.getItemPath(uri));
				result.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
				result.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
				// The request is tagged with the cache file in use now; when the reply arrives,
				// FileDownloaderReceiver compares this tag with currentFile at that time to decide
				// between updating this cache and handing the result to AudioCacheUpdater.
				result.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
				result.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					result.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// Don't overwrite an existing file
				result.putExtra("com.example.app.extra.OVERWRITE", false);

				// Never accept HTML for audio files
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				result.putStringArrayListExtra(
					"com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// Show the download notification
				showForegroundNotification(getNotificationBuilder()
					.setContentText("").build());

				// Queue it for download
				startService(result);

				// Remember the download
				addPendingDownload(uri);

				// Done
				return true;
			}
		}

		// Not cached and not downloading
		return false;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.app.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	public final String getCachePath()
	{
		if (cache != null)
		{
			return cache.getCachePath();
		}

		return "";
	}

	public final boolean hasItem(String uri)
	{
		if (cache != null)
		{
			return cache.hasItem(uri);
		}

		return false;
	}

	public final String getItemKey(String uri)
	{
		if (cache != null)
		{
			return cache.getItemKey(uri);
		}

		return "";
	}

	public final String getItemPath(String uri)
	{
		if (cache != null)
		{
			return cache.getItemPath(uri);
		}

		return "";
	}

	public final boolean isCached(String uri)
	{
		if (cache != null)
		{
			return cache.isCached(uri);
		}

		return false;
	}

	public final CacheItem getCacheItem(String uri)
	{
		if (cache != null)
		{
			return cache.getCacheItem(uri);
		}

		return CacheItem.empty();
	}

	/**
	 * Returns true as soon as deletion is started; success or failure is reported later by
	 * broadcast. The item stays in the cache with its flag cleared and status READY.
	 */
	public final boolean deleteItem(String uri)
	{
		// Only touch the filesystem if storage is available
		// and the item is cached
		if (cache != null && uri != null && uri.length() > 0
			&& StorageCheck.isAvailable() && cache.isCached(uri))
		{
			// Get the item
			final String path = cache.getItemPath(uri);

			// Delete the downloaded file if we downloaded it
			if (path != null && path.length() > 0)
			{
				// Delete the file if it is really a file
				File file = new File(path);

				if (file.exists())
				{
					new FileDeleteTask(result -> {
						if (result)
						{
							cache.setItemFlag(uri, false);
							cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
							broadcastDeleted(uri, path);
						}
						else
						{
							// Broadcast that we got an error
							broadcastErrorMessage(uri, getString(
								R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				}
				else
				{
					// The file is already gone,
					// just reset the item
					cache.setItemFlag(uri, false);
					// No DELETED broadcast is sent when the file was already missing.
					cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	public final void setStatusListener(AudioCacheApi.StatusListener listener)
	{
		this.listener = listener;
	}

	public final void setItemStatus(String uri, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setItemStatus(uri, status);
		}
	}

	public final void setItemFlag(String uri, boolean flag)
	{
		if (cache != null)
		{
			cache.setItemFlag(uri, flag);
		}
	}

	public final void setItemProgress(String uri, int progress)
	{
		if (cache != null)
		{
			cache.setItemProgress(uri, progress);
		}
	}

	public final void setItemProgressStatus(String uri, int progress, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setItemProgressStatus(uri, progress, status);
		}
	}
}
