/*
 * Holds the service only weakly, so a client that keeps the binder doesn't keep the service object
 * reachable, and get() may return null.
 */
package com.garberex.yegorcreedsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind; clients read the service from serviceReference. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
