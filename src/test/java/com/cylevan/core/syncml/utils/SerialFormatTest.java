/*
 * Checks that SerialFormat.encode returns the value unchanged at index 1 while it is plain
 * printable ASCII. A value with "=" or with any non-ASCII character gets QUOTED-PRINTABLE in the
 * property part at index 0.
 */
package com.cylevan.core.syncml.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerialFormatTest {

    @Test
    public void onlyPrintableAsciiStaysUnencoded() {
        assertEquals("Smith;John", SerialFormat.encode("N", "Smith;John")[1]);
        assertTrue(SerialFormat.encode("N", "a=b")[0].contains("QUOTED-PRINTABLE"));
        assertTrue(SerialFormat.encode("N", "M\u00fcller")[0].contains("QUOTED-PRINTABLE"));
        assertTrue(SerialFormat.encode("N", "5 \u20ac")[0].contains("QUOTED-PRINTABLE"));
    }
}
