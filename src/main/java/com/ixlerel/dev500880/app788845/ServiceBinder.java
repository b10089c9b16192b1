/*
 * A client reaches the service through service.get(), which returns null once the service has been
 * collected, so every caller must check the result for null.
 */
package com.ixlerel.dev500880.app788845;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so that a client
 * keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
