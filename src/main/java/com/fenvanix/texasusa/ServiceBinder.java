/*
 * Hands a bound service to its clients through a weak reference, so get() returns null once the
 * service has been collected.
 */
package com.fenvanix.texasusa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
