/*
 * Runs after the device finishes booting and prepares the app. It registers the Android storage,
 * profile and data-item classes with the core factories, and restarts the backlight service. It
 * then loads the local settings file, makes sure a sync profile is selected, and starts the
 * battery and data-change services. The factories are set first, so anything this method creates
 * through them afterwards uses the Android classes.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.pcb.democenter.customization.LocalCustomizationHandler;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.services.BatteryWatchdog;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.BacklightListener;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

public class BootCompletedReceiver extends BroadcastReceiver {
    
    /**
     * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000. This fits in int arithmetic before it
     * widens to long.
     */
    public static final long ONE_DAY =1000*60*60*24;
    private Context context; 

	@Override
	public void onReceive(Context context, Intent intent) {
        StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
        SimpleDateFormat.setImplementation(SimpleDateFormat.class);
        SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
        DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
        Log.debug("Android System has been restarted! (BootCompletedReceiver)");

        this.context = context;

        // Launch Backlight Detection Service
        Intent i = new Intent(context, BacklightListener.class);
        // Stop if already started
        context.stopService(i);
        // Start it again
        context.startService(i);
        
        // Get the customisation info and load at startup if one exists
        new LocalCustomizationHandler(this.context).loadLocalCustomization("settings.xml");

        SyncProfile profile = AndroidProfileStorageHandler.getInstance(this.context).getSelectedProfile();
        if (profile==null)
        {
        	// No profile selected yet: create and select a default one
        	profile = AndroidProfileStorageHandler.getInstance(this.context).createEmptySyncProfile("Default");
        	AndroidProfileStorageHandler.getInstance(this.context).setSelectedProfile(profile);   	
        }       

            // Launch Battery check service
            Intent bat = new Intent(context,
                BatteryWatchdog.class);
	    bat.addFlags(Intent.FLAG_FROM_BACKGROUND);	
	    bat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startService(bat);

	    Intent dataChange = new Intent(context,
                DataChangeListener.class);
	    dataChange.addFlags(Intent.FLAG_FROM_BACKGROUND);  
	    dataChange.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startService(dataChange);
	    // Runs before either started service's own startup code. startService only queues the
	    // start, and the service is created on the main thread after onReceive returns.
	    DataChangeListener.restartContentObserver();
	}
}
