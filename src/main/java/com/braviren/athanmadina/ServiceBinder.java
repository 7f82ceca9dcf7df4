/*
 * Holds one service object, fixed at construction, so a client that casts the returned binder to
 * ServiceBinder can call the service's methods directly.
 */
package com.braviren.athanmadina;

import android.os.Binder;

// The binder a service returns from onBind: it hands the service itself to a client in the same
// process.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
