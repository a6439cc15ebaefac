/*
 * Wraps a service in a binder; a client calls serviceRef.get(), which returns null once the
 * service has been collected.
 */
package com.mivorio.dev628627.app683908;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak so a binder held on does not keep the service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
