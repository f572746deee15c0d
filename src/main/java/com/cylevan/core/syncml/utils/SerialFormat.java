package com.cylevan.core.syncml.utils;

import com.cylevan.core.mobile.datatypes.BitSet;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.handler.CryptoHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helper class for handling and encoding/decoding items according to
 * the vCard requirements (namely encoding/decoding quoted printable)
 * and others.
 */
public class SerialFormat {

    private static final String CHARSET     = "CHARSET";
    private static final String CHARSET_ATTRIB     = "CHARSET=";

    private static final String    UTF8        = "UTF-8";

    private static final String US_ASCII   = "US-ASCII";

    private static String search_CHARSET = CHARSET.toLowerCase();

    private static final String ENCODING = "ENCODING";

    private static String search_ENCODING = ENCODING.toLowerCase();

    private static final String ENCODING_QP = "ENCODING=QUOTED-PRINTABLE";

    private static String search_ENCODING_QP = ENCODING_QP.toLowerCase();

    private static final String TYPE = "TYPE";
    private static final String TYPE_PNG = "PNG";

    private static String search_TYPE = TYPE.toLowerCase();

    private static final String ENCODING_B64 = "ENCODING=BASE64";

    private static String search_ENCODING_B64 = ENCODING_B64.toLowerCase();

    /**
     * Shared by every instance but filled only by the constructor, so it stays empty until
     * getInstance has run once; every path that reads it goes through getInstance first.
     */
    private static final   BitSet PRINTABLE_CHARS = new BitSet(256);

    private static char ESCAPE_CHAR = '=';

    private static char ATTRIB_DELIM = ';';

    private static final char EQUALS = '=';

    private static byte TAB = 0x09;
    private static byte SPACE = 0x20;


    /**
     * Marks 33-60, 62-126, tab and space as literal. '=' (61) is left out because it is the escape
     * character, and so are CR, LF, other control bytes and everything from 127 up, so these are
     * always written as =XX.
     */
    private SerialFormat() {

        int i;

        // Initialize printable characters

        // '!' = 33 to '<' = 60
        for (i=33; i<=60; i++) {
            PRINTABLE_CHARS.set(i);
        }

        // '>' = 62 to '~' = 126
        for (i=62; i<=126; i++) {
            PRINTABLE_CHARS.set(i);
        }

        // tab character
        PRINTABLE_CHARS.set(TAB);

        // space character
        PRINTABLE_CHARS.set(SPACE);
    }

    private String defaultExportCharset = UTF8;
    private String defaultInternalCharset = UTF8;

    /**
     * The charset settings live on the one shared instance, so a change applies to every later
     * encode and decode.
     */
    public static final String getDefaultExportCharset() {
        return getInstance().defaultExportCharset;
    }

    public static final void setDefaultExportCharset(String charset) {
        getInstance().defaultExportCharset = charset;
    }

    public static final String getDefaultInternalCharset() {
        return getInstance().defaultInternalCharset;
    }

    public static final void setDefaultInternalCharset(String charset) {
        getInstance().defaultInternalCharset = charset;
    }

    private static SerialFormat instance = null;

    /**
     * Builds the singleton lazily; building it is also what fills PRINTABLE_CHARS.
     */
    private static final SerialFormat getInstance() {
        if (instance == null) {
            instance = new SerialFormat();
        }
        return instance;
    }

    /**
     * Decode a vCard element according to its label
     * (no multimedia content).
     *
     * @param label Label according to vCard
     * @param value Value of the vCard field
     *
     * @return decoded label and value in an array
     */
    public static final String[] decode(String label, String value) {
        return decode(label, value, new BooleanHolder());
    }

    /**
     * Decode a vCard element according to its label
     * (no multimedia content).
     *
     * @param label Label according to vCard
     * @param value Value of the vCard field
     * @param isEncoded Set to true if the value was quoted printable decoded
     *
     * @return decoded label and value in an array
     */
    public static final String[] decode(String label, String value, BooleanHolder isEncoded) {
        SerialFormat instance = getInstance();

        String[] retval = new String[2];
        StringHolder charsetHolder = new StringHolder();
        StringHolder valueHolder = new StringHolder();
        BooleanHolder requireDecoding = new BooleanHolder();

        valueHolder.value = value;
        isEncoded.value = false;

        // Must run before the value is touched. It picks the charset, sets requireDecoding and,
        // for base64, strips whitespace from valueHolder.
        retval[0] = instance.decodeLabel(label, valueHolder, charsetHolder, requireDecoding);
        retval[1] = valueHolder.value;

        // Only quoted-printable values are decoded; base64 values come back trimmed but still
        // encoded.
        if (requireDecoding.value == true) {
            retval[1] = instance.decodeValue(valueHolder.value, charsetHolder.value);
            isEncoded.value = true;
        }
            
        return retval;
    }

    /**
     * Decode a byte array in quoted printable encoding
     *
     * @param bytes Bytes in encoded format
     *
     * @return Byte array in decoded format
     */
    private final byte[] decodeQP(
                                   byte[] bytes) {

        // A null input is returned as null.
        if (bytes != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            for (int i=0; i<bytes.length; i++) {
                int b = bytes[i];
                if (b == ESCAPE_CHAR) {
                    // "=" followed by CRLF is a soft line break and produces no output.
                    if  (i + 2 < bytes.length &&
                         bytes[i + 1] == '\r' &&
                         bytes[i + 2] == '\n')
                     i += 2;
                    else {
                        try {
                            i++;
                            int u = Character.digit((char) bytes[i], 16);
                            i++;
                            int l = Character.digit((char) bytes[i], 16);
                            // Any malformed escape, meaning a non-hex digit or fewer than two
                            // characters after '=', returns the whole input unchanged rather than
                            // a partial result.
                            if (u == -1 || l == -1) {
                                return bytes;
                            }
                            // Example: "=C3=A9" gives the bytes 0xC3 0xA9; write keeps only the
                            // low 8 bits, so negative bytes pass through intact.
                            buffer.write((char) ((u << 4) + l));
                        } catch (ArrayIndexOutOfBoundsException e) {
                            return bytes;
                        }
                    }
                } else {
                    buffer.write((char) b);
                }
            }
            bytes = buffer.toByteArray();
        }
        return bytes;
    }

    /**
     * Remove non meaningful characters (CRLF, tabs etc.) from
     * a binary string (e.g. base64 of a PNG)
     */
    private final String trimBinaryString(String input) {
        // Drops CR, LF, tab and space so folded base64 becomes one contiguous string.
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<input.length(); i++) {
            char curr = input.charAt(i);
            if (curr != '\r' &&
                curr != '\n' &&
                curr != '\t' &&
                curr != ' ') {
                buf.append(curr);
            }
        }
        return buf.toString();
    }

    public static byte[] decodeQuotedPrintable(byte[] bytes) {
        return getInstance().decodeQP(bytes);
    }
    
    private final String decodeValue(String value, String charset) {
        try {
            // The encoded text is pure ASCII, so it is read as US-ASCII bytes, and only the
            // decoded bytes are read in the field's charset. If that charset is unsupported, the
            // value is returned as received.
            value = new String(decodeQP(value.getBytes(US_ASCII)), charset);
        } catch (UnsupportedEncodingException uee) {
            // skip silently
        }
        return value;
    }

    /**
     * Helper method for easier call
     */
    public static final String[] decode(String[] line,
                                         BooleanHolder isEncoded) {
        return decode(line[0], line[1], isEncoded);
    }

    /**
     * Helper method for easier call
     */
    public static final String[] decode(String[] line) {
        return decode(line[0], line[1], new BooleanHolder());
    }

    /**
     * Helper method for easier call
     */
    public static final String[] encode(String[] line) {
        return encode(line[0], line[1]);
    }

    public static final String[] encode(String label, String value) {
        return encode(label, value, new BooleanHolder());
    }

    /**
     * Encode a vCard element according to its label
     * (no multimedia content).
     *
     * @param label Label according to vCard
     * @param value Value of the vCard field
     *
     * @return encoded label and value in an array
     */
    public static final String[] encode(String labelIn, String valueIn, BooleanHolder isEncoded) {
        String label = labelIn;
        String value = valueIn;
        // A null value is handled as an empty string, which never needs encoding.
        if (valueIn == null) {
            value = "";
        }

        SerialFormat instance = getInstance();
        
        String[] retval = new String[2];
        String retLabel = label;
        String retValue = value;
        StringHolder charSet = new StringHolder();
        StringHolder valueHolder = new StringHolder();

        valueHolder.value = value;
        isEncoded.value = false;

        // A single character outside PRINTABLE_CHARS, '=' included, makes the whole value
        // quoted-printable. encodeLabel must run first because it fills the charset used for the
        // bytes.
        if (instance.requireEncoding(value)) {
            retLabel = instance.encodeLabel(label, valueHolder, charSet);
            retValue = instance.encodeValue(valueHolder.value, charSet.value);
            isEncoded.value = true;
        }

        retval[0] = retLabel;
        retval[1] = retValue;

        return retval;
    }

    /**
     * Encode a vCard element (PHOTO)
     *
     * @param label Label according to vCard
     * @param value Value of the vCard field
     * @param length Length of the data to encode
     * @param imageIsAlreadyBase64Encoded true if the image is already encoded in Base64, false otherwise
     *
     * @return encoded label and value in an array
     */
    public static final String[] encode(String label, byte[] value, int length, boolean imageIsAlreadyBase64Encoded) {
        String[] retval = new String[2];
        String retLabel = label;
        String retValue = null;

        // These parameters are added whatever the image actually is, e.g. "PHOTO" becomes
        // "PHOTO;ENCODING=BASE64;TYPE=PNG".
        retLabel += ATTRIB_DELIM + ENCODING_B64 + ATTRIB_DELIM + TYPE + ESCAPE_CHAR + TYPE_PNG;

        // When the data is already encoded, the whole array is used, length is ignored, and the
        // bytes become text in the platform default charset.
        if(imageIsAlreadyBase64Encoded) {
            //the image is already base64 encoded
            retValue = new String(value);
        } else {
            CryptoHandler ch = SyncMLClient.getInstance().getCryptoHandler();
            retValue = new String(ch.base64encode(value, 0, length));
        }

        retval[0] = retLabel;
        // Folded as binary, so the data starts on its own continuation line.
        retval[1] = multiLineEncode(retLabel, retValue, true);

        return retval;
    }

    /**
     * Folds a vCard value into lines of limited length, each
     * continuation line starting with a space.
     *
     * @param label Label according to vCard
     * @param value Value of the vCard field
     * @param isBinary true if the value is binary data starting on a new line
     *
     * @return folded value
     */
    public static final String multiLineEncode(String label, String value, boolean isBinary) {
        // Column at which the value begins on the first line, taken from the label length.
        int start = label.length() + 2;
        StringBuffer retval = new StringBuffer();
        int pos;

        if (!isBinary) {
            pos = start;
        } else {
            // Binary data starts after CRLF and one space, which counts as column 1.
            pos = 1;
            retval.append('\r');
            retval.append('\n');
            retval.append(' ');
        }

        for (int i=0; i<value.length(); i++) {
            retval.append(value.charAt(i));
            // A CRLF inside the value gets a space after the LF so the next line reads as a
            // continuation. A CRLF that ends the value is left as is, and the column counter is
            // not reset by either.
            if (i > 0 &&
                i < value.length() - 1 &&
                value.charAt(i - 1) == '\r' &&
                value.charAt(i) == '\n') {
                retval.append(' ');
            }
            // Folds once the column reaches 72, then resets; the pos++ below makes the leading
            // space column 1. Example: a 150-character binary value gives lines of 72, 72 and 6
            // characters, each after one space.
            if (pos >= 72) {
                retval.append('\r');
                retval.append('\n');
                retval.append(' ');
                pos = 0;
            }
            pos++;
        }

        return retval.toString();
    }

    /**
     * multiline decode
     */
    public static final String multiLineDecode(String value) {
        StringBuffer  retval = new StringBuffer();
        int i = 0;

        while (i < value.length()) {
            char curr = value.charAt(i);
            // Unfolds: a CRLF followed by a tab or space is removed together with that whitespace
            // character. A CRLF not followed by either is kept.
            if (curr == '\r' &&
                i + 2 < value.length() &&
                value.charAt(i + 1) == '\n' &&
                (value.charAt(i + 2) == '\t' ||
                 value.charAt(i + 2) == ' ')) {
                i += 3;
                continue;
            }
            retval.append(curr);
            i++;
        }

        return retval.toString();
    }

    /**
     * Encode a vCard field in the vCard format
     *
     * @param value Value to be encoded
     * @param charset Character set
     *
     * @return Encoded value as String
     */
    private final String encodeValue(String value,
                                    String charset) {
        try {
            // The value becomes bytes in the target charset before escaping, so one non-ASCII
            // character can yield several escapes, e.g. 'é' in UTF-8 becomes "=C3=A9". If the
            // charset is unsupported, the value is returned unencoded.
            value = new String(encodeQP(value.getBytes(charset)), US_ASCII);
        } catch (UnsupportedEncodingException uee) {
            // skip silently
        }
        return value;
    }

    /**
     * Returns (char)0 for a digit outside the radix or a radix outside 2..36; here it only ever
     * gets 0..15.
     */
    private static final char CharacterforDigit(int digit, int radix) {
        if ((digit >= radix) ||
        (digit < 0)) {
            return (char)0;
        }
        if ((radix < 2) ||
            (radix > 36)) {
            return (char)0;
        }
        if (digit < 10) {
            return (char)('0' + digit);
        }
        return (char)('a' - 10 + digit);
    }

    private final void encodeQP(int b, ByteArrayOutputStream buf) {
        buf.write(EQUALS);
        // Writes '=' and two uppercase hex digits, e.g. 233 (0xE9) becomes "=E9".
        buf.write(Character.toUpperCase(CharacterforDigit((b >> 4) & 0x0F, 16)));
        buf.write(Character.toUpperCase(CharacterforDigit(b & 0x0F, 16)));
    }

    /**
     * Encode a byte array in quoted printable encoding
     *
     * @param bytes Array of bytes to encode
     *
     * @return Byte array in encoded format
     */
    private final byte[] encodeQP(
                                   byte[] bytes) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        for (int i=0; i<bytes.length; i++) {
            int b = bytes[i];
            // Java bytes are signed; mapping -128..-1 to 128..255 keeps the bitset index in range,
            // e.g. -23 becomes 233.
            if (b < 0) {
                b = 256 + b;
            }
            if (PRINTABLE_CHARS.get(b)) {
                buffer.write((char) b);
            } else {
                encodeQP(b, buffer);
            }
        }
        return buffer.toByteArray();
    }

    public static byte[] encodeQuotedPrintable(byte[] bytes) {
        return getInstance().encodeQP(bytes);
    }

    /**
     * Changes the label so that it matches the requirements
     * of QUOTED-PRINTABLE encoding.
     * @param label VCard label to check
     * @param valueHolder Holder of the value to be encoded
     * @param charsetHolder Empty holder, shall contain the export charset
     *
     * @return The label with CHARSET and ENCODING parameters set
     */
    private final String encodeLabel(String label, StringHolder valueHolder,
        StringHolder charsetHolder) {
        String lowLabel = label.toLowerCase();
        StringBuffer retval = new StringBuffer();
        int startPosCharset = lowLabel.indexOf(search_CHARSET);
        int endPosCharset = -1;

        // The label is always rewritten to the default export charset, whatever CHARSET it named
        // before.
        charsetHolder.value = getDefaultExportCharset();

        // Starts equal to the export charset, so the conversion below runs only when the label
        // names a different charset.
        String internalCharset = getDefaultExportCharset();

        if (startPosCharset >= 0) {
            int tmp = lowLabel.indexOf(EQUALS, startPosCharset);
            tmp++;
            // The end stays on the ';', so the delimiter after the parameter is kept when the
            // parameter is replaced.
            endPosCharset = lowLabel.indexOf(ATTRIB_DELIM, startPosCharset);
            if (endPosCharset < 0) {
                endPosCharset = lowLabel.length();
            }
            internalCharset = label.substring(tmp, endPosCharset);
        }

        if (!internalCharset.equals(charsetHolder.value)) {
            try {
                byte[] tmpBA = valueHolder.value.getBytes(charsetHolder.value);
                valueHolder.value = new String(tmpBA, charsetHolder.value);
            } catch (UnsupportedEncodingException uee) {
                // skip silently
            }
        }

        int startPosEncoding = lowLabel.indexOf(search_ENCODING);
        int endPosEncoding = -1;

        if (startPosEncoding >= 0) {
            endPosEncoding = lowLabel.indexOf(ATTRIB_DELIM, startPosEncoding);
            if (endPosEncoding < 0) {
                endPosEncoding = lowLabel.length();
            }
        }

        boolean charsetDone = false;
        boolean encodingDone = false;

        // An existing CHARSET or ENCODING parameter is replaced in place, and any that is absent
        // is appended. Example: "N;CHARSET=ISO-8859-1" with export charset UTF-8 becomes
        // "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE".
        if (startPosCharset < 0 && startPosEncoding < 0) {
            retval.append(label);
        } else {
            int pos = 0;

            while (pos < label.length()) {
                if (pos == startPosCharset) {
                    retval.append(CHARSET_ATTRIB);
                    retval.append(charsetHolder.value);
                    pos = endPosCharset;
                    charsetDone = true;
                    continue;
                }
                if (pos == startPosEncoding) {
                    retval.append(ENCODING_QP);
                    pos = endPosEncoding;
                    encodingDone = true;
                    continue;
                }
                char curr = label.charAt(pos);
                pos++;
                retval.append(curr);
            }
        }

        if (!charsetDone) {
            retval.append(ATTRIB_DELIM);
            retval.append(CHARSET_ATTRIB);
            retval.append(charsetHolder.value);
        }
        if (!encodingDone) {
            retval.append(ATTRIB_DELIM);
            retval.append(ENCODING_QP);
        }

        return retval.toString();
    }

    /**
     * Strips the CHARSET, ENCODING and TYPE parameters from the label
     * and reports how the value has to be decoded.
     * @param label            The vCard label to process.
     * @param valueHolder      Holder of the value; base64 values get their
     *                         whitespace removed.
     * @param charsetHolder    Empty holder, shall contain the decoded charset.
     * @param requireDecoding  Set to true if the value is quoted printable encoded.
     * @return String          Returns the label without the params.
     *
     */
    private final String decodeLabel(String label,
                                   StringHolder valueHolder,
                                   StringHolder charsetHolder, BooleanHolder requireDecoding) {

        String lowLabel = label.toLowerCase();
        StringBuffer retval = new StringBuffer();
 
        int endPosCharset = -1;

        // Defaults to the export charset when the label names none.
        charsetHolder.value = getDefaultExportCharset();
        requireDecoding.value = false;


        boolean isBinary = false;
        int startPosEncoding = lowLabel.indexOf(search_ENCODING);
        int endPosEncoding = -1;

        if (startPosEncoding >= 0) {
            endPosEncoding = lowLabel.indexOf(ATTRIB_DELIM, startPosEncoding);
            if (endPosEncoding < 0) {
                endPosEncoding = lowLabel.length();
            } else {
                // Unlike encodeLabel, the end moves past the ';', so the delimiter is removed
                // along with the parameter.
                endPosEncoding++;
            }
            requireDecoding.value = lowLabel.indexOf(search_ENCODING_QP, startPosEncoding) >= 0;

            // Base64 is checked only when the encoding is not quoted-printable. It marks the value
            // binary and strips its whitespace.
            if (!requireDecoding.value) {
                if (lowLabel.indexOf(search_ENCODING_B64, startPosEncoding) >= 0) {
                    isBinary = true;
                    valueHolder.value = trimBinaryString(valueHolder.value);
                }
            }
        }

        int startPosType = lowLabel.indexOf(search_TYPE);
        int endPosType = -1;

        if (startPosType >= 0) {
            endPosType = lowLabel.indexOf(ATTRIB_DELIM, startPosType);
            if (endPosType < 0) {
                endPosType = lowLabel.length();
            } else {
                endPosType++;
            }
        }

        int startPosCharset = -1;
        // For binary values the charset is neither read nor removed, so a CHARSET parameter stays
        // in the label.
        if (!isBinary) {
            startPosCharset = lowLabel.indexOf(search_CHARSET);

            if (startPosCharset >= 0) {
                int tmp = lowLabel.indexOf(EQUALS, startPosCharset);
                tmp++;
                endPosCharset = lowLabel.indexOf(ATTRIB_DELIM, startPosCharset);
                // endPos stops before the ';' for reading the charset name, while endPosCharset
                // moves past it for removal.
                int endPos = endPosCharset;
                if (endPosCharset < 0) {
                    endPosCharset = lowLabel.length();
                    endPos = endPosCharset;
                } else {
                    endPosCharset++;
                }
                charsetHolder.value = label.substring(tmp, endPos);
            }
        }

        // TYPE is removed only in the else branch, so a label with neither CHARSET nor ENCODING
        // keeps it.
        if (startPosCharset < 0 && startPosEncoding < 0) {
            retval.append(label);
        } else {
            int pos = 0;

            // Example: "N;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8" leaves "N;", and the trailing
            // ';' is dropped below to give "N".
            while (pos < label.length()) {
                if (pos == startPosCharset) {
                    pos = endPosCharset;
                    continue;
                }
                if (pos == startPosEncoding) {
                    pos = endPosEncoding;
                    continue;
                }
                if (pos == startPosType) {
                    pos = endPosType;
                    continue;
                }

                char curr = label.charAt(pos);
                pos++;
                retval.append(curr);
            }
        }

        // Remove remaining semi-colon, if there
        if (retval.charAt(retval.length()-1) == ATTRIB_DELIM) {
            retval.deleteCharAt(retval.length()-1);
        }

        return retval.toString();
    }

    /**
     * Checks whether the string contains characters that
     * require encoding in QUOTED PRINTABLE
     */
    private final boolean requireEncoding(String value) {
        boolean encode = false;
        int eol = value.length();

        for (int tmpPos=0;tmpPos<eol;tmpPos++) {
            char curr = value.charAt(tmpPos);
            if (!PRINTABLE_CHARS.get(curr)) {
                encode = true;
                break;
            }
        }

        return encode;
    }
}
