/*
 * Binder that hands in-process clients the service it was made with.
 */
package com.selredor.jordandev;

import android.os.Binder;

public class LocalBinder<T>
	extends Binder
{
	private final T service;

	LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
