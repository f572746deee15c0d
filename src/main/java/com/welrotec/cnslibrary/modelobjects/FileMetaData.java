/*
 * Holds one media file's metadata as separate fields that are set one at a time and read back
 * through getters. No field is checked, and none is derived from another. Date, width, height and
 * the deleted flag have setters but no getters, so outside this class they show up only through
 * toString.
 */
package com.welrotec.cnslibrary.modelobjects;

/**
 * This class holds the meta data of one file on the media server. Fields the server response
 * lacks keep their defaults (null, 0 or false).
 */
public class FileMetaData {

    private String id;
    private String fileName;
    private String filePath;
    private long fileSize;
    private String fileDate;
    private int width;
    private int height;
    private String parentFolderId;
    private boolean deletedStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Takes a boxed Long but stores a primitive long, so a null argument throws
     * NullPointerException on unboxing; until this is called the size reads 0.
     */
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public void setDeletedStatus(boolean deletedStatus) {
        this.deletedStatus = deletedStatus;
    }

    @Override
    public String toString() {
        // Prints all nine fields in declaration order, with unset strings as "null", e.g.
        // "FileMetaData [id=a1, fileName=null, ...]".
        return "FileMetaData [id=" + id + ", fileName=" + fileName + ", filePath=" + filePath
                + ", fileSize=" + fileSize + ", fileDate=" + fileDate + ", width=" + width
                + ", height=" + height + ", parentFolderId=" + parentFolderId
                + ", deletedStatus=" + deletedStatus + "]";
    }
}
