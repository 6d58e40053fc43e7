/*
 * Holds a direct reference, so getService returns the service object itself, which only callers in
 * the same process can use.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; it hands the service itself to a caller in the same
 * process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
