/*
 * Runs as a foreground service while it writes the map registered under FILENAME, then broadcasts
 * SAVED, ERROR or CANCELLED with the request's extras.
 */
package com.selredor.jordandev;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver
	extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", "com.example.app.AudioCacheSaver.broadcast.");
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
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR stays the result when no map is registered or the write throws.
		String result = "ERROR";

		if (destroyed)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.write(out);
				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// Reported as an error
			}
		}

		send(reply(intent, result));
	}
}
