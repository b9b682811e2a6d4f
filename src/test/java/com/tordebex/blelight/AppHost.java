package com.tordebex.blelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calterex.mesh.MeshService;
import com.tordebex.meshcontroller.MeshController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * The host's part for the app's tests: binds the mesh stand-in's MeshService as Android would,
 * starts MainActivity (App comes from the manifest), runs both the main looper and the mesh
 * controller's thread, and ends the controller as the app does so the next test starts afresh.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindMeshService() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MeshService.class),
                new ComponentName(app, MeshService.class),
                Robolectric.buildService(MeshService.class).create().get().onBind(null));
    }

    /** Binds MeshService, starts MainActivity and lets the bridge connect. */
    public static ActivityController<MainActivity> startMain() {
        bindMeshService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Runs what is due on the main looper and on the mesh controller's thread until both rest. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MeshController controller = MeshController.get();
            if (controller != null && controller.getLooper() != null) {
                shadowOf(controller.getLooper()).idle();
            }
        }
    }

    /** Moves Robolectric's clock on in 100 ms steps, letting both threads act at each step. */
    public static void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    /** The activity that the given one started last, built and set up. */
    public static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        idle();
        return started;
    }

    /** Disconnects the mesh as the app does on leaving (the controller ends on message 3). */
    public static void end(ActivityController<MainActivity> main) throws InterruptedException {
        MeshController controller = MeshController.get();
        if (controller != null) {
            controller.disconnectMeshService();
            idle();
            controller.join(5000);
        }
        main.destroy();
        idle();
    }
}
