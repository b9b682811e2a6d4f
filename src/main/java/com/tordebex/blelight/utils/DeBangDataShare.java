/*
 * Reassembles a share text sent as comma-separated pages, turns it into group and device records,
 * and builds such text from records. In parse mode the string constructor keeps page 1 whole and
 * reads the page total from its fourth field, and addPageToParse appends the content of each new
 * page. toJSONObject then splits the joined text and collects the token after each GROUP, LAMP or
 * NetWorkKey marker. parseGroup and parseDevice decode those tokens by fixed hex offsets into
 * SparseArrays keyed by id, and groupToStringBuilder and deviceToStringBuilder write tokens in the
 * same layouts.
 */
package com.tordebex.blelight.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeBangDataShare {

    /**
     * getPage and addPageToParse assume the first field is one character long, so the page number
     * starts at offset 2 and ends at the next comma.
     */
    public static final int CONTENT_START_INDEX = 2;

    public static final String JSON_KEY_VERSION = "DEBANG";

    public static final String JSON_KEY_NETWORKKEY = "NetWorkKey";
    public static final String JSON_KEY_GROUP = "GROUP";
    public static final String JSON_KEY_DEVICE = "LAMP";

    /**
     * True only after the string constructor succeeds; without it addPageToParse throws and
     * toJSONObject returns null.
     */
    private boolean isParse;
    private boolean isShare;
    /**
     * Holds page 1 whole, followed by the content of every later page in arrival order.
     */
    private StringBuilder buffer;

    private int totalPage;
    private int currentTotalPage;
    /**
     * pages[p - 1] holds p once page p is in buffer, so a repeated page is skipped; zero marks a
     * page not yet received.
     */
    private int[] pages;

    public DeBangDataShare() {
        isShare = true;
    }

    /**
     * Any failure, such as a missing second or fourth field or a non-numeric total or one below 1,
     * surfaces as the same IllegalArgumentException, and a page other than 1 is rejected too. For
     * "X,1,a,3,..." totalPage becomes 3 and one page is counted.
     */
    public DeBangDataShare(@NonNull String DeBangData) throws IllegalArgumentException {
        IllegalArgumentException e = new IllegalArgumentException("参数的格式不正确，请确认是 DeBangData");
        try {
            String[] splits = DeBangData.split(",");
            if ("1".equals(splits[1])) {
                buffer = new StringBuilder();
                buffer.append(DeBangData);

                totalPage = Integer.parseInt(splits[3]);
                currentTotalPage = 1;

                pages = new int[totalPage];
                pages[0] = 1;

                isParse = true;
            } else {
                throw e;
            }
        } catch (Exception e1) {
            throw e;
        }
    }

    /**
     * Returns the number of distinct pages received so far. The page number indexes pages
     * directly, so a number outside 1..totalPage, or an empty page or one without a second comma
     * (getPage gives -1), throws IndexOutOfBoundsException. Example: "X,2,GROUP,0203Desk" appends
     * ",GROUP,0203Desk" and returns 2, and sending it again changes nothing.
     */
    public int addPageToParse(String DeBangData) throws IndexOutOfBoundsException, IllegalStateException {
        if (!isParse) {
            throw new IllegalStateException("此类不是用于解析");
        }
        int page = DeBangDataShare.getPage(DeBangData);
        if (page != pages[page - 1]) {
            pages[page - 1] = page;
            // Pages are appended in arrival order, not page order, each after a comma: the last
            // page ends in END without one.
            buffer.append(',').append(DeBangData.substring(DeBangData.indexOf(',', CONTENT_START_INDEX) + 1));
            ++currentTotalPage;
        }
        return currentTotalPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getCurrentTotalPage() {
        return currentTotalPage;
    }

    /**
     * In parse mode the GROUP and LAMP arrays are always present, while NetWorkKey appears only if
     * found, with a later value replacing an earlier one. Each marker arms a flag, and the next
     * non-marker token becomes its value; tokens seen while no flag is armed are dropped.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = null;
        if (isParse) {
            jsonObject = new JSONObject();

            JSONArray groups = new JSONArray();
            JSONArray devices = new JSONArray();

            jsonObject.put(JSON_KEY_GROUP, groups);
            jsonObject.put(JSON_KEY_DEVICE, devices);

            String[] splits = buffer.toString().split(",");

            boolean isNetWorkKey = false;
            boolean isGroup = false, isDevice = false;
            for (String split : splits) {
                switch (split) {
                    case JSON_KEY_GROUP:
                        isGroup = true;
                        break;
                    case JSON_KEY_DEVICE:
                        isDevice = true;
                        break;
                    case JSON_KEY_NETWORKKEY:
                        isNetWorkKey = true;
                        break;
                    default:
                        // LAMP wins over GROUP, which wins over NetWorkKey: if two markers precede
                        // one value, the value goes to the higher-priority kind, and the other
                        // flag stays armed for the next value.
                        if (isDevice) {
                            isDevice = false;
                            devices.put(split);
                        } else if (isGroup) {
                            isGroup = false;
                            groups.put(split);
                        } else if (isNetWorkKey) {
                            isNetWorkKey = false;
                            jsonObject.put(JSON_KEY_NETWORKKEY, split);
                        }
                }
            }
        }
        return jsonObject;
    }

    /**
     * Returns -1 for null, empty, or no comma after offset 2; a non-numeric page number throws
     * NumberFormatException.
     */
    public static int getPage(String DeBangData) {
        if (!TextUtils.isEmpty(DeBangData)) {
            int indexOf = DeBangData.indexOf(',', CONTENT_START_INDEX);
            if (indexOf != -1) {
                return Integer.parseInt(DeBangData.substring(CONTENT_START_INDEX, indexOf));
            }
        }
        return -1;
    }

    /**
     * Each entry is two hex digits of type, two of id, then the name, so "020aDesk" is stored
     * under key 10 as type 2 named "Desk". Entries shorter than four characters throw
     * StringIndexOutOfBoundsException, and a repeated id keeps the last entry.
     */
    public static SparseArray<TGroup> parseGroup(JSONArray groupsJsonArray) {
        int length = groupsJsonArray.length();
        SparseArray<TGroup> groups = new SparseArray<>(length);
        for (int i = 0; i < length; i++) {
            String str_group = groupsJsonArray.optString(i);
            groups.put(Integer.parseInt(str_group.substring(2, 4), 16), new TGroup(Integer.parseInt(str_group.substring(0, 2), 16), str_group.substring(4)));
        }
        return groups;
    }

    /**
     * Each entry is a two-character prefix, then four hex digits of id, two of type, eight of
     * uuidHash, and the name. "070005011234abcdHall" becomes id 5, type 1, uuidHash 0x1234abcd,
     * name "Hall". Entries shorter than 16 characters throw, and a repeated id keeps the last
     * entry.
     */
    public static SparseArray<TDevice> parseDevice(JSONArray devicesJsonArray) {
        int length = devicesJsonArray.length();
        SparseArray<TDevice> devices = new SparseArray<>(length);
        for (int j = 0; j < length; j++) {
            String str_device = devicesJsonArray.optString(j);

            TDevice device = new TDevice();

            // The value is parsed as a long and then narrowed, so hashes written from negative
            // ints, such as "ffffffff", come back as -1 instead of overflowing Integer.parseInt.
            device.uuidHash = (int) Long.parseLong(str_device.substring(8, 16), 16);
            device.name = str_device.substring(16);
            device.type = Integer.parseInt(str_device.substring(6, 8), 16);

            devices.put(Integer.parseInt(str_device.substring(2, 6), 16), device);
        }
        return devices;
    }

    /**
     * parseDevice reads fixed offsets, so id must fit in 0..0xFFFF, type in 0..0xFF, and name must
     * not contain a comma. Returns the new buffer length.
     */
    public static int deviceToStringBuilder(StringBuilder buffer, int id, int type, String name, int uuidHash) {
        // The "07" after the comma fills the two characters that parseDevice skips before the id.
        buffer.append(JSON_KEY_DEVICE).append(",07").append(String.format("%04x", id)).append(String.format("%02x", type)).append(String.format("%08x", uuidHash)).append(name).append(',');
        return buffer.length();
    }

    /**
     * id and type must fit in 0..0xFF and name must not contain a comma, or the fixed offsets and
     * token split no longer line up.
     */
    public static int groupToStringBuilder(StringBuilder buffer, int id, int type, String name) {
        // Type is written before id, matching the offsets in parseGroup.
        buffer.append(JSON_KEY_GROUP).append(',').append(String.format("%02x", type)).append(String.format("%02x", id)).append(name).append(',');
        return buffer.length();
    }

    /**
     * Filled only by parseDevice, which sets the private fields directly; toString leaves out
     * type.
     */
    public static class TDevice {
        private int uuidHash;
        private String name;
        private int type;

        public int getUuidHash() {
            return uuidHash;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return "TDevice{" +
                    "uuidHash=" + uuidHash +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * The group id is not stored here; parseGroup uses it as the SparseArray key.
     */
    public static class TGroup {
        private int type;
        private String name;

        public TGroup(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "TGroup{" +
                    "type=" + type +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
