/*
 * Starts each of the app's background jobs the way the device would, through boot, screen-on,
 * Wi-Fi and data SMS broadcasts, content changes, and taps on notices or dialogs. It then checks
 * the outcome through the profile's store counters, posted notifications, dialogs and log lines.
 * Robolectric does not start services by itself, so idle() builds each service the app asked for
 * and records it in started and services. until() repeats idle() for up to a minute while a sync
 * runs on other threads. elapse() runs the task pending on BackgroundSyncThread's timer at once
 * instead of waiting for its delay. The tests under Rules call the SyncPrecautions checks directly
 * or assert what must not start.
 */
package com.welrotec.pcb.democenter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.welrotec.pcb.democenter.AccountJobsTest;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenConfirmServerPush;
import com.welrotec.pcb.democenter.ScreenEndOfSync;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.ScreenRegistrationLogin;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SMSBroadcastReceiver;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubdevice.Device;

/** The background jobs, each from what starts it on a device, against the stub servers; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** A GSM data SMS (SMS-DELIVER, 8-bit, port 2009) as the radio hands it over. */
    private static final String PDU = "0044048121430004712161500000000B06050407D9000040404040";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short class names of the services idle() started, in start order and with repeats; tests
     * compare it as text or look for a name.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * The newest instance of each service by short name; a restart replaces the entry.
     */
    private final Map<String, Service> services = new HashMap<>();

    /**
     * A new server account per test, so every store starts empty and each add counter is this
     * test's own.
     */
    private final String login = "bg" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        new URL("http://localhost:18090/stub/set?account." + login + "=pw").openStream().close();
        Device.install();
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        // The selected profile is changed in place and only takes effect once save() stores it as
        // selected again.
        SyncProfile p = profile();
        p.setLogin(login);
        p.setPassword("pw");
        p.setSyncType(1);
        p.setBackgroundSync(1);
        save(p);
        SyncSettingsHandler.getInstance(app).setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
    }

    @Test
    public void bootStartsListenersWithSettingsAndProfile() throws Exception {
        // Without a Default profile, the boot path has to create one; the test checks its name
        // afterwards.
        AndroidProfileStorageHandler.getInstance(app).getSyncProfileList().remove("Default");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Exactly these three services, in this order, are started by the boot broadcast once the
        // looper is drained.
        assertEquals("[.util.BacklightListener, .services.BatteryWatchdog, .services.DataChangeListener]", started.toString());
        assertEquals("Default", profile().getProfileName());
        contact("Anna");
        // One inserted contact makes the change count 1, so the listener started at boot is
        // watching contacts.
        assertEquals(1, app.getSharedPreferences("O3SISLauncherPrefs", 0).getInt("conchanges", 0));
    }

    @Test
    public void listenerStartedAgainAfterItsEndCountsChanges() throws Exception {
        boot();
        // Ends the listener as the system would; the second boot starts a new one, and a count of
        // exactly 1 shows the change is counted once.
        services.get(".services.DataChangeListener").onDestroy();
        boot();
        contact("Anna");
        assertEquals(1, app.getSharedPreferences("O3SISLauncherPrefs", 0).getInt("conchanges", 0));
    }

    @Test
    public void contactChangeSyncsInBackground() throws Exception {
        boot();
        contact("Anna");
        // idle() lets the listener react to the change, which schedules a delayed sync that
        // elapse() then runs at once.
        idle();
        elapse();
        until(() -> added(1) == 1);
    }

    @Test
    public void afterRebootAChangeSyncsWithTheLogInOfTheRunBefore() throws Exception {
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("auth", SyncSettingsHandler.AUTH_CREDENTIALS).commit();
        Activity main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        ((ListView) main.getWindow().getDecorView().findViewById(R.id.menu_list_left)).performItemClick(null, 2, 2);
        Activity screen = open(ScreenRegistrationLogin.class);
        AccountJobsTest.logIn(screen, login, "pw");
        until(screen::isFinishing);
        contact("Anna");
        sms(2009);
        // Waits until the push-started sync has sent Anna and finished, so its end time below is
        // final.
        until(() -> added(1) == 1 && !Syncher.getInstance().isSynchronizing());
        long first = profile().getSyncEnd().getTime();

        app.onTerminate(); // the phone is switched off and on: a new run of the app
        app.onCreate();
        // After the restart only the boot broadcast starts the listeners again, as on a real
        // phone.
        boot();
        contact("Bert");
        idle();
        elapse();
        // A later end time with one add proves a second sync ran and sent Bert with the login from
        // the earlier run; the first test in BinarySyncTest shows the counter holds only the last
        // sync's adds.
        until(() -> profile().getSyncEnd().getTime() > first && added(1) == 1);
    }

    @Test
    public void remindMeNoticeTapAsksThenSyncsWithoutLargeMediaOffWifi() throws Exception {
        SyncProfile p = profile();
        p.setSyncType(2);
        save(p);
        // The count starts at 4, so the contact added below is the fifth change counted.
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putInt("conchanges", 4).commit();
        boot();
        // A photo of 4500000 zero bytes, so the second question is the warning about media off
        // Wi-Fi.
        photo("big.jpg", 4500000);
        contact("Anna");
        // Sending the notice's content intent stands in for the user's tap; the first answer
        // confirms the sync before the warning appears.
        notice(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID).contentIntent.send();
        answer(true);
        assertEquals(app.getString(R.string.conf_wlan_warning), answer(true));
        until(() -> added(1) == 1 && !Syncher.getInstance().isSynchronizing());
        assertEquals(0, added(32)); // the answer keeps the photo off the server
    }

    @Test
    public void screenOnAfterManualIntervalPostsNoticeWhoseTapSyncs() throws Exception {
        contact("Anna");
        SyncProfile p = profile();
        // The reminder is switched off and the last sync was 31 days ago, with one change counted,
        // so this notice comes from the screen-on check.
        p.setConfigValue("RemindMeOfSync.DefaultEnable", "false");
        p.setSyncEnd(new Date(System.currentTimeMillis() - 31L * 86400000));
        save(p);
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putInt("conchanges", 1).commit();
        boot();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        notice(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID).contentIntent.send();
        until(() -> added(1) == 1);
    }

    @Test
    public void serverPushSmsSyncs() throws Exception {
        contact("Anna");
        sms(2009);
        until(() -> added(1) == 1);
        // A sync started by the push SMS leaves Syncher with type 4; the confirm test expects the
        // same.
        assertEquals(4, Syncher.getInstance().getType());
    }

    @Test
    public void serverPushAsksFirstWhenConfirmIsOn() throws Exception {
        confirmPush();
        contact("Anna");
        sms(2009);
        // With confirmation on, the push opens this screen first; open() fails if it does not.
        Activity confirm = open(ScreenConfirmServerPush.class);
        button(AlertDialog.BUTTON_POSITIVE);
        // The positive button also finishes the confirm screen.
        assertTrue(confirm.isFinishing());
        until(() -> added(1) == 1);
        assertEquals(4, Syncher.getInstance().getType());
    }

    @Test
    public void serverPushDeclinedDoesNotSync() throws Exception {
        confirmPush();
        sms(2009);
        open(ScreenConfirmServerPush.class);
        button(AlertDialog.BUTTON_NEGATIVE);
        // idle() would start any service the declined push still asked for, so its absence from
        // started is final.
        idle();
        assertFalse(started.contains(".services.BackgroundSync"));
    }

    @Test
    public void lowBatteryStopsBackgroundSyncAndWarnsOnSyncNow() throws Exception {
        // A sticky broadcast stays readable, so battery checks made later still see level 5 of 100
        // unplugged.
        app.sendStickyBroadcast(battery(5, 0));
        sms(2009);
        until(() -> shadowOf(services.get(".services.BackgroundSync")).isStoppedBySelf());
        // A sync that never ran leaves no end time on the profile.
        assertNull(profile().getSyncEnd());
        Activity main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        // The same battery state makes Sync Now show the low-battery dialog instead of starting.
        assertEquals(app.getString(R.string.conf_low_battery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void wifiOnlyMediaWaitsForWifi() throws Exception {
        SyncProfile p = profile();
        p.setBackgroundSyncMediaWifiOnly(true);
        save(p);
        boot();
        photo("a.jpg", 3000);
        idle();
        elapse();
        // The photo is held back as pending Wi-Fi media while a sync without media runs, which the
        // NoMedia->true log line confirms.
        until(() -> AndroidEnvironmentHandler.getWiFiMedia(app) != null && !Syncher.getInstance().isSynchronizing());
        assertTrue(log("NoMedia->true"));
        // Clearing the log means the next NoMedia line can only come from the sync after the Wi-Fi
        // change.
        ShadowLog.clear();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the radio was on already: the phone connects to an access point
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        // Connecting to Wi-Fi clears the pending media and ends the BackgroundSyncThread service;
        // the later sync then logs that media is included.
        assertNull(AndroidEnvironmentHandler.getWiFiMedia(app));
        assertTrue(shadowOf(services.get(".util.BackgroundSyncThread")).isStoppedBySelf());
        until(() -> log("NoMedia->false") && !Syncher.getInstance().isSynchronizing());
    }

    @Test
    public void roamingPromptAnsweredYesSyncs() throws Exception {
        roaming();
        contact("Anna");
        sms(2009);
        // A push while roaming asks this question first; yes lets the sync run.
        assertEquals(app.getString(R.string.conf_roaming_question), answer(true));
        until(() -> added(1) == 1);
    }

    @Test
    public void largeMediaOffWifiAsksThenSyncsWithoutMedia() throws Exception {
        // A photo of 4000001 zero bytes, without roaming, so the only question is the Wi-Fi
        // warning.
        photo("big.jpg", 4000001);
        sms(2009);
        assertEquals(app.getString(R.string.conf_wlan_warning), answer(true));
        until(() -> log("NoMedia->true") && !Syncher.getInstance().isSynchronizing());
    }

    @Test
    public void tryAgainSchedulesTheSyncWhichRuns() throws Exception {
        contact("Anna");
        Syncher.getInstance().setup(app, null, null); // as ScreenSync did before it opened the end screen
        // The end screen of a failed manual sync, status 5, which shows the try-again button.
        Intent i = new Intent(app, ScreenEndOfSync.class).putExtra("textToDisplay", "failed").putExtra("syncStatus", 5)
                .putExtra(ScreenEndOfSync.IS_STARTED_MANUALLY, true);
        Activity end = Robolectric.buildActivity(ScreenEndOfSync.class, i).setup().get();
        end.findViewById(R.id.btn_try_again).performClick();
        idle();
        elapse();
        // The retry notice only appears once the scheduled sync has run, and the contact count
        // confirms it was sent.
        until(() -> notice(BackgroundSync.AUTO_RETRY__NOTIF_ID) != null);
        assertEquals(1, added(1));
    }

    // Rules

    @Test
    public void roamingChangeWarnsInsteadOfSyncing() throws Exception {
        roaming();
        boot();
        contact("Anna");
        idle();
        elapse();
        // Instead of syncing, the background thread posts its notice with the roaming question as
        // text.
        assertEquals(app.getString(R.string.conf_roaming_question), shadowOf(notice(BackgroundSyncThread.AUTO_SYNC_PROMOTION_NOTIF_ID)).getContentText());
        idle();
        assertFalse(started.contains(".services.BackgroundSync"));
    }

    @Test
    public void roamingPromptAnsweredNoStops() throws Exception {
        roaming();
        sms(2009);
        answer(false);
        // Answering no switches the roaming default off, and the profile never gets an end time.
        until(() -> !SyncPrecautions.isRoamingDefaultEnabled(app));
        assertNull(profile().getSyncEnd());
    }

    @Test
    public void roamingPromptLeftWithBackStops() throws Exception {
        roaming();
        sms(2009);
        open(AlertHelper.class);
        // Cancelling the dialog, as the back key does, has the same effect as answering no.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        until(() -> !SyncPrecautions.isRoamingDefaultEnabled(app));
        assertNull(profile().getSyncEnd());
    }

    @Test
    public void batteryRules() throws Exception {
        // Level 10 of 100 unplugged fails, the same level on USB passes, and 11 unplugged passes.
        app.sendStickyBroadcast(battery(10, 0));
        assertFalse(SyncPrecautions.isBatteryOK(app));
        app.sendStickyBroadcast(battery(10, android.os.BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(SyncPrecautions.isBatteryOK(app));
        app.sendStickyBroadcast(battery(11, 0));
        assertTrue(SyncPrecautions.isBatteryOK(app));
    }

    @Test
    public void smsOnOtherPortOrBeforeTermsDoesNotSync() throws Exception {
        // A data SMS on port 2010 is ignored; 2009 is the port that the other tests use to trigger
        // a sync.
        sms(2010);
        assertFalse(started.contains(".services.BackgroundSync"));
        // With hassub false the terms count as not accepted, and then even a port 2009 SMS starts
        // nothing.
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", false).commit();
        assertFalse(SyncPrecautions.isTandCaccepted(app));
        sms(2009);
        assertFalse(started.contains(".services.BackgroundSync"));
    }

    private SyncProfile profile() {
        return AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
    }

    private void save(SyncProfile p) {
        AndroidProfileStorageHandler.getInstance(app).setSelectedProfile(p);
    }

    private int added(int type) {
        // Scans the stores for the data type and returns its count of items added to the server;
        // -1 means there is no such store, which tells it apart from 0 adds.
        for (Object o : profile().getDataStoreItemList().values()) {
            if (((DataStoreItem) o).getDataType() == type) {
                return ((DataStoreItem) o).getM_AddServer();
            }
        }
        return -1;
    }

    private void boot() throws Exception {
        // Draining afterwards starts the services the boot receivers asked for.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private void confirmPush() {
        SyncProfile p = profile();
        p.setConfigValue("ConfirmAutoSync.DefaultEnable", "true");
        save(p);
    }

    private void roaming() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming, with a SIM country that differs from the network country.
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setSimCountryIso("de");
        shadowOf(tm).setNetworkCountryIso("fr");
    }

    private static Intent battery(int level, int plugged) {
        // Level 10 with scale 100 reads as ten percent; a plugged value of 0 means on battery.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("plugged", plugged);
    }

    private void contact(String given) {
        // The raw contact's id is the last path segment of the returned URI, and the name row is
        // then attached to it.
        long raw = Long.parseLong(app.getContentResolver().insert(RawContacts.CONTENT_URI, values(RawContacts.ACCOUNT_NAME, "Phone")).getLastPathSegment());
        ContentValues v = values(StructuredName.GIVEN_NAME, given);
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    private void photo(String name, int size) throws Exception {
        // The file is zero-filled and its media row points at it by path, so only its size matters
        // here.
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values(MediaStore.Images.Media.DATA, f.getPath()));
    }

    private static ContentValues values(String k, String v) {
        ContentValues c = new ContentValues();
        c.put(k, v);
        return c;
    }

    /** A data SMS to the port, as the phone broadcasts it. */
    private void sms(int port) throws Exception {
        // Turns the hex text into bytes, two digits per byte.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // Robolectric drops the manifest filter's <data>, so the SMS goes to the receiver that filter names.
        Intent i = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + port), app, SMSBroadcastReceiver.class);
        // Sent as an ordered broadcast under the SMS permission, with the PDU array and 3gpp
        // format extras that data SMS intents carry.
        app.sendOrderedBroadcast(i.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"), "android.permission.BROADCAST_SMS");
        idle();
    }

    private Notification notice(int id) {
        // Gives null when no notification with that id is posted, which until() in the try-again
        // test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static boolean log(String text) {
        // Looks only at log lines under the app's O3SIS tag.
        return ShadowLog.getLogsForTag("O3SIS").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Opens the activity the app started last, as the system would. */
    private Activity open(Class<? extends Activity> expected) throws Exception {
        Intent i = null;
        // Polls about 100 times, 50 ms apart, idling each time; if nothing was started the test
        // fails at the class check below.
        for (int n = 0; n < 100 && (i = shadowOf(app).getNextStartedActivity()) == null; n++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    private void button(int which) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    /** Answers the AlertHelper question a background sync asks; gives the question. */
    private String answer(boolean yes) throws Exception {
        open(AlertHelper.class);
        Thread.sleep(100);
        // The question is read from the dialog's message view before the button closes it.
        String question = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString();
        button(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        return question;
    }

    /** Runs the main looper and each service the app started, as the system would. */
    private void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each service is created and given a start command with start id 1; draining the looper
        // after each lets services it starts join the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getShortClassName());
            services.put(i.getComponent().getShortClassName(),
                    Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1).get());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void until(BooleanSupplier done) throws Exception {
        // Up to 600 rounds of 100 ms, about a minute; the final assert turns a timeout into a test
        // failure.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the app's pending delayed sync now, as if its java.util.Timer delay had passed. */
    private static void elapse() throws Exception {
        // queue and getMin are private members of the JDK's Timer queue, reached by reflection;
        // getMin gives the task due first.
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object q = queue.get(BackgroundSyncThread.timer);
        Method min = q.getClass().getDeclaredMethod("getMin");
        min.setAccessible(true);
        TimerTask task = (TimerTask) min.invoke(q);
        // Cancelling the timer before the run keeps it from firing the same task again later, so
        // the task runs once, here on the test thread.
        BackgroundSyncThread.cancelTimer();
        task.run();
    }
}
