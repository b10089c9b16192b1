/*
 * A process-wide counter: getAndIncrement hands out 1, 2, 3 and so on, and no number is given
 * twice even when threads call next at the same time.
 */
package com.ixlerel.dev500880.app788845;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents made for different purposes stay apart.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * A number not handed out before in this process.
     */
    public static int next() {
        return nextId.getAndIncrement();
    }
}
