package com.welrotec.cnslibrary.modelobjects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadMetaDeta extends FileMetaData {
    private final static String LAST_DATE_MODI_IF_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * The constant for default copy mode
     */
    private static final int DEFAULT_COPY_MODE = 3;

    private String lastDateModiIf;

    /*
     * This will hold value for copy mode used to upload the file
     */

    private int copyMode;

    /**
     * Class constructor specifying file path; the file size is read from the file
     *
     * @param filePath The file path along with the name of file
     */
    public UploadMetaDeta(String filePath) {
        setFilePath(filePath);
        File file = new File(filePath);
        setFileName(file.getName());
        // File.lastModified() returns 0 for a missing file, so the epoch is formatted instead of
        // failing.
        setLastDateModiIf(file.lastModified());
        // The superclass setter is called directly. The override reads the same file again and
        // ignores its argument anyway.
        super.setFileSize(file.length());
        setParentFolderId(null);
        copyMode = DEFAULT_COPY_MODE;
    }

    // The given size is ignored; the size is always taken from the file on disk
    @Override
    public void setFileSize(Long fileSize) {
        File file = new File(getFilePath());
        super.setFileSize(file.length());
    }

    /*
     * To Set Copy Mode
     */
    public void setCopyMode(int copyMode) {
        this.copyMode = copyMode;
    }

    /*
     * To Get Copy Mode
     */
    public int getCopyMode() {
        return this.copyMode;
    }


    private void setLastDateModiIf(long lastModifiedDate) {
        Date date = new Date(lastModifiedDate);
        // A new formatter is made on each call and uses the default time zone. The Z part adds the
        // zone offset, such as +0100.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(LAST_DATE_MODI_IF_FORMAT);
        lastDateModiIf = dateFormatter.format(date);
    }


    /**
     * To Get Last Modified Date
     *
     * @return Last Modified Date
     */
    public String getLastDateModiIf() {
        return lastDateModiIf;
    }


}
