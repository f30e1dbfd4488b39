package com.selredor.jordandev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver
	extends IntentService
{
	private volatile boolean destroyed;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Started as a foreground service, so it must show a notification
	static void showForegroundNotification(Service service)
	{
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showForegroundNotification(this);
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
		String result = "ERROR";

		if (destroyed)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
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

		Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.app.extra.FILENAME", filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
