/*
 * Deletes the given files off the main thread, then tells the listener on the main thread; every
 * path is tried, and the result is true only when all deletes succeed, or when none were given.
 */
package com.selredor.jordandev;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask
	extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onDeleted(boolean result);
	}

	private final Listener listener;

	FileDeleteTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;

		for (String path : paths)
		{
			result &= new File(path).delete();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onDeleted(result);
	}
}
