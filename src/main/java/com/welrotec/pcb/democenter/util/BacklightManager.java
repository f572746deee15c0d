/*
 * Broadcast receiver that, when the screen turns on, decides whether to post a reminder to sync.
 * It reads the selected sync profile, gives up when automatic or remind-me sync is approved, and
 * then requires that the last sync ended more than a configured number of days ago, that no
 * reminder was shown today, and that the changed-item counters in shared preferences add up to at
 * least one. Non-subscribers get a terms notification if that feature is on. Subscribers go
 * through checkRemindMeDependencies, which checks battery and roaming, may append billing text,
 * resets the counters and posts a notification that leads to BackgroundSync.
 */
package com.welrotec.pcb.democenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.billing.Billing;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Date;

public class BacklightManager extends BroadcastReceiver
{
    /**
     * A billing message equal to this makes getBillingData return null, so no billing text is
     * appended.
     */
    private static final String MODE_SUBSCRIPTION = "subscription";
    /**
     * Retry limit passed to Billing before the pricing request.
     */
    private static final int mRetryCount = 3;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.debug("BacklightManager: "+intent.getAction());

        // Only screen-on does any work; screen-off is just logged.
        if( intent.getAction().equals("android.intent.action.SCREEN_ON"))
        {
            // register the implementations needed before the profile can be read
            StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
            SimpleDateFormat.setImplementation(SimpleDateFormat.class);
            SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
            DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);

            SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
            if(profile != null){
            	
            	boolean syncOnChangeOnDevice = RConf.isFeatureDefaultEnabled("AutoSync", profile, false);
            	boolean syncOnRemindMe = RConf.isFeatureDefaultEnabled("RemindMeOfSync", profile, true);
            	boolean autoSyncEnabled = RConf.isFeatureEnabled("AutoSync", true);
            	boolean remindMeSyncEnabled = RConf.isFeatureEnabled("RemindMeOfSync", false);
            	
            	// doContinue ends up true only when remind-me is enabled but off in the profile,
            	// or when remind-me is disabled, auto-sync is enabled and auto-sync is off in the
            	// profile; with both features disabled it stays false.
            	boolean doContinue = false;
            	
            	if(remindMeSyncEnabled){
            		if(syncOnRemindMe){
            			//Do not continue because background sync was approved
            			doContinue = false;
            		}else{
            			doContinue = true;
            		}
            	}else{
            		if(autoSyncEnabled){
            			if(syncOnChangeOnDevice){
            				//Do not continue because background sync was approved
            				doContinue = false;
            			}else{
            				doContinue = true;
            			}
            		}
            	}
                
                if(!doContinue){ 
                    Log.debug("Sync mode is not set to manual sync. ignore monthly sync reminder check");
                }
                else{
                        long now = System.currentTimeMillis();

                        // Without a sync end, lastSync stays at about now, so the age test below
                        // fails and a profile that never finished a sync gets no reminder.
                        long lastSync = System.currentTimeMillis();
                        if (profile.getSyncEnd()!=null)
                            lastSync = profile.getSyncEnd().getTime();
                        

						// The interval is in days, "30" by default; a value that is not a number
						// makes parseInt throw.
						String strValue = RConf.getStr("ManualTimerInterval", "30");
						int intVal = Integer.parseInt(strValue); 

						// Example: 30 days is 30 * 86400000 = 2,592,000,000 ms, beyond int range,
						// so the long constant keeps the product from overflowing.
						Log.debug("autosync is: "+!doContinue +". checking monthly sync reminder.");
                        
                        // Build the remind me message
                        if (lastSync < (now - intVal * Defaults.ONE_DAY_MILIS))
                        {

                            // Mode 0 opens the preferences privately; missing counters read as 0,
                            // so nothing changed.
                            SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
                            int contactItemsChanged = settings.getInt("conchanges", 0);
                            int imageItemsChanged = settings.getInt("imgchanges", 0);
                            int videoItemsChanged = settings.getInt("vidchanges", 0);

                            // A missing flag counts as not subscribed.
                            boolean userHasSubscribed = settings.getBoolean("hassub", false);
                            boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);

                            Log.debug("Last sync is more than 1 month ago! trigger remind me notification...");
                            String text = RConf.getStr(R.string.notification_data_changed_text);
                            String title = RConf.getStr(R.string.notification_title);

                            Log.debug("TOTAL CHANGES: "+(contactItemsChanged + imageItemsChanged + videoItemsChanged));
                            Log.debug("CON CHANGES: "+(contactItemsChanged));
                            Log.debug("VID CHANGES: "+(videoItemsChanged));
                            Log.debug("IMG CHANGES: "+(imageItemsChanged));
                            Log.debug("LAST SYNC WAS: " + lastSync);
                            Log.debug("userHasSubscribed: "+userHasSubscribed);
                            Log.debug("isToDisplayTnC: "+isToDisplayTnC);
                            
                            // The default 0 is the epoch, which never matches today, so a reminder
                            // that was never recorded does not block.
                            long lastDayTheNotificationWasShown = settings.getLong("lastNotification", 0);
                            
                            // The checks run in order: already shown today, then no changes, then
                            // subscription state.
                            if (notificationHasBeenShownToday(lastDayTheNotificationWasShown)){
                                Log.debug("We have already seen the notification for remind me sync today. skipping till tomorrow!");
                            }else if (contactItemsChanged + imageItemsChanged + videoItemsChanged < 1){
                                // nothing has changed
                            }else if (!userHasSubscribed){
                                // A non-subscriber with terms display disabled gets no
                                // notification at all.
                                if (isToDisplayTnC){
                                    Log.debug("show notification -> end up in T&C screen");
                                    AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context,
                                            DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID, title, text, ScreenMain.class, false);
                                    
                                    PCBStatistics.getInstance().recordActionNotification(2);
                                }
                            } else{
                                checkRemindMeDependencies(context);
                            }
                        }//if
                }//else - autosync
            }//if -  profile
        }
    }

    /**
     * A low battery blocks only when the LowBattery feature is enabled; otherwise the roaming
     * state only picks the notification text.
     */
    private void checkRemindMeDependencies(Context context) {
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
        
        boolean batteryOkay = AndroidEnvironmentHandler.isBatteryOkay(context, profile);
        boolean batteryFeatureEnabled = RConf.isFeatureEnabled("LowBattery", true); 
        Log.debug("batteryOkay="+batteryOkay);
        Log.debug("batteryFeatureEnabled="+batteryFeatureEnabled);
        if(batteryFeatureEnabled && !batteryOkay){
            Log.debug("battery feature enabled and battery is NOT ok. cancelling background sync.");    
        }else{
            boolean roamingSwitchEnabled = RConf.isFeatureEnabled("SyncOnRoaming", true);
            boolean roamingEnabled = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true);
            boolean isRoaming = AndroidEnvironmentHandler.isRoaming(context);
            // The roaming text needs the feature switch, the profile's roaming setting and actual
            // roaming together.
            if(roamingSwitchEnabled && roamingEnabled && isRoaming){
                    String text = RConf.getStr(R.string.notification_data_changed_text_roaming);
                    
                    if(RConf.isFeatureEnabled("ConvergedMediaSync", false)){
                        String billData = getBillingData(context);
                        if(billData != null){
                            // Line breaks are removed before appending, so "a\nb" becomes "ab".
                            text = text+billData.replaceAll("\n","");
                        }
                    }
                    
                    String title = RConf.getStr(R.string.notification_title);
                    
                    // Counters are cleared before posting, so the next reminder waits for new
                    // changes.
                    resetItemCounter(context);
                    AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context, DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID, title, text, BackgroundSync.class, true);
                    
                    PCBStatistics.getInstance().recordActionNotification(2);

            }else{
                    String text = RConf.getStr(R.string.notification_data_changed_text);
                    
                    if(RConf.isFeatureEnabled("ConvergedMediaSync", false)){
                        String billData = getBillingData(context);
                        if(billData != null){
                            text = text+billData.replaceAll("\n","");
                        }
                    }
                    
                    String title = RConf.getStr(R.string.notification_title);

                    resetItemCounter(context);
                    AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context, DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID, title, text, BackgroundSync.class, true);
                    PCBStatistics.getInstance().recordActionNotification(2);
            }
        }
    }
    
    
    /**
     * Gets the SSO session id from the selected profile and the pricing URL from configuration,
     * then sends a blocking request through Billing with the retry limit; it returns null when no
     * message is built or when the message is the subscription mode.
     */
    public String getBillingData(Context context){

        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        

        //--------------1--> getting sSessionID
        String sid = profile.getSSOSessionID(context);
        
        //--------------2--> getting URL of the MediaLibMobile server
        String url = RConf.getMediaLibValue("PricingInfoURL", null);
        
        //--------------3--> creating Billing object
        Billing billing = new Billing(context, url);
        billing.setMaxRetryCount(mRetryCount);
        
        //--------------4--> sending PricingInfo request and wait for the response
        Response response = billing.getBillingInfo(sid);
        String billingInfo = billing.createBillingMessage(response.getResponseBody());
        
        if(billingInfo == null || billingInfo.equals(MODE_SUBSCRIPTION))
        {
            return null;
        }
        else{
            return billingInfo;
        }

    }
    
    /**
     * Compares day, month and year from the deprecated Date getters in the default time zone; the
     * month is zero-based and the year is counted from 1900, but both strings use the same form,
     * so equality still means the same calendar day.
     */
    private boolean notificationHasBeenShownToday(long lastDayTheNotificationWasShown){
        
        Date now = new Date(System.currentTimeMillis());
        Date lastDay = new Date(lastDayTheNotificationWasShown);
        String nowStr = now.getDate() + "." + now.getMonth() + "." + now.getYear();
        String lastStr = lastDay.getDate() + "." + lastDay.getMonth() + "." + lastDay.getYear();
        Log.debug("checking for current date: "+nowStr);
        Log.debug("checking for last notification date: "+lastStr);
        return (nowStr.equals(lastStr));
    }
    /**
     * Zeroes the three change counters; commit writes them before returning.
     */
    private void resetItemCounter(Context context) {
        SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("conchanges", 0);
        editor.putInt("imgchanges", 0);
        editor.putInt("vidchanges", 0);

        editor.commit();
        
    }
}
