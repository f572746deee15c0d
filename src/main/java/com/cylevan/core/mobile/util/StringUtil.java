package com.cylevan.core.mobile.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * String Utility class.
 *  
 *
 */
public class StringUtil {

    /**
     * Empty string.
     */
    public static final String EMPTY_STR = "";

    /**
     * This method splits a given string by any delimiter, defined as a string, with respect
     * to a limit of splits.
     * A zero limit means to split any occurrence of the delimiter but drop a trailing
     * empty token from the result. A negative limit splits any occurrence and keeps it.
     * A positive limit will split a string only <code>limit - 1</code> times.
     * @param splitStr the string to be split
     * @param delimiter the string to use as a delimiter
     * @param limit a limit indicating how many splits should be performed
     * @return the splitted string as an array of smaller Strings
     */
    public static String[] split(String splitStr, String delimiter, int limit) {
       // A null or empty delimiter returns the input as the only element. This check comes before
       // the null check, so split(null, "", 0) gives {null}.
       if (delimiter == null || delimiter.length() == 0) {
           //set again the splitStr to keep the compatibility with the
           //overloaded methods 
           return new String[] { splitStr };
        }
        if (splitStr == null) {
           return new String[0];
        }
        
		int maximumSplits=Integer.MAX_VALUE;
		boolean dropTailingDelimiters = true;
			
		// With "a,b,": limit 0 gives ["a","b"], limit -1 gives ["a","b",""], and limit 2 gives
		// ["a","b,"]. Only the final empty token is dropped, so "a,," with limit 0 gives ["a",""].
		if (limit < 0) {
			//maximum split not changed and don't drop the trailing delimiters
			dropTailingDelimiters = false;
		} else if(limit > 0){
			//reduce maximum splits by 1
			maximumSplits = limit-1;
			dropTailingDelimiters = false;
		}

        StringBuffer token = new StringBuffer();
        Vector tokens = new Vector();
        char[] chars = splitStr.toCharArray();
        int i, splitCounter = 0;
        boolean lastWasDelimiter = false;
        for (i = 0; i < chars.length; i++) {
            if ((delimiter.length() + i <= chars.length) 
            &&  (splitCounter < maximumSplits)                
            && (new String(chars, i, delimiter.length()).equals(delimiter))) {
            	tokens.addElement(token.toString());                
            	token.setLength(0);

                lastWasDelimiter = true;
                splitCounter++;
                // Jumps past the whole delimiter, so matches never overlap.
                i = i + delimiter.length() - 1;
                continue;
            }
            token.append(chars[i]);
            lastWasDelimiter = false;
        }
       
        // An empty input string gives an empty array.
        if (token.length() > 0 || (lastWasDelimiter && !dropTailingDelimiters)) {
            tokens.addElement(token.toString());
        }

        String[] result = new String[tokens.size()];
        for (i = 0; i < result.length; i++) {
            result[i] = (String) tokens.elementAt(i);
        }
        return result;
    }

    /**
     * This method splits a given string by any delimiter, defined as a char, with respect
     * to a limit of splits.
     * A zero limit means to split any occurrence of the delimiter but drop a trailing
     * empty token from the result. A negative limit splits any occurrence and keeps it.
     * A positive limit will split a string only <code>limit - 1</code> times.
     * @param splitStr the string to be split
     * @param delimiter the character to use as a delimiter
     * @param limit a limit indicating how many splits should be performed
     * @return the splitted string as an array of smaller Strings
     */
    public static String[] split(String splitStr, char delimiter, int limit) {
        char[] tmp = new char[1];
        tmp[0] = delimiter;
        return split(splitStr, new String(tmp), limit);
    }

    /**
     * This method replaces all occurrences of a string given defined by a needle with a string
     * defined by replacement.
     *
     * @param haystack the string to search have the characters replaced in
     * @param needle the string to search for
     * @param replacement the replacement for any occurrence of the needle
     * @return the string with all needles replaced.
     */
    public static String replaceAll(String haystack, String needle, String replacement) {
        // Scans left to right and never rescans inserted text. For example, replaceAll("aaa",
        // "aa", "b") gives "ba".
        StringBuffer retval = new StringBuffer();
        char[] chars = haystack.toCharArray();
        int i;
        for (i = 0; i < chars.length; i++) {
            if ((needle.length() > 0) && (needle.length() + i <= chars.length)
                    && (new String(chars, i, needle.length()).equals(needle))) {
                retval.append(replacement);
                i = i + needle.length() - 1;
                continue;
            }
            retval.append(chars[i]);
        }
        return retval.toString();
    }

    /**
     * Convert boolearn to String.  
     * @param value the boolean value
     * @return the boolean as a String
     */
    public static String booleanToStr(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Convert String to boolean.<br>
     * @param value the String to convert
     * @return the string as boolean
     */
    public static boolean strToBoolean(String value) {
        // The comparison ignores case. Any value other than "true" gives false, and null throws
        // NullPointerException.
        return value.equalsIgnoreCase("true");
    }
    
    public final static String md5(final String s) {
    	final String MD5 = "MD5";
    	try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
             
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
            	// Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a",
            	// giving 32 characters in total.
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	while (h.length() < 2){
            		h =  "0"+h;
            	}
            	hexString.append(h);
            }
            return hexString.toString();
             
    	} catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
    	}
    	// Returned only if MD5 is unavailable.
    	return "";
    }
    
    /**
     * True for null, "", or a value made only of semicolons such as ";;". Whitespace counts as
     * content, so " ;" is not empty.
     */
    public final static boolean isVCardFieldEmpty(final String fieldValue) {
    	if (!TextUtils.isEmpty(fieldValue)) {	    	
	    	String[] fieldValueList = fieldValue.split(";");
	    	for (String value : fieldValueList) {
	    		if (!TextUtils.isEmpty(value)) {
	    			return false;
	    		}
	    	}
    	}	    	
    	return true;  
    }
}
