package com.selredor.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into the cache registered under that name, or a new one.
 */
public class AudioCacheLoader
	extends IntentService
{
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "LOADED";

		if (map == null)
		{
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

		Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.app.extra.FILENAME", filename);
		broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
			"com.example.app.extra.MERGE_AND_DELETE", false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
