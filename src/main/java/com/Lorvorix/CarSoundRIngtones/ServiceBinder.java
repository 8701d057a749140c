package com.Lorvorix.CarSoundRIngtones;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a caller bound in the same process gets the service
 * itself and calls its public methods.
 */
public class ServiceBinder<S> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
