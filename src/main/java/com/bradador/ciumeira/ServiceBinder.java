package com.bradador.ciumeira;

import android.os.Binder;

/**
 * Hands a bound client the service it binds to, seen through the interface T.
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
