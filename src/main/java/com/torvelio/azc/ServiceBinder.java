package com.torvelio.azc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: it hands the service itself to the client. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
