/*
 * Wraps a local service in a Binder so that a client in the same process reaches the service
 * object directly.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound client gets the service instance itself. The
 * reference is weak so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
