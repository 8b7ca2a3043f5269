/*
 * Hands out the service object itself, so getService returns the same instance for the binder's
 * whole life.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.os.Binder;

/**
 * The binder a bound service returns: a client in this process gets the service itself from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
