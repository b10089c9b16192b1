/*
 * Base for background lookups: a subclass supplies doInBackground, and this class only delivers
 * the result to its listener.
 */
package com.ixlerel.dev500880.app788845;

import android.os.AsyncTask;

/**
 * Looks up details of a track in the background. The result, or null when the lookup failed,
 * goes to the listener on the main thread; a cancelled task reports nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface ResultListener {
        void onObjectReady(Object result);
    }

    private final ResultListener listener;

    protected InfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result arrives as a plain Object, so the listener must cast it.
        listener.onObjectReady(result);
    }
}
