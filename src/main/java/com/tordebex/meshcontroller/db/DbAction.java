package com.tordebex.meshcontroller.db;

import io.realm.Realm;

public abstract class DbAction {
    /**
     * Each call opens its own Realm and closes it even when action throws. Returns false when
     * action throws.
     */
    public final boolean doAction() {
        Realm realm = MeshDB.newRealm();
        try {
            action(realm);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            realm.close();
        }
    }

    protected abstract void action(Realm realm);
}
