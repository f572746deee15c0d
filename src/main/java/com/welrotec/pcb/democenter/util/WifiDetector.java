/*
 * Broadcast receiver that starts a background sync once a WiFi connection is up and a WiFi sync
 * flag is set. On a WiFi state or network state broadcast it waits two seconds and checks the
 * connection. When connected with the flag set, it picks the retry schedule from the selected
 * profile, starts BackgroundSyncThread and clears the flag.
 */
package com.welrotec.pcb.democenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

/**
 * Starts a pending background sync once a WiFi connection becomes available.
 */
public class WifiDetector extends BroadcastReceiver
{

    /**
     * Reacts only to WiFi radio and connection state changes. A sync starts only when a pending
     * WiFi sync flag is set.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {
        String actionString = intent.getAction();

        // Any other action is ignored.
        if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( actionString )
            || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals( actionString ) )
        {
            int[] retryRepeat;

            try
            {
                // Blocks the receiving thread for two seconds before the connection is checked; an
                // interrupt only cuts the wait short.
                Thread.sleep( 2000 );
            }
            catch ( InterruptedException e )
            {
                // do nothing			
            }

            if ( AndroidEnvironmentHandler.isWiFiConnected( context ) )
            {
                Log.d("O3SIS","mediawifi: Detect the current network is WIFI.");

                // The storage handler class is set before the flag and the selected profile are
                // read.
                StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);

                Log.d("O3SIS","mediawifi: The flag : " + AndroidEnvironmentHandler.getWiFiMedia(context));

                if(AndroidEnvironmentHandler.getWiFiMedia(context) != null)
                {
                    SyncProfile profile =
                        AndroidProfileStorageHandler.getInstance(context)
                            .getSelectedProfile();

                    // With auto-retry enabled, the profile supplies the retry schedule; otherwise
                    // a single zero entry is passed.
                    if(RConf.isFeatureDefaultEnabled("SyncAutoRetry", profile, false))
                    {
                        retryRepeat = RConf.getFeatureAutoRetryValue(profile);
                    }
                    else
                    {
                        retryRepeat = new int[]
                            { 0 };
                    }
                    BackgroundSyncThread.start(
                        context,
                        -1,
                        false,
                        retryRepeat,
                        0,
                        2 );
                    // Clearing the flag after the start means later WiFi broadcasts do not start
                    // the same sync again.
                    AndroidEnvironmentHandler.setWiFiMedia(context, null);
                }
            }
        }
    }
}
