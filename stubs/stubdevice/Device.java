/*
 * Stands in for what a device holds that Robolectric lacks: registers the content-provider stand-ins (contacts,
 * calendar with one writable local calendar, browser bookmarks, media store), mounts external storage and reports
 * no sync adapters. The start and each test call install() before the app runs; the app never does.
 */
package stubdevice;

import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

public class Device {

    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
        cal.put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone");
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
    }
}
