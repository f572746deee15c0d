/*
 * Watches the device's contact, calendar-event, image and video content for changes while this
 * service runs, and turns each change into a counted event in shared preferences.
 * restartContentObserver registers one observer per active data store of the selected sync
 * profile, and stopContentObserver or onDestroy unregisters them. The shared static alive flags
 * keep each observer registered at most once. When a change arrives and the user has subscribed,
 * checkSync either starts a delayed background sync or runs the remind-me flow. That flow weighs
 * the time since the last sync and the summed change counters, then may post a notification that
 * starts BackgroundSync.
 */
package com.welrotec.pcb.democenter.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Contacts;
import android.provider.MediaStore;

import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.billing.Billing;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.handler.db.AndroidAppointmentDB;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.loaders.LocalImagesLoader;
import com.welrotec.pcb.democenter.media.loaders.LocalVideosLoader;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Listens for changes in contacts, appointments, images and videos and executes a
 * syncRequest through the BackgroundSync-Class if requested by the user.
 */
public class DataChangeListener extends Service {
    /**
     * Data-type codes passed as pimMode to checkSync and from there to BackgroundSyncThread, one
     * per observer kind.
     */
    public static final int CONTACT = 3;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int CALENDAR = 4;

    /**
     * Notification id used by every remind-me notification posted from this class, both before and
     * after subscription.
     */
    public static final int REMIND_ME_SYNC_PROMOTION_NOTIF_ID = 23565255;
    public static final int AUTO_SYNC_PROMOTION_NOTIF_ID = 43653;

    /**
     * Billing message value that getBillingData treats as "nothing to show" and maps to null.
     */
    private static final String MODE_SUBSCRIPTION = "subscription";

    /**
     * Maximum number of retries given to the Billing request in getBillingData.
     */
    private static final int mRetryCount = 3;

    /**
     * Static so the static restartContentObserver and stopContentObserver can reach them; an
     * observer object is created once and then reused across unregister and register cycles.
     */
    public static ContentObserverImages imageContentObserver;
    public static ContentObserverContacts contactsContentObserver;
    public static ContentObserverAppointments appointmentsContentObserver;
    public static ContentObserverVideos videoContentObserver;

    /**
     * Set in onCreate to the running service and read by the observers and the static methods; it
     * stays null until the service has been created.
     */
    private static Context context;
    /**
     * Outer instance needed to construct the inner observer classes from static code; methods
     * reached through it, such as checkSync, work only through the static context, not through
     * this object's own Service state.
     */
    private static DataChangeListener instance = new DataChangeListener();

    /**
     * Per-type registration state: true only between a register call in restartContentObserver and
     * the matching unregister in stopContentObserver or onDestroy, so repeated restarts don't
     * register the same observer twice.
     */
    private static boolean isObserverContactAlive = false;
    private static boolean isObserverCalendarAlive = false;
    private static boolean isObserverImageAlive = false;
    private static boolean isObserverVideoAlive = false;
    /**
     * Gate for the static start and stop methods; both return at once unless onCreate has run and
     * onDestroy has not yet cleared it.
     */
    private static boolean hasCreated = false;




    /**
     * Monitors image data changes.
     */
    private class ContentObserverImages extends ContentObserver
    {
        /**
         * A null Handler means change notifications are not posted to any Looper; onChange runs on
         * whichever thread the content resolver delivers on.
         */
        public ContentObserverImages()
        {
            super(null);
        }

        /**
         * Routes the single-argument callback into the two-argument form so both callback paths
         * share one implementation.
         */
        public synchronized void onChange(boolean selfChange)
        {
            onChange(selfChange, null);
        }

        /**
         * Changes are ignored unless the image database is enabled. Each accepted change adds one
         * to imgchanges, and only subscribed users go on to checkSync with the IMAGE code.
         */
        public synchronized void onChange(boolean selfChange, Uri uri)
        {
            if(RConf.isDatabaseEnabled( SCLEngine.fImages ))
            {
                // Returning before the counter is touched means changes made while a sync runs,
                // including the sync's own writes, are never counted.
                if(Syncher.getInstance().isSynchronizing())
                    return;

                Log.debug("IMAGE OBERSEVER NOTIFIED!");
                boolean userHasSubscribed = false;
                int imageChanges = 0;
                // The counter is read, incremented and committed in one step, so after three
                // notifications from a count of 0 the stored value is 3; it only goes back to zero
                // through resetItemCounter.
                if (context != null) {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    imageChanges = settings.getInt("imgchanges", 0);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("imgchanges", imageChanges + 1);
                    editor.commit();
                    Log.debug("IMAGE CHANGES = " + (imageChanges + 1));
                }

                // Counting happens for every user, but a sync or remind-me check is only triggered
                // after the hassub preference is true.
                if (context != null && userHasSubscribed) {
                    checkSync( IMAGE );
                    super.onChange(selfChange);
                } else {
                    Log.debug("SYNC ON CHANGE DOING NOTHING: user has not subscribed!");
                }
            }
        }
    }

    /**
     * Monitors video data changes.
     */
    private class ContentObserverVideos extends ContentObserver
    {
        public ContentObserverVideos()
        {
            super(null);
        }

        public synchronized void onChange(boolean selfChange)
        {
            onChange(selfChange, null);
        }

        /**
         * Follows the same flow as the image observer, using the video database switch, the
         * vidchanges counter and the VIDEO code.
         */
        public synchronized void onChange(boolean selfChange, Uri uri)
        {
            if(RConf.isDatabaseEnabled( SCLEngine.fVideo ))
            {
                if(Syncher.getInstance().isSynchronizing())
                    return;

                Log.debug("VIDEO OBERSEVER NOTIFIED!");
                boolean userHasSubscribed = false;
                int videoChanges = 0;
                if (context != null) {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    videoChanges = settings.getInt("vidchanges", 0);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("vidchanges", videoChanges + 1);
                    editor.commit();
                    Log.debug("VIDEO CHANGES = " + (videoChanges + 1));
                }

                if (context != null && userHasSubscribed) {
                    checkSync( VIDEO );
                    super.onChange(selfChange);
                }
                else {
                    Log.debug("SYNC ON CHANGE DOING NOTHING: user has not subscribed!");
                }
            }
        }
    }

    /**
     * Monitors contact data changes.
     */
    public class ContentObserverContacts extends ContentObserver
    {
        /**
         * Reloaded from preferences on every notification, so the debounce below holds across
         * observer instances and service restarts.
         */
        private long lastChange;
        private long time;

        public ContentObserverContacts()
        {
            super(null);
        }

        /**
         * Handles contact changes with a one-second debounce before counting, then triggers
         * checkSync with the CONTACT code for subscribed users.
         */
        public synchronized void onChange(boolean selfChange)
        {
            if(RConf.isDatabaseEnabled(SCLEngine.fContacts))
            {
                if(Syncher.getInstance().isSynchronizing())
                    return;

                Log.debug("CONTACT OBSERVER NOTIFIED! CONTACT DATABASE CHANGED!");

                boolean userHasSubscribed = false;
                int contactChanges = 0;
                if(context != null)
                {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
                    userHasSubscribed = settings.getBoolean("hassub", false);
                    contactChanges = settings.getInt("conchanges", 0);
                    lastChange = settings.getLong("lastChange", 0);
                    time = System.currentTimeMillis();

                    // A notification arriving within 1000 ms of the previous one only moves
                    // lastChange forward, and the method returns without counting or calling
                    // checkSync. For example, notifications at 0, 600 and 1400 ms count once: 600
                    // is under 1000, and 1400 is under 600 + 1000, so a steady burst keeps
                    // extending the window.
                    if(time < lastChange + 1000)
                    {
                        Log.debug("Last observer notification was less than 1 second ago. we assume its the same contact.");
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("lastChange", time);
                        editor.commit();
                        return;
                    }

                    // Counter and timestamp go into a single commit, so the next notification's
                    // debounce sees the time of this counted change.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("conchanges", contactChanges + 1);
                    editor.putLong("lastChange", time);
                    editor.commit();
                    Log.debug("Contact Change Count: " + (contactChanges + 1));
                }

                // When context is null nothing was counted above, and this condition also fails,
                // so the change is dropped.
                if(context != null && userHasSubscribed)
                {
                    checkSync(CONTACT);
                    super.onChange(selfChange);
                }
                else
                {
                    Log.debug("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
                }
            }
        }
    }

    /**
     * Monitors appointment data changes.
     */
    private class ContentObserverAppointments extends ContentObserver
    {
        public ContentObserverAppointments()
        {
            super(null);
        }

        /**
         * A change was detected. Perform update synchronization.
         */
        public void onChange(final boolean selfchange)
        {
            // No debounce here: every notification that passes the database and sync guards adds
            // one to apptchanges.
            if(RConf.isDatabaseEnabled( SCLEngine.fAppointments ))
            {
                if(Syncher.getInstance().isSynchronizing())
                    return;

                Log.debug("APPOINTMENT OBSERVER NOTIFIED! APPOINTMENT DATABASE CHANGED!");
                boolean userHasSubscribed = false;
                if(context != null)
                {
                    SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
                    userHasSubscribed = settings.getBoolean("hassub", false);

                    // Appointment changes feed the same summed total that checkRemindMeSync
                    // compares against RemindMeNoOfChanges.
                    int appointmentChanges = settings.getInt("apptchanges", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("apptchanges", appointmentChanges + 1);
                    editor.commit();

                    Log.debug("Appointment Change Count: " + (appointmentChanges + 1));
                }

                if(context != null && userHasSubscribed)
                {
                    checkSync(CALENDAR);
                    super.onChange(selfchange);
                }
                else
                {
                    Log.debug("SYNC ON CHANGE WILL NOT BE INITIATED: user has not subscribed!");
                }
            }
        }
    }

    /**
     * Used for the static instance field; the running service object is the one Android creates
     * and whose onCreate sets context.
     */
    public DataChangeListener()
    {
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The base onStartCommand calls onStart, which also runs init. A second init is harmless: the
     * alive flags stop duplicate registration, and the existing-media flag is already set, so the
     * scan is skipped.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int ret = super.onStartCommand(intent, flags, startId);
        init();
        return ret;
    }

    /**
     * Kept for platforms that call onStart directly; it performs the same init.
     */
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        init();
    }

    /**
     * Registers observers for the selected profile, then runs the one-time scan of media already
     * on the device when selective backup is on.
     */
    private void init()
    {
        restartContentObserver();

        // With the SelectiveBackup feature off, no scan runs and the existing-media flag is left
        // untouched.
        boolean isSelectiveBackup = RConf.isFeatureEnabled("SelectiveBackup", false);

        // search for existing media files if restart of a new app version is detected
        if(isSelectiveBackup && !hasExistingMediaDetected())
        {
            // Both loaders share one listener, so images and videos go through the same unmark
            // call on this state handler.
            final MediaStateHandler stateHandler = MediaBackupStateHandler.getInstance(context);
            MediaLoader.MediaLoadedListener listener = new MediaLoader.MediaLoadedListener()
            {
                @Override
                public void onMediaLoaded(MediaItem media)
                {
                    // Unmarks every loaded item for sync, so media present before this point is
                    // not picked up as new; the second argument is true only when the loader
                    // reports a null item.
                    stateHandler.unmarkMediaForSync(media, media == null);
                }

                @Override
                public void onAllMediaLoaded()
                {
                }
            };

            // The loaders run on their own after start; nothing here waits for onAllMediaLoaded,
            // which is empty.
            LocalImagesLoader imagesLoader = new LocalImagesLoader(context, listener);
            LocalVideosLoader videosLoader = new LocalVideosLoader(context, listener);
            imagesLoader.start();
            videosLoader.start();

            // The flag is written as soon as the loaders have started, which makes later init
            // calls skip this block.
            setExistingMediaDetected();
        }

    }

    /**
     * Stores the service as the shared context and marks the service as created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before restartContentObserver, since that method and the observers use the
        // static context.
        context = this;
        hasCreated = true;
    }

    /**
     * Called in case the service gets terminated.
     */
    @Override
    public void onDestroy()
    {
        Log.debug("Contacts Content Observer shutting down...");
        // Every existing observer is unregistered here and the alive flags are cleared.
        if (contactsContentObserver != null)
            getContentResolver().unregisterContentObserver(contactsContentObserver);

        Log.debug("MediaContentObserver shutting down...");
        if (imageContentObserver != null)
            getContentResolver().unregisterContentObserver(imageContentObserver);
        if (videoContentObserver != null)
            getContentResolver().unregisterContentObserver(videoContentObserver);

        Log.debug("AppointmentsContentObserver shutting down...");
        if (appointmentsContentObserver != null)
            getContentResolver().unregisterContentObserver(appointmentsContentObserver);
        isObserverContactAlive = false;
        isObserverCalendarAlive = false;
        isObserverImageAlive = false;
        isObserverVideoAlive = false;
        hasCreated = false;
        super.onDestroy();
    }

    /**
     * Walks the data stores of the selected profile and, for each active one of the four handled
     * types, creates the observer if needed and registers it on the matching content URI; other
     * data types fall through the switch untouched.
     */
    public static void restartContentObserver()
    {
        // Returns without touching anything before onCreate, because context would not be set yet.
        if(hasCreated == false)
        {
            return;
        }
        // read all databases from profile
        AndroidProfileStorageHandler psHandler = AndroidProfileStorageHandler.getInstance( context );
        SyncProfile profile = psHandler.getSelectedProfile();
        // The enumeration visits each data-store entry once; inactive stores are skipped, and
        // their observers stay in whatever state they were in.
        Hashtable dataStoreNames = profile.getDataStoreItemList();
        Enumeration pos = dataStoreNames.elements();
        while( pos.hasMoreElements() )
        {
            DataStoreItem  dsi = (DataStoreItem) pos.nextElement();
            if(dsi.isActive())
            {
                switch (dsi.getDataType())
                {
                    case SCLEngine.fContacts:
                        if (isObserverContactAlive == false)
                        {
                            if (contactsContentObserver == null)
                            {
                                contactsContentObserver = instance.new ContentObserverContacts();
                            }

                            Log.debug("Contact Content Observer starting...");

                            // Unregistering first clears any registration that the alive flag no
                            // longer records, such as one left after the flags were reset, so the
                            // register call below leaves exactly one.
                            context.getContentResolver().unregisterContentObserver( contactsContentObserver );
                            // Picks between the newer contacts provider URI and the legacy
                            // Contacts.People URI; both register with descendants true, so changes
                            // to individual contact rows also notify.
                            if (AndroidEnvironmentHandler.isNewSDK())
                            {
                                context.getContentResolver().registerContentObserver( Uri.parse("content://com.android.contacts/contacts"), true, contactsContentObserver );
                            }
                            else
                            {
                                context.getContentResolver().registerContentObserver( Contacts.People.CONTENT_URI, true, contactsContentObserver );
                            }

                            isObserverContactAlive = true;
                        }
                        break;

                    case SCLEngine.fAppointments:
                        if (isObserverCalendarAlive == false)
                        {
                            if (appointmentsContentObserver == null)
                            {
                                appointmentsContentObserver = instance.new ContentObserverAppointments();
                            }

                            Log.debug("Appointment Content Observer starting...");
                            context.getContentResolver().unregisterContentObserver( appointmentsContentObserver );
                            context.getContentResolver().registerContentObserver( AndroidAppointmentDB.getEventsUri(), true, appointmentsContentObserver );

                            isObserverCalendarAlive = true;
                        }
                        break;

                    case SCLEngine.fImages:
                        if (isObserverImageAlive == false)
                        {
                            if (imageContentObserver == null)
                            {
                                imageContentObserver = instance.new ContentObserverImages();
                            }

                            Log.debug("Image Content Observer starting up...");
                            context.getContentResolver().unregisterContentObserver( imageContentObserver );
                            // Registered with notifyForDescendants false, so only notifications
                            // for the collection URI itself reach this observer; the video
                            // observer below is registered the same way.
                            context.getContentResolver().registerContentObserver( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageContentObserver );
                            isObserverImageAlive = true;
                        }
                        break;

                    case SCLEngine.fVideo:
                        if (isObserverVideoAlive == false)
                        {
                            if (videoContentObserver == null)
                            {
                                videoContentObserver = instance.new ContentObserverVideos();
                            }

                            Log.debug("Video Content Observer starting up...");
                            context.getContentResolver().unregisterContentObserver( videoContentObserver );

                            context.getContentResolver().registerContentObserver( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoContentObserver );
                            isObserverVideoAlive = true;
                        }
                        break;
                  }
                }
            }
        }

    /**
     * Logs that a client unbinds from this service.
     */
    public boolean onUnbind(Intent intent)
    {
        Log.debug("onUnbind PIMChangeListener");
        return super.onUnbind(intent);
    }

    /**
     * Unregisters only the observers whose alive flag is set and clears those flags; the observer
     * objects are kept, so a later restartContentObserver re-registers the same instances.
     */
    public static void stopContentObserver()
    {
        if(hasCreated == false)
        {
            return;
        }
        // A missing context or content resolver ends the method with the alive flags unchanged.
        if(context == null)
        {
            Log.debug("context: " + context);
            return;
        }
        else if(context.getContentResolver() == null)
        {
            Log.debug("context.getContentResolver(): " + context.getContentResolver());
            return;
        }
        if(contactsContentObserver != null)
        {
            if(isObserverContactAlive == true)
            {
                Log.debug("Contacts Content Observer shutting down...");
                Log.debug("contactsContentObserver: " + contactsContentObserver);
                context.getContentResolver().unregisterContentObserver( contactsContentObserver );
                isObserverContactAlive = false;
            }
        }
        if(imageContentObserver != null)
        {
            if(isObserverImageAlive == true)
            {
                Log.debug("Image Content Observer shutting down...");
                context.getContentResolver().unregisterContentObserver( imageContentObserver );
                isObserverImageAlive = false;
            }
        }
        if(videoContentObserver != null)
        {
            if(isObserverVideoAlive == true)
            {

                Log.debug("Video Content Observer shutting down...");
                context.getContentResolver().unregisterContentObserver( videoContentObserver );

                isObserverVideoAlive = false;
            }
        }
        if(appointmentsContentObserver != null)
        {
            if(isObserverCalendarAlive == true)
            {
                Log.debug("Appointments Content Observer shutting down...");
                context.getContentResolver().unregisterContentObserver( appointmentsContentObserver );

                isObserverCalendarAlive = false;
            }
        }
    }

    /**
     * Chooses what a counted change leads to, based on the selected profile's sync type and
     * background-sync setting, or on the SyncPrecautions switches when the sync type is 0.
     */
    private void checkSync(int pimMode)
    {
        // read current sync profile
        AndroidProfileStorageHandler psHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = psHandler.getSelectedProfile();

        boolean isAutoRetry = RConf.isFeatureEnabled("SyncAutoRetry", false);

        // A nonzero sync type never reaches the SyncPrecautions branches below, even when
        // background sync is off in the profile; in that case nothing happens.
        if (profile.getSyncType() != 0)
        {
            if (profile.getBackgroundSync() == 1)
            {
                // profile setting allows us to do the content observing.

                if (profile.getSyncType() == 1)
                {
                    // Sync type 1 schedules a background sync with 120 as the first delay; any
                    // other nonzero type with background sync on goes to the remind-me check
                    // instead.
                    int delay =  120;

                    // With SyncAutoRetry enabled, the retry delays from RConf follow this first
                    // delay in the list.
                    int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);

                    BackgroundSyncThread.start(context, pimMode, true, totalTimes, 0, 2);
                }
                else
                {
                    // checks whether it is Remind Me
                    checkRemindMeSync();
                }
            }
        }
        // checks whether it is Remind Me
        else if (SyncPrecautions.isRemindMeEnabled())
        {
            // Remind-me is tried before auto-sync; when remind-me is enabled but not on by
            // default, auto-sync is not considered at all.
            if(SyncPrecautions.isRemindMeDefaultEnabled(context))
            {
                checkRemindMeSync();
            }
        }
        else if (SyncPrecautions.isAutoSyncEnabled())
        {
            // Starts the same delayed background sync as sync type 1, gated by the auto-sync
            // switch and its default.
            if(SyncPrecautions.isAutoSyncDefaultEnabled(context))
            {
                int delay = 120;

                int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);

                BackgroundSyncThread.start(context, pimMode, true, totalTimes, 0, 2);
            }
        }
    }

    /**
     * Checks when the last successful synchronization happened and how many items have changed. If the last sync is
     * older than the configured interval or enough items have changed, a notification is sent to the user.
     */
    private void checkRemindMeSync()
    {
        // Decides whether enough time or enough changes have built up to prompt the user.
        // Unsubscribed users get a notification that opens ScreenMain, while subscribed users go
        // on to the battery and roaming checks in checkRemindMeDependencies.
        try
        {
            Log.debug("Checking for Remind Me Sync...");
            // Resetting here means changes counted before a running sync are treated as covered by
            // it.
            if (Syncher.getInstance().isSynchronizing())
            {
                Log.debug("Not performing Remind Me sync check. A synchronization is already running...");
                resetItemCounter();
                return;
            }

            // read when the last successful sync was executed
            AndroidProfileStorageHandler psHandler = AndroidProfileStorageHandler.getInstance(context);
            SyncProfile profile = psHandler.getSelectedProfile();

            long lastSync = System.currentTimeMillis(); // if we have no last sync date. assume that the last sync was now, so we dont initially show a notification, if the
            // user has not synced yet.

            if (profile.getSyncEnd() != null)
            {
                lastSync = profile.getSyncEnd().getTime();
            }

            long now = System.currentTimeMillis();

            // The four counters are the values the observers increment; they are summed further
            // down.
            SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
            int contactItemsChanged = settings.getInt("conchanges", 0);

            long lastDayTheNotificationWasShown = settings.getLong("lastNotification", 0);

            int imageItemsChanged = settings.getInt("imgchanges", 0);
            int videoItemsChanged = settings.getInt("vidchanges", 0);
            int appointmentItemsChanged = settings.getInt("apptchanges", 0);
            boolean userHasSubscribed = settings.getBoolean("hassub", false);
            boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);

            // At most one remind-me notification check per calendar day; on a day already marked,
            // the counters keep growing untouched.
            if (notificationHasBeenShownToday(lastDayTheNotificationWasShown))
            {
                Log.debug("We have already seen the notification for remind me sync today. skipping till tomorrow!");
            }
            else
            {
                // lets assume that if a user makes more than that changes "something" has changed

                String text = RConf.getStr(R.string.notification_data_changed_text);
                String title = RConf.getStr(R.string.notification_title);

                // Both settings are parsed as integers, so a non-numeric value throws
                // NumberFormatException, which the catch below logs, and no notification appears.
                String strValue = RConf.getStr("RemindMeNoOfChanges", "15");
                int remindMeNoOfChangesVal = Integer.parseInt(strValue);

                int remindMeTimerInterval = Integer.parseInt(RConf.getStr("RemindMeTimerInterval", "7"));

                Log.debug("TOTAL CHANGES: " + (contactItemsChanged + imageItemsChanged + videoItemsChanged + appointmentItemsChanged));
                Log.debug("CON CHANGES: " + (contactItemsChanged));
                Log.debug("VID CHANGES: " + (videoItemsChanged));
                Log.debug("IMG CHANGES: " + (imageItemsChanged));
                Log.debug("APT CHANGES: " + (appointmentItemsChanged));
                Log.debug("LAST SYNC WAS: " + lastSync);
                Log.debug("1 WEEK BACK..: " + ((now - (1000L * 60 * 60 * 24 * remindMeTimerInterval))));

                // The 1000L makes the product a long. With the default 7 days the window is
                // 604,800,000 ms, which would still fit in an int, but 25 days gives 2,160,000,000
                // ms, which would not.
                if (lastSync < now - (1000L * 60 * 60 * 24 * remindMeTimerInterval)) // older than the configured interval
                {
                    Log.debug("we have not synchronized successfully in one week. show notification.");
                    if (userHasSubscribed == false)
                    {
                        // The counters are reset even when the TermsAndConditions feature
                        // suppresses the notification, so an unsubscribed user's count starts
                        // again from zero.
                        if(isToDisplayTnC)
                        {
                            Log.debug("show notification -> end up in T&C screen");
                            AndroidEnvironmentHandler.notifyStatusBar( android.R.drawable.stat_notify_sync, context, REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                title, text, ScreenMain.class, false);
                            PCBStatistics.getInstance().recordActionNotification(2);
                        }
                        resetItemCounter();
                    }
                    else
                    {
                        Log.debug("continue with remind me flow... checking dependencies...");
                        checkRemindMeDependencies();
                    }
                }
                else
                {
                    // Reached only when the last sync falls inside the interval. With the default
                    // threshold of 15, ten contact changes plus five image changes add up to 15
                    // and trigger the flow; below the threshold nothing is reset, and counting
                    // goes on.
                    if (((contactItemsChanged + imageItemsChanged + videoItemsChanged + appointmentItemsChanged)) >= remindMeNoOfChangesVal)
                    {
                        Log.debug("more than 15 items have been changed. show notification.");

                        if (userHasSubscribed == false)
                        {
                            if(isToDisplayTnC)
                            {
                                Log.debug("show notification -> end up in T&C screen");
                                AndroidEnvironmentHandler.notifyStatusBar( android.R.drawable.stat_notify_sync, context, REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                                    title, text, ScreenMain.class, false);
                                PCBStatistics.getInstance().recordActionNotification(2);
                            }
                            resetItemCounter();
                        }
                        else
                        {
                            Log.debug("continue with remind me flow... checking dependencies...");
                            checkRemindMeDependencies();
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure in the check, including preference or parsing errors, is logged and
            // swallowed, so the observer callback that called this returns normally.
            ex.printStackTrace();
            android.util.Log.d("O3SIS", ex.getMessage(), ex);
        }
    }

    /**
     * compares date objects from string to verify if day has already shown or is a different date
     *
     * @param lastDayTheNotificationWasShown time of the last notification in milliseconds
     * @return true if the notification was shown on the current day
     */
    private boolean notificationHasBeenShownToday(long lastDayTheNotificationWasShown)
    {
        // Builds a day-of-month, zero-based month and years-since-1900 string for each time, in
        // the default time zone, and compares the strings. For example, both times on the 5th of
        // March 2024 give "5.2.124", so this returns true; a stored 0 maps to a 1970 date and
        // returns false on later days.
        Date now = new Date(System.currentTimeMillis());
        Date lastDay = new Date(lastDayTheNotificationWasShown);

        String nowStr = now.getDate() + "." + now.getMonth() + "." + now.getYear();
        String lastStr = lastDay.getDate() + "." + lastDay.getMonth() + "." + lastDay.getYear();

        Log.debug("checking for current date: " + nowStr);
        Log.debug("checking for last notification date: " + lastStr);

        if (nowStr.equals(lastStr))
        {
            return true;
        }

        return false;
    }

    /**
     * check the vital conditions to decide whether we should perform a sync or not.
     */
    private void checkRemindMeDependencies()
    {
        // read current sync profile
        AndroidProfileStorageHandler psHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = psHandler.getSelectedProfile();

        // The battery check is consulted only when the LowBattery feature is on, which is its
        // default; a failed check returns without resetting the counters, so they carry over to
        // the next change.
        boolean batteryOkay = AndroidEnvironmentHandler.isBatteryOkay(context, profile);
        boolean batteryFeatureEnabled = RConf.isFeatureEnabled("LowBattery", true);

        Log.debug("batteryOkay=" + batteryOkay);
        Log.debug("batteryFeatureEnabled=" + batteryFeatureEnabled);

        if (batteryFeatureEnabled && (batteryOkay == false)) {
            Log.debug("battery feature enabled and battery is NOT ok. cancelling background sync.");
            return;
        }

        // Roaming handling applies only when the SyncOnRoaming switch exists and the device is
        // roaming; any other case takes the non-roaming branch.
        boolean roamingSwitchEnabled = RConf.isFeatureEnabled("SyncOnRoaming", true);
        boolean isRoaming = AndroidEnvironmentHandler.isRoaming(context);
        boolean isAutoRetry = RConf.isFeatureEnabled("SyncAutoRetry", false);
        int tryAgain = 0;

        // user is roaming -> show message
        if (roamingSwitchEnabled && isRoaming)
        {
            // check whether roaming is disabled
            boolean roamingEnabled = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true);
            // When roaming sync is off for the profile, nothing is posted and the counters are
            // kept.
            if (roamingEnabled)
            {
                String text = RConf.getStr(R.string.notification_data_changed_text_roaming);

                // With ConvergedMediaSync on, the pricing text from getBillingData is appended
                // with its line breaks removed; a null result leaves the notification text as it
                // is.
                boolean convergedMediaSync = RConf.isFeatureEnabled("ConvergedMediaSync", false);
                if (convergedMediaSync) {
                    String strPricingInfo = getBillingData();
                    if (strPricingInfo !=null) {
                        strPricingInfo = strPricingInfo.replaceAll("\n", "");
                        text = text + strPricingInfo;
                    }
                }

                String title = RConf.getStr(R.string.notification_title);
                // The counters are reset before the notification is posted, so changes made
                // afterwards start a new count.
                resetItemCounter();

                // Zero is the first delay here, unlike the 120 used in checkSync, because the user
                // starts this sync by tapping the notification.
                int delay = 0;
                int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);

                // The retry flag and the delay list are handed to notifyStatusBar in this table,
                // so BackgroundSync receives them when the notification is acted on.
                Hashtable<String, Object> para = new Hashtable<String, Object>();
                para.put("try_again", (int)tryAgain);
                para.put("backgroundsync_delay_second", (int[])totalTimes);
                AndroidEnvironmentHandler.notifyStatusBar( android.R.drawable.stat_notify_sync, context, REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                title, text, BackgroundSync.class, para, true);
                PCBStatistics.getInstance().recordActionNotification(2);
            }
        }
        else // else not roaming
        {
            // Same notification as the roaming branch but with the standard text and no roaming
            // switch check.
            String text = RConf.getStr(R.string.notification_data_changed_text);

            boolean convergedMediaSync = RConf.isFeatureEnabled("ConvergedMediaSync", false);
            if (convergedMediaSync) {
                String strPricingInfo = getBillingData();
                if (strPricingInfo !=null) {
                    strPricingInfo = strPricingInfo.replaceAll("\n", "");
                    text = text + strPricingInfo;
                }
            }

            String title = RConf.getStr(R.string.notification_title);

            resetItemCounter();

            int delay = 0;
            int[] totalTimes = getTimeInterval(profile, delay, isAutoRetry);

            Hashtable<String, Object> para = new Hashtable<String, Object>();
            para.put("try_again", (int)tryAgain);
            para.put("backgroundsync_delay_second", (int[])totalTimes);
            AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, context, REMIND_ME_SYNC_PROMOTION_NOTIF_ID,
                title, text, BackgroundSync.class, para, true);
            PCBStatistics.getInstance().recordActionNotification(2);
        }
    }

    /**
     * get user's billing data to be shown in the notification
     * @return user's billing data string
     */
    public String getBillingData() {
        // query pricing info
        AndroidProfileStorageHandler psHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = psHandler.getSelectedProfile();
        // Sends a pricing request with the profile's session id to the PricingInfoURL server and
        // turns the response body into message text.
        String sid = profile.getSSOSessionID(context);
        String server = RConf.getMediaLibValue("PricingInfoURL", null);
        Billing billing = new Billing(context, server);
        // The request is retried at most mRetryCount times, which is 3.
        billing.setMaxRetryCount(mRetryCount);
        Response billingResp = billing.getBillingInfo(sid);
        String strPricingInfo = billing.createBillingMessage(billingResp.getResponseBody());
        // Both a missing message and the subscription value come back as null, which callers read
        // as "append nothing".
        if (strPricingInfo == null || strPricingInfo.equals(MODE_SUBSCRIPTION)) {
            strPricingInfo = null;
        }
        return strPricingInfo;
    }

    /**
     * Resets the stored change counters of all data types
     */
    private void resetItemCounter()
    {
        // Zeroes all four change counters in one commit; the contact debounce timestamp lastChange
        // is left as it is.
        SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("conchanges", 0);
        editor.putInt("imgchanges", 0);
        editor.putInt("vidchanges", 0);
        editor.putInt("apptchanges", 0);
        editor.commit();
    }

    /**
     * Checks whether old media files in case of app update exist or not
     *
     * @return true has been detected, otherwise false
     */
    private boolean hasExistingMediaDetected()
    {
        // Reads the service's own SharedPreferences, a file separate from the launcher
        // preferences, so it has to be called on the running service rather than the static
        // instance.
        SharedPreferences settings = getSharedPreferences("O3SISPrefs", 0);
        return settings.getBoolean("existing_media_detected", false);
    }

    /**
     * Set flag to indicate existing media files exist int the storage in case of app update
     */
    private void setExistingMediaDetected()
    {
        // Once written, the flag is never cleared in this class, so the existing-media scan in
        // init runs at most once per stored preferences.
        SharedPreferences settings = getSharedPreferences("O3SISPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("existing_media_detected", true);
        editor.commit();
    }


    /**
     * Builds the delay list for BackgroundSync: the first delay is always the first entry,
     * followed by the profile's auto-retry delays when isAutoRetry is true.
     */
    private int[] getTimeInterval(SyncProfile profile, int firstDelayTimeInterval, boolean isAutoRetry)
    {
        int[] totalTimes;
        int delay = firstDelayTimeInterval;
        if ( isAutoRetry )
        {
            int[] times = RConf.getFeatureAutoRetryValue( profile );
            //BackgroundSync Delay Time Interval must add in Auto Retry Time List
            totalTimes = new int[times.length + 1];
            // Shifts the retry values one slot to the right to make room for the first delay; for
            // example, retry values {300, 600} with a first delay of 120 give {120, 300, 600}, and
            // without auto-retry the result is just {120}.
            System.arraycopy( times, 0, totalTimes, 1, times.length );
            totalTimes[0] = delay;
        }
        else
        {
            //BackgroundSync Delay Time Interval
            totalTimes = new int[1];
            totalTimes[0] = delay;
        }
        return totalTimes;
    }
}
