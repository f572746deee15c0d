/*
 * Handles incoming data SMS broadcasts and routes them by the suffix of the intent's data string.
 * Messages ending in :2013 go to SMSSeamlessAuthReceiver, and messages not ending in :2009 are
 * left for other receivers. For :2009 messages, the broadcast is aborted and, after a short wait,
 * matching server messages are removed from the inbox. The core factories and local settings are
 * then set up. Finally, a background sync is started or a confirmation screen is shown, depending
 * on the ConfirmAutoSync feature and the user's subscription flag.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.welrotec.pcb.democenter.ScreenConfirmServerPush;
import com.welrotec.pcb.democenter.customization.LocalCustomizationHandler;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.intent.action.DATA_SMS_RECEIVED";        
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
    
    public static final String FLAG_IS_SAS="isSAS";
    private Context context;
    private static final String VALID_PATTERN = "^.*:2009$";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("SMSBroadcastReceiver => INTENT ACTION: "+intent.getAction());
        if (intent.getAction().equals(ACTION)) {
            String dataStr = intent.getDataString();
            Log.debug("SMSBroadcastReceiver => INTENT Data String: "+dataStr);

            // Checked before the :2009 pattern, so these messages are handed off and never aborted
            // here.
            if (dataStr.matches("^.*:2013$"))
            {
                SMSSeamlessAuthReceiver.readSMS(context, intent);
                return;
            }
            else if (!dataStr.matches(VALID_PATTERN)) {
                Log.debug("SMSBroadcastReceiver => Not SAS SMS, ignore and let it go to other receiver");
                // not SAS SMS, ignore it and let it go to other receiver
                return;
            }
	    
            // Stored because letUserConfirmPush and the customization loader below read the field
            // rather than the parameter.
            this.context = context;
            Log.debug("RECEIVED SAS FROM SERVER");
            // Has effect only on an ordered broadcast, where it keeps lower-priority receivers
            // from getting this message. Messages that returned above are never aborted.
            abortBroadcast();

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdusObj.length];
                for (int i = 0; i < pdusObj.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    messages[i].getPdu();
                }

            }
            // wait a while before reading the inbox
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }		
            getSmsDetails(context, true);

            StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
            SimpleDateFormat.setImplementation(SimpleDateFormat.class);
            SyncProfileFactory.setImplementation( AndroidSyncProfile.class );
            DataStoreItemFactory.setImplementation( AndroidDataStoreItem.class );

            // Get the customisation info and load at startup if one exists
            new LocalCustomizationHandler(this.context).loadLocalCustomization("settings.xml");
            // Feature off: the sync starts at once. Feature on and not subscribed: nothing
            // happens. Subscribed, with ConfirmAutoSync off by default for the profile: the sync
            // starts. Subscribed, with it on by default: the confirmation screen is shown.
            boolean serverPushEnabled= RConf.isFeatureEnabled("ConfirmAutoSync", false);

            if(serverPushEnabled)
            {

                SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

                // check if user has been subscribed before
                SharedPreferences lPreferences = context.getSharedPreferences( Preferences.PREFS_LAUNCHER, 0 );
                boolean hasSubscribed = lPreferences.getBoolean( Preferences.HAS_SUBSCRIBED, false );

                if(!hasSubscribed)
                {
                    // do nothing, ignore SAS
                    Log.debug("USER HAS NOT SUBSCRIBED. IGNORING SAS");
                }else
                {
                    boolean onByDefault = RConf.isFeatureDefaultEnabled("ConfirmAutoSync", profile , false);

                    if(!onByDefault)
                    {
                        startBackGroundSync(context);
                    }else
                    {
                        letUserConfirmPush();
                    }
                }

            }else
            {
                startBackGroundSync(context);
            }
        } 
    }

    private void letUserConfirmPush()
    {
        Intent i = new Intent(context, ScreenConfirmServerPush.class );
        i.addFlags(Intent.FLAG_FROM_BACKGROUND);	
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
        context.startActivity(i);
    }

    /**
     * Starts the BackgroundSync service with the isSas extra set to true and noMedia set to false.
     */
    private void startBackGroundSync(Context context)
    {
        Log.debug("BACKGROUND SYNC STARTED BY SMSBroadcastReceiver");
        // Call the background sync

        Intent i = new Intent( context, BackgroundSync.class );
        i.addFlags(Intent.FLAG_FROM_BACKGROUND);	
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
        i.putExtra("noMedia", false);
        i.putExtra("isSas",true);
        context.startService(i);
    }

    /**
     * Scans every inbox message, newest first. It deletes by _id, through the base SMS URI, each
     * message whose body contains both @@@@ and the configured SASServerName text. Messages with a
     * null body are kept, and the cursor is closed even if a delete throws.
     */
    public static void getSmsDetails(Context context, boolean unreadOnly) {

        String WHERE_CONDITION = null;
        String SORT_ORDER = "date DESC";
        Cursor cursor = context.getContentResolver().query(SMS_INBOX_CONTENT_URI,
                new String[] { "_id", "thread_id", "address", "person", "date",
        "body" }, WHERE_CONDITION, null, SORT_ORDER);

        if (cursor != null) {
            try {
                int count = cursor.getCount();            	
                if (count > 0) {
                    while (cursor.moveToNext()) {
                        long messageId = cursor.getLong(0);
                        String body = cursor.getString(5);

                        if ((body != null) && (body.indexOf("@@@@")!=-1 ) &&  (body.indexOf(RConf.getStr("SASServerName", "O3SIS SyncML Server" ))!=-1 ))
                        {
                            context.getContentResolver().delete(SMS_CONTENT_URI, "_id == '" + messageId + "'", null);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
}
