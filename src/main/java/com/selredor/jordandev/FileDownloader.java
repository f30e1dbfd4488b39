/*
 * Handles one download request at a time: it broadcasts DOWNLOADING, has fetch stream the body
 * into a .part file beside TO_PATH while broadcasting PROGRESS, and renames that file into place
 * only on success. The outcome goes out as DOWNLOADED, CANCELLED or ERROR with a message, each
 * reply carrying the request's extras.
 */
package com.selredor.jordandev;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, reporting each step by local broadcast.
 */
public class FileDownloader
	extends AudioCacheWorker
{
	/**
	 * Milliseconds; at most one PROGRESS broadcast per interval.
	 */
	private static final long PROGRESS_INTERVAL = 250;

	public FileDownloader()
	{
		super("FileDownloader", "com.example.app.FileDownloader.broadcast.");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
		// Written aside, so no partial file is left at TO_PATH
		File part = new File(file.getPath() + ".part");

		send(reply(intent, "DOWNLOADING"));

		String error;

		try
		{
			error = fetch(intent, file, part);
		}
		catch (IOException e)
		{
			error = e.toString();
		}

		// Removes what a failed or cancelled fetch left; after a successful rename there is
		// nothing left to delete.
		part.delete();

		if (error == null)
		{
			send(reply(intent, "DOWNLOADED"));
		}
		else if (destroyed)
		{
			send(reply(intent, "CANCELLED"));
		}
		else
		{
			Intent failed = reply(intent, "ERROR");
			failed.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
			send(failed);
		}
	}

	/**
	 * Returns null once the file is in place, else what went wrong.
	 */
	private String fetch(Intent intent, File file, File part)
		throws IOException
	{
		// Checked before connecting, so an existing file without OVERWRITE costs no request.
		if (file.exists() && !intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false))
		{
			return "File already exists: " + file.getPath();
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(
			intent.getStringExtra("com.example.app.extra.FROM_URI")).openConnection();

		try
		{
			connection.setRequestProperty("Accept",
				intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
			{
				return "HTTP " + code + " " + connection.getResponseMessage();
			}

			// Compare the media type alone, without its parameters
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"com.example.app.extra.UNACCEPTABLE_MIME_TYPES");

			// Example: "audio/mpeg; charset=x" is compared as "audio/mpeg"; with no type or no
			// list the check is skipped.
			if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim()))
			{
				return "Unacceptable content type: " + type;
			}

			// -1 when the server sends no length; TOTAL_BYTES then carries -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			// Starting at 0 makes the first buffer always report, since now minus 0 far exceeds
			// the interval.
			long lastProgress = 0;

			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) > 0)
				{
					if (destroyed)
					{
						// Returning here still closes both streams and disconnects; onHandleIntent
						// then deletes the part file.
						return "Cancelled";
					}

					out.write(buffer, 0, count);
					done += count;

					// Report progress now and then, not for every buffer
					long now = System.currentTimeMillis();

					if (now - lastProgress >= PROGRESS_INTERVAL)
					{
						lastProgress = now;

						Intent progress = reply(intent, "PROGRESS");
						progress.putExtra("com.example.app.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			}

			if (!part.renameTo(file))
			{
				return "Unable to write " + file.getPath();
			}

			return null;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
