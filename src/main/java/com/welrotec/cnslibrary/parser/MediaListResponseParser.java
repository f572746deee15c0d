/*
 * Converts a server reply holding a "files" array into a list of FileMetaData, one entry per array
 * element. parseResponse walks the array and hands each element to getFileAttributes, which fills
 * a fresh object through nine single-field helpers. Each helper catches and logs its own
 * JSONException, so a missing or mistyped field leaves that field unset without dropping the
 * entry. The returned list is never null: a null, malformed or "files"-less reply gives an empty
 * list.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to parse the response string returned by server to List of Meta data objects
 */
public class MediaListResponseParser extends ResponseParser<List<FileMetaData>> {

    @Override
    public List<FileMetaData> parseResponse(String responseString) {
        // Left null when responseString is null, which the check below turns into an empty result
        // instead of a parse attempt.
        JSONObject json = null;
        // Created before parsing so every exit path returns a list.
        List<FileMetaData> allFilesList = new ArrayList<>();
        try {
            if (responseString != null)
                json = new JSONObject(responseString);
            if (json != null && json.has(Tags.TAG_FILES)) {
                // getJSONArray throws if "files" is not an array; the outer catch then returns the
                // still-empty list.
                JSONArray files = json.getJSONArray(Tags.TAG_FILES);
                if (files.length() > 0) {
                    for (int i = 0; i < files.length(); i++) {
                        // If element i is not an object, the throw ends the loop and the list
                        // keeps only entries 0 to i-1; for example a bad third element returns two
                        // entries.
                        JSONObject nodes = files.getJSONObject(i);
                        FileMetaData fileMetaData = getFileAttributes(nodes);
                        if (fileMetaData != null)
                            allFilesList.add(fileMetaData);
                    }
                }
            }
        } catch (JSONException e) {
            // Only the stack trace is printed here; whatever was gathered so far is still
            // returned.
            e.printStackTrace();
        }
        return allFilesList;
    }

    /**
     * Returns a new object even when every field lookup fails, in which case it carries only its
     * constructor defaults.
     */
    private FileMetaData getFileAttributes(JSONObject node) {
        FileMetaData fileMetaData = new FileMetaData();
        setId(node, fileMetaData);
        setFileName(node, fileMetaData);
        setFilePath(node, fileMetaData);
        setFileSize(node, fileMetaData);
        setFileDate(node, fileMetaData);
        setWidth(node, fileMetaData);
        setHeight(node, fileMetaData);
        setParentFolderId(node, fileMetaData);
        setDeletedStatus(node, fileMetaData);
        return fileMetaData;
    }

    private void setId(JSONObject node, FileMetaData fileMetaData) {
        try {
            // getString throws JSONException when "id" is absent, which the catch logs and
            // ignores.
            fileMetaData.setId(node.getString(Tags.TAG_ID));
        } catch (JSONException exception) {
            Log.debug("Failed to parse id for " + "UploadResponse" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileName(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setFileName(node.getString(Tags.TAG_NAME));
        } catch (JSONException exception) {
            Log.debug("Failed to parse name for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFilePath(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setFilePath(node.getString(Tags.TAG_FULLPATH));
        } catch (JSONException exception) {
            Log.debug("Failed to parse path for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileSize(JSONObject node, FileMetaData fileMetaData) {
        try {
            // getLong throws when "size" is missing or cannot be read as a number; the size then
            // stays unset.
            fileMetaData.setFileSize(node.getLong(Tags.TAG_SIZE));
        } catch (JSONException exception) {
            Log.debug("Failed to parse size for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setFileDate(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setFileDate(node.getString(Tags.TAG_DATE));
        } catch (JSONException exception) {
            Log.debug("Failed to parse date for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setWidth(JSONObject node, FileMetaData fileMetaData) {
        try {
            // Width and height are read as int, so a missing or non-numeric value is skipped the
            // same way.
            fileMetaData.setWidth(node.getInt(Tags.TAG_WIDTH));
        } catch (JSONException exception) {
            Log.debug("Failed to parse width for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setHeight(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setHeight(node.getInt(Tags.TAG_HEIGHT));
        } catch (JSONException exception) {
            Log.debug("Failed to parse height for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setParentFolderId(JSONObject node, FileMetaData fileMetaData) {
        try {
            fileMetaData.setParentFolderId(node.getString(Tags.TAG_PARENT_FOLDER_ID));
        } catch (JSONException exception) {
            Log.debug("Failed to parse parent folder id for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }

    private void setDeletedStatus(JSONObject node, FileMetaData fileMetaData) {
        try {
            // getBoolean throws unless "deleted" holds a boolean or a true/false string, leaving
            // the deleted status unset.
            fileMetaData.setDeletedStatus(node.getBoolean(Tags.TAG_DELETED));
        } catch (JSONException exception) {
            Log.debug("Failed to parse deleted status for " + "MediaListResponseParser" + " " + exception + " " + exception.getMessage());
        }
    }
}
