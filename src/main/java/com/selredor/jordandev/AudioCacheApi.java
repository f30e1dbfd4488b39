/*
 * Declares what callers can ask of the audio cache for a uri: start a download, optionally with
 * autoplay through a PendingIntent, delete an item, look up its key, path, cached state or
 * snapshot, and set its status, flag or progress, with one listener told of status changes.
 */
package com.selredor.jordandev;

import android.app.PendingIntent;

public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setStatusListener(StatusListener listener);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadIfNeeded(String uri);

	boolean deleteItem(String uri);

	String getCachePath();

	boolean hasItem(String uri);

	String getItemKey(String uri);

	String getItemPath(String uri);

	boolean isCached(String uri);

	CacheItem getCacheItem(String uri);

	void setItemStatus(String uri, CacheItem.CacheStatus status);

	void setItemFlag(String uri, boolean flag);

	void setItemProgress(String uri, int progress);

	void setItemProgressStatus(String uri, int progress, CacheItem.CacheStatus status);
}
