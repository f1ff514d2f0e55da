package com.zentavik.dj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services from onBind. Clients read the service through
 * serviceReference; the weak reference keeps a bound client from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
