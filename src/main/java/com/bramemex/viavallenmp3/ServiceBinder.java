package com.bramemex.viavallenmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check it before
     * use.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
