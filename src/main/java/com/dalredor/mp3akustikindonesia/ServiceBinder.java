package com.dalredor.mp3akustikindonesia;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Handing over the object itself only works for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
