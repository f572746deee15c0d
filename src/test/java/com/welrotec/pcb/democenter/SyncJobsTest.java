/*
 * Robolectric tests that drive the app's back-up and restore through its screens and then check
 * what reached the device's contacts and calendar providers, plus direct round trips through the
 * vCard and vCalendar converters. Each test seeds rows through the ContentResolver with contact,
 * data and event, opens ScreenMain, clicks a button and hands the started screen to run. run pumps
 * the main looper and answers dialogs until that screen starts the next one. setUp must run before
 * every test: it clears the stub server's SyncML state, calls Device.install, writes the two
 * preference values ScreenMain is started with and stores credentials in the selected profile.
 * Results are read from screen text, from single provider rows via row, and from the per-type
 * counters the profile keeps, via counts.
 */
package com.welrotec.pcb.democenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;

import com.cylevan.core.syncml.datatypes.SyncItem;
import com.welrotec.pcb.democenter.handler.db.ContactDetails;
import com.welrotec.pcb.democenter.util.VCalFormat;
import com.welrotec.pcb.democenter.util.VCardFormat20;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.Device;

/** The back-up and restore jobs from the main screen against the stub SyncML server, then the sync's rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * The stub's SyncML store is cleared first, so the first sync of every test meets a server
     * with nothing left by an earlier test; serverWithoutAnchorForcesSlowSync makes the same call
     * mid-test for that effect.
     */
    @Before
    public void setUp() throws Exception {
        stub("syncml.osp?clear");
        Device.install();
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).commit();
        login("demo", "demo");
    }

    @Test
    public void backUpSendsAllThenOnlyTheChange() throws Exception {
        contact("Anna", "+4930123", null);
        event("Dentist", "Main St 1");
        Activity end = run(syncNow());
        android.view.ViewGroup stats = end.findViewById(R.id.statsLayout);
        // The stats layout's first two children carry the contact and appointment lines; all three
        // texts are joined with | so one assertion shows every mismatch at once.
        assertEquals(app.getString(R.string.sync_result_success) + "|" + app.getString(R.string.sync_result_contacts_updated) + "|"
                + app.getString(R.string.sync_result_appointments_updated), text(end, R.id.txtSyncInfo) + "|"
                + ((TextView) stats.getChildAt(0)).getText() + "|" + ((TextView) stats.getChildAt(1)).getText());
        // counts(1) and counts(2) each return "added updated", so "1 0 1 0" means one contact
        // added and one event added, nothing updated.
        assertEquals("1 0 1 0", counts(1) + " " + counts(2));
        // The selection matches every phone row, which here is only Anna's mobile number, so
        // exactly one contact changes.
        cr.update(Data.CONTENT_URI, values(Phone.NUMBER, "+4930999"), Data.MIMETYPE + "=?", new String[] {Phone.CONTENT_ITEM_TYPE});
        run(syncNow());
        // The second back-up sends only that change: the contact counts as one update and the
        // untouched event is not sent, giving "0 1 0 0".
        assertEquals("0 1 0 0", counts(1) + " " + counts(2));
    }

    @Test
    public void restoreBringsBackContactsAndEvents() throws Exception {
        contact("Jürgen", "+4930123", null);
        long start = event("Dentist", "Main St 1");
        run(syncNow());
        // With both providers emptied, whatever is found after the restore came from the stub
        // server.
        cr.delete(Contacts.CONTENT_URI, null, null);
        cr.delete(Events.CONTENT_URI, null, null);
        Activity end = run(restore(restoreScreen()));
        assertEquals(app.getString(R.string.restore_result_success), text(end, R.id.txtSyncInfo));
        // row asserts exactly one matching row, so these checks also fail if the restore inserted
        // the contact or event twice.
        assertEquals("Jürgen|+4930123", row(Data.CONTENT_URI, StructuredName.GIVEN_NAME, Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'")
                + "|" + row(Data.CONTENT_URI, Phone.NUMBER, Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"));
        assertEquals("Dentist|Main St 1|" + start, row(Events.CONTENT_URI, Events.TITLE, null) + "|"
                + row(Events.CONTENT_URI, Events.EVENT_LOCATION, null) + "|" + row(Events.CONTENT_URI, Events.DTSTART, null));
        try (Cursor c = cr.query(Reminders.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount()); // the event had no alarm
        }
    }

    @Test
    public void restoreWithAGoogleDefaultCalendarBringsBackADeletedEvent() throws Exception {
        // a restore that replaces the phone's events
        AccountJobsTest.settingsXml("<Feature><ID>WelcomeScreen", "<Feature><ID>NonDestructiveRestore</ID><Enable>NO</Enable></Feature><Feature><ID>WelcomeScreen");
        // A second calendar with a Google account type; the update below takes this one to have id
        // 2 and moves the Call event into it.
        cr.insert(Calendars.CONTENT_URI, values(Calendars.ACCOUNT_NAME, "anna@example.com", Calendars.ACCOUNT_TYPE, "com.google"));
        event("Gym", "Park");
        event("Dentist", "Main St 1");
        event("Call", "Office");
        cr.update(Events.CONTENT_URI, values(Events.CALENDAR_ID, "2"), Events.TITLE + "='Call'", null);
        run(syncNow());
        // Only Dentist is removed, so the restore must add it back while Call stays a single row
        // in calendar 2.
        cr.delete(Events.CONTENT_URI, Events.TITLE + "='Dentist'", null);
        run(restore(restoreScreen()));
        assertEquals("Main St 1|Office", row(Events.CONTENT_URI, Events.EVENT_LOCATION, Events.TITLE + "='Dentist'") + "|"
                + row(Events.CONTENT_URI, Events.EVENT_LOCATION, Events.TITLE + "='Call'"));
    }

    @Test
    public void summaryShowsLastSyncTimeAndCounts() throws Exception {
        contact("Anna", "+4930123", null);
        Activity end = run(syncNow());
        end.findViewById(R.id.btn_details).performClick();
        // btn_details starts ScreenSummary; it is built from the intent the end screen recorded so
        // it gets the same extras.
        Activity summary = Robolectric.buildActivity(ScreenSummary.class, shadowOf(end).getNextStartedActivity()).setup().get();
        // The last-sync text must start with today's date in the pattern built here, followed by "
        // - "; the time after it is not compared.
        assertTrue(text(summary, R.id.txtLastSync).startsWith(DateFormat.format("dd/MM/yyy - ", new Date()).toString()));
        assertEquals("1", text(summary, R.id.txtContactAdded));
    }

    @Test
    public void wrongPasswordAsksForLogin() throws Exception {
        login("demo", "wrong");
        assertEquals(ScreenRegistrationLogin.class, run(syncNow()).getClass());
    }

    @Test
    public void syncWithNoDatabaseSelectedSaysSo() throws Exception {
        // Registers an account nodb with password pw on the stub server, which the login below
        // then uses.
        stub("stub/set?account.nodb=pw");
        login("nodb", "pw");
        ScreenSettings settings = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        // Waits until no dialog shows, so the boxes are unticked only after the screen's loading
        // dialog, if any, has closed.
        AppProcess.await(SyncJobsTest::noDialog);
        for (int box : new int[] {R.id.checkContacts, R.id.checkAppointments, R.id.checkPhoto, R.id.checkVideo, R.id.checkBookmarks,
                R.id.checkAudio}) {
            ((CheckBox) settings.findViewById(box)).setChecked(false);
        }
        // Pressing back ends the settings screen; the test waits for it to finish so the unticked
        // state is in place before syncing.
        settings.onBackPressed();
        AppProcess.await(settings::isFinishing);
        assertEquals(app.getString(R.string.sync_result_no_db_selected), text(run(syncNow()), R.id.txtSyncInfo));
    }

    @Test
    public void serverRefusingTheSessionAsksForLogin() throws Exception {
        // The restore screen is opened while the session is still valid; only then is the stored
        // session id replaced, so the refusal hits the restore itself.
        Activity select = restoreScreen();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putString("https_sid", "expired").commit();
        assertEquals(ScreenRegistrationLogin.class, run(restore(select)).getClass());
    }

    @Test
    public void serverWithoutAnchorForcesSlowSync() throws Exception {
        contact("Anna", "+4930123", null);
        run(syncNow());
        // Clearing the stub again drops what the first sync stored there, its anchor included,
        // while the app keeps its own state.
        stub("syncml.osp?clear");
        run(syncNow());
        // Without the server's anchor the second sync sends the contact again as a new item: one
        // added, none updated, and no events exist.
        assertEquals("1 0 0 0", counts(1) + " " + counts(2));
    }

    @Test
    public void largeContactGoesInChunksAndComesBackWhole() throws Exception {
        // A new char array holds 100000 NUL characters; replacing them gives a 100000-character
        // note of x's.
        String note = new String(new char[100000]).replace('\0', 'x');
        contact("Anna", "+4930123", note);
        run(syncNow());
        cr.delete(Contacts.CONTENT_URI, null, null);
        run(restore(restoreScreen()));
        assertEquals(note, row(Data.CONTENT_URI, Note.NOTE, Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "'"));
    }

    @Test
    public void serverFullEndsWithNoStorageMessage() throws Exception {
        contact("Anna", "+4930123", null);
        // A stub limit of zero items makes the server refuse to store anything.
        stub("stub/set?syncmlMaxItems=0");
        try {
            assertEquals(app.getString(R.string.sync_result_no_storage), text(run(syncNow()), R.id.txtSyncInfo));
        } finally {
            // An empty value resets the limit, in finally, so later tests get a normal server even
            // if the assertion fails.
            stub("stub/set?syncmlMaxItems=");
        }
    }

    @Test
    public void vCardAndVCalGoBothWays() throws Exception {
        contact("Jürgen", "+4930123", "Line one");
        event("Gym", "Park");
        // Gym is inserted first and Dentist second, so with ids counting from 1 Dentist is event
        // 2, the id used by the update, the reminder and the serializer below.
        long start = event("Dentist", "Main St 1");
        cr.update(Events.CONTENT_URI, values(Events.HAS_ALARM, "1"), Events._ID + "=2", null);
        // A 15-minute reminder with method 1, Reminders.METHOD_ALERT, added alongside HAS_ALARM on
        // the event.
        cr.insert(Reminders.CONTENT_URI, values(Reminders.EVENT_ID, "2", Reminders.MINUTES, "15", Reminders.METHOD, "1"));
        String card = vCard("1");
        ContactDetails d = VCardFormat20.deserialize(card).get(0);
        // The vCard name keeps family;given order with two empty parts: "Berg;Jürgen;;".
        assertEquals("Berg;Jürgen;;|+4930123|Line one", d.name + "|" + d.numbers.get(0).value + "|" + d.notes.get(0).value);
        // Event 2 is serialized to vCalendar text and parsed back into one ContentValues, which
        // also carries the reminder minutes under Reminders.MINUTES.
        ContentValues ev = VCalFormat.deserialize(VCalFormat.serializeToString(app, "2"));
        assertEquals("Dentist|Main St 1|" + start + "|15", ev.getAsString(Events.TITLE) + "|" + ev.getAsString(Events.EVENT_LOCATION)
                + "|" + ev.getAsLong(Events.DTSTART) + "|" + ev.getAsString(Reminders.MINUTES));
    }

    @Test
    public void recurrenceRulesGoBothWays() throws Exception {
        String[] rules = {"FREQ=WEEKLY;BYDAY=MO;COUNT=5", "FREQ=MONTHLY;BYDAY=MO;BYSETPOS=-1", "FREQ=YEARLY;BYYEARDAY=1,100", "FREQ=HOURLY;BYDAY=MO",
                "FREQ=DAILY", "FREQ=MONTHLY;BYDAY=2MO", "FREQ=MONTHLY;BYDAY=MO;BYSETPOS=2"};
        String back = "";
        // Each round inserts a fresh event, whose id is i + 1, sets its RRULE and round-trips only
        // that event.
        for (int i = 0; i < rules.length; i++) {
            event("Gym", "Park");
            cr.update(Events.CONTENT_URI, values(Events.RRULE, rules[i]), Events._ID + "=" + (i + 1), null);
            back += VCalFormat.deserialize(VCalFormat.serializeToString(app, String.valueOf(i + 1))).getAsString(Events.RRULE) + "|";
        }
        // After the round trip COUNT, BYSETPOS and BYYEARDAY come before BYDAY, INTERVAL=1 is
        // appended, the HOURLY rule comes back null, and both BYDAY=2MO and BYDAY=MO;BYSETPOS=2
        // come back as BYSETPOS=+2;BYDAY=MO.
        assertEquals("FREQ=WEEKLY;COUNT=5;BYDAY=MO;INTERVAL=1|FREQ=MONTHLY;BYSETPOS=-1;BYDAY=MO;INTERVAL=1"
                + "|FREQ=YEARLY;BYYEARDAY=1,100;INTERVAL=1|null|FREQ=DAILY;INTERVAL=1"
                + "|FREQ=MONTHLY;BYSETPOS=+2;BYDAY=MO;INTERVAL=1|FREQ=MONTHLY;BYSETPOS=+2;BYDAY=MO;INTERVAL=1|", back);
        // a vCalendar rule from another device, whose weekdays end it
        String other = VCalFormat.serializeToString(app, "1").replaceAll("RRULE:[^\r]*", "RRULE:W1 MO");
        assertEquals("FREQ=WEEKLY;BYDAY=MO;INTERVAL=1", VCalFormat.deserialize(other).getAsString(Events.RRULE));
    }

    @Test
    public void localGroupWithoutAccountTypeDoesNotStopTheSync() throws Exception {
        // A group inserted with only a title, no account name or type.
        cr.insert(Groups.CONTENT_URI, values(Groups.TITLE, "Family"));
        contact("Anna", "+4930123", null);
        assertEquals(app.getString(R.string.sync_result_success), text(run(syncNow()), R.id.txtSyncInfo));
    }

    @Test
    public void contactOfTwoAccountsGivesEachOnlyItsOwnFields() throws Exception {
        contact("Anna", "+4930123", null);
        // A second raw contact, account Work, joined to contact 1 and given a work number, so
        // contact 1 now has two raw contacts.
        long work = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, values(RawContacts.ACCOUNT_NAME, "Work", RawContacts.CONTACT_ID, "1"))
                .getLastPathSegment());
        data(work, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+4930999", Phone.TYPE, String.valueOf(Phone.TYPE_WORK));
        String card = vCard("1");
        String numbers = "";
        for (ContactDetails d : VCardFormat20.deserialize(card)) {
            numbers += d.numbers.size();
        }
        // One digit per parsed card: "11" means two cards, each holding just its own raw contact's
        // number; the card text is the failure message.
        assertEquals(card, "11", numbers);
    }

    /** The contact as the back-up sends it. */
    private String vCard(String contactId) {
        // The boolean is not used; the SyncItem carries only the contact id as client id, and
        // serialize gets an empty Hashtable and null as its last two arguments.
        BlacklistHandler.getInstance(app).hasNonBlacklistedRawContact(contactId);
        SyncItem item = new SyncItem(null);
        item.m_ClientID = contactId;
        return VCardFormat20.serialize(app, item, new Hashtable<String, Integer>(), null).toString();
    }

    /**
     * Credentials go into the selected profile, which is saved back, and the auth scheme is set to
     * credentials.
     */
    private void login(String login, String password) {
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
        profile.setLogin(login);
        profile.setPassword(password);
        AndroidProfileStorageHandler.getInstance(app).setSelectedProfile(profile);
        SyncSettingsHandler.getInstance(app).setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
    }

    /**
     * Opening and closing the stream sends one GET to the stub server without reading the reply;
     * stub/set? paths change its settings and syncml.osp?clear is the call setUp uses to reset its
     * SyncML state.
     */
    private static void stub(String path) throws Exception {
        new URL("http://localhost:" + stubserver.StubServer.PORT + "/" + path).openStream().close();
    }

    /**
     * One raw contact under account name Phone with family name Berg, a mobile number and, only
     * when note is not null, a note row.
     */
    private void contact(String given, String phone, String note) {
        long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, values(RawContacts.ACCOUNT_NAME, "Phone")).getLastPathSegment());
        data(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, "Berg");
        data(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        if (note != null) {
            data(raw, Note.CONTENT_ITEM_TYPE, Note.NOTE, note);
        }
    }

    /**
     * kv holds column/value pairs as for values; the raw contact id and MIME type are added so the
     * row belongs to that raw contact.
     */
    private void data(long raw, String mime, String... kv) {
        ContentValues v = values(kv);
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mime);
        cr.insert(Data.CONTENT_URI, v);
    }

    private long event(String title, String location) {
        // Start is the current hour rounded down plus 48 hours: at 10:37 it is 10:00 two days
        // later; the event lasts one hour in calendar 1, time zone UTC.
        long start = (System.currentTimeMillis() / 3600000 + 48) * 3600000;
        ContentValues v = values(Events.TITLE, title, Events.EVENT_LOCATION, location, Events.EVENT_TIMEZONE, "UTC");
        v.put(Events.CALENDAR_ID, 1);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600000);
        cr.insert(Events.CONTENT_URI, v);
        return start;
    }

    private static ContentValues values(String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            // kv alternates key and value, each put as a string; an odd-length array throws on its
            // last key.
            v.put(kv[i], kv[i + 1]);
        }
        return v;
    }

    private String row(Uri uri, String column, String where) {
        try (Cursor c = cr.query(uri, new String[] {column}, where, null, null)) {
            // Exactly one row must match; zero or several fail the test before the value is read.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Added and updated on the server in the last sync, as the app kept them for the summary. */
    private String counts(int type) {
        // Gives the added and updated-on-server counts of the first data store item of that type
        // as "added updated", e.g. "1 0"; null when the profile has no item of that type.
        for (Object o : AndroidProfileStorageHandler.getInstance(app).getSelectedProfile().getDataStoreItemList().values()) {
            DataStoreItem d = (DataStoreItem) o;
            if (d.getDataType() == type) {
                return d.getM_AddServer() + " " + d.getM_UpdServer();
            }
        }
        return null;
    }

    /** The main screen's Sync now; gives the screen it opens. */
    private Activity syncNow() {
        // ScreenMain is built with the launcher intent; Sync now starts a screen that start builds
        // from the recorded intent.
        Activity main = Robolectric.buildActivity(ScreenMain.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        return start(shadowOf(main).getNextStartedActivity());
    }

    /** The main screen's Restore: contacts and calendar ticked, media not, once the account's settings are in. */
    private Activity restoreScreen() throws Exception {
        // Unlike syncNow, ScreenMain is built here without the launch intent.
        Activity main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnRestore).performClick();
        Activity select = start(shadowOf(main).getNextStartedActivity());
        AppProcess.await(SyncJobsTest::noDialog);
        // Only contacts and appointments end up ticked; photo and video are unticked whatever
        // their state was.
        for (int box : new int[] {R.id.checkContacts, R.id.checkAppointments, R.id.checkPhoto, R.id.checkVideo}) {
            ((CheckBox) select.findViewById(box)).setChecked(box == R.id.checkContacts || box == R.id.checkAppointments);
        }
        return select;
    }

    /** Restore on the restore screen; gives the screen it opens. */
    private static Activity restore(Activity select) {
        select.findViewById(R.id.btn_restore).performClick();
        return start(shadowOf(select).getNextStartedActivity());
    }

    private static boolean noDialog() {
        // True when no dialog was ever shown or the latest one is no longer showing.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    private static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component name and is built with that intent so it
            // sees the same extras; a class that cannot be loaded fails the test as an
            // AssertionError.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets ScreenSync work (declining media selection, accepting the rest) and gives the next screen it opens. */
    private Activity run(Activity sync) throws Exception {
        // At most 3600 rounds with a 50 ms sleep each, about three minutes plus idle time, before
        // the test fails.
        for (int i = 0; i < 3600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                // Only the selective-backup question is declined with the negative button; every
                // other alert is accepted.
                boolean media = shadowOf(d).getMessage().toString().equals(app.getString(R.string.conf_selective_backup_question));
                d.getButton(media ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // The first activity the sync screen starts ends the loop and is returned already
            // built.
            Intent next = shadowOf(sync).getNextStartedActivity();
            if (next != null) {
                return start(next);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("ScreenSync opened no screen");
    }
}
