/*
 * Answers one load request with a broadcast whose action ends in LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, and registers the map with the service only when the whole file was read.
 */
package com.selredor.jordandev;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into the cache registered under that name, or a new one.
 */
public class AudioCacheLoader
	extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", "com.example.app.AudioCacheLoader.broadcast.");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "LOADED";

		if (map == null)
		{
			// A new map gets no eviction listener, so any files it evicts while reading are
			// deleted without notice.
			map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		}

		if (destroyed)
		{
			result = "CANCELLED";
		}
		else
		{
			try (InputStream in = openFileInput(filename))
			{
				// read parses every line before putting any, so an unreadable file leaves the map
				// unchanged.
				map.read(in);
				AudioCacheService.registerCacheMap(filename, map);
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException | IllegalArgumentException e)
			{
				result = "ERROR";
			}
		}

		// The reply carries FILENAME and MERGE_AND_DELETE back
		send(reply(intent, result));
	}
}
