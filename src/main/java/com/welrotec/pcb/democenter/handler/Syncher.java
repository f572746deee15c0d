package com.welrotec.pcb.democenter.handler;

import android.app.NotificationManager;
import android.content.Context;

import com.welrotec.pcb.democenter.AndroidSyncThread;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenSync;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.handler.db.AndroidDBHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PerfLogger;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Hashtable;

/**
 * The Syncher class acts as an entry point for performing the synchronization.
 * It also provides information about the state of the synchronization.
 *
 * This class implements the singleton design pattern.
 *
 */
public class Syncher
{
    public static final int  UNKNOWN_OPERATION = 0;
    public static final int  BIG_OPERATION = 1;
    public static final int  NON_BIG_OPERATION = 2;
    public static final int  REMIND_ME              = 1;
    public static final int  BACKGROUND             = 2; 
    public static final int  MANUAL                 = 3;
    public static final int  RESTORE                = 4;



    public static final int  STATUS_SYNCHRONIZING  = 6723782;

    private static Syncher   instance;

    private Context                   context;

    private boolean                   isSetup       = false;

    private AndroidSyncThread         syncThread;

    private SyncTriggerHandler        syncTriggerHandler;
    
    private SyncMLClient              client;

    private ProgressListener          progressListener;

    private boolean                   isSynchronizing;
    
    private int                       type;
    
    private int                       isBigOperation;

    /**
     * Singleton pattern.
     *
     * @return the only syncher instance.
     */
    public static Syncher getInstance()
    {
        if (Syncher.instance == null)
        {
            Syncher.instance = new Syncher();
        }
        return Syncher.instance;
    }
    

    /** duration of the last synchro. */
    private long duration = 0;
    
    /**
     * Private constructor for instance initialization.
     */
    private Syncher()
    {
        StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
        SimpleDateFormat.setImplementation(SimpleDateFormat.class);
        SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
        DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
        isSetup = false;
    }
    
    /** @return the duration of the last synchro. */
    public long duration()
    {
        return this.duration;
    }
    
    /** @return the size of the last synchro. */
    public long size()
    {
        if (this.client == null) { return 0; }
        return this.client.size();
    }
    
    public long networkDuration()
    {
        if (this.client == null) { return 0; }
        return this.client.networkDuration();
    }

    /**
     * Set up the syncher with necessary stuff.
     *
     * @param aContext the context of the current activity or service.
     * @param aListener the Progress listener that will be called when needed.
     * @param triggerHandler the SyncTriggerhandler that will be used to enable
     *            or disable the sync trigger.
     */
    public void setup(Context                                    aContext,
                      ProgressListener aListener,
                      SyncTriggerHandler            triggerHandler)
    {
        this.context = aContext;
        if (this.progressListener != null && aListener != null)
        {
            aListener.setCurrentProgressValue(this.progressListener.getCurrentProgressValue());
            aListener.setProgressMaximum(this.progressListener.getProgressMaximum());
        }
        this.progressListener = aListener;
        this.syncTriggerHandler = triggerHandler;
        this.isSetup = true;
        if (this.client != null)
        {
            this.client.setProgressListener(this.progressListener);
            this.client.setSyncTriggerHandler(this.syncTriggerHandler);
        }
    }
    
    public boolean isSynchronizing()
    {
        return this.isSynchronizing;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public boolean isBigOperation()
    {
        return (this.isBigOperation == BIG_OPERATION);
    }

    /**
     * Starts the synchronisation in a new thread, unless it was aborted, is already running
     * or the syncher was not set up.
     *
     * @param type the type of synchronisation.
     * @param isBigOperation whether the operation is a big one.
     * @param fallback the callback passed to the sync thread.
     */
    public void startSynchronisation(
            final boolean refreshSync, 
            final boolean noMedia,
            final boolean hasAlreadyLoadedSettings,
            final int type,
            final int isBigOperation,
            final AndroidSyncThread.Callback fallback)
    {
        Log.debug("SYNCHER: STARTING SYNC.");
        long initialTimestamp=System.currentTimeMillis();
        PerfLogger.startSynchro();
        this.type=type;
        this.isBigOperation=isBigOperation;
        if (this.syncTriggerHandler != null && this.syncTriggerHandler.isSyncAborted()) { return; }
        if (!this.isSynchronizing && this.isSetup)
        {
            this.isSynchronizing = true;
            if (this.client == null)
            {
                this.client = new SyncMLClient(new AndroidCryptoHandler(), null,
                    new AndroidHttpHandler(this.context),
                    new AndroidEnvironmentHandler(this.context),
                    new AndroidDBHandler(this.context),
                    this.progressListener,
                    this.syncTriggerHandler, null, null, this.context);
            }
            this.syncThread = new AndroidSyncThread(this.client, refreshSync,
                noMedia, this.context, hasAlreadyLoadedSettings, type, initialTimestamp, fallback);
            this.syncThread.start();
            String text = RConf.getStr(R.string.notification_text);
            String title = RConf.getStr(R.string.notification_title);
            String key = "screensync_is_manual";
            Hashtable<String, Object> par = null;
            if (type==Syncher.MANUAL)
            {
                par = new Hashtable<String, Object>();
                Object value = Boolean.TRUE;
                par.put(key, value);
            }
            AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync,
                this.context, Syncher.STATUS_SYNCHRONIZING, title, text,
                ScreenSync.class, par, false);
        }
        else
        {
            Log.debug("SYNCHER: SYNC IS ALREADY RUNNING OR NOT PREPARED CORRECTLY.");
        }
    }
    
   
    /**
     * Sync status.
     *
     * @param aIsSynchronizing sync is started (true) or finished (false).
     */
    public void setSynchronizing(final boolean aIsSynchronizing)
    {
        if (!aIsSynchronizing)
        {
            Log.debug("SYNCHRONIZATION MARKED AS FINISHED! ready for next...");
            PerfLogger.endSynchro();
            NotificationManager nm = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            try
            {
                nm.cancel(Syncher.STATUS_SYNCHRONIZING);
            }
            catch (Exception e)
            {
                // failing to cancel the notification is ignored
            }
            this.isSynchronizing = aIsSynchronizing;
            try
            {
                // if the sync trigger hasn't been initialized don't enable it
                if(SyncMLClient.getInstance().getSyncTriggerHandler() != null)
                {
                    SyncMLClient.getInstance().getSyncTriggerHandler().enableSyncTrigger(this.context);
                }
            }
            catch (IllegalStateException ise)
            {
                // the synchronization client is not available, nothing to enable
            }
        }
        else
        {
            this.isSynchronizing = aIsSynchronizing;
        }
    }

    /**
     * Abort current synchronization.
     */
    public void abortSync()
    {
        if (this.client != null && this.client.getSyncTriggerHandler() != null)
        {
            this.client.getSyncTriggerHandler().abortSync();
        }
    }

}
