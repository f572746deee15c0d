package com.cylevan.core.mobile.util;

import java.util.Date;

/**
 * Simple date formatter with a replaceable implementation class.
 *
 * 
 */
public class SimpleDateFormat {
  public static final String TS_DATE_FORMAT_DE = "dd.MM.yyyy";					// German Date format
  public static final String TS_DATE_FORMAT_EN = "yyyy/MM/dd";					// English date format
  /**
   * The 'T' and 'Z' are not tokens, so formatDateTime copies them unchanged.
   */
  public static final String TS_DATE_FORMAT_MEDIASYNC = "yyyyMMddTHHmmssZ";	// MediaSync date format

 /**
 * Implementation class.<br>
 */
 private static Class implClass = SimpleDateFormat.class;

 /**
  * Format.<br> 
  */
  private String format;

 /**
 * Constructor.<br>
 */
 protected SimpleDateFormat(){

 }

 /**
  * Sets implementation class.<br>
  * @param simpleDateFormatClass the implementation class
  */
  public static void setImplementation(Class simpleDateFormatClass) {
    // Affects every later getInstance() call. The class must extend this one, or the cast in
    // getInstance() throws ClassCastException.
    implClass = simpleDateFormatClass;
 }

 /**
 * Returns an instance of this class.
 * @return instance of the implementation class, or null if it cannot be created
 */
  public static SimpleDateFormat getInstance(){
    // Returns null when the implementation class cannot be instantiated.
    SimpleDateFormat format = null;
    try {
      format = (SimpleDateFormat)implClass.newInstance();
    } catch (InstantiationException e) {
    } catch (IllegalAccessException e) {
    }
    return format;
  }

 /**
  * Format string.<br>
  * @param format the format string
  */
  public void setFormat(String format){
    this.format = format;
  }

 /**
 * Format method.
 * @param date the date to format
 * @return formatted string
 */
  public String format(Date date) {
    // setFormat must be called first. With no format set, formatDateTime fails on the null
    // pattern.
    return DateUtil.formatDateTime(date, format);
  }

}
