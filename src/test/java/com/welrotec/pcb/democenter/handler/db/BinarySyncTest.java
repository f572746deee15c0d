/*
 * Runs full back-up and restore flows through the app's real screens against the stub SyncML
 * server, with files and media store rows created on the Robolectric device. setUp gives each test
 * a fresh server account and a selected Default profile holding its credentials. It also loads the
 * app's settings XML with three features switched off and installs it as the remote customization
 * config. Most tests create media and a bookmark with putAll, press a button, and let run() follow
 * the opened screens until ScreenEndOfSync. They then check the end screen's lines, the add
 * counters on the profile's data stores, or the restored files byte for byte. One test drives
 * AndroidImageDB directly to check its payload format in both directions.
 */
package com.welrotec.pcb.democenter.handler.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Browser;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenEndOfSync;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.customization.AndroidRemoteCustoHandler;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubdevice.Device;

/** Bookmarks, audio, photos and videos over SyncML as binary items (ConvergedMediaSync off). */
@RunWith(RobolectricTestRunner.class)
public class BinarySyncTest {

    /**
     * Media store tables; each row inserted here points at its file through the DATA column.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private Context app;
    private ContentResolver cr;
    /** This test's own account on the stub server, so its store starts empty; the files are named after it. */
    private final String login = "bin" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // Tells the stub server about this login with password pw, the same pair the profile gets
        // below, before any sync signs in.
        new URL("http://localhost:18090/stub/set?account." + login + "=pw").openStream().close();
        Device.install();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        app.getSharedPreferences("O3SISLauncherPrefs", 0).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", 0).edit().putInt("hasversion", 1).putInt("auth", 2).commit();
        // The profile is created under the name Default, given the account's credentials and saved
        // as selected; profile() reads it back from storage each time.
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(app).createEmptySyncProfile("Default");
        profile.setLogin(login);
        profile.setPassword("pw");
        AndroidProfileStorageHandler.getInstance(app).setSelectedProfile(profile);
        // Makes the sync sign in with the profile's login and password.
        SyncSettingsHandler.getInstance(app).setCurrentAuthScheme(SyncSettingsHandler.AUTH_CREDENTIALS);
        // The app's settings with ConvergedMediaSync (and the media server's selection and settings sign-in) off.
        String xml = new Scanner(app.getResources().openRawResource(R.raw.settings), "UTF-8").useDelimiter("\\A").next();
        // The replace needs the exact text of the ID element followed directly by an Enable
        // element holding YES; a feature written with whitespace between them would stay switched
        // on.
        for (String off : new String[] {"ConvergedMediaSync", "SelectiveBackup", "SettingsSavedRemotely"}) {
            xml = xml.replace("<ID>" + off + "</ID><Enable>YES", "<ID>" + off + "</ID><Enable>NO");
        }
        // The edited text, not the raw resource, is parsed, so the app only ever sees the three
        // features switched off.
        RemoteCustoHandler handler = new RemoteCustoHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        AndroidRemoteCustoHandler.setConfig((RConf) handler.getResponse());
    }

    @Test
    public void backUpSendsBookmarksAudioPhotosVideos() throws Exception {
        putAll(3000);
        // The end screen's stats list images, videos and audios in that order, which the line
        // indexes below rely on.
        Activity end = run(main(), R.id.btnSyncNow);
        assertEquals(app.getString(R.string.sync_result_images_updated), text(end, 0));
        assertEquals(app.getString(R.string.sync_result_videos_updated), text(end, 1));
        assertEquals(app.getString(R.string.sync_result_audios_updated), text(end, 2));
        // Each of the four stores must report exactly one item added to the server by this sync.
        for (int type : new int[] {32, 64, 128, 256}) {
            assertEquals(1, store(profile(), type).getM_AddServer());
        }
    }

    @Test
    public void restoreBringsBackTheSameBytes() throws Exception {
        File[] files = putAll(3000);
        run(main(), R.id.btnSyncNow);
        // Only the server's copy is left, so the restore has to bring every byte back.
        byte[][] bytes = empty(files);
        restore();
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(bytes[i], Files.readAllBytes(files[i].toPath()));
        }
        // The bookmarks were deleted before the restore, so this row can only come from the
        // server.
        try (Cursor c = cr.query(Browser.BOOKMARKS_URI, new String[] {"title", "url"}, "bookmark=1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Example", c.getString(0));
            assertEquals("http://example.org/", c.getString(1));
        }
    }

    @Test
    public void restoredPhotoAndVideoAreNotSentBack() throws Exception {
        File[] files = putAll(3000);
        run(main(), R.id.btnSyncNow);
        // Changed on the device since, so the restored copies go beside them under new names.
        Files.write(files[0].toPath(), new byte[] {1});
        Files.write(files[1].toPath(), new byte[] {2});
        restore();
        // The restored video keeps its extension after the "(1)" suffix.
        assertTrue(new File(files[1].getParent(), login + "(1).mp4").exists());
        // The media scanner adds the restored video a second after the restore ended, so it counts as new.
        Thread.sleep(1000);
        Device.scan();
        run(main(), R.id.btnSyncNow);
        // The sum of both counters is 0 only if neither store sent anything in this last sync.
        assertEquals(0, store(profile(), 32).getM_AddServer() + store(profile(), 64).getM_AddServer());
    }

    @Test
    public void restoredPhotoWithoutExtensionGoesBesideTheChangedOne() throws Exception {
        // A photo with no extension; its restored copy must get the "(1)" suffix and no extension.
        File f = file("DCIM/Camera", login, 3000);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        cr.insert(IMAGES, v);
        run(main(), R.id.btnSyncNow);
        // One byte differs from the backed-up 3000, so the restore has to write beside the file
        // instead of over it.
        Files.write(f.toPath(), new byte[] {1});
        restore();
        assertEquals(3000, new File(f.getParent(), login + "(1)").length());
    }

    @Test
    public void payloadCarriesNameDateAndBytesBothWays() throws Exception {
        // With size 256, file() fills byte i with i*7+256, and since 7 is odd, i*7 hits each value
        // 0 to 255 once; for example i=1 gives 7 and i=37 gives 259, which is 3.
        File f = file("DCIM/Camera", "all.jpg", 256); // every byte value once
        byte[] bytes = Files.readAllBytes(f.toPath());
        AndroidImageDB db = new AndroidImageDB(app);
        SyncItem out = new SyncItem(1, f.getAbsolutePath(), "application/octet-stream", 32L, true, db);
        assertTrue(db.open(out, f.getAbsolutePath(), null));
        // A single read of up to 1000 chars holds the header and all 256 content bytes.
        String sent = new String(db.read(out, 1000));
        db.closeStreams();
        String header = "FILENAME:" + f.getAbsolutePath() + "\nDATE:";
        // The (?s) flag lets the trailing .* run across the newline bytes that the raw content
        // contains.
        assertTrue(sent, sent.startsWith(header) && sent.substring(header.length()).matches("(?s)\\d{8}T\\d{6}Z\nCONTENT:.*"));
        // ISO-8859-1 maps each char 0 to 255 back to the byte of the same value, so this compares
        // every content byte.
        assertArrayEquals(bytes, sent.substring(sent.indexOf("CONTENT:") + 8).getBytes(StandardCharsets.ISO_8859_1));

        SyncItem in = new SyncItem(db);
        // An incoming item opened with an empty name and the id 7; the write parses the header the
        // read produced.
        assertTrue(db.open(in, "", "7"));
        assertTrue(db.write(in, sent.toCharArray(), sent.length()));
        db.closeStreams();
        // The name comes from the FILENAME header, but the bytes are stored in the app's files dir
        // under data/100ANDRO/7, the id given to open.
        assertEquals(f.getAbsolutePath(), in.m_fileName);
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir() + "/data/100ANDRO/7").toPath()));
    }

    @Test
    public void fileLargerThanOneMessageGoesInChunks() throws Exception {
        // At 150000 bytes each file has to go out and come back in several messages; identical
        // bytes after the restore show the chunks were joined in order.
        File[] files = putAll(150000);
        run(main(), R.id.btnSyncNow);
        byte[][] bytes = empty(files);
        restore();
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(bytes[i], Files.readAllBytes(files[i].toPath()));
        }
    }

    /** A photo, a video and a song of about size bytes, named for this test's account, with their media store rows, and a bookmark. */
    private File[] putAll(int size) throws Exception {
        // The three sizes differ by one, and the fill depends on size, so each file differs from
        // the others in both length and content.
        File[] files = {file("DCIM/Camera", login + ".jpg", size), file("DCIM/Camera", login + ".mp4", size + 1),
                file("Music", login + ".mp3", size + 2)};
        Uri[] uris = {IMAGES, VIDEOS, AUDIO};
        for (int i = 0; i < files.length; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, files[i].getAbsolutePath());
            cr.insert(uris[i], v);
        }
        ContentValues b = new ContentValues();
        b.put("bookmark", 1);
        b.put("title", "Example");
        b.put("url", "http://example.org/");
        cr.insert(Browser.BOOKMARKS_URI, b);
        return files;
    }

    private File file(String dir, String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*7+size cut to 8 bits; with size 3000, byte 0 is 184 and byte 1 is 191.
            b[i] = (byte) (i * 7 + size);
        }
        Files.write(f.toPath(), b);
        return f;
    }

    /** Removes the files, their rows and the bookmarks from the device; returns the files' bytes. */
    private byte[][] empty(File[] files) throws Exception {
        // Files are read before they are deleted, so the returned bytes are what the back-up sent.
        byte[][] bytes = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            bytes[i] = Files.readAllBytes(files[i].toPath());
            files[i].delete();
        }
        // Deleting with a null selection clears every row in each table, not only the rows this
        // test added.
        for (Uri u : new Uri[] {IMAGES, VIDEOS, AUDIO, Browser.BOOKMARKS_URI}) {
            cr.delete(u, null, null);
        }
        return bytes;
    }

    /** Audio and bookmarks refresh from the server; Restore restores photos and videos. */
    private Activity restore() throws Exception {
        SyncProfile p = profile();
        // Stores 128 and 256 get sync type 205 on the profile read from storage, and saving it
        // makes the restore read the change.
        store(p, 128).setM_SyncType(205);
        store(p, 256).setM_SyncType(205);
        AndroidProfileStorageHandler.getInstance(app).setSelectedProfile(p);
        Activity main = main();
        main.findViewById(R.id.btnRestore).performClick();
        // The Restore button only starts an activity; its class is read from the intent so the
        // screen can be built as the system would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkPhoto)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkVideo)).setChecked(true);
        return run(screen, R.id.btn_restore);
    }

    private Activity main() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the package's launch intent, so ScreenMain starts as it does from the
        // launcher.
        return Robolectric.buildActivity(ScreenMain.class, launch).setup().get();
    }

    /** Clicks button on screen, then follows the screens it opens until the end of the sync. */
    private static Activity run(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        // Up to 1200 rounds of 50 ms, about a minute, before the test fails.
        for (int i = 0; i < 1200; i++) {
            // Draining the main looper runs the callbacks the sync posts, which is what starts the
            // next screen.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Each newly started activity becomes the screen watched in later rounds, so a chain
            // of screens is followed up to the end screen.
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                        next).setup().get();
                if (screen instanceof ScreenEndOfSync) {
                    return screen;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end of sync");
    }

    private static String text(Activity end, int line) {
        // Child line of the end screen's stats layout; 0 is the first line.
        return ((TextView) ((ViewGroup) end.findViewById(R.id.statsLayout)).getChildAt(line)).getText().toString();
    }

    private SyncProfile profile() {
        return AndroidProfileStorageHandler.getInstance(app).getSelectedProfile();
    }

    private static DataStoreItem store(SyncProfile profile, int type) {
        // Looks the store up with the data type as key; an unknown type gives null, and the caller
        // then fails.
        return (DataStoreItem) profile.getDataStoreItemList().get(type);
    }
}
