/*
 * Carries the service object that the cache service hands out; a client in the same process gets
 * it back from getService just as it was given.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.os.Binder;

/**
 * Hands the bound service to a client in the same process.
 */
public class CacheBinder<T> extends Binder {

    private final T service;

    CacheBinder(T service) {
        this.service = service;
    }

    T getService() {
        return this.service;
    }
}
