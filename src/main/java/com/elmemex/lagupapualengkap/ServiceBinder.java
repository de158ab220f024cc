/*
 * A Binder through which a bound client in the same process reaches the service object via
 * serviceReference.
 */
package com.elmemex.lagupapualengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the clients bound to it. The service is held weakly, so
 * a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
