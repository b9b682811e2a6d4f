package com.tordebex.meshcontroller.db;

import io.realm.Realm;

public abstract class DbAction {
    /**
     * Each call opens its own Realm and closes it even when action throws.
     */
    public final void doAction() {
        Realm realm = MeshDB.newRealm();
        try {
            action(realm);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    protected abstract void action(Realm realm);
}
