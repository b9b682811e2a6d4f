/*
 * Accessor contract in Realm's realmGet$ and realmSet$ pattern, with one get and set pair per
 * stored field of an alarm record. The fields are several integer ids, a name, raw alarm bytes, a
 * duration flag and a color.
 */
package io.realm;

public interface AlarmClockRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$gaid();
    public void realmSet$gaid(int value);
    public int realmGet$groupId();
    public void realmSet$groupId(int value);
    public int realmGet$deviceId();
    public void realmSet$deviceId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$alarmId();
    public void realmSet$alarmId(int value);
    public byte[] realmGet$alarmData();
    public void realmSet$alarmData(byte[] value);
    public boolean realmGet$isDuration();
    public void realmSet$isDuration(boolean value);
    public int realmGet$color();
    public void realmSet$color(int value);
}
