package com.mivorio.dev137436.app216467;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients in this process reach the service through serviceRef.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
