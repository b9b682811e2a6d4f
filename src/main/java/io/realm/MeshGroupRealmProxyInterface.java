/*
 * Get and set pairs for a mesh group record. Its devices list mirrors the device record's groups
 * list, and each side is held as a RealmList.
 */
package io.realm;

import com.tordebex.meshcontroller.db.model.MeshDevice;

public interface MeshGroupRealmProxyInterface {
    public RealmList<MeshDevice> realmGet$devices();
    public void realmSet$devices(RealmList<MeshDevice> value);
    public int realmGet$groupId();
    public void realmSet$groupId(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
}
