/*
 * Checks that DbAction.doAction closes the Realm it passed to action even when action throws, and
 * that the exception does not reach the caller.
 */
package com.tordebex.meshcontroller.db;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbActionTest {

    @Test
    public void closesItsRealmWhenTheActionThrows() {
        MeshDB.setup(RuntimeEnvironment.getApplication(), new MeshDB.MeshDBConfig(false, null));
        // A one-slot array lets the anonymous class hand back the Realm it was given.
        final Realm[] used = new Realm[1];
        new DbAction() {
            @Override
            protected void action(Realm realm) {
                used[0] = realm;
                throw new IllegalStateException("fails mid-way");
            }
        }.doAction();
        assertTrue(used[0].isClosed());
    }
}
