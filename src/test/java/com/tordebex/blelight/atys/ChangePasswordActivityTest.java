/*
 * Checks the pass phrase screen: confirming saves the new phrase to App's mesh settings and
 * preferences and makes the mesh use it, while an empty phrase is refused and Cancel keeps the old
 * one. Lights are associated straight through the mesh service, and dialog buttons are clicked on
 * the latest AlertDialog.
 */
package com.tordebex.blelight.atys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.SimulatedMesh;
import com.tordebex.blelight.App;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.MeshSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void confirmingGivesThePassPhraseToTheMeshAndSavesIt() throws Exception {
        ActivityController<MainActivity> main = AppHost.startMain();
        // Light 0 joins under the pass phrase in use before the change.
        SimulatedMesh.Light before = associate(0);
        // Expects MainActivity to have started ChangePasswordActivity, and StartedBy finds it; the
        // field is empty because no phrase is stored yet.
        ChangePasswordActivity screen = AppHost.startedBy(main.get(), ChangePasswordActivity.class).get();
        TextView password = screen.findViewById(R.id.tvPassword);
        assertEquals("", password.getText().toString());

        password.setText("secret1");
        shadowOf(screen).clickMenuItem(R.id.confirm);
        // Only the dialog's positive button saves the phrase and finishes the screen.
        button(DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertEquals("secret1", App.getAppMeshSettings().getPassPhrase());
        // The phrase must be saved to preferences as JSON as well as in memory, so a new screen
        // can read it back.
        assertEquals("secret1", MeshSettings.fromJson(XML.pref().getString(App.KEY_APP_MESH_SETTINGS, "")).getPassPhrase());
        // The mesh now speaks the new pass phrase: a light joined under the old one no longer hears it.
        SimulatedMesh.Light after = associate(1);
        // Only light 1, which joined after the change, acts on the power command.
        PowerModelApi.setState(0, PowerModelApi.PowerState.ON, false);
        assertFalse(before.power);
        assertTrue(after.power);

        ChangePasswordActivity again = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals("secret1", ((TextView) again.findViewById(R.id.tvPassword)).getText().toString());
        AppHost.end(main);
    }

    @Test
    public void clearingGivesAnEmptyPassPhraseWhichIsRefusedAndCancelKeepsTheOldOne() throws Exception {
        // With HAS_PASS_PHRASE set, the screen starts by showing the phrase now in use.
        XML.edit().putBoolean(App.CONSTS.HAS_PASS_PHRASE, true).apply();
        String old = App.getAppMeshSettings().getPassPhrase();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView password = screen.findViewById(R.id.tvPassword);
        assertEquals(old, password.getText().toString());

        screen.findViewById(R.id.ivDelete).performClick();
        assertEquals("", password.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.confirm);
        // An empty phrase gets an error toast and no confirm dialog.
        assertEquals(screen.getString(R.string.aty_toast_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("other");
        shadowOf(screen).clickMenuItem(R.id.confirm);
        // Cancel closes the screen but leaves the old phrase in place.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
        assertEquals(old, App.getAppMeshSettings().getPassPhrase());
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the main looper and the mesh controller's thread finish what the click started.
        AppHost.idle();
    }

    private static SimulatedMesh.Light associate(int index) {
        SimulatedMesh.Light light = SimulatedMesh.lights().get(index);
        // Joins the light under the pass phrase in use now; idle() lets the association finish
        // before the light is returned.
        MeshController.get().getMeshService().associateDevice(light.uuidHash, 0, false);
        AppHost.idle();
        return light;
    }
}
