package com.cylevan.core.mobile.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date utility class.
 *  
 *
 */
public class DateUtil {
	
	/**
	 * Tokens replaced literally by formatDateTime. Matching is case-sensitive, so "MM" is the
	 * month and "mm" the minute.
	 */
	private final static String TOK_DAY = "dd";
	private final static String TOK_MONTH = "MM";
	private final static String TOK_YEAR 	= "yyyy";
	private final static String TOK_HOUR   = "HH";
	private final static String TOK_MINUTE = "mm";
	private final static String TOK_SECOND = "ss";
	private final static String TOK_MILIS	= "SSS";
	private final static String TOK_AMPM	= "AP";

    /**
     * Converts a date string to a long value.
     *
     * @param ts a String representation of a date.
     * @return a date as long timestamp value, or 0 if the given string is null or shorter than 15 characters.
     */
    public static long dateStrToTimestamp(String ts) {
        Calendar c;
        // Fixed positions are read: year 0-3, month 4-5, day 6-7, hour 9-10, minute 11-12 and
        // second 13-14. Character 8 is skipped as a separator. A non-digit in any field throws
        // NumberFormatException.
        if (ts == null || ts.length() < 15) {
            return 0;
        } else {
            c = Calendar.getInstance();
            // Only a lowercase 'z' after the first character switches to GMT. Any other string is
            // read in the device's default time zone.
            boolean isUTCTime = (ts.indexOf("z") > 0)?true:false;
            if (isUTCTime) {
            	c.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            int year = Integer.parseInt(ts.substring(0, 4));
            int month = Integer.parseInt(ts.substring(4, 6));
            int day = Integer.parseInt(ts.substring(6, 8));
            int hour = Integer.parseInt(ts.substring(9, 11));
            int min = Integer.parseInt(ts.substring(11, 13));
            int sec = Integer.parseInt(ts.substring(13, 15));
            c.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so "03" is stored as 2.
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
            // Milliseconds are cleared so that equal strings give equal timestamps.
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime().getTime();
           
        }
    }

    /**
     * Converts a long timestamp to a date string.
     *
     * @param tsTest milliseconds representation of a date
     * @return the date as string
     */
    public static String timestampToDateStr(long tsTest) {
    	Calendar c = getCalendar(tsTest);
    	return timestampToDateStr(c);
    }

    /**
     * Converts a long timestamp to a date string compatible with the system-generated format of Active Sync.
     *
     * @param tsTest milliseconds representation of a date
     * @return the date as string compatible with the system-generated format of Active Sync.
     */
    public static String timestampToDateStrEx(long tsTest) {
    	Calendar c = getCalendar(tsTest);
    	return timestampToDateStrEx(c);
    }
    
    /**
     * Converts a Calendar instance to a date string.
     *
     * @param c Calendar instance 
     * @return the date as string
     */

    public static String timestampToDateStr(Calendar c) {
        // Fields are taken in the calendar's own time zone and padded to two digits; the year is
        // not padded. For 3 March at 09:05:00 the result ends in "0303T090500Z".
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toString(year));
        if (month < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(month));
        if (day < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(day));
        buf.append((char) ('T'));
        if (hour < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(hour));
        if (min < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(min));
        if (sec < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(sec));
        buf.append((char) ('Z'));
        return buf.toString();
    }

    /**
     * Converts a Calendar instance to a date string compatible with active sync.
     *
     * @param c calendar instance
     * @return  a date string compatible w. active sync
     */
    public static String timestampToDateStrEx(Calendar c) {
        // The output has the form yyyy-MM-ddTHH:mm:ss with no zone suffix.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toString(year));
        buf.append("-");
        if (month < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(month));
        buf.append("-");
        if (day < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(day));
        buf.append((char) ('T'));
        if (hour < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(hour));
        buf.append(":");
        if (min < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(min));
        buf.append(":");
        if (sec < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(sec));
        return buf.toString();
    }
    
    /**
     * Returns a calendar instance from a UNIX timestamp.
     *
     * @param tsTest the timestamp 
     * 
     * @return calendar instance
     */
    public static Calendar getCalendar(long tsTest) {
    	// Uses the device's default time zone.
    	Calendar c = Calendar.getInstance();
        c.setTime(new Date(tsTest));
        return c;
    }
    
    /**
     * Converts a year-month-day date string in the format 'yyyyMMdd' to a long timestamp.
     * @param ts the date string in form of 'yyyyMMdd'
     *
     * @return the timestamp, or 0 if the string does not have 8 characters.
     */
    public static long yearMonthDayToTimestamp(String ts) {
        // A null string throws NullPointerException; only the length is checked. Only year, month
        // and day are set. The other fields keep the values of the current moment taken from
        // Calendar.getInstance().
        if (ts.length() != 8) {
        	return 0;
        } else {
        	Calendar c = Calendar.getInstance();
	        int year = Integer.parseInt(ts.substring(0, 4));
	        int month = Integer.parseInt(ts.substring(4, 6));
	        int day = Integer.parseInt(ts.substring(6, 8));
	        c.set(Calendar.YEAR, year);
	        c.set(Calendar.MONTH, month - 1);
	        c.set(Calendar.DAY_OF_MONTH, day);
	       	return c.getTime().getTime();
        }
    }

    /**
     * Converts a timestamp to a date string to year + month + day which conforms to the format 'yyyyMMdd'.
     * @param tsTest the long time stamp
     *
     * @return The date string conforms to 'yyyyMMdd'.
     */
    public static String timestampToYearMonthDay(long tsTest) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(tsTest));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toString(year));
        if (month < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(month));
        if (day < 10) {
            buf.append((char) ('0'));
        }
        buf.append(Integer.toString(day));
        return buf.toString();
    }
   
    /**
     * Tokens are replaced in a fixed order: year, month, day, hour, minute, second, milliseconds,
     * then AM/PM. Text that is not a token is kept as is, so "yy" or a single "d" stays literal.
     * For example, "HH:mm" at 09:05 gives "09:05".
     */
    public static String formatDateTime(Date dateTime, String format){
    	
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        String retval = new String(format);
        String tmp= null;
        int tmpVal;
        if( format.indexOf(TOK_YEAR) >= 0){
               tmpVal = cal.get(Calendar.YEAR);
               tmp = Integer.toString(tmpVal);
               retval = StringUtil.replaceAll(retval, TOK_YEAR, tmp);
        }

        if( format.indexOf(TOK_MONTH) >= 0){
               tmpVal = cal.get(Calendar.MONTH) + 1;
               tmp = Integer.toString(tmpVal);

               if(tmpVal < 10)tmp ="0" + tmp;
               retval = StringUtil.replaceAll(retval, TOK_MONTH, tmp);
        }
        if( format.indexOf(TOK_DAY) >=0){
               tmpVal = cal.get(Calendar.DAY_OF_MONTH);
               tmp = Integer.toString(tmpVal);
               if(tmpVal < 10)tmp ="0" + tmp;
               retval = StringUtil.replaceAll(retval, TOK_DAY, tmp);
        }
        // When "AP" is present, "HH" uses Calendar.HOUR, which runs from 0 to 11, so noon and
        // midnight show as "00".
        if( format.indexOf(TOK_AMPM) >= 0){
               // 12 hours format
               if( format.indexOf(TOK_HOUR) >= 0){
                      tmpVal = cal.get(Calendar.HOUR);
                      tmp = Integer.toString(tmpVal);
                      if(tmpVal < 10)tmp ="0" + tmp;
                      retval = StringUtil.replaceAll(retval, TOK_HOUR, tmp);
               }
        }else{
               if( format.indexOf(TOK_HOUR) >=0){
                      // 24 hours format
                      tmpVal = cal.get(Calendar.HOUR_OF_DAY);
                      tmp = Integer.toString(tmpVal);
                      if(tmpVal < 10)tmp ="0" + tmp;
                      retval = StringUtil.replaceAll(retval, TOK_HOUR, tmp);
               }
        }
        if( format.indexOf(TOK_MINUTE) >=0){
               tmpVal = cal.get(Calendar.MINUTE);
               tmp = Integer.toString(tmpVal);
               if(tmpVal < 10)tmp ="0" + tmp;
               retval = StringUtil.replaceAll(retval, TOK_MINUTE, tmp);
        }
        if( format.indexOf(TOK_SECOND) >=0){
               tmpVal = cal.get(Calendar.SECOND);
               tmp = Integer.toString(tmpVal);
               if(tmpVal < 10)tmp ="0" + tmp;
               retval = StringUtil.replaceAll(retval, TOK_SECOND, tmp);
        }
        if( format.indexOf(TOK_MILIS) >=0){
               tmpVal = cal.get(Calendar.MILLISECOND);
               tmp = Integer.toString(tmpVal);
               // Pads to three digits. For example, 5 gives "005" and 42 gives "042".
               if(tmpVal < 100)tmp ="0" + tmp;
               if(tmpVal < 10)tmp ="0" + tmp;
               retval = StringUtil.replaceAll(retval, TOK_MILIS, tmp);
        }
        if( format.indexOf(TOK_AMPM) >= 0){
               tmpVal = cal.get(Calendar.AM_PM);
               if( tmpVal == Calendar.AM){
                      tmp= "AM";
               }else if( tmpVal == Calendar.PM){
                      tmp= "PM";
               }
               retval = StringUtil.replaceAll(retval, TOK_AMPM, tmp);

        }
        return retval;
 }

}
