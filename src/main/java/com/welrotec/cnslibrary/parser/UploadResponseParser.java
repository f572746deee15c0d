/*
 * Turns the server's reply to an upload into one FileMetaData describing the stored file, reading
 * id, name, path, size, date, width, height, parent folder id and deleted flag from the top-level
 * JSON object. parseResponse builds the object only once the string parses, then calls nine
 * helpers that each read one field and log, rather than propagate, a failure. A null or malformed
 * reply therefore returns null, while a parsed reply with missing fields returns a partly filled
 * object.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses response string to FileMetaData object
 */
public class UploadResponseParser extends ResponseParser<FileMetaData> {
    @Override
    public FileMetaData parseResponse(String responseString) {
        // Remains null for a null responseString, so no FileMetaData is created and null is
        // returned.
        JSONObject json = null;
        // Assigned only after the JSONObject constructor succeeds; a malformed string throws
        // first, so the catch leaves this null.
        FileMetaData fileMetaData = null;
        try {
            if (responseString != null)
                json = new JSONObject(responseString);

            if (json != null) {
                fileMetaData = new FileMetaData();
                // The fields sit at the top level of the reply, not under a "files" array or
                // "data" object; each helper catches its own exception, so a failure on one key
                // does not skip the keys after it.
                setId(json, fileMetaData);
                setFileName(json, fileMetaData);
                setFilePath(json, fileMetaData);
                setFileSize(json, fileMetaData);
                setFileDate(json, fileMetaData);
                setWidth(json, fileMetaData);
                setHeight(json, fileMetaData);
                setParentFolderId(json, fileMetaData);
                setDeletedStatus(json, fileMetaData);
            }
        } catch (JSONException e) {
            // Reached only from the JSONObject constructor, since every later lookup catches its
            // own JSONException.
            Log.debug("Failed to parse response for " + "UploadResponse" + " in " + "UploadResponseParser" + " " + e + " " + e.getMessage());
            e.printStackTrace();
        }
        return fileMetaData;
    }

    private void setId(JSONObject node, FileMetaData fileMetaData) {
        try {
            // An absent "id" throws JSONException, which is logged and leaves the id unset.
            fileMetaData.setId(node.getString(Tags.TAG_ID));
        } catch (JSONException exception) {
            Log.debug("Failed to parse id for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileName(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setFileName(node.getString(Tags.TAG_NAME));
        } catch (JSONException exception) {
            Log.debug("Failed to parse name for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFilePath(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setFilePath(node.getString(Tags.TAG_FULLPATH));
        } catch (JSONException exception) {
            Log.debug("Failed to parse path for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileSize(JSONObject node, FileMetaData fileMetaData) {
        try {
            // A size that is missing or not numeric is logged and left unset instead of failing
            // the parse.
            fileMetaData.setFileSize(node.getLong(Tags.TAG_SIZE));
        } catch (JSONException exception) {
            Log.debug("Failed to parse size for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileDate(JSONObject node, FileMetaData fileMetaData) {
        try {
            // The date is kept as the raw string from the reply; no date parsing happens here.
            fileMetaData.setFileDate(node.getString(Tags.TAG_DATE));
        } catch (JSONException exception) {
            Log.debug("Failed to parse date for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setWidth(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setWidth(node.getInt(Tags.TAG_WIDTH));
        } catch (JSONException exception) {
            Log.debug("Failed to parse width for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setHeight(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setHeight(node.getInt(Tags.TAG_HEIGHT));
        } catch (JSONException exception) {
            Log.debug("Failed to parse height for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setParentFolderId(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setParentFolderId(node.getString(Tags.TAG_PARENT_FOLDER_ID));
        } catch (JSONException exception) {
            Log.debug("Failed to parse parent folder id for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setDeletedStatus(JSONObject node, FileMetaData fileMetaData) {
        try {
            // getBoolean accepts only a boolean or a true/false string; anything else leaves the
            // deleted status unset.
            fileMetaData.setDeletedStatus(node.getBoolean(Tags.TAG_DELETED));
        } catch (JSONException exception) {
            Log.debug("Failed to parse deleted status for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }
}
