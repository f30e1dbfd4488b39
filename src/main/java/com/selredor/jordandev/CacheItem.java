/*
 * Mutable record of one uri's file path, downloaded flag, status and progress; a new item starts
 * READY with an empty path, and the copy constructor gives detached snapshots.
 */
package com.selredor.jordandev;

public class CacheItem
{
	public enum CacheStatus
	{
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY
	}

	public final String uri;
	public String path = "";
	// True once the file is downloaded
	public boolean flag;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	CacheItem(CacheItem other)
	{
		this(other.uri);
		path = other.path;
		flag = other.flag;
		status = other.status;
		progress = other.progress;
	}

	static CacheItem empty()
	{
		return new CacheItem("");
	}
}
