/*
 * Checks, byte by byte, how AlarmData encodes the record sent to the lights: time, colour and
 * white settings, the repeat byte, reply codes and the length check. Each test builds its own
 * record, so no state is shared between them.
 */
package com.tordebex.blelight.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.tordebex.blelight.ui.ColorPickerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 10-byte alarm record the lights take. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDataTest {

    @Test
    public void timeIsKeptInQuarterMinutesLowByteFirst() {
        AlarmData alarm = new AlarmData();
        // 23:59:45 is 86385 seconds, and 86385 / 15 = 5759 = 0x167F, sent low byte first as 0x7F,
        // 0x16; the time string drops the seconds.
        alarm.setTime(23 * 3600 + 59 * 60 + 45);
        assertArrayEquals(new byte[]{0x7F, 0x16}, alarm.getTime());
        assertEquals(86385, alarm.getTimeInSeconds());
        assertEquals("23:59", alarm.getTimeString());
        alarm.setTime(3600);
        // 3600 / 15 = 240 = 0xF0, with a zero high byte.
        assertArrayEquals(new byte[]{(byte) 0xF0, 0}, alarm.getTime());
    }

    @Test
    public void colourSplitsRedOverTwoBytes() {
        AlarmData alarm = new AlarmData();
        // A new record starts powered on and full red.
        assertTrue(alarm.isPowerOn());
        assertArrayEquals(new int[]{100, 0, 0}, alarm.getRGB());

        // The first three arguments read back as red, green and blue; the fourth, 5, appears
        // unchanged as the third mode byte.
        alarm.setColor((byte) 99, (byte) 37, (byte) 100, (byte) 5);
        assertArrayEquals(new byte[]{(byte) 0xF1, (byte) 0xA5, 5, (byte) 0xE4}, alarm.getLightModeBytes());
        assertEquals(AlarmData.Mode.COLORFUL, alarm.getLightMode());
        assertArrayEquals(new int[]{99, 37, 100}, alarm.getRGB());
        assertEquals(100, alarm.getBrightness());
        // Each percentage is scaled by 255 / 100 and rounded down: 99 gives 252, 37 gives 94 and
        // 100 gives 255.
        assertEquals(Color.rgb(252, 94, 255), alarm.getColor());

        alarm.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // All-zero values turn the power flag off.
        assertFalse(alarm.isPowerOn());
        try {
            alarm.setColor((byte) 101, (byte) 0, (byte) 0, (byte) 0);
            throw new AssertionError("101 taken");
        } catch (IllegalArgumentException expected) {
            // The rejected 101 leaves the record as the all-zero call left it.
            assertEquals(0, alarm.getBrightness());
        }
    }

    @Test
    public void whiteCarriesTheTemperatureIndexAndLevel() {
        AlarmData alarm = new AlarmData();
        // Index 13 and level 60 read back; 10 is kept as the third byte and the fourth byte is 0.
        alarm.setTemperature((byte) 13, (byte) 60, (byte) 10);
        assertArrayEquals(new byte[]{(byte) 0x86, (byte) 0xBC, 10, 0}, alarm.getLightModeBytes());
        assertEquals(AlarmData.Mode.TEMPERATURE, alarm.getLightMode());
        assertEquals(13, alarm.getColorIndex());
        assertEquals(60, alarm.getBrightness());
        assertTrue(alarm.isPowerOn());
        assertEquals(ColorPickerImageView.TEMPERATURE_COLORS[13], alarm.getColor());
    }

    @Test
    public void bitSevenMarksAOneShot() {
        AlarmData alarm = new AlarmData();
        alarm.setRepeatMode((byte) 0x7F);
        assertTrue(alarm.isRepeatMode());
        alarm.setRepeatMode((byte) 0x88);
        assertFalse(alarm.isRepeatMode());
        alarm.setRepeatMode((byte) 0);
        assertFalse(alarm.isRepeatMode());
        // The static check reads a bare byte and takes 0 as a repeat, while the instance check
        // does not.
        assertTrue(AlarmData.isRepeat((byte) 0));
        assertFalse(AlarmData.isRepeat((byte) 0x88));
    }

    @Test
    public void repliesAreJudgedByTheirCommand() {
        // Result codes are 1 for success, 0 for a -1 status, and -1 for a reply it does not
        // accept, such as clock ID 9 or command 0x05.
        assertEquals(1, AlarmData.isReturnSuccessful(new byte[]{6, 0x21, 8}));
        assertEquals(0, AlarmData.isReturnSuccessful(new byte[]{6, 0x21, -1}));
        assertEquals(-1, AlarmData.isReturnSuccessful(new byte[]{6, 0x21, 9}));
        // For command 0x22 the status is the fourth byte, after the clock ID.
        assertEquals(1, AlarmData.isReturnSuccessful(new byte[]{6, 0x22, 3, 1}));
        assertEquals(0, AlarmData.isReturnSuccessful(new byte[]{6, 0x22, 3, -1}));
        assertEquals(1, AlarmData.isReturnSuccessful(new byte[]{6, 0x2F, 1}));
        assertEquals(-1, AlarmData.isReturnSuccessful(new byte[]{6, 0x05, 1}));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRecordMustBeTenBytes() {
        new AlarmData(new byte[9]);
    }
}
