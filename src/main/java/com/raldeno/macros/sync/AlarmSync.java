/*
 * Broadcast receiver whose only action is starting a sync through SyncIntentService.startSync with
 * the receiving context.
 */
package com.raldeno.macros.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmSync extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncIntentService.startSync(context);
    }
}
