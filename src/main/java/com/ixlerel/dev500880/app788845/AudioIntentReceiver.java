/*
 * A broadcast receiver that takes no action on any broadcast it receives.
 */
package com.ixlerel.dev500880.app788845;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    /**
     * Reads neither the context nor the intent, and returns at once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
