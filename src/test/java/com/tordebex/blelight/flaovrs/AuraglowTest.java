/*
 * Checks the flavour object's disconnection warning on a running main activity. disconnected
 * starts a 30-second wait, and connected either cancels it or closes a warning already shown. The
 * warning's second button starts a view intent for the instructions link. warning finds the dialog
 * by its message text among all shown dialogs and returns null when none shows it, while
 * AppHost.advance moves the clock the wait runs on.
 */
package com.tordebex.blelight.flaovrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Auraglow flavour's warning, made as Flavors makes it for MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AuraglowTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private Auraglow auraglow;

    @Before
    public void start() {
        main = AppHost.startMain();
        activity = main.get();
        auraglow = new Auraglow(activity);
    }

    @After
    public void end() throws InterruptedException {
        AppHost.end(main);
    }

    /** The shown dialog whose own view (IosDialog's) carries the warning, or null. */
    private Dialog warning() {
        // Other shown dialogs are skipped: only the one whose inner message equals
        // disconnected_over_time counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View own = dialog.findViewById(R.id.custom);
            TextView message = own == null ? null : (TextView) own.findViewById(android.R.id.message);
            if (message != null && activity.getString(R.string.disconnected_over_time).contentEquals(message.getText())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void thirtySecondsDisconnectedWarnsAndAConnectionClosesIt() {
        auraglow.disconnected();
        AppHost.advance(20000);
        // A second disconnected call does not restart the wait: 20000 + 9900 ms is still short,
        // and the last 100 ms reach 30000 counted from the first call.
        auraglow.disconnected();
        AppHost.advance(9900);
        assertNull(warning());
        AppHost.advance(100);
        assertTrue(warning().isShowing());

        auraglow.connected();
        AppHost.idle();
        // The same dialog is found again, now hidden.
        assertFalse(warning().isShowing());
    }

    @Test
    public void aConnectionWithinThirtySecondsCancelsTheWarning() {
        auraglow.disconnected();
        AppHost.advance(10000);
        // Connecting at 10 seconds cancels the wait, so 30 more seconds bring no warning.
        auraglow.connected();
        AppHost.advance(30000);
        assertNull(warning());
    }

    @Test
    public void theWarningsInstructionsButtonOpensThem() {
        auraglow.disconnected();
        AppHost.advance(30000);
        Dialog dialog = warning();
        dialog.findViewById(R.id.custom).findViewById(android.R.id.button2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Skips intents started for other reasons until the instructions view turns up.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(activity.getString(R.string.url_instruction), view.getDataString());
        AppHost.idle();
        // Pressing the button also closes the warning.
        assertFalse(dialog.isShowing());
    }
}
