/*
 * Drives the app's account screens under Robolectric against the local stub server. Each test
 * starts from a launched main screen with two preference flags preset. It makes a fresh account
 * whose settings are stored through the settings update API, then logs in through the login screen
 * or writes the login into the selected profile directly. Helpers open screens through the side
 * drawer, load a modified settings.xml into the customization handler, and insert calendar and
 * contact group rows. Results are read from shared preferences, the selected profile's data store
 * items and, for settings, the server's stored copy.
 */
package com.welrotec.pcb.democenter;

import static com.welrotec.pcb.democenter.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract.Groups;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.welrotec.pcb.democenter.customization.AndroidRemoteCustoHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SMSBroadcastReceiver;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.db.AndroidAppointmentDB;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubdevice.Device;

/** The account jobs (log in, register, settings download and upload, selectors, seamless login) against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    Activity main;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // Both preferences are committed before the launch below, so main opens with them already
        // in place.
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        main = FirstRunTest.open(FirstRunTest.launch());
    }

    static String post(String body) throws Exception {
        // setDoOutput(true) turns the request into a POST to the SSO manager, with the body
        // written as given.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:18090/ssomanager.osp").openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes());
        }
        // getInputStream throws on an HTTP error status, so a refused request fails the calling
        // test here.
        return new String(con.getInputStream().readAllBytes());
    }

    /** A new account on the stub server, with settings stored as another client would upload them. */
    static String account(String settings) throws Exception {
        // nanoTime gives each call its own login, so every test starts from a new account.
        String login = "u" + System.nanoTime();
        // Creates the account with password "pw" on the stub; opening and closing the stream is
        // enough to send the GET.
        new URL("http://localhost:18090/stub/set?account." + login + "=pw").openStream().close();
        // The settings string adds form fields after the API id; e.g. "Images=2&COSSyncType=2&"
        // stores those two values for the account.
        post("Login=" + login + "&Password=pw&APIID=AUTH-SETTINGS-UPDATE&" + settings);
        return login;
    }

    /** The app as after a log in with credentials to a new account. */
    String loggedIn(String settings) throws Exception {
        // Puts the credentials straight into the selected profile and records credential auth.
        // Tests using this helper never pass through the login screen.
        String login = account(settings);
        SyncProfile p = profile();
        p.setLogin(login);
        p.setPassword("pw");
        AndroidProfileStorageHandler.getInstance(app).saveProfile(p);
        SyncSettingsHandler.getInstance(app).setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
        return login;
    }

    /** Loads raw/settings.xml with one change through the app's customization handler. */
    public static void settingsXml(String from, String to) throws Exception {
        String xml = new String(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.settings).readAllBytes(), "UTF-8");
        // Fails fast if the resource no longer contains the text to replace, instead of loading
        // the settings unchanged.
        assertTrue(xml.contains(from));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // setNamespaceAware only affects parsers created afterwards, so it must come before
        // newSAXParser.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        RemoteCustoHandler handler = new RemoteCustoHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml.replace(from, to))));
        // Replaces the customization config with the parsed result, so later screens and jobs read
        // the changed setting.
        AndroidRemoteCustoHandler.setConfig(handler.getResponse());
    }

    SyncProfile profile() {
        return AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
    }

    DataStoreItem item(int type) {
        // Looks the item up by the type number passed to get, e.g. 1, 2, 32 or 64 in these tests.
        return (DataStoreItem) profile().getDataStoreItemList().get(type);
    }

    Activity drawer(int entry, Class<?> screen) throws Exception {
        // Clicks the drawer entry at this position (2 opens the login screen and 3 the settings
        // screen here) and returns the screen that the click started.
        ListView drawer = (ListView) main.getWindow().getDecorView().findViewById(R.id.menu_list_left);
        drawer.performItemClick(null, entry, entry);
        return FirstRunTest.next(main, screen);
    }

    /**
     * Only fills in the fields and clicks; callers await the outcome.
     */
    public static void logIn(Activity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.txtLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void logInAppliesServerSettingsAndCloses() throws Exception {
        // The server side holds Images=2 and COSSyncType=2. After login this shows as sync type 2,
        // item 32 off and item 1 on.
        String login = account("Images=2&COSSyncType=2&");
        // the last log in was with credentials (a first one shows the MSISDN login, see the seamless test)
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("auth", SyncSettingsHandler.AUTH_CREDENTIALS).commit();
        Activity screen = drawer(2, ScreenRegistrationLogin.class);
        // A wrong password first: the auth-failed toast appears and the screen stays open, so the
        // retry below uses the same screen.
        logIn(screen, login, "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.sync_result_auth_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The retry succeeds and finishes the screen. The login name is stored, the server
        // settings reach the profile, and an SSO session id is kept.
        logIn(screen, login, "pw");
        await(screen::isFinishing);
        assertEquals(login, app.getSharedPreferences("O3SISLauncherPrefs", 0).getString("logged_in_user", null));
        assertEquals(2, profile().getSyncType());
        assertFalse(item(32).isActive());
        assertTrue(item(1).isActive());
        assertFalse(profile().getSSOSessionID(app).isEmpty());
    }

    @Test
    public void registerGenericAndPasswordRequestOpenTheirScreens() throws Exception {
        Activity screen = drawer(2, ScreenRegistrationLogin.class);
        // Register and generic each open the web screen on their own page of the stub server.
        screen.findViewById(R.id.btnRegister).performClick();
        WebView web = (WebView) FirstRunTest.next(screen, ScreenMobileWeb.class).findViewById(R.id.WebView01);
        assertEquals("http://localhost:18090/register.html", shadowOf(web).getLastLoadedUrl());
        screen.findViewById(R.id.btnGeneric).performClick();
        web = (WebView) FirstRunTest.next(screen, ScreenMobileWeb.class).findViewById(R.id.WebView01);
        assertEquals("http://localhost:18090/generic.html", shadowOf(web).getLastLoadedUrl());

        // Credential auth is recorded, as in the first login test, before the login screen is
        // opened again for the password request.
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("auth", SyncSettingsHandler.AUTH_CREDENTIALS).commit();
        screen = drawer(2, ScreenRegistrationLogin.class);
        screen.findViewById(R.id.pwReq).performClick();
        Activity request = FirstRunTest.next(screen, ScreenRequestPassword.class);
        // OK finishes the request screen, and the login screen is started again.
        request.findViewById(R.id.btnOK).performClick();
        assertTrue(request.isFinishing());
        FirstRunTest.next(request, ScreenRegistrationLogin.class);
    }

    @Test
    public void seamlessLoginTakesTheSidFromTheServersSms() throws Exception {
        Activity screen = drawer(2, ScreenRegistrationLogin.class);
        // With no number entered, the click only shows the empty-MSISDN toast.
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.alert_empty_msisdn), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.txtCountryCode)).setText("49");
        ((EditText) screen.findViewById(R.id.txtMSISDN)).setText("01701234567");
        // With country code and number filled in, the login screen finishes and the waiting screen
        // follows.
        screen.findViewById(R.id.btnLogin).performClick();
        await(screen::isFinishing);
        Activity waiting = FirstRunTest.next(screen, ScreenSeamlessAuthWaiting.class);

        // Fetches the SMS text the stub sent for this number: "49" plus "01701234567" without its
        // leading zero gives 491701234567.
        byte[] text = new URL("http://localhost:18090/ssomanager.osp?sms=491701234567").openStream().readAllBytes();
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER with a user data header, 8-bit data, to port 2013 (0x07DD)
        pdu.write(new byte[] {0, 0x44, 4, (byte) 0x81, 0x21, 0x43, 0, 4, 0x62, 0x21, 0x61, 0x21, 0, 0, 0,
                (byte) (text.length + 7), 6, 5, 4, 7, (byte) 0xDD, 0, 0});
        // The server's text goes after the header as the message body.
        pdu.write(text);
        Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:2013"));
        // as the platform delivers it (Robolectric's manifest filters leave out the <data> ports)
        new SMSBroadcastReceiver().onReceive(app, sms.putExtra("pdus", new Object[] {pdu.toByteArray()}));
        // Waits until the progress dialog is gone. The success dialog must follow, and a settings
        // retrieval must then return code 0.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.account_sid_decrypt_success_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, SyncSettingsHandler.getInstance(app).retrieveSettings(1).returnCode);

        // Runs the main-looper tasks that fall due within the next 20 seconds before switching to
        // credentials. The next started activity must then carry AUTH_CREDENTIALS as its login
        // type.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waiting.findViewById(R.id.btnSwitchToCredentials).performClick();
        Intent login = shadowOf(waiting).getNextStartedActivity();
        assertEquals(SyncSettingsHandler.AUTH_CREDENTIALS, login.getIntExtra(ScreenRegistrationLogin.AUTH_LOGIN_TYPE, 0));
    }

    @Test
    public void withSeamlessLoginOffALogInAfterASeamlessOneTakesCredentials() throws Exception {
        // The last auth was seamless, but seamless login is disabled in the loaded settings. The
        // login screen must therefore take credentials, and the login name is stored.
        String login = account("");
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("auth", SyncSettingsHandler.AUTH_SEAMLESS).commit();
        settingsXml("<ID>SeamlessAuthentication</ID><Enable>YES", "<ID>SeamlessAuthentication</ID><Enable>NO");
        Activity screen = drawer(2, ScreenRegistrationLogin.class);
        logIn(screen, login, "pw");
        await(screen::isFinishing);
        assertEquals(login, app.getSharedPreferences("O3SISLauncherPrefs", 0).getString("logged_in_user", null));
    }

    @Test
    public void settingsScreenSavesLocallyAndOnTheServer() throws Exception {
        // Changes wifi-only media backup, photos, appointments and roaming, and back saves them.
        // Locally item 32 turns off, item 64 stays on, wifi-only is set and roaming is false. The
        // server then holds Images 0, Calendar 0 and Videos 1.
        String login = loggedIn("");
        Activity settings = drawer(3, ScreenSettings.class);
        CheckBox wifi = (CheckBox) settings.findViewById(R.id.checkMediaAutoBackupInWifi);
        // The box becomes visible only once the screen has loaded its state, so the test waits
        // before clicking.
        await(() -> wifi.getVisibility() == View.VISIBLE);
        wifi.performClick();
        settings.findViewById(R.id.checkPhoto).performClick();
        settings.findViewById(R.id.checkAppointments).performClick();
        settings.findViewById(R.id.RadioButtonNoRoamingSync).performClick();
        settings.onBackPressed();
        await(settings::isFinishing);
        assertEquals(app.getString(R.string.alert_settings_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(item(32).isActive());
        assertTrue(item(64).isActive());
        assertTrue(profile().isBackgroundSyncMediaWifiOnly());
        assertEquals("false", profile().getConfigValue("SyncOnRoaming.DefaultEnable"));
        String held = post("Login=" + login + "&Password=pw&APIID=AUTH-SETTINGS-RETRIEVE&");
        // held doubles as the failure message, so a failing run prints the server's reply; its
        // lines end in CRLF.
        assertTrue(held, held.contains("Images: 0\r\n") && held.contains("Calendar: 0\r\n") && held.contains("Videos: 1\r\n"));
    }

    @Test
    public void settingsSaveWithoutRoamingChoice() throws Exception {
        loggedIn("");
        // With the roaming setting disabled, saving must still work: unchecking videos turns item
        // 64 off.
        settingsXml("<ID>SyncOnRoaming</ID><Enable>YES", "<ID>SyncOnRoaming</ID><Enable>NO");
        Activity settings = drawer(3, ScreenSettings.class);
        CheckBox videos = (CheckBox) settings.findViewById(R.id.checkVideo);
        // Waits for the loaded state to check the box before clicking.
        await(videos::isChecked);
        videos.performClick();
        settings.onBackPressed();
        await(settings::isFinishing);
        assertFalse(item(64).isActive());
    }

    @Test
    public void settingsDownloadBeforeSyncFollowsTheServerInEachVersion() throws Exception {
        // Each settings version gets a new account with the same server values. Items 32 and 64
        // are switched on locally, so only the download before sync can turn them off.
        for (String version : new String[] {"version0", "version1", "version2"}) {
            settingsXml("version2", version);
            AppProcess.forget(SyncSettingsHandler.class);
            loggedIn("Contacts=1&Calendar=2&Images=2&Videos=0&COSSyncType=2&");
            item(32).setActive(true);
            item(64).setActive(true);
            // In version0 the sync type is expected to end as 0; in the other versions it follows
            // the server's COSSyncType=2.
            int syncType = version.equals("version0") ? 0 : 2;
            main.findViewById(R.id.btnSyncNow).performClick();
            FirstRunTest.next(main, ScreenSync.class);
            await(() -> !item(32).isActive() && !item(64).isActive() && profile().getSyncType() == syncType);
            assertTrue(item(1).isActive());
            assertFalse(item(2).isActive());
            assertEquals(2, item(32).getServerState());
        }
    }

    /**
     * Takes alternating column names and values and stores every value as a string; it returns the
     * new row's id. An odd count throws ArrayIndexOutOfBoundsException when the last value is
     * read.
     */
    long insert(Uri uri, Object... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], String.valueOf(values[i + 1]));
        }
        return ContentUris.parseId(app.getContentResolver().insert(uri, row));
    }

    @Test
    public void calendarChoiceIsKeptAndUsedByTheBackup() throws Exception {
        // One owned calendar besides the phone's own, so the selector shows two groups.
        long work = insert(Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME, "work@example.com",
                Calendars.CALENDAR_DISPLAY_NAME, "Work", Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        loggedIn("");
        Activity settings = drawer(3, ScreenSettings.class);
        settings.findViewById(R.id.buttonCalendarSelect).performClick();
        Activity selector = FirstRunTest.next(settings, ScreenCalendarSelector.class);
        ExpandableListView list = (ExpandableListView) selector.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // The group order is not fixed, so the phone group's index is looked up.
        int phone = "Phone".equals(adapter.getGroup(0)) ? 0 : 1;
        CheckBox box = (CheckBox) adapter.getChildView(phone, 0, true, null, list).findViewById(R.id.checkbox);
        assertEquals("Phone", box.getText().toString());
        assertTrue(box.isChecked());
        // Unchecking the phone calendar leaves only the inserted one, which the backup's calendar
        // id list must then hold alone.
        box.performClick();
        selector.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // the calendars the backup reads its events from
        assertEquals(List.of(String.valueOf(work)), AndroidAppointmentDB.Util.getSyncCalendarIds(app, app.getContentResolver()));
    }

    @Test
    public void contactGroupChoiceIsKept() throws Exception {
        // A visible group with no members, hence the "(0)" in its label.
        long family = insert(Groups.CONTENT_URI, Groups.TITLE, "Family", Groups.ACCOUNT_NAME, "me@example.com",
                Groups.ACCOUNT_TYPE, "com.example", Groups.GROUP_VISIBLE, 1);
        // nothing in the app opens this screen: started here as its manifest entry allows
        Activity screen = FirstRunTest.open(new Intent(app, ScreenContactGroupSelection.class));
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("me@example.com", adapter.getGroup(0));
        CheckBox box = (CheckBox) ((ViewGroup) adapter.getChildView(0, 0, true, null, list)).getChildAt(0);
        assertEquals("Family (0)", box.getText().toString());
        assertTrue(box.isChecked());
        box.performClick();
        screen.finish();
        // Finishing after a change brings up a confirmation dialog. The positive button and an
        // idle looper save the choice, after which load no longer lists the unchecked group.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(List.of(ScreenContactGroupSelection.load(app)).contains(String.valueOf(family)));
    }
}
