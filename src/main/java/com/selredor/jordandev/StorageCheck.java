/*
 * True only while external storage is mounted with read-write access, as Environment reports it.
 */
package com.selredor.jordandev;

import android.os.Environment;

final class StorageCheck
{
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}
}
