/*
 * Gives bound clients the service through a weak reference, so a binder the client keeps does not
 * hold the service.
 */
package com.mivorio.dev468896.app507411;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that outlives the service
 * gets null from get().
 */
public class AudioBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
