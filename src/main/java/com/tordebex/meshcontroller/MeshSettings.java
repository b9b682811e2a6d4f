/*
 * Holds one mesh network's settings as a mutable value: ID, starting device ID, pass phrase,
 * listening-mode bit flags, retry parameters and group TTL. Because the constructor is private,
 * instances come only from getDefault (which copies Constants.DefaultSettings), from fromJson, or
 * from clone. reset overwrites every field in place from another instance. toJson and fromJson use
 * the same seven key names.
 */
package com.tordebex.meshcontroller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeshSettings：体现某家Mesh的设置
 */
public class MeshSettings implements Cloneable{

    private int id;
    /** 新建设备的起始ID，默认0x8000 */
    private int lastDeviceId;
    private String passPhrase;
    /** 监听模式，bit0：Mesh包通知；bit1：Mesh包扫描 */
    private int listeningMode;
    /** 新建设置的重连参数 */
    private int retryCount;
    private int retryInterval;
    /** 发送群控制的TTL */
    private int ttl;

    private MeshSettings() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public int getLastDeviceId() {
        return lastDeviceId;
    }

    public void setLastDeviceId(int lastDeviceId) {
        this.lastDeviceId = lastDeviceId;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * 监听模式，bit0：Mesh包通知；bit1：Mesh包扫描
     */
    public int getListeningMode() {
        return listeningMode;
    }

    public boolean isEnableMeshPacketNotifications() {
        // This tests only bit0, whatever the other bits hold.
        return (listeningMode & 0x01) == 0x01;
    }

    public boolean isEnableMeshPacketScanning() {
        // This tests only bit1, whatever the other bits hold.
        return (listeningMode & 0x02) == 0x02;
    }

    public void setEnableMeshPacketNotifications(boolean enable) {
        if (enable) {
            listeningMode |= 0x01;
        }else {
            // Masking with 0x02 clears bit0 and also any bit above bit1. Example: mode 7 becomes 7
            // & 2 = 2.
            listeningMode &= 0x02;
        }
    }

    public void setEnableMeshPacketScanning(boolean enable) {
        if (enable) {
            listeningMode |= 0x02;
        }else {
            // Masking with 0x01 clears bit1 and every higher bit. Example: mode 3 becomes 3 & 1 =
            // 1.
            listeningMode &= 0x01;
        }
    }

    public void setListeningMode(int listeningMode) {
        this.listeningMode = listeningMode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * Every field is overwritten, so this instance ends up equal to settings. The pass phrase
     * String is shared, which is harmless because Strings are immutable.
     */
    public void reset(MeshSettings settings) {
        id = settings.id;
        lastDeviceId = settings.lastDeviceId;
        passPhrase = settings.passPhrase;
        listeningMode = settings.listeningMode;
        retryCount = settings.retryCount;
        retryInterval = settings.retryInterval;
        ttl = settings.ttl;
    }

    @Override
    public MeshSettings clone() {
        MeshSettings meshSettings = null;
        try {
            // Object.clone copies all the int fields. Since the class implements Cloneable, this
            // call does not throw, so the catch path that would return null is not reached.
            meshSettings = (MeshSettings) super.clone();
            if (this.passPhrase != null) {
                // The pass phrase is rebuilt from its characters, so the copy holds its own String
                // instance.
                meshSettings.passPhrase = String.valueOf(passPhrase.toCharArray());
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return meshSettings;
    }

    @Override
    public String toString() {
        return "MeshSettings{" +
                "id=" + id +
                ", lastDeviceId=" + lastDeviceId +
                ", passPhrase='" + passPhrase + '\'' +
                ", listeningMode=" + listeningMode +
                ", retryCount=" + retryCount +
                ", retryInterval=" + retryInterval +
                ", ttl=" + ttl +
                '}';
    }

    public JSONObject toJson() throws IllegalAccessException, JSONException {
        JSONObject jsonObject = new JSONObject();
        // The keys written here are the ones fromJson reads.
        jsonObject.put("id", this.id);
        jsonObject.put("lastDeviceId", this.lastDeviceId);
        jsonObject.put("passPhrase", this.passPhrase);
        jsonObject.put("listeningMode", this.listeningMode);
        jsonObject.put("retryCount", this.retryCount);
        jsonObject.put("retryInterval", this.retryInterval);
        jsonObject.put("ttl", this.ttl);
        return jsonObject;
    }

    /**
     * Each of the seven keys is required: a missing key, or an int key whose value cannot be read
     * as a number, makes the JSONObject getters throw JSONException.
     */
    public static MeshSettings fromJson(String json) throws JSONException {
        MeshSettings meshSettings = new MeshSettings();
        JSONObject jsonObject = new JSONObject(json);
        meshSettings.setId(jsonObject.getInt("id"));
        meshSettings.setLastDeviceId(jsonObject.getInt("lastDeviceId"));
        meshSettings.setPassPhrase(jsonObject.getString("passPhrase"));
        meshSettings.setListeningMode(jsonObject.getInt("listeningMode"));
        meshSettings.setRetryCount(jsonObject.getInt("retryCount"));
        meshSettings.setRetryInterval(jsonObject.getInt("retryInterval"));
        meshSettings.setTtl(jsonObject.getInt("ttl"));
        return meshSettings;
    }

    /**
     * 返回默认的设置
     */
    public static MeshSettings getDefault() {
        // These values come from Constants.DefaultSettings; for example, listening mode 3 enables
        // both notifications and scanning.
        MeshSettings defaults = new MeshSettings();
        defaults.setId(Constants.DefaultSettings.ID);
        defaults.setLastDeviceId(Constants.DefaultSettings.LAST_DEVICE_ID);
        defaults.setPassPhrase(Constants.DefaultSettings.PASS_PHRASE);
        defaults.setListeningMode(Constants.DefaultSettings.LISTENING_MODE);
        defaults.setRetryCount(Constants.DefaultSettings.RETRY_COUNT);
        defaults.setRetryInterval(Constants.DefaultSettings.RETRY_INTERVAL);
        defaults.setTtl(Constants.DefaultSettings.TTL);
        return defaults;
    }
}
