/*
 * Collects the pages of a comma-separated share text as token arrays in a SparseArray keyed by
 * page number. The constructor stores page 1, and addPage stores later ones, with a repeated page
 * replacing the earlier copy. checkPages uses the total from the fourth field of page 1 and the
 * sorted keys to tell whether pages 1 to n are all present. toJSONObject fills only NetWorkKey,
 * taken from page 1.
 */
package com.tordebex.blelight.utils;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeBangDataShareParser {

    public static final int CONTENT_START_INDEX = 2;

    public static final String JSON_KEY_VERSION = "DEBANG";

    public static final String JSON_KEY_NETWORKKEY = "NetWorkKey";
    public static final String JSON_KEY_GROUP = "GROUP";
    public static final String JSON_KEY_DEVICE = "LAMP";

    /**
     * Set by the constructor with key 1, which nothing here removes, so getTotalPage can always
     * look up page 1.
     */
    private SparseArray<String[]> data;

    /**
     * data is created only when the second field is "1"; any other page, or a too-short split, is
     * turned into IllegalArgumentException.
     */
    public DeBangDataShareParser(@NonNull String DeBangData) throws IllegalArgumentException {
        IllegalArgumentException e = new IllegalArgumentException("参数的格式不正确，请确认是 DeBangData");
        try {
            String[] splits = DeBangData.split(",");
            if ("1".equals(splits[1])) {
                data = new SparseArray<>();
                data.put(1, splits);
            } else {
                throw e;
            }
        } catch (IndexOutOfBoundsException e1) {
            throw e;
        }
    }

    /**
     * @return 1、如果是错误的返回值0。
     * 2、如果是正确的DeBangData返回此页的页码
     */
    public int addPage(String DeBangData) {
        int page; // 此页的所对应的索引值
        try {
            // Any failure, such as a missing or non-numeric second field, returns 0 and stores
            // nothing.
            String[] splits = DeBangData.split(",");
            page = Integer.parseInt(splits[1]);
            data.put(page, splits);
        } catch (Exception e) {
            page = 0;
        }
        return page;
    }

    /**
     * @return 0: 表示数据接收完成
     * -1：表示总页数和已经接收的总页数不相等
     * > 0: 表示需要重新再接受的起始页索引
     */
    public int checkPages() {
        // SparseArray keeps keys in ascending order, so with n pages stored the i-th key must be i
        // + 1. Example: a total of 3 with pages 1, 2 and 4 stored gives equal counts, then index 2
        // holds key 4, so 4 is returned.
        int totalPage = getTotalPage();
        int currentTotalPage = getCurrentTotalPage();
        if (totalPage == currentTotalPage) {
            for (int i = 0; i < currentTotalPage; i++) {
                int keyAt = data.keyAt(i);
                String[] value = data.valueAt(i);
                // The second test compares the key with the page number inside the stored tokens.
                if (keyAt != i + 1 || keyAt != getCurrentPage(value)) {
                    return keyAt;
                }
            }
        } else {
            return -1;
        }
        return 0;
    }

    public int getTotalPage() {
        String[] value = data.get(1);
        // Throws if page 1 has fewer than four fields or a non-numeric total.
        return Integer.parseInt(value[3]);
    }

    public int getCurrentTotalPage() {
        return data.size();
    }

    public JSONObject toJSONObject() throws IllegalStateException, JSONException {
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < data.size(); i++) {
            int key = data.keyAt(i);

            // Only pages in unbroken order from 1 are read, and of those only page 1 has any
            // handling.
            if (key == i + 1){

                String[] values = data.get(key);
                switch (key) {
                    case 1:
                        boolean isKey = false;
                        // Scanning starts after the first two fields; the token after the first
                        // NetWorkKey marker is the value, and a marker as the last token adds
                        // nothing.
                        for (int j = CONTENT_START_INDEX; j < values.length; j++) {
                            String v = values[j];
                            if (isKey) {
                                jsonObject.put(JSON_KEY_NETWORKKEY, v);
                                break;
                            } else {
                                if (JSON_KEY_NETWORKKEY.equals(v)) {
                                    isKey = true;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return jsonObject;
    }

    public boolean inflateJSONObject(Object JsonObjectOrArray, boolean isContinued, String[] values, String nextKey) throws JSONException {
        boolean isKey = false;
        StringBuilder buffer = new StringBuilder();
        if (JsonObjectOrArray instanceof JSONObject) {
            for (int j = 0; j < values.length; j++) {
                if (isKey) {
                    buffer.append(values[j]);
                } else {
                    if (nextKey.equals(values[j])) {
                        isKey = true;
                        buffer.setLength(0);
                    }
                }
            }
        } else {
            if (!(JsonObjectOrArray instanceof JSONArray)) {
                throw new JSONException("Object 必须要是 JSONObject 或者 JSONArray");
            }
        }
        return false;
    }

    /**
     * Reads the page number from the second token; non-numeric text throws NumberFormatException.
     */
    public static int getCurrentPage(String[] values) {
        return Integer.parseInt(values[1]);
    }
}
