/*
 * Get and set pairs for a mesh device record. numGroups is stored apart from the groups list, and
 * nothing here keeps the two in step. The model is held as two separate long fields.
 */
package io.realm;

import com.tordebex.meshcontroller.db.model.MeshGroup;

public interface MeshDeviceRealmProxyInterface {
    public RealmList<MeshGroup> realmGet$groups();
    public void realmSet$groups(RealmList<MeshGroup> value);
    public int realmGet$deviceId();
    public void realmSet$deviceId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$uuidHash();
    public void realmSet$uuidHash(int value);
    public long realmGet$modelLow();
    public void realmSet$modelLow(long value);
    public long realmGet$modelHigh();
    public void realmSet$modelHigh(long value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public int realmGet$numGroups();
    public void realmSet$numGroups(int value);
}
