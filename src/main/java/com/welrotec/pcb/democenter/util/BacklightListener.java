/*
 * Service that, on start, creates a BacklightManager and registers it for screen-off and screen-on
 * broadcasts, then unregisters it in onDestroy or onUnbind.
 */
package com.welrotec.pcb.democenter.util;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class BacklightListener extends Service{
    private BacklightManager backLightManager;

    @Override
    public void onStart(Intent intent, int startId) {
        backLightManager = new BacklightManager();

        Log.debug("Hello BackLightListener. Registering Intents!");
        // One receiver instance is registered with two filters, and a single unregisterReceiver
        // call removes both registrations.
        registerReceiver(backLightManager, new IntentFilter("android.intent.action.SCREEN_OFF"));
        registerReceiver(backLightManager, new IntentFilter("android.intent.action.SCREEN_ON"));

        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        if (backLightManager != null) {
            unregisterReceiver(backLightManager);
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (backLightManager != null) {
            unregisterReceiver(backLightManager);
        }
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
