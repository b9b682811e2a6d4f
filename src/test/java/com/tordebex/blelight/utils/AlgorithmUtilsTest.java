package com.tordebex.blelight.utils;

import org.junit.Test;

import java.security.MessageDigest;

import static org.junit.Assert.*;

public class AlgorithmUtilsTest {

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void digestIsTheMd5HexAndItsMiddleSixteen() throws Exception {
        // an adapter address, as App derives the pass phrase from it
        String expected = md5Hex("00:11:22:33:44:55");
        assertEquals(expected, AlgorithmUtils.stringToMd5_32("00:11:22:33:44:55"));
        assertEquals(expected.substring(8, 24), AlgorithmUtils.stringToMd5_16("00:11:22:33:44:55"));
        assertNull(AlgorithmUtils.stringToMd5_16(null));
    }
}
