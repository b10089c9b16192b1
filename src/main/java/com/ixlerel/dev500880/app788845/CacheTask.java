/*
 * A two-method contract: cancel asks the work to stop, and isCancelled reports whether it was
 * asked.
 */
package com.ixlerel.dev500880.app788845;

/**
 * A piece of cache work that another thread may cancel; the work checks isCancelled as it goes.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
