package com.cylevan.core.syncml;

/**
 * History action codes.
 */
public class History {

    /**
     * Add <br />
     * record: new added<br />
     */
    public static final String ACTION_ADD = "ADD";

    /**
     * Del <br />
     * record: deleted<br />
     */
    public static final String ACTION_DEL = "DEL";

    /**
     * Upd <br />
     * record: updated<br />
     */
    public static final String ACTION_UPD = "UPD";
}
