/*
 * Realm-stored mesh group, keyed by groupId, with a required name, a type and a list of member
 * devices. It is the counterpart of MeshDevice.groups.
 */
package com.tordebex.meshcontroller.db.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class MeshGroup extends RealmObject {
    @PrimaryKey
    private int groupId;
    @Required
    private String name;
    /**
     * Stored as its own list, separate from each device's groups list. Changing one side leaves
     * the other unchanged.
     */
    private RealmList<MeshDevice> devices;
    private int type;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<MeshDevice> getDevices() {
        return devices;
    }

    public void setDevices(RealmList<MeshDevice> devices) {
        this.devices = devices;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MeshGroup() {
    }

    /**
     * devices stays null and type stays 0 until set.
     */
    public MeshGroup(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }
}
