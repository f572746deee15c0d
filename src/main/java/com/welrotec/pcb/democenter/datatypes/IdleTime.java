package com.welrotec.pcb.democenter.datatypes;

import java.util.Date;

/**
 * Checks whether the current time lies within an idle period.
 * <p>
 * The idle period is given as a string in the form "HH:MM-HH:MM":
 * <p>
 * --- example:  "10:50-14:30" ---
 * <p>
 * This describes the period from 10.50AM to 2.30PM. Periods whose end hour lies before
 * the start hour wrap past midnight.
 */
public class IdleTime {



	/** The key last idle sync. */
	public static final String KEY_LAST_IDLE_SYNC = "lastIdleTimeSync";
	
	/** The Constant STORAGE_NAME. */
	public static final String STORAGE_NAME = "idleTimeStorage";


	/** The start hours. */
	private static int startHours;

	/** The start minutes. */
	private static int startMinutes;

	/** The end hours. */
	private static int endHours;

	/** The end minutes. */
	private static int endMinutes;

	/** The Constant ONE_DAY. */
	private static final long ONE_DAY = 60 * 60 * 24 * 1000;

	/**
	 * This method is checking if the current date and time are within the given idle period.
	 * 
	 * @param userIdleTime : string representing the idle period, formatted as "HH:MM-HH:MM"
	 * @return true if the current time is within the idle period, false otherwise
	 */
	public static boolean isInIdleTime(String userIdleTime) {
		// Starts as "inside" and is cleared only when the current time falls in neither window
		// checked below.
		boolean result = true;

		// Fixed character positions: the input must be at least 11 characters in the form
		// "HH:MM-HH:MM", or substring throws; a non-digit field makes parseInt throw. The
		// separators are never checked.
		startHours = Integer.parseInt(userIdleTime.substring(0, 2));
		startMinutes = Integer.parseInt(userIdleTime.substring(3, 5));
		endHours = Integer.parseInt(userIdleTime.substring(6, 8));
		endMinutes = Integer.parseInt(userIdleTime.substring(9, 11));

		// Both bounds are set on today's date in the local time zone, so only the time of day is
		// compared.
		Date timeS = new Date();
		timeS.setHours(startHours);
		timeS.setMinutes(startMinutes);
		timeS.setSeconds(0);

		Date timeE = new Date();
		timeE.setHours(endHours);
		timeE.setMinutes(endMinutes);
		timeE.setSeconds(59);

		Date DATE = new Date();

		// A wrapping period is tested as two windows on today's date, start..23:59:59 and
		// 00:00:00..end. For "22:00-06:30", 23:15 matches the first and 05:00 the second.
		if (endHours < startHours) {
			timeE.setHours(23);
			timeE.setMinutes(59);
			timeE.setSeconds(59);
			// Comparisons are strict, so the exact start instant counts as outside.
			if (DATE.getTime() - timeS.getTime() > 0 && DATE.getTime() - timeE.getTime() < 0) {
				// in range nothing to do here
			} else {
				timeS.setHours(0);
				timeS.setMinutes(0);
				timeS.setSeconds(0);
				timeE.setHours(endHours);
				timeE.setMinutes(endMinutes);
				timeE.setSeconds(0);
				if (DATE.getTime() - timeS.getTime() > 0 && DATE.getTime() - timeE.getTime() < 0) {
					// in range nothing to do here
				} else {
					result = false;
				}
			}
		} else {
			if (DATE.getTime() - timeS.getTime() > 0 && DATE.getTime() - timeE.getTime() < 0) {
				// in range nothing to do here
			} else {
				result = false;
			}
		}

		return result;
	}
}
