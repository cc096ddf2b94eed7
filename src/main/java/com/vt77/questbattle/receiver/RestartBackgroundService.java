/*
 * Starts LocationService again whenever this receiver gets a broadcast. It picks
 * startForegroundService or startService by platform version.
 */
package com.vt77.questbattle.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.vt77.questbattle.service.LocationService;

/**
 * Receives "restartservice", which LocationService broadcasts when it is destroyed, and starts the
 * service again.
 */
public class RestartBackgroundService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is never examined, so any broadcast this receiver is registered for
        // triggers a restart.
        Log.d("RestartBackgroundService", "Restarting location service");
        Intent service = new Intent(context, LocationService.class);
        // From O on, a service started from the background must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
