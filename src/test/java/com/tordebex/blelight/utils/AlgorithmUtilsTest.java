/*
 * Checks AlgorithmUtils' MD5 helpers against the JDK's MessageDigest: the full lower-case hex
 * digest and its middle 16 characters.
 */
package com.tordebex.blelight.utils;

import org.junit.Test;

import java.security.MessageDigest;

import static org.junit.Assert.*;

public class AlgorithmUtilsTest {

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // Masking with 0xff keeps negative bytes from widening to extra hex digits, and %02x
            // keeps leading zeros.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void digestIsTheMd5HexAndItsMiddleSixteen() throws Exception {
        // adapter addresses; the digest of the second starts with a zero, the third's with the high bit
        for (String text : new String[]{"00:11:22:33:44:55", "02:00:00:00:00:00", "00:1A:7D:DA:71:13"}) {
            String expected = md5Hex(text);
            assertEquals(expected, AlgorithmUtils.stringToMd5_32(text));
            // Characters 8 to 23 are digest bytes 4 to 11.
            assertEquals(expected.substring(8, 24), AlgorithmUtils.stringToMd5_16(text));
        }
        assertNull(AlgorithmUtils.stringToMd5_16(null));
    }
}
