/*
 * Parses a fixed-width time range into start and end hours and minutes, reading digits by
 * character position.
 */
package com.welrotec.pcb.democenter.util;

public class IdleTimeObj {
    public int startHours;
    public int startMinutes;
    public int endHours;
    public int endMinutes;

    /**
     * For example, "08:30-17:45" gives 8, 30, 17 and 45. Separator characters are not checked, and
     * input shorter than 11 characters throws.
     */
    public IdleTimeObj(String strIdleTimeRange) {

        this.startHours   = Integer.parseInt(strIdleTimeRange.substring(0, 2));
        this.startMinutes = Integer.parseInt(strIdleTimeRange.substring(3, 5));
        this.endHours     = Integer.parseInt(strIdleTimeRange.substring(6, 8));
        this.endMinutes   = Integer.parseInt(strIdleTimeRange.substring(9, 11));
    }
}
