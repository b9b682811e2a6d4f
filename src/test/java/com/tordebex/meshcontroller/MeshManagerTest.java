/*
 * Checks that MeshManager.reset binds the MeshService built by Robolectric, creates the singleton
 * manager and a MeshController over that service, and reports the service to this test as its
 * listener. The shadow application is primed so that binding returns the service's own binder. The
 * test ends the controller so its thread stops before the next test.
 */
package com.tordebex.meshcontroller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calterex.mesh.MeshService;
import com.tordebex.meshcontroller.listeners.MeshServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshManagerTest implements MeshServiceListener {
    /**
     * Set by onConnectedMeshService and checked once the main looper has idled.
     */
    private volatile MeshService connected;

    @Test
    public void resetMakesTheManagerAndItsController() throws InterruptedException {
        try {
            // Before reset there is no instance, and getInstance throws NullPointerException.
            MeshManager.getInstance();
            fail("getInstance before reset");
        } catch (NullPointerException expected) {
        }
        Application app = RuntimeEnvironment.getApplication();
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        // The shadow hands the service's binder to a bindService call for this intent, so the bind
        // completes inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class), service.onBind(null));

        MeshManager.reset(app, this);
        // Idling the main looper delivers the service connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        MeshManager manager = MeshManager.getInstance();
        assertNotNull(manager);
        assertSame(manager, MeshManager.getInstance());
        MeshController controller = MeshController.get();
        assertSame(service, controller.getMeshService());
        assertSame(service, connected);

        controller.disconnectMeshService();
        // Waits up to 5 s for the controller's thread to finish after the disconnect.
        controller.join(5000);
    }

    @Override
    public void onConnectedMeshService(MeshService service) {
        connected = service;
    }

    @Override
    public void onDisconnectedMeshService() {
    }
}
