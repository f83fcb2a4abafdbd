/*
 * Hands a bound client in the same process its service object through a weak reference.
 */
package com.valsavel.umamkhoir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services: clients in the same process reach the service through
 * serviceReference. The reference is weak so a held binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so clients check it before each use.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
