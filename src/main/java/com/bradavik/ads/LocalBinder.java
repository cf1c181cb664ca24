/*
 * Wraps a service in a WeakReference inside a Binder; clients read serviceRef and must expect
 * get() to return null once the service is collected.
 */
package com.bradavik.ads;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to clients in the same process. The service is held weakly,
 * so a binder kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
