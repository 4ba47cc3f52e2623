package com.jallara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A class to restart the service.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context A context.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Starts the battery service on each broadcast this receiver gets, whatever its action, so
        // alerts resume without opening the app.
        BatteryService.start(context);
    }
}
