/*
 * Formats Date values as date and time strings, using a pattern pair chosen per language code. One
 * lazily created instance holds a date formatter and a time formatter. The static getDate and
 * getTime reach that instance through getInstance, so a setLanguage call changes the patterns used
 * by every later call. The instance starts with the EN pair.
 */
package com.welrotec.pcb.democenter.util;

import com.cylevan.core.mobile.util.SimpleDateFormat;

import java.util.Date;

public class DateTimeFormatter {

	/**
	 * Each language has a date pattern and a time pattern. ES and PT repeat the EN pair, US puts
	 * the month first, and only DE drops the AP suffix.
	 */
	private static final String TS_DATE_FORMAT_US = "MM/dd/yyyy";

	private static final String TS_TIME_FORMAT_US = "HH:mm AP";

	private static final String TS_DATE_FORMAT_DE = "dd.MM.yyyy";

	private static final String TS_TIME_FORMAT_DE = "HH:mm";

	private static final String TS_DATE_FORMAT_EN = "dd/MM/yyyy";

	private static final String TS_TIME_FORMAT_EN = "HH:mm AP";

	private static final String TS_DATE_FORMAT_ES = "dd/MM/yyyy";

	private static final String TS_TIME_FORMAT_ES = "HH:mm AP";

	private static final String TS_DATE_FORMAT_PT = "dd/MM/yyyy";

	private static final String TS_TIME_FORMAT_PT = "HH:mm AP";

	private static DateTimeFormatter instance;

	private SimpleDateFormat dateFormatter = SimpleDateFormat.getInstance();
	private SimpleDateFormat timeFormatter = SimpleDateFormat.getInstance();

	public DateTimeFormatter() {

		dateFormatter.setFormat(TS_DATE_FORMAT_EN);
		timeFormatter.setFormat(TS_TIME_FORMAT_EN);

	}

	public static DateTimeFormatter getInstance() {
		if (instance == null)
			instance = new DateTimeFormatter();

		return instance;
	}

	public static String getDate(Date value) {

		DateTimeFormatter dtfInstance = getInstance();
		return dtfInstance.dateFormatter.format(value);
	}

	/**
	 * A null date returns null here, while getDate passes its argument straight to the formatter.
	 */
	public static String getTime(Date value) {
		String retVal = null;

		if (value == null) {
			retVal = null;
		} else {
			DateTimeFormatter dtfInstance = getInstance();

			retVal = dtfInstance.timeFormatter.format(value);
		}

		return retVal;
	}

	/**
	 * Matching ignores case, so "DE" selects dd.MM.yyyy and HH:mm. Null resets to the EN pair,
	 * while "en" or any unlisted code leaves the pair that was last set.
	 */
	public static void setLanguage(String lang) {
		DateTimeFormatter dtfInstance = getInstance();
		if (lang == null) {
			dtfInstance.dateFormatter.setFormat(TS_DATE_FORMAT_EN);
			dtfInstance.timeFormatter.setFormat(TS_TIME_FORMAT_EN);
		} else {
			if (lang.equalsIgnoreCase("de")) {
				dtfInstance.dateFormatter.setFormat(TS_DATE_FORMAT_DE);
				dtfInstance.timeFormatter.setFormat(TS_TIME_FORMAT_DE);
			}
			if (lang.equalsIgnoreCase("us")) {
				dtfInstance.dateFormatter.setFormat(TS_DATE_FORMAT_US);
				dtfInstance.timeFormatter.setFormat(TS_TIME_FORMAT_US);
			}
			if (lang.equalsIgnoreCase("es")) {
				dtfInstance.dateFormatter.setFormat(TS_DATE_FORMAT_ES);
				dtfInstance.timeFormatter.setFormat(TS_TIME_FORMAT_ES);
			}
			if (lang.equalsIgnoreCase("pt")) {
				dtfInstance.dateFormatter.setFormat(TS_DATE_FORMAT_PT);
				dtfInstance.timeFormatter.setFormat(TS_TIME_FORMAT_PT);
			}
		}
	}
}
