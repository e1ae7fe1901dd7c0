/*
 * Lets a client bound in the same process reach the service object. The weak reference does not
 * keep the service alive.
 */
package com.sydetro.avicii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client takes the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
