/*
 * Realm-stored record of one mesh device, keyed by deviceId. It holds a name, a group count, a
 * hash, two model words, a type, and a list of linked MeshGroup objects. hasGroup scans that list
 * for a group id. Realm needs the empty constructor to build managed instances. The six-argument
 * constructor leaves type at 0 and groups null, so hasGroup cannot run on such an object until
 * setGroups is called.
 */
package com.tordebex.meshcontroller.db.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class MeshDevice extends RealmObject {
    /**
     * Realm indexes deviceId and allows only one stored MeshDevice per value.
     */
    @PrimaryKey
    private int deviceId;
    /**
     * Realm rejects a stored object whose name is null.
     */
    @Required
    private String name;
    private int numGroups;
    private int uuidHash; // hash of uuid
    private long modelHigh;
    private long modelLow;
    private int type;
    /**
     * Managed objects get this list from Realm; on an unmanaged object it stays null until
     * assigned.
     */
    private RealmList<MeshGroup> groups;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumGroups() {
        return numGroups;
    }

    public void setNumGroups(int numGroups) {
        this.numGroups = numGroups;
    }

    public int getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(int uuidHash) {
        this.uuidHash = uuidHash;
    }

    public long getModelHigh() {
        return modelHigh;
    }

    public void setModelHigh(long modelHigh) {
        this.modelHigh = modelHigh;
    }

    public long getModelLow() {
        return modelLow;
    }

    public void setModelLow(long modelLow) {
        this.modelLow = modelLow;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public RealmList<MeshGroup> getGroups() {
        return groups;
    }

    public void setGroups(RealmList<MeshGroup> groups) {
        this.groups = groups;
    }

    /**
     * Linear scan comparing each linked group's id. If groups is null, the for-each throws
     * NullPointerException rather than returning false.
     */
    public boolean hasGroup(int groupId) {
        for (MeshGroup group : groups) {
            if (group.getGroupId() == groupId)
                return true;
        }
        return false;
    }

    public MeshDevice() {
    }

    /**
     * type and groups are not set here, so they keep 0 and null.
     */
    public MeshDevice(int deviceId, String name, int numGroups, int uuidHash, long modelHigh, long modelLow) {
        this.deviceId = deviceId;
        this.name = name;
        this.numGroups = numGroups;
        this.uuidHash = uuidHash;
        this.modelHigh = modelHigh;
        this.modelLow = modelLow;
    }
}
