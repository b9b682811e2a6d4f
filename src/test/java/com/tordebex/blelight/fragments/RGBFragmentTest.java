/*
 * Drives RGBFragment through touch events on the colour and brightness wheels and clicks on its
 * power, mode and max buttons. It then reads the simulated light's colour, level, power and last
 * frame. Changes reach the light only through the fragment's periodic send and the mesh executor's
 * looper, so send() must run between a change and its check. joinLight and send are also used by
 * EffectsFragmentTest.
 */
package com.tordebex.blelight.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.meshcontroller.MeshController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Colour and white control from the main screen's RGBFragment, as a user drives it, checked on
 * what the simulated light (target 0, All lights) received.
 */
@RunWith(RobolectricTestRunner.class)
public class RGBFragmentTest {

    /**
     * The frame the light last holds after power-on and after switching from white mode back to
     * RGB.
     */
    private static final byte[] WHITE_CLOSE = {5, -84, 0};

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private SimulatedMesh.Light light;

    @Before
    public void setUp() {
        main = AppHost.startMain();
        activity = main.get();
        light = joinLight(0);
    }

    @After
    public void tearDown() throws InterruptedException {
        // main is null when a test has already ended the activity itself, as the white-mode test
        // does.
        if (main != null) {
            AppHost.end(main);
        }
    }

    /** The light joins the network as association leaves it (AssociationActivityTest tests that screen). */
    static SimulatedMesh.Light joinLight(int index) {
        SimulatedMesh.Light light = SimulatedMesh.lights().get(index);
        // Association by uuidHash runs during the idle. A device id still at 0 afterwards fails
        // the assertion below.
        MeshController.get().getMeshService().associateDevice(light.uuidHash, 0, false);
        AppHost.idle();
        assertTrue(light.deviceId != 0);
        return light;
    }

    /** Lets the fragment's 300 ms send loop and the MeshExecutor's queue run. */
    static void send(MainActivity activity) {
        // 700 ms covers more than two 300 ms ticks of the send loop.
        AppHost.advance(700);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The mesh executor has its own looper, found by matching its thread, and idling it
            // runs the commands the ticks queued.
            if (looper.getThread() == activity.getMeshExecutor()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time is 0 and the event time gives the gesture's timing. The event is recycled
        // after dispatch, as pooled MotionEvents expect.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger turns the colour wheel from the right of its centre to the given side. */
    private void turnPicker(float dx, float dy) {
        View picker = activity.findViewById(R.id.ivColorPicker);
        float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f;
        // Starts 100 px right of centre. With dx = -100, dy = 0 the finger ends opposite, half a
        // turn away; with dx = 0, dy = 100 it ends below centre, a quarter turn away.
        touch(picker, MotionEvent.ACTION_DOWN, 0, cx + 100, cy);
        touch(picker, MotionEvent.ACTION_MOVE, 10, cx + dx, cy + dy);
        touch(picker, MotionEvent.ACTION_UP, 20, cx + dx, cy + dy);
    }

    /** A slow drag down the brightness wheel, from 100, by this many steps. */
    private void turnBrightness(int steps) {
        View wheel = activity.findViewById(R.id.wvBrightness);
        // One step is 12 dp converted to pixels, so the same step count gives the same drag at any
        // screen density.
        float step = 12 * activity.getResources().getDisplayMetrics().density;
        touch(wheel, MotionEvent.ACTION_DOWN, 0, 50, 10);
        // The move comes 1000 ms after the down, keeping the drag slow. 50 steps take the level
        // from 100 to 50.
        touch(wheel, MotionEvent.ACTION_MOVE, 1000, 50, 10 + steps * step);
        touch(wheel, MotionEvent.ACTION_UP, 2000, 50, 10 + steps * step);
        AppHost.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private void assertColour(int red, int green, int blue, int level) {
        assertEquals(red, light.red);
        assertEquals(green, light.green);
        assertEquals(blue, light.blue);
        assertEquals(level, light.level);
    }

    @Test
    public void powerColourAndBrightnessReachTheLight() {
        click(R.id.tbPower);
        assertTrue(light.power);
        assertArrayEquals(WHITE_CLOSE, light.lastData);

        turnPicker(-100, 0);    // half a turn: hue 90
        send(activity);
        assertColour(128, 255, 0, 255);

        turnBrightness(50);
        send(activity);
        // At 50 the colour is about halved: 128 becomes 63 and 255 becomes 127, while level stays
        // 255.
        assertColour(63, 127, 0, 255);

        click(R.id.tbPower);
        assertFalse(light.power);
    }

    @Test
    public void whiteModeSendsIndexAndLevelAndColourClosesIt() throws InterruptedException {
        click(R.id.tbPower);
        click(R.id.rbTemperature);
        send(activity);
        // White mode sends a three-byte frame carrying index 0 and level 100 at the start.
        assertArrayEquals(new byte[]{5, 0, 100}, light.lastData);

        turnPicker(-100, 0);    // half a turn on the temperature wheel: segment 3 under the indicator
        send(activity);
        assertArrayEquals(new byte[]{5, 3, 100}, light.lastData);

        turnBrightness(60);
        send(activity);
        // 60 steps down from 100 gives 40, and the max button appears.
        assertArrayEquals(new byte[]{5, 3, 40}, light.lastData);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivMax60W).getVisibility());
        click(R.id.ivMax60W);
        send(activity);
        // Tapping max restores 100 and keeps index 3.
        assertArrayEquals(new byte[]{5, 3, 100}, light.lastData);

        click(R.id.rbRgb);
        // Back in RGB, the closing frame is sent and the max button hides again.
        assertArrayEquals(WHITE_CLOSE, light.lastData);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivMax60W).getVisibility());

        // leaving within 300 ms of a change: the queued tick no longer runs without a context
        AppHost.end(main);
        // Nulling main keeps tearDown from ending the activity a second time. The advance then
        // runs the pending tick, which must not fail.
        main = null;
        AppHost.advance(300);
    }

    @Test
    public void nothingIsSentWhileTheLightIsOff() {
        // The light is turned on and then off, so every later change happens while it is off.
        click(R.id.tbPower);
        click(R.id.tbPower);
        turnPicker(-100, 0);
        click(R.id.rbTemperature);
        click(R.id.ivMax60W);
        send(activity);
        assertFalse(light.power);
        assertColour(0, 0, 0, 0);
        // The last frame is still the one from the power clicks.
        assertArrayEquals(WHITE_CLOSE, light.lastData);
    }

    @Test
    public void pureRedGetsSomeGreenAndLowWhiteLevelsAreRaised() {
        click(R.id.tbPower);
        turnPicker(-100, 0);
        turnPicker(0, 100);     // on to hue 0, pure red
        send(activity);
        // Pure red arrives with green 5, not 0.
        assertColour(255, 5, 0, 255);

        click(R.id.rbTemperature);
        turnBrightness(98);
        send(activity);
        // 98 steps down from 100 would leave 2, but the light receives 3.
        assertArrayEquals(new byte[]{5, 0, 3}, light.lastData);
    }
}
