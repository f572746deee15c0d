package com.welrotec.cnslibrary.parser;

/**
 * This class holds the different Tag names used for conversion
 */
public final class Tags {

    /**
     * To hold data tag
     */
    public static final String TAG_DATA = "data";

    /**
     * To hold SAML response tag
     */
    public static final String TAG_SAMLRESPONSE = "SAMLResponse";

    /**
     * To hold error tag
     */
    public static final String TAG_ERROR = "error";

    /**
     * To hold URL tag
     */
    public static final String TAG_URL = "url";

    /**
     * To hold Files tag
     */
    public static final String TAG_FILES = "files";

    /**
     * To hold ID tag
     */
    public static final String TAG_ID = "id";

    /**
     * To hold File Name tag
     */
    public static final String TAG_NAME = "name";

    /**
     * To hold File full path tag
     */
    public static final String TAG_FULLPATH = "fullPath";

    /**
     * To hold File size tag
     */
    public static final String TAG_SIZE = "size";

    /**
     * To hold Date tag
     */
    public static final String TAG_DATE = "date";

    /**
     * To hold Width value tag
     */
    public static final String TAG_WIDTH = "width";

    /**
     * To hold height value tag
     */
    public static final String TAG_HEIGHT = "height";

    /**
     * To hold ParentFolderId tag
     */
    public static final String TAG_PARENT_FOLDER_ID = "parentFolderId";

    /**
     * To hold Deleted tag
     */
    public static final String TAG_DELETED = "deleted";

    /**
     * Private so the class is never instantiated. The keys are case-sensitive and must match the
     * server's JSON exactly, as in the mixed-case "SAMLResponse" and "fullPath". Both file parsers
     * share these keys, so changing one affects the list and upload responses alike.
     */
    private Tags() {
    }
}
