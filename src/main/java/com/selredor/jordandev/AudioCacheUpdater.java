/*
 * Handles SET_DOWNLOADED requests that name a cache file: it takes the map registered for that
 * file or reads one in, marks KEY downloaded at PATH, writes the whole map back and broadcasts
 * SAVED, ERROR or CANCELLED. Any other action replies ERROR.
 */
package com.selredor.jordandev;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in the cache of another file than the service's current one.
 */
public class AudioCacheUpdater
	extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", "com.example.app.AudioCacheUpdater.broadcast.");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showForegroundNotification();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.app.extra.KEY");
		String path = intent.getStringExtra("com.example.app.extra.PATH");
		String result = "ERROR";

		if (destroyed)
		{
			result = "CANCELLED";
		}
		else if ("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);

				// Read that cache in if it is not registered
				if (map == null)
				{
					// A map read here is written back but never registered, so it has no
					// listeners.
					map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);

					// A missing file throws FileNotFoundException, an IOException, so the reply is
					// ERROR.
					try (InputStream in = openFileInput(filename))
					{
						map.read(in);
					}
				}

				// Each setter creates the item if the map lacks it, which can evict another.
				map.setItemPath(key, path);
				map.setItemFlag(key, true);
				map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
				{
					map.write(out);
				}

				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// Reported as an error
			}
		}

		// The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back
		send(reply(intent, result));
	}
}
