/*
 * Gives each cache worker a queue handled one request at a time on a background thread, a
 * destroyed flag for cancelling, an optional foreground notification, and reply broadcasts named
 * by the worker's prefix plus a result word.
 */
package com.selredor.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: it handles one request at a time and reports by local broadcast.
 */
abstract class AudioCacheWorker
	extends IntentService
{
	// Set once destroyed; work under way then ends cancelled
	volatile boolean destroyed;

	private final String broadcastPrefix;

	AudioCacheWorker(String name, String broadcastPrefix)
	{
		super(name);
		this.broadcastPrefix = broadcastPrefix;
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so the request still running sees it at its next check.
		destroyed = true;
		super.onDestroy();
	}

	// Started as a foreground service, so it must show a notification
	final void showForegroundNotification()
	{
		startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	/**
	 * A broadcast of the result that carries the request's extras back.
	 */
	final Intent reply(Intent request, String result)
	{
		// Example: the downloader's prefix plus "PROGRESS" gives an action ending in
		// "broadcast.PROGRESS".
		Intent intent = new Intent(broadcastPrefix + result);
		// A receiver's filter must list the DEFAULT category for this broadcast to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);

		return intent;
	}

	final void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
