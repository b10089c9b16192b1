/*
 * Adapts InfoTask's untyped result callback to a typed stream-status callback, so subclasses
 * implement only onInfoReceived.
 */
package com.ixlerel.dev500880.app788845;

/**
 * A lookup listener that takes the result as a stream status. A failed lookup, or a result that is
 * no ShoutcastInfo (the tags of a file), arrives as null.
 */
public abstract class URLInfoReceiver implements InfoTask.ResultListener {

    public abstract void onInfoReceived(ShoutcastInfo info);

    @Override
    public final void onObjectReady(Object result) {
        // instanceof is false for null, so a null result also arrives as null.
        onInfoReceived((result instanceof ShoutcastInfo) ? (ShoutcastInfo) result : null);
    }
}
