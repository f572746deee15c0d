package com.welrotec.cnslibrary.modelobjects;

/**
 * This class defines the status codes associated with Media Sync module
 */
public final class MediaSyncStatusCode {
    /**
     * To indicate success of operation
     */
    public static final int SUCCESS = 0;

    /**
     * To indicate failure of operation
     */
    public static final int FAILURE = 1;

    /**
     * To indicate failure of operation due to a network error
     */
    public static final int NETWORK_ERROR = 2;

    /**
     * To indicate failure of operation due to expiration of session
     */
    public static final int SESSION_EXPIRED = 3;

    /**
     * To indicate failure of operation due to server error
     */
    public static final int SERVER_ERROR = 4;

    /**
     * To indicate partial success of operation
     */
    public static final int PARTIAL = 5;

    /**
     * To indicate no media/content selected
     */
    public static final int NO_CONTENT_SELECTED = 6;

    /**
     * To indicate no storage space error
     */
    public static final int INSUFFICIENT_STORAGE = 7;

    /**
     * To indicate an attempt to copy file which is already existing
     */
    public static final int FILE_ALREADY_EXISTS = 8;

    /**
     * To indicate operation is cancelled
     */
    public static final int CANCELLED = 9;

    /**
     * To indicate operation is suspended
     */
    public static final int SUSPENDED = 10;

    /**
     * Private so the class is never instantiated; it only groups the status codes. The codes run
     * from 0 to 10 without gaps, and a new code needs a number not already used, or callers
     * comparing with == will confuse two states.
     */
    private MediaSyncStatusCode() {
    }
}
