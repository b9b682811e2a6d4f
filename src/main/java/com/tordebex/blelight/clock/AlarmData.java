/*
 * Wraps a 10-byte alarm command or reply for a light. Byte 0 is the service code, byte 1 the
 * command id, byte 2 the clock id (1 to 8), byte 3 the repeat mode, bytes 4 and 5 the time in
 * 15-second units, low byte first, and bytes 6 to 9 the light setting. The top two bits of byte 6
 * select the setting's mode. Setters pack values into these bytes, getters unpack them, and the
 * static isReturnSuccessful classifies replies by byte 1.
 */
package com.tordebex.blelight.clock;

import android.graphics.Color;

import com.tordebex.blelight.ui.ColorPickerImageView;

import java.util.Locale;

/**
 * 闹钟数据存储，最大允许存储八个闹钟
 */
public class AlarmData {

    /**
     * Command ids are written to byte 1; the BLOCK_ values are compared with byte 1 of replies.
     */
    public static final byte CMDID_SET = 0x01;
    public static final byte CMDID_DELETE = 0x02;
    public static final byte CMDID_DELETE_ALL = 0x0F;
    public static final byte CMDID_GET_ALARM_INFO = 0x03;
    public static final byte RETURN_ALARM_INFO = 0x4;

    public static final byte CMDID_GET_ALL_ALARM_IDS = 0x05;
    public static final byte RETURN_ALL_ALARMID = 0x06;
    public static final byte CMDID_SYNC = 0x0E;
    public static final byte RETURN_FAILED = -1, RETURN_SUCCESSFUL = 1;
    public static final int
            BLOCK_CMDID_RETURN_SET = 0x21,
            BLOCK_CMDID_RETURN_DELETE_SINGLE = 0x22,
            BLOCK_CMDID_RETURN_SINGLE_CLOCK = 0x23,
            BLOCK_CMDID_RETURN_ALL_CLOCK = 0x25,
            BLOCK_CMDID_REQUEST_TIME = 0x2c,
            BLOCK_CMDID_RETURN_ASYN_TIME = 0x2e,
            BLOCK_CMDID_RETURN_DELETE_ALL = 0x2f;
    /**
     * 执行命令
     */
    public static final int CMDID_CLOSE = 0xBB;
    public static final int CMDID_OPEN = 0xAA;

    /**
     * Clock ids run from 1 to 8.
     */
    public static final int MAX_INDEX_OF_CLOCK = 8;
    public static final int MIN_INDEX_OF_CLOCK = 1;
    public static final int SET_GROUP_CLOCK_ID = 0;
    public static final int MAX_LIGHT_TEMPERATURE = 100;
    public static final int MIN_LIGHT_TEMPERATURE = 0;
    public static final int MAX_BRIGHTNESS = 100;
    public static final int MIN_BRIGHTNESS = 20;

    public static final int DATA_LENGTH = 10;
    public static final int KEY_SERVICE_CODE = 0x06;

    private byte[] data = new byte[DATA_LENGTH];

    public AlarmData() {
        // The default is clock id 1 with full red: setColor(100,0,0,0) gives byte 6 0xF2, byte 7
        // 0x00 and byte 9 0x80.
        data = new byte[DATA_LENGTH];
        data[0] = KEY_SERVICE_CODE;
        data[2] = MIN_INDEX_OF_CLOCK;
        setColor((byte) MAX_LIGHT_TEMPERATURE, (byte) 0, (byte) 0, (byte) 0);
    }

    public AlarmData(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (data.length != this.data.length) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public void reset(byte[] data) {
        if (data == null)
            throw new NullPointerException();
        if (data.length != this.data.length)
            throw new IllegalArgumentException();
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change this record's bytes.
        return data.clone();
    }

    public byte getMagic() {
        return data[0];
    }

    public byte getCmdId() {
        return data[1];
    }

    public byte getAlarmClockId() {
        return data[2];
    }

    public byte getRepeatMode() {
        return data[3];
    }

    public boolean isRepeatMode() {
        // True only when bit 7 is clear and some other bit is set; a zero byte counts as no
        // repeat.
        return (data[3] >> 7 & 0x01) == 0 && (data[3] != 0);
    }

    public byte[] getTime() {
        return new byte[]{data[4], data[5]};
    }

    public int getTimeInSeconds() {
        // 以15秒为单位存储
        return ((0x000000FF & data[4]) | ((0x000000FF & data[5]) << 8)) * 15;
    }

    public byte[] getLightModeBytes() {
        return new byte[]{data[6], data[7], data[8], data[9]};
    }

    public Mode getLightMode() {
        Mode mode;
        // Bits 7 and 6 of byte 6: 00 switch, 10 temperature, 11 colour; 01 is reported as ERROR.
        switch (data[6] >> 6 & 0x03) {
            case 0:
                mode = Mode.SWITCH;
                break;
            case 2:
                mode = Mode.TEMPERATURE;
                break;
            case 3:
                mode = Mode.COLORFUL;
                break;
            default:
                mode = Mode.ERROR;
                break;
        }
        return mode;
    }

    public boolean isPowerOn() {
        boolean on = false;
        switch (getLightMode()) {
            case COLORFUL:
                // Colour counts as on if any channel is above 0; temperature is always on; switch
                // is on only when byte 7 holds 0xAA.
                for (int i : getRGB()) {
                    if (i > 0) {
                        on = true;
                        break;
                    }
                }
                break;
            case TEMPERATURE:
                on = true;
                break;
            case SWITCH:
                on = (data[7] & 0xFF) == CMDID_OPEN;
                break;
            case ERROR:
                break;
        }
        return on;
    }

    public int getBrightness() {
        // Stays -1 for switch and ERROR modes. In colour mode it is the largest channel; in
        // temperature mode it is the low 7 bits of byte 7.
        int b = -1;
        switch (getLightMode()) {
            case COLORFUL:
                int[] c = getRGB();
                b = Math.max(c[0], c[1]);
                b = Math.max(b, c[2]);
                break;
            case TEMPERATURE:
                b = data[7] & 0x7F;
                break;
            case SWITCH:
            case ERROR:
                break;
        }
        return b;
    }

    public byte getDuration() {
        return data[8];
    }

    public int getColorIndex() {
        // Rebuilds a 7-bit value from the low 6 bits of byte 6 and bit 7 of byte 7. For example,
        // bytes 0x82 and 0xD0 give (2 << 1) | 1 = 5.
        return ((data[6] & 0x3F) << 1) | (data[7] >> 7 & 0x01);
    }

    public int[] getRGB() {
        // Red uses the same split as the colour index, green is the low 7 bits of byte 7, and blue
        // is the low 7 bits of byte 9.
        return new int[]{((data[6] & 0x3F) << 1) | (data[7] >> 7 & 0x01), data[7] & 0x7F, data[9] & 0x7F};
    }

    public int getColor() {
        int color = 0;
        switch (getLightMode()) {
            case TEMPERATURE:
                int index = getColorIndex();
                // The index is clamped to 0 to 13 before the table lookup.
                index = index > 13 ? 13 : index;
                index = index < 0 ? 0 : index;
                color = ColorPickerImageView.TEMPERATURE_COLORS[index];
                break;
            case COLORFUL:
                int[] c = getRGB();
                // Channels in 0 to 100 are scaled to 0 to 255, so 100 becomes 255 and 50 becomes
                // 127.
                color = Color.argb(0xFF, c[0] * 255 / 100, c[1] * 255 / 100, c[2] * 255 / 100);
                break;
            case SWITCH:
            case ERROR:
                break;
        }
        return color;
    }

    public static boolean isRepeat(byte repeat) {
        // Checks only bit 7, so unlike isRepeatMode it also returns true for 0.
        return (repeat >> 7 & 0x01) == 0;
    }

    /**
     * {@link #BLOCK_CMDID_RETURN_SET <i>  CMDID_SET 成功返回值</i> }<br/>
     * {@link #BLOCK_CMDID_RETURN_DELETE_SINGLE <i>  CMDID_DELETE 成功返回值</i> }
     *
     * @param data 返回的字节数组
     * @return 1: 执行命令成功<br/>
     * 0: 执行命令失败<br/>
     * -1: 该数组并不是本应用协议可操作的数据
     */
    public static int isReturnSuccessful(byte[] data) {
        // A set reply is a failure when byte 2 is -1 and a success when byte 2 is a clock id from
        // 1 to 8; other values fall through to the later checks.
        if (data[1] == BLOCK_CMDID_RETURN_SET) {
            if (data[2] == RETURN_FAILED)
                return 0;
            else if (data[2] < (MAX_INDEX_OF_CLOCK + 1) && data[2] > (MIN_INDEX_OF_CLOCK - 1))
                return RETURN_SUCCESSFUL;
        }
        // A delete reply carries its status in byte 3, so the array needs at least 4 bytes here.
        // For example, {x, 0x22, y, 1} returns 1.
        if (data[1] == BLOCK_CMDID_RETURN_DELETE_SINGLE) {
            if (data[3] == RETURN_SUCCESSFUL)
                return RETURN_SUCCESSFUL;
            else if (data[3] == RETURN_FAILED)
                return 0;
        }
        // Any other reply id above 0x20 is judged by byte 2. Because bytes are signed, ids of 0x80
        // and above are negative and end at -1.
        if (data[1] > BLOCK_CMDID_RETURN_SET - 1) {
            if (data[2] == RETURN_SUCCESSFUL)
                return RETURN_SUCCESSFUL;
            else if (data[2] == RETURN_FAILED)
                return 0;
        }
        return -1;
    }

    public void setCmdID(byte cmd) {
        data[1] = cmd;
    }

    public void setClockId(byte id) {
        data[2] = id;
    }

    public void setRepeatMode(byte mode) {
        data[3] = mode;
    }

    public void setTime(int timeWithSecond) {
        // Throws only when the value is not a multiple of 15 and also above 86385. Other values
        // are divided by 15 with truncation, so 61 is stored as 4 units, or 60 seconds.
        if (timeWithSecond % 15 != 0 && timeWithSecond > 86385) {
            throw new IllegalArgumentException("时间需要是15的整倍数");
        }
        timeWithSecond /= 15;
        // Example: 54000 / 15 = 3600 = 0x0E10, stored as byte 4 0x10 and byte 5 0x0E.
        data[4] = (byte) (timeWithSecond & 0xFF);
        data[5] = (byte) ((timeWithSecond & 0xFF00) >> 8);
    }

    public void setDuration(byte duration) {
        data[8] = duration;
    }

    /**
     * 设置开关灯
     *
     * @param on       开关
     * @param duration 渐变时间间隔
     */
    @Deprecated
    public void setPower(boolean on, byte duration) {
        if (on) {
            // Byte 6 set to 0 marks switch mode; byte 7 holds 0xAA for on or 0xBB for off.
            data[6] = 0;
            data[7] = (byte) CMDID_OPEN;
            data[8] = duration;
            data[9] = 0;
        } else {
            data[6] = 0;
            data[7] = (byte) CMDID_CLOSE;
            data[8] = duration;
            data[9] = 0;
        }
    }

    /**
     * 设置白光，色温
     *
     * @param colorIndex 色温等级
     * @param level      白光亮度 0~100
     * @param duration   渐变时间间隔
     */
    public void setTemperature(byte colorIndex, byte level, byte duration) {
        // Top bits 10 mark temperature. colorIndex is split: its high 6 bits go into byte 6 and its
        // lowest bit into bit 7 of byte 7. level fills the low 7 bits of byte 7.
        data[6] = (byte) 0x80;
        // Example: colorIndex 5 and level 80 give byte 6 0x82 and byte 7 0xD0.
        data[6] |= (byte) ((colorIndex >> 1) & 0x3F);
        data[7] = (byte) (((colorIndex & 0x01) << 7));
        data[7] |= (byte) (level & 0x7F);

        data[8] = duration;
        data[9] = 0;
    }

    /**
     * 设置彩光
     *
     * @param r        要设置的红色数值，范围:0-0x64
     * @param g        要设置的绿色数值，范围:0-0x64
     * @param b        要设置的蓝 色数值，范围:0-0x64
     * @param duration 渐变时间间隔
     * @throws <i>IllegalArgumentException</i> 单个原色值必须在 0~100 之间
     */
    public void setColor(byte r, byte g, byte b, byte duration) {
        // Each channel must be between 0 and 100; the temperature maximum constant serves as that
        // bound.
        if (r < 0 || r > MAX_LIGHT_TEMPERATURE
                || g < 0 || g > MAX_LIGHT_TEMPERATURE
                || b < 0 || b > MAX_LIGHT_TEMPERATURE)
            throw new IllegalArgumentException("单个原色值必须在 0~100 之间");

        // 0xC0 marks colour mode, and red is split the same way as the temperature index.
        data[6] = (byte) 0xC0;
        data[6] |= (byte) ((r >> 1) & 0x3F);
        data[7] = (byte) (((r & 0x01) << 7));
        data[7] |= (byte) (g & 0x7F);

        data[8] = duration;
        // Blue is kept in the low 7 bits of byte 9, with the high bit set.
        data[9] = (byte) ((b & 0x7F) | 0x80);
    }

    public String getTimeString() {
        int time = getTimeInSeconds();
        // Hours and minutes only; leftover seconds are dropped.
        return String.format(Locale.getDefault(), "%02d:%02d", time / 3600, (time / 60) % 60);
    }

    @Override
    public String toString() {
        // Debug text, showing bytes as hex or binary after masking so negative bytes print
        // unsigned.
        String info = "Head:" + Integer.toHexString(data[0] & 0xFF) + "-" + Integer.toHexString(data[1] & 0xFF) + "\n";
        info += "ID:" + Integer.toHexString(data[2] & 0xFF) + "\n";
        info += "RepeatMode:" + Integer.toBinaryString(data[3] & 0xFF) + "\n";
        info += "Time:" + getTimeString() + "\n";
        info += "LightMode:" + getLightMode() + "\n";
        info += "Config:" + Integer.toBinaryString(data[6] & 0xFF) + "-" + Integer.toBinaryString(data[7] & 0xFF)
                + "-" + Integer.toBinaryString(data[8] & 0xFF) + "-" + Integer.toBinaryString(data[9] & 0xFF);
        return info;
    }

    /**
     * ERROR stands for the unused bit pattern 01 in byte 6.
     */
    public enum Mode {
        SWITCH,
        TEMPERATURE,
        COLORFUL,
        ERROR
    }

}
