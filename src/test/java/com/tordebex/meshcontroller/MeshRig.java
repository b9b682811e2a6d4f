package com.tordebex.meshcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calterex.mesh.MeshService;
import com.calterex.mesh.SimulatedMesh;
import com.tordebex.blelight.AppHost;
import com.tordebex.meshcontroller.events.EventType;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.listeners.MeshServiceListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;

/**
 * Test rig: binds the mesh stand-in's MeshService as the host does, runs a MeshController over
 * it that connects a bridge as MainActivity does, and records the controller's events.
 */
public class MeshRig implements MeshServiceListener, IMeshObserver<MeshEvent> {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MeshService> serviceController = Robolectric.buildService(MeshService.class).create();
    public final MeshService service = serviceController.get();
    public final MeshController controller;
    public final List<MeshEvent> events = new CopyOnWriteArrayList<>();
    private final Subscription subscription;

    public MeshRig() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class), service.onBind(null));
        controller = new MeshController(app, this);
        subscription = controller.subscribeMeshEvents(this);
        idle();
    }

    @Override
    public void onConnectedMeshService(MeshService meshService) {
        meshService.setNetworkPassPhrase("rig pass phrase");
        meshService.autoConnect(1, 10000L, 0L, 2);
    }

    @Override
    public void onDisconnectedMeshService() {
    }

    @Override
    public void onMeshEvent(MeshEvent event) {
        events.add(event);
    }

    public List<MeshEvent> events(EventType type) {
        List<MeshEvent> found = new ArrayList<>();
        for (MeshEvent event : events) {
            if (event.getType() == type) {
                found.add(event);
            }
        }
        return found;
    }

    /** Runs what is due on the main looper and on the controller's thread until both rest. */
    public void idle() {
        AppHost.idle();
    }

    /** Moves Robolectric's clock on in 100 ms steps, letting both threads act at each step. */
    public void advance(long ms) {
        AppHost.advance(ms);
    }

    /** Joins the light to the network as AssociationExecutor asks the service to. */
    public int associate(SimulatedMesh.Light light) {
        service.associateDevice(light.uuidHash, 0L, false);
        idle();
        return light.deviceId;
    }

    /** Ends the controller as the app does (disconnect, then message 3) and the service. */
    public void end() throws InterruptedException {
        if (MeshController.get() == controller) {
            controller.disconnectMeshService();
            controller.join(5000);
        }
        subscription.unsubscribe();
        serviceController.destroy();
    }
}
