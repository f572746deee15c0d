/*
 * Runs MediaUpload against the local stub media server, signed in with a fresh session cookie.
 * Each progress callback's done byte count is recorded, which shows how the chunk sizes change.
 * The upload helper writes a random file, uploads it, and calls the upload once more if the first
 * call returns false. It then compares the server's copy byte for byte. The listener can suspend
 * the upload at a chosen offset, which the resume test uses.
 */
package com.welrotec.cnslibrary.mediatransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.UploadMetaDeta;
import com.welrotec.pcb.democenter.MediaJobsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {

    private final List<Long> progress = new ArrayList<>();
    /**
     * Stays 0 unless a test sets it. The listener suspends when a progress call reports exactly
     * this many bytes done.
     */
    private long suspendAt;
    private MediaUpload upload;

    @Before
    public void setUp() throws Exception {
        SessionManager.getInstance().clearCookie();
        SessionManager.getInstance().addCookie(MediaJobsTest.signInToMediaServer());
        upload = new MediaUpload(RuntimeEnvironment.getApplication(), "http://localhost:18090/media/");
        upload.setMaxRetryCount(3);
        upload.setMediaSyncListener(new MediaUploadListener() {
            public void fileUploaded(int index, int total, FileMetaData data, int status) {
            }

            public void uploadComplete(int result) {
            }

            public void onFileUploadProgress(int index, long done, long size) {
                progress.add(done);
                if (done == suspendAt) {
                    // The first doMediaUpload call then returns early, and the helper's second
                    // call carries on.
                    upload.suspend();
                }
            }

            public void uploadCancelled() {
            }

            public void dataExchanged(long bytes, boolean isUpload) {
            }
        });
    }

    /** Uploads a new file of this size and checks that the server then holds it byte for byte. */
    private void upload(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        List<UploadMetaDeta> files = Collections.singletonList(new UploadMetaDeta(f.getPath()));
        // The second call's result is not checked; the byte-for-byte comparison decides.
        if (!upload.doMediaUpload(files, null)) {
            upload.doMediaUpload(files, null);
        }
        assertArrayEquals(bytes, MediaJobsTest.onServer(name, "picture=true"));
    }

    @Test
    public void defaultChunksGrowAfterThreeSuccesses() throws Exception {
        upload("grow.jpg", 2621440);
        // Three steps of 512000 bytes come first. One step of 13 × 52224 = 678912 bytes then
        // reaches 2214912, and the remaining 406528 bytes end at 2621440.
        assertEquals(List.of(512000L, 1024000L, 1536000L, 1536000L + 13 * 52224, 2621440L), progress);
    }

    @Test
    public void busyServerShrinksChunks() throws Exception {
        // The offsets asserted below step by 10240, 20480, 40960, 40960 and a last 37360, which is
        // 150000 − 112640.
        UploadConfig config = new UploadConfig();
        config.setMinChunkSize(10240);
        config.setMaxChunkSize(1 << 20);
        config.setStartChunkSize(20480);
        config.setPattern("1,2,4,8");
        config.setSuccessUploadRepeatCount(1);
        upload.initConfig(config);
        // Makes the stub refuse chunks over 50000 bytes. The finally block lifts the limit back to
        // Long.MAX_VALUE so that later tests are not capped.
        MediaJobsTest.http("GET", "stub/set?media.maxChunk=50000", null, null).getResponseCode();
        try {
            upload("busy.jpg", 150000);
        } finally {
            MediaJobsTest.http("GET", "stub/set?media.maxChunk=" + Long.MAX_VALUE, null, null).getResponseCode();
        }
        // the start size (held at 51 KB at least) is refused and shrinks to 10240, which grows to 20480,
        // 40960 and 81920; that is refused and shrinks to 40960, then the rest goes
        assertEquals(List.of(10240L, 30720L, 71680L, 112640L, 150000L), progress);
    }

    @Test
    public void suspendedUploadResumesFromServersRange() throws Exception {
        suspendAt = 512000;
        upload("resume.jpg", 1200000);
        // After the suspend at 512000 the second call continues from there, not from 0. The steps
        // go on to 1024000, and the last 176000 bytes end at 1200000, with no offset reported
        // twice.
        assertEquals(List.of(512000L, 1024000L, 1200000L), progress);
    }
}
