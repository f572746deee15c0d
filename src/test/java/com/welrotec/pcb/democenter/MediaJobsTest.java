/*
 * Runs backup, restore, browsing and selection of media end to end against the stub server. Test
 * files are written to external storage with random bytes and registered in the MediaStore. Files
 * the server should hold are uploaded directly over HTTP. After the app works, results are
 * compared byte for byte, either from the device folders or as fetched back from the server. Calls
 * into the app use await so the main looper and background threads can finish their work.
 */
package com.welrotec.pcb.democenter;

import static com.welrotec.pcb.democenter.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.cylevan.core.media.MediaItem;
import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.util.Utility;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubdevice.Device;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh device.
        Device.install();
    }

    /**
     * Random content makes each file distinguishable, so a byte comparison shows which copy ended
     * up where. Inserting the DATA path into MediaStore is what lets the app's gallery find the
     * file.
     */
    static File photo(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * The grid's adapter is filled in the background, so this waits until it holds at least one
     * item.
     */
    static ScreenGallery gallery(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        ScreenGallery gallery = (ScreenGallery) FirstRunTest.next(from, ScreenGallery.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() > 0);
        return gallery;
    }

    /**
     * Redirects are not followed, so callers can read the Location header. For a 10-byte body the
     * Content-Range is "0-9/10"; without a body the header value is null. Writing the body sends
     * the request, and reading the response code or stream completes it.
     */
    public static HttpURLConnection http(String method, String path, String cookie, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18090/" + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Content-Range", body == null ? null : "0-" + (body.length - 1) + "/" + body.length);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        return c;
    }

    static String text(HttpURLConnection c) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so onServer can turn the text back into
        // the same bytes.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** A session of the settings server's account demo, as a log in gives it. */
    static String sid() throws Exception {
        String settings = text(http("POST", "ssomanager.osp", null, "APIID=AUTH-SETTINGS-RETRIEVE&Version=2&Login=demo&Password=demo".getBytes()));
        // Reduces the whole response to the word after "SID: ". If there is no match, the response
        // is returned unchanged.
        return settings.replaceAll("(?s).*SID: (\\w+).*", "$1");
    }

    public static String signInToMediaServer() throws Exception {
        String saml = text(http("POST", "ssomanager.osp", null, ("APIID=AUTH-SAML-ASSERTION&SID=" + sid()).getBytes()));
        // The SAMLResponse value from the JSON is posted to the media server. The Set-Cookie
        // header of the reply is the session cookie used by later calls.
        return http("POST", "media/authenticate", null, ("SAMLResponse=" + saml.replaceAll(".*\"SAMLResponse\":\"(\\w+).*", "$1")).getBytes())
                .getHeaderField("Set-Cookie");
    }

    /** The stub server's copy of a file, by name, fetched as the media server hands it out. */
    public static byte[] onServer(String name, String filter) throws Exception {
        String cookie = signInToMediaServer();
        String id = id(text(http("GET", "media/files/filter?" + filter, cookie, null)), name);
        // Returns null when the list has no file of this name.
        return id != null ? text(http("GET", "media/files/" + id, cookie, null)).getBytes(StandardCharsets.ISO_8859_1) : null;
    }

    /** The id of the file of this name in the media server's list, or null. */
    static String id(String list, String name) {
        // The id must come directly before the name in the list's JSON. The name is placed into
        // the pattern as it is, and the first match wins.
        Matcher m = Pattern.compile("\"id\":\"(\\w+)\",\"name\":\"" + name).matcher(list);
        return m.find() ? m.group(1) : null;
    }

    /** Backs a file up to the stub server as an earlier backup from another device would have. */
    static byte[] onServerBefore(String name, int size) throws Exception {
        String cookie = signInToMediaServer();
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        // Creates an upload slot first. The Location header in the reply is the path that the PUT
        // of the bytes goes to.
        String json = "{\"filename\":\"" + name + "\",\"filesize\":" + size + ",\"copymode\":3}";
        String location = http("POST", "media/files/chunk", cookie, json.getBytes()).getHeaderField("Location");
        // The upload counts as done only on 201.
        assertEquals(201, http("PUT", "media" + location, cookie, bytes).getResponseCode());
        return bytes;
    }

    /** The main screen of an app whose user has signed in as the settings server's account demo. */
    static Activity signedIn() throws Exception {
        Activity main = FirstRunTest.toMainScreen();
        // Called before reading the profile; its result is not used.
        SyncSettingsHandler.getInstance(main);
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(main).getSelectedProfile();
        // Puts a live session of the demo account into the selected profile, so the app takes the
        // user as signed in.
        profile.setSSOSessionID(main, sid());
        return main;
    }

    static Activity syncAfterBilling(Activity from, int button) throws Exception {
        // The previous dialog is kept so that the wait below only ends when a new dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        from.findViewById(button).performClick();
        Activity sync = FirstRunTest.next(from, ScreenSync.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog billing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The new dialog must be the billing prompt whose message contains 0.99. Accepting it lets
        // the sync go on.
        assertTrue(shadowOf(billing).getMessage().toString().contains("0.99"));
        billing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] end = new Intent[1];
        // The one-element array lets the lambda store the intent it found. The sync screen starts
        // the result screen when the job ends, and that screen is returned.
        await(() -> (end[0] = shadowOf(sync).getNextStartedActivity()) != null);
        return FirstRunTest.open(end[0]);
    }

    @Test
    public void backUpChosenPhotos() throws Exception {
        // One photo is 700 KB and one is 2000 bytes. A third is unmarked, so only the first two
        // may reach the server.
        File a = photo("backup-a.jpg", 700 * 1024);
        File b = photo("backup-b.jpg", 2000);
        Activity main = signedIn();
        MediaBackupStateHandler.getInstance(main).unmarkMediaForSync(photo("backup-unchosen.jpg", 1000).getPath(), true);
        syncAfterBilling(main, R.id.btnSyncNow);
        assertNull(onServer("backup-unchosen.jpg", "picture=true"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), onServer("backup-a.jpg", "picture=true"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), onServer("backup-b.jpg", "picture=true"));
    }

    static Activity restoreScreen(Activity main) throws Exception {
        main.findViewById(R.id.btnRestore).performClick();
        return FirstRunTest.next(main, ScreenRestoreDB.class);
    }

    /** The gallery's cell of the item at path, as the grid shows it. */
    static View cell(ScreenGallery gallery, String path) {
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        int i = 0;
        // The path must be in the grid, because the loop only stops when it finds an item with
        // this path.
        while (!((MediaItem) grid.getAdapter().getItem(i)).getPath().equals(path)) {
            i++;
        }
        // A null convertView makes the adapter inflate a fresh cell, which can be clicked or read
        // for its tag.
        return grid.getAdapter().getView(i, null, grid);
    }

    /** Picks the server's file in the restore gallery of the button, restores it and returns the screen that reports it. */
    static Activity restore(int button, String name, boolean sessionExpires) throws Exception {
        Activity restore = restoreScreen(signedIn());
        ScreenGallery gallery = gallery(restore, button);
        // Server items have paths of "/" plus the file name.
        cell(gallery, "/" + name).performClick();
        gallery.onBackPressed();
        // Delivers the gallery's intent back to the restore screen as an OK result, as its return
        // would.
        shadowOf(restore).receiveResult(gallery.getIntent(), Activity.RESULT_OK, null);
        if (sessionExpires) {
            // Marks every media session issued up to now as expired before the restore starts.
            // Reading the response code makes the request actually go out.
            http("GET", "stub/set?media.expireBefore=" + System.currentTimeMillis(), null, null).getResponseCode();
        }
        return syncAfterBilling(restore, R.id.btn_restore);
    }

    static byte[] restored(String name) throws Exception {
        // Restores are expected in DCIM/Camera.
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name).toPath());
    }

    @Test
    public void restorePhoto() throws Exception {
        byte[] bytes = onServerBefore("restore-a.jpg", 80000);
        LinearLayout stats = (LinearLayout) restore(R.id.rs_btn_pht_select, "restore-a.jpg", false).findViewById(R.id.statsLayout);
        assertArrayEquals(bytes, restored("restore-a.jpg"));
        String shown = "";
        // Joins all stats lines, so a failed check shows everything the screen reported.
        for (int i = 0; i < stats.getChildCount(); i++) {
            shown += ((TextView) stats.getChildAt(i)).getText() + "\n";
        }
        assertTrue(shown, shown.contains("Photos updated"));
    }

    @Test
    public void expiredSessionSignsInAgainForVideosOnly() throws Exception {
        byte[] bytes = onServerBefore("expired-a.mp4", 3000);
        Activity end = restore(R.id.rs_btn_video_select, "expired-a.mp4", true);
        assertArrayEquals(bytes, restored("expired-a.mp4"));
        assertEquals(end.getString(R.string.restore_result_success), ((TextView) end.findViewById(R.id.txtSyncInfo)).getText().toString());
    }

    @Test
    public void brokenRestoreOfAChangedFileStartsAgainAndLaterFilesGoToTheRestoreFolder() throws Exception {
        byte[] changed = onServerBefore("broken-a.jpg", 6000);
        byte[] later = onServerBefore("broken-b.jpg", 5000);
        String cookie = signInToMediaServer();
        // The engine is called directly here, so the media cookie is handed to SessionManager for
        // its requests.
        SessionManager.getInstance().addCookie(cookie);
        String list = text(http("GET", "media/files/filter?picture=true", cookie, null));
        String[] ids = {id(list, "broken-a.jpg"), id(list, "broken-b.jpg")};
        Context app = RuntimeEnvironment.getApplication();
        // an earlier restore into Download stopped after 3000 bytes of an older copy
        Files.write(new File(Utility.getTempDownloadFilePath(app, ids[0])).toPath(), new byte[3000]);
        File earlier = new File(Environment.getExternalStorageDirectory(), "Download");
        Utility.setDownloadData(app, ids[0], earlier.getPath(), 6000, "Thu, 01 Jan 2015 00:00:00 GMT");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // broken-a must be fetched again in full into the folder recorded for it, because its
        // bytes no longer match the server. broken-b has no earlier record, so it goes to the
        // folder given here.
        assertTrue(MediaSyncEngine.getInstance(app).downloadMedia(Arrays.asList(ids), 3, folder.getPath(),
                "http://localhost:18090/media/", null));
        assertArrayEquals(changed, Files.readAllBytes(new File(earlier, "broken-a.jpg").toPath()));
        assertArrayEquals(later, Files.readAllBytes(new File(folder, "broken-b.jpg").toPath()));
    }

    @Test
    public void browseBackedUpPhotos() throws Exception {
        byte[] bytes = onServerBefore("browse-a.jpg", 5000);
        ScreenGallery gallery = gallery(restoreScreen(signedIn()), R.id.rs_btn_pht_select);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // The cell's tag is its grid position, which gives the item whose id names the thumbnail
        // cache file.
        int position = ((Integer) cell(gallery, "/browse-a.jpg").getTag());
        File thumbnail = new File(Utility.getThumbnailCachePath(((MediaItem) grid.getAdapter().getItem(position)).getId()));
        // The thumbnail is written in the background, so this waits until the file has the full
        // size. Its bytes must then equal the server's file.
        await(() -> thumbnail.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(thumbnail.toPath()));
    }

    @Test
    public void choosePhotosInSettings() throws Exception {
        photo("a.jpg", 3000);
        photo("b.jpg", 4000);
        Activity main = FirstRunTest.toMainScreen();
        ((ListView) main.getWindow().getDecorView().findViewById(R.id.menu_list_left)).performItemClick(null, 3, 3);
        Activity settings = FirstRunTest.next(main, ScreenSettings.class);
        ScreenGallery gallery = gallery(settings, R.id.buttonPhotoSelect);
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());
        gallery.findViewById(R.id.button_select_none).performClick();
        gallery.onBackPressed();
        // Select none followed by back must leave no media marked.
        assertEquals(0, MediaBackupStateHandler.getInstance(settings).getMarkedMediaCount());
        gallery = gallery(settings, R.id.buttonPhotoSelect);
        gallery.findViewById(R.id.button_select_all).performClick();
        // Select all marks items in the background, so this waits for both photos. Back then
        // stores the count of 2 in the preference checked below.
        await(() -> MediaBackupStateHandler.getInstance(settings).getMarkedMediaCount() == 2);
        gallery.onBackPressed();
        assertEquals(2, settings.getSharedPreferences("stateStorage", 0).getInt("mediaState.markedCount", -1));
    }
}
