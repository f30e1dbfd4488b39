/*
 * Keeps one CacheItem per uri in an access-ordered map capped at size entries, and is where items
 * are created, changed, merged, saved and evicted. Getters hand out values or copies; setters go
 * through item(), which creates a missing item with put() and so may evict the least recently used
 * one and delete its file. Status changes go to statusListener and deletions to evictionListener,
 * and write and read share one line format.
 */
package com.selredor.jordandev;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache items keyed by uri, least recently used first. Every method locks the map, as the service
 * and its workers share it across threads.
 */
public class AudioCacheMap
{
	public interface EvictionListener
	{
		void onEvicted(String key, String path, boolean result);
	}

	/**
	 * With size 0 every put removes the entry it just added, so this shared map stays empty.
	 */
	static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	public AudioCacheApi.StatusListener statusListener;
	public EvictionListener evictionListener;

	private final int size;
	/**
	 * The true flag orders by access: every get or put moves an entry to the end, so iteration
	 * starts at the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int size, EvictionListener evictionListener)
	{
		this.size = size;
		this.evictionListener = evictionListener;
	}

	public synchronized boolean hasItem(String uri)
	{
		// containsKey is not an access, so unlike the getters this check leaves the eviction order
		// alone.
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null && item.flag;
	}

	public synchronized String getItemPath(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null ? item.path : "";
	}

	public synchronized void setItemPath(String uri, String path)
	{
		item(uri).path = path;
	}

	/**
	 * A path in the cache folder named from the uri's key that no file holds yet.
	 */
	public String allocateItemPath(String uri)
	{
		String key = getItemKey(uri);
		File file = new File(getCachePath(), key);

		for (int i = 1; file.exists(); i++)
		{
			file = new File(getCachePath(), key + "." + i);
		}

		return file.getPath();
	}

	public String getItemKey(String uri)
	{
		return uri.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public String getCachePath()
	{
		if (!StorageCheck.isAvailable())
		{
			return "";
		}

		return new File(Environment.getExternalStorageDirectory(),
			"com.selredor.jordandev/audio_cache").getPath();
	}

	public synchronized CacheItem getCacheItem(String uri)
	{
		CacheItem item = items.get(uri);

		// A copy, so callers cannot change the stored item without the lock; an unknown uri yields
		// an item with an empty uri.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized void setItemStatus(String uri, CacheItem.CacheStatus status)
	{
		setItemProgressStatus(uri, item(uri).progress, status);
	}

	public synchronized void setItemFlag(String uri, boolean flag)
	{
		item(uri).flag = flag;
	}

	public synchronized void setItemProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	public synchronized void setItemProgressStatus(String uri, int progress,
		CacheItem.CacheStatus status)
	{
		CacheItem item = item(uri);
		// Compared before the update, so setting the same status again tells no one.
		boolean changed = item.status != status;

		item.progress = progress;
		item.status = status;

		// Tell the listener of a new status
		AudioCacheApi.StatusListener listener = statusListener;

		if (changed && listener != null)
		{
			// The listener runs on the caller's thread with this map's lock held.
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Takes the items this map lacks, and the downloaded files of those it holds undownloaded.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Copied under the other map's lock before this one is taken, so the two locks are never
		// held together.
		List<CacheItem> theirs = other.copyItems();

		synchronized (this)
		{
			for (CacheItem item : theirs)
			{
				CacheItem ours = items.get(item.uri);

				if (ours == null)
				{
					put(item);
				}
				else if (!ours.flag && item.flag)
				{
					ours.path = item.path;
					ours.flag = true;
					ours.status = item.status;
				}
			}
		}
	}

	/**
	 * One line an item: uri, path, flag, status and progress, tab separated, eldest first.
	 */
	void write(OutputStream out)
		throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

		// Written from copies, so file output runs without the lock; eldest first means read's
		// puts restore the same order.
		for (CacheItem item : copyItems())
		{
			writer.write(item.uri + "\t" + item.path + "\t" + item.flag + "\t"
				+ item.status.name() + "\t" + item.progress + "\n");
		}

		writer.flush();
	}

	void read(InputStream in)
		throws IOException
	{
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(in, StandardCharsets.UTF_8));
		List<CacheItem> read = new ArrayList<>();
		String line;

		while ((line = reader.readLine()) != null)
		{
			String[] fields = line.split("\t", -1);

			if (fields.length != 5)
			{
				throw new IOException("Unreadable cache line: " + line);
			}

			try
			{
				CacheItem item = new CacheItem(fields[0]);
				item.path = fields[1];
				item.flag = Boolean.parseBoolean(fields[2]);
				item.status = CacheItem.CacheStatus.valueOf(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
				read.add(item);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Unreadable cache line: " + line, e);
			}
		}

		synchronized (this)
		{
			// Example: in an empty map of size 2, lines A, B, C are put in turn and putting C
			// evicts A; a uri already present is replaced.
			for (CacheItem item : read)
			{
				put(item);
			}
		}
	}

	private synchronized List<CacheItem> copyItems()
	{
		List<CacheItem> copy = new ArrayList<>();

		for (CacheItem item : items.values())
		{
			copy.add(new CacheItem(item));
		}

		return copy;
	}

	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = put(new CacheItem(uri));
		}

		return item;
	}

	/**
	 * Past size items the least recently used one goes, and its downloaded file with it.
	 */
	private CacheItem put(CacheItem item)
	{
		items.put(item.uri, item);

		// A put adds at most one entry, so one eviction restores the cap; replacing an existing
		// key keeps the count and evicts nothing.
		if (items.size() > size)
		{
			Iterator<CacheItem> eldest = items.values().iterator();
			CacheItem evicted = eldest.next();

			eldest.remove();

			EvictionListener listener = evictionListener;

			// Only a downloaded item with a path has a file to delete, and only then is the
			// listener told, with delete's result.
			if (evicted.flag && evicted.path.length() > 0)
			{
				boolean result = new File(evicted.path).delete();

				if (listener != null)
				{
					listener.onEvicted(evicted.uri, evicted.path, result);
				}
			}
		}

		return item;
	}
}
