/*
 * The flag only ever goes from false to true; nothing resets it, so a cancelled signal stays
 * cancelled.
 */
package com.ixlerel.dev500880.app788845;

/**
 * A CacheTask that only carries the cancel flag. Volatile because cancel comes from the main
 * thread while the worker thread reads it.
 */
public class CancelSignal implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
