/*
 * Runs a background sync request through a set of precaution checks, either at once or after a
 * delay. The static start methods pack their arguments into intent extras, and handleCommand
 * copies them into instance fields that startTimer, performAutoSyncFlow and startBackgroundSync
 * read later, so the fields must be set before checkAutoSync runs. The checks may post a
 * notification for missing terms acceptance or for roaming, do nothing on low battery, or pass
 * every field on to the BackgroundSync service. The service stops itself right after handling a
 * command unless a static Timer is pending; in that case the timer task stops it once the flow has
 * run.
 */
package com.welrotec.pcb.democenter.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.services.SyncPrecautions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onStart hands the work to a separate thread, since Service callbacks run on the UI thread.
 */
public class BackgroundSyncThread extends Service
{
    /**
     * Keys for the extras that start writes and handleCommand reads back, so both sides must use
     * these same constants.
     */
    public static final String NO_OF_AUTO_RETRY = "backgroundsyncthread.try_again";
    public static final String DELAY_SECOND = "backgroundsyncthread.second";
    public static final String IS_REFRESH = "backgroundsyncthread.isrefresh";
    public static final String IS_REFRESH_OPTIONS = "backgroundsyncthread.isrefresh.options";
    public static final String TYPE = "backgroundsyncthread.type";
    public static final String TRIGGER = "backgroundsyncthread.trigger";
    public static final String SHOW_WARNING = "backgroundsyncthread.showwarning";
    /**
     * When false, a blocked terms or roaming check ends the flow silently instead of posting a
     * notification.
     */
    private boolean showWarning = false;

    /**
     * The service itself is the context for the precaution checks, the notifications and for
     * starting BackgroundSync.
     */
    private Context context = this;

    private boolean isRefresh;
    private HashMap<Integer, Boolean> isRefreshOptions;
    private int type;
    
    /**
     * Index into delaySecond, which must be in range whenever the array is non-null; for example
     * delaySecond {0, 30, 60} with retry 1 waits 30 seconds.
     */
    private int noOfAutoRetry;
    private int []delaySecond;
    /**
     * Static, so it is shared by every instance and call: a new request cancels whatever flow is
     * still waiting.
     */
    static public Timer timer = null;

    static final public int AUTO_SYNC_PROMOTION_NOTIF_ID = 43653;

    /**
     * Returns true only when a pending timer existed and was cancelled.
     */
    static public boolean cancelTimer(){
        boolean res = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
            res = true;
        }
        return res;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        new Thread() {
            @Override
            public void run() {
                android.util.Log.d("O3SIS", "Triggered by onStart");
                handleCommand(intent);
            }
        }.start();

    }
    
    /**
     * Unlike onStart, this calls handleCommand directly on the thread that delivers the command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.d("O3SIS", "Triggered by onStartCommand");
        handleCommand(intent);
        // If the process is killed before the flow ran, the system redelivers this intent, and its
        // extras rebuild all the state the flow needs.
        return START_REDELIVER_INTENT;
    }
    
    /**
     * Missing extras fall back to false or 0, the delay array and refresh options to null, and a
     * missing trigger to -1.
     */
    private void handleCommand(Intent intent) {
        if (intent != null) {
            this.isRefresh = intent.getBooleanExtra(IS_REFRESH, false);
            // Unchecked cast; the result is null when start was called without refresh or without
            // options.
            this.isRefreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra(IS_REFRESH_OPTIONS);
            this.noOfAutoRetry = intent.getIntExtra(NO_OF_AUTO_RETRY, 0);
            this.type = intent.getIntExtra(TYPE, 0);
            this.showWarning = intent.getBooleanExtra(SHOW_WARNING, false);
            
            // Any runtime failure while reading the extra leaves the array null, which means no
            // delay.
            try {
                this.delaySecond = intent.getIntArrayExtra(DELAY_SECOND);
            }
            catch (RuntimeException e) {
                this.delaySecond = null;
            }
            
            checkAutoSync(intent.getIntExtra(TRIGGER, -1));
            // Done unless a timer waits to run the flow; the timer stops the service instead.
            if (timer == null) {
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
 
    /**
     * Schedules the flow at the current time plus delaySecond[noOfAutoRetry] seconds; for example
     * an entry of 45 moves the Calendar forward by 45,000 ms.
     */
    private void startTimer(final int trigger) {
        cancelTimer();
        Calendar c = Calendar.getInstance();
        //add seconds
        c.add(Calendar.MILLISECOND, delaySecond[noOfAutoRetry] * 1000);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, and stopSelf afterwards ends the service
                // that handleCommand kept alive for the timer.
                performAutoSyncFlow(trigger);
                stopSelf();
            }
        }, c.getTime());
        android.util.Log.d("O3SIS", "BackgroundSyncThread: start a timer " + delaySecond[noOfAutoRetry]);
    }
    
    /**
     * When a sync is already running nothing is scheduled, so timer stays null and handleCommand
     * stops the service at once.
     */
    private void checkAutoSync(final int trigger) {
        cancelTimer();

        if(!SyncPrecautions.isSyncRunning()){
            // A null array or an entry of zero or less runs the flow right away on the current
            // thread.
            if (delaySecond != null && delaySecond[noOfAutoRetry] > 0) {
                startTimer(trigger);
            }
            else {
                performAutoSyncFlow(trigger);
            }
        }
    }

    /**
     * The checks run in a fixed order and the first one that fails ends the flow; for example,
     * with terms not accepted and the battery low, only the terms notification appears, and only
     * if showWarning is set.
     */
    private void performAutoSyncFlow(final int trigger) {
            if(!SyncPrecautions.isTandCaccepted(context))
            {
                // tnc not accepted - do not allow doing sync or auto sync
                if(showWarning)
                    showTnCNotification();
            }
            else if (!SyncPrecautions.isBatteryOK(context))
            {
                // don't even allow manual sync
            }
            else if (!SyncPrecautions.isWifiConnected(context) && SyncPrecautions.isRoaming(context)
                    && SyncPrecautions.isRoamingEnabled())
            {
                // Roaming blocks the sync either way; the notification also needs the roaming
                // default enabled and showWarning.
                if(SyncPrecautions.isRoamingDefaultEnabled(context) && showWarning)
                    showRoamingNotification();
            }
            else
            {
                // no roaming restriction applies: proceed and sync
                startBackgroundSync(trigger);
            }
    }

    /**
     * Forwards the stored fields under BackgroundSync's own key names, which differ from this
     * class's keys; the delay array is added only when present.
     */
    private void startBackgroundSync(int trigger) {
        Intent service = new Intent(context, BackgroundSync.class);
        service.putExtra("noMedia", false);
        service.putExtra("isSas", false);
        service.putExtra("trigger", trigger);
        service.putExtra("try_again", noOfAutoRetry);
        if (delaySecond != null) {
            service.putExtra("backgroundsync_delay_second", delaySecond);
        }
        service.putExtra("isRefresh", isRefresh);
        service.putExtra("isRefresh_options", isRefreshOptions);
        service.putExtra("type", type);
        context.startService(service);
    }

    /**
     * Both notifications pass AUTO_SYNC_PROMOTION_NOTIF_ID; this one leads to BackgroundSync, the
     * terms one to ScreenMain.
     */
    private void showRoamingNotification(){
        String notificationText = RConf.getStr(R.string.conf_roaming_question);
        String notificationTitle = RConf.getStr(R.string.notification_title);
        AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context, AUTO_SYNC_PROMOTION_NOTIF_ID, notificationTitle, notificationText, BackgroundSync.class, true);
        PCBStatistics.getInstance().recordActionNotification(3);
    }

    private void showTnCNotification()
    {
        String text = RConf.getStr(R.string.notification_auto_sync_text);
        String title = RConf.getStr(R.string.notification_title);
        AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context,
                AUTO_SYNC_PROMOTION_NOTIF_ID, title, text, ScreenMain.class, false);
        PCBStatistics.getInstance().recordActionNotification(2);
    }
    
    /**
     * Same as the full overload with refresh off and no refresh options.
     */
    public static void start(Context context, int trigger, boolean showWarning, 
            int []delaySec, int noOfAutoRetry, int type) {
        start(context, trigger, showWarning, delaySec, noOfAutoRetry, false, null, type);
    }
    
    /**
     * The delay array is added only when non-null, and the refresh options only when refresh is
     * true, so otherwise handleCommand reads null for them.
     */
    public static void start(Context context, int trigger, boolean showWarning, 
            int []delaySec, int noOfAutoRetry, boolean refresh, 
            HashMap<Integer, Boolean> refreshOptions, int type) {
        Intent i = new Intent(context, BackgroundSyncThread.class);
        i.addFlags(Intent.FLAG_FROM_BACKGROUND);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        if (delaySec != null) {
            i.putExtra(DELAY_SECOND, delaySec);
        } 
        
        i.putExtra(NO_OF_AUTO_RETRY, noOfAutoRetry);
        i.putExtra(IS_REFRESH, refresh);
        if (refresh && refreshOptions != null) {
            i.putExtra(IS_REFRESH_OPTIONS, refreshOptions);
        }
        
        i.putExtra(TYPE, type);
        i.putExtra(TRIGGER, trigger);
        i.putExtra(SHOW_WARNING, showWarning);
        context.startService(i);
    }

}
