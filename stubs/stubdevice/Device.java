/*
 * Stands in for what a device holds that Robolectric lacks: registers the content-provider stand-ins (contacts,
 * calendar with one writable local calendar, browser bookmarks, media store), puts in a SIM (its subscriber id and
 * country), mounts an empty external storage at one fixed place (target/sdcard, as a device's card stays where it
 * is while the app's objects live on) and reports no sync adapters. The start and each test call install() before
 * the app runs; the app never does. scan() stands in for the media scanner's work: the files the app asked it to
 * scan get their media store rows.
 */
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.MediaServer;

public class Device {

    /** The providers of the last install, shut down at the next. */
    private static final List<ContentProvider> INSTALLED = new ArrayList<>();

    public static void install() {
        for (ContentProvider p : INSTALLED) {
            p.shutdown();
        }
        INSTALLED.clear();
        INSTALLED.add(Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY));
        INSTALLED.add(Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY));
        INSTALLED.add(Robolectric.setupContentProvider(BookmarksProvider.class, "browser"));
        INSTALLED.add(Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY));
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(sim).setSubscriberId("262011234567890");
        Shadows.shadowOf(sim).setSimCountryIso("de");
        File card = new File("target/sdcard").getAbsoluteFile();
        delete(card);
        card.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
        cal.put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone");
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        f.delete();
    }

    /** Each image, video or audio file at or under a path given to MediaScannerConnection gets its row once. */
    public static void scan() {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            scan(RuntimeEnvironment.getApplication().getContentResolver(), new File(path));
        }
    }

    private static void scan(ContentResolver cr, File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                scan(cr, file);
            }
            return;
        }
        String type = MediaServer.type(f.getName());
        Uri uri = type == null ? null : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
        if (uri == null || !f.isFile()) {
            return;
        }
        try (Cursor c = cr.query(uri, null, MediaStore.MediaColumns.DATA + " = ?", new String[] {f.getAbsolutePath()}, null)) {
            if (c.getCount() > 0) {
                return;
            }
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, type);
        cr.insert(uri, v);
    }
}
