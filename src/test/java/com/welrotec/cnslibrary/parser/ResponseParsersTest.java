/*
 * Feeds JSON text to the media list and upload parsers and checks which values reach FileMetaData.
 * The second list entry lacks name, date, parent and deleted keys but is still returned. An empty
 * array and non-JSON text both give an empty list rather than an exception.
 */
package com.welrotec.cnslibrary.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    @Test
    public void listTakesEveryFileEvenWithKeysMissing() {
        List<FileMetaData> files = new MediaListResponseParser().parseResponse("{\"files\":[{\"id\":\"a1\",\"name\":\"x.jpg\","
                + "\"fullPath\":\"/x.jpg\",\"size\":5,\"date\":\"2026-01-01T00:00:00Z\",\"parentFolderId\":\"root\","
                + "\"deleted\":false},{\"id\":\"b2\",\"fullPath\":\"/y.jpg\",\"size\":7}]}");
        assertEquals(2, files.size());
        assertEquals("a1", files.get(0).getId());
        assertEquals("/x.jpg", files.get(0).getFilePath());
        assertEquals("root", files.get(0).getParentFolderId());
        // The entry with only id, fullPath and size still carries its size of 7.
        assertEquals(7, files.get(1).getFileSize());
        assertTrue(new MediaListResponseParser().parseResponse("{\"files\":[]}").isEmpty());
        assertTrue(new MediaListResponseParser().parseResponse("not json").isEmpty());
    }

    @Test
    public void uploadTakesTheFileAtTopLevel() {
        // The upload reply is a single file object at the top level, not wrapped in a "files"
        // array. A null reply gives null.
        FileMetaData file = new UploadResponseParser().parseResponse(
                "{\"id\":\"c3\",\"name\":\"z.jpg\",\"fullPath\":\"/z.jpg\",\"size\":9,\"parentFolderId\":\"root\",\"deleted\":false}");
        assertEquals("c3", file.getId());
        assertEquals("z.jpg", file.getFileName());
        assertEquals(9, file.getFileSize());
        assertNull(new UploadResponseParser().parseResponse(null));
    }
}
