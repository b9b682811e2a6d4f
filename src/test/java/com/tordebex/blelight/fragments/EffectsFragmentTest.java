/*
 * Switches rows of the effects list on through the app's own views and checks what the simulated
 * light received. The tests feed it fake accelerometer and gyroscope events, a looping microphone
 * signal and a dialog choice. Every helper that acts on the UI or the sensors idles the app
 * afterwards, so each assertion sees the settled result. The tests also check that switching one
 * effect on unchecks the previous one and registers only the listeners it needs, and that leaving
 * the tab switches effects off and unregisters them.
 */
package com.tordebex.blelight.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.model.EffectItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The effects list (MainActivity's rbEffects) driving the simulated light from the phone's
 * sensors and microphone. The fragments package is instrumented so that the sensor listeners'
 * System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tordebex.blelight.fragments")
public class EffectsFragmentTest {

    /**
     * Row positions in rvEffects. effect() reads them as child indices, so they hold only while
     * all five rows are laid out as children.
     */
    private static final int SHAKE = 0, MOTION = 1, MUSIC = 2, CONSTANT = 3, FLASH = 4;
    /**
     * The frame RGBFragmentTest sees on power-on and on leaving white mode; here it also follows
     * music and switching motion off.
     */
    private static final byte[] WHITE_CLOSE = {5, -84, 0};

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private SimulatedMesh.Light light;
    private ShadowSensorManager sensors;
    /**
     * Shadow sensors are made per test instance and added to the shadowed manager in setUp, so the
     * effects have an accelerometer and a gyroscope to register with.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @Before
    public void setUp() {
        main = AppHost.startMain();
        activity = main.get();
        // The light is associated before the tab opens, so effect output has a target with a
        // device id.
        light = RGBFragmentTest.joinLight(0);
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        // Opens the effects tab. The idle that follows lets the list lay out its rows before any
        // test calls effect().
        activity.findViewById(R.id.rbEffects).performClick();
        AppHost.idle();
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.end(main);
    }

    private CompoundButton effect(int row) {
        RecyclerView list = activity.findViewById(R.id.rvEffects);
        return (CompoundButton) list.getChildAt(row).findViewById(R.id.scSwitch);
    }

    private void toggle(int row) {
        // performClick runs the switch's listener as a tap would, and the idle lets the effect
        // start or stop.
        effect(row).performClick();
        AppHost.idle();
    }

    private void sense(Sensor sensor, float... values) {
        // The event goes only to listeners currently registered with the shadow manager, so an
        // effect that has unregistered never sees it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        AppHost.idle();
    }

    /** The microphone hears these bytes over and over. */
    private static void hear(final byte... sound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Cycles the pattern to fill any read size: with 100, 20, 60, a six-byte read
                    // gets 100, 20, 60, 100, 20, 60. Returning size makes each read look complete.
                    buffer[offset + i] = sound[i % sound.length];
                }
                return size;
            }
        });
    }

    /** Picks an interval in the dialog the effect opened. */
    private void chooseInterval() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView intervals = dialog.getListView();
        // Clicks position 1 of the dialog's list, and the dialog must be dismissed by that click
        // alone.
        intervals.performItemClick(intervals.getChildAt(1), 1, 1);
        AppHost.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachEffectDrivesTheLightOneAtATime() {
        toggle(SHAKE);
        // A strong sideways shake powers the light on. The 800 ms advance keeps the next shake
        // from counting as too quick, so that one turns it off.
        sense(accelerometer, 20, 0, 9.8f);
        assertTrue(light.power);
        AppHost.advance(800);
        sense(accelerometer, 0, -18, 9.8f);
        assertFalse(light.power);

        toggle(MOTION);
        assertFalse(effect(SHAKE).isChecked());
        // Switching to motion removed the shake's accelerometer listener, leaving only the
        // gyroscope's.
        assertEquals(1, sensors.getListeners().size());
        sense(gyroscope, 3, -17, 1);    // the largest turn backwards, 17: index 17 % 14
        RGBFragmentTest.send(activity);
        assertArrayEquals(new byte[]{5, 3, 100}, light.lastData);

        // The sound source is set before music starts, so its first reads already hear the
        // pattern.
        hear((byte) 100, (byte) 20, (byte) 60);
        toggle(MUSIC);
        assertFalse(effect(MOTION).isChecked());
        // Music uses no sensor: every listener is gone once it starts, and its colour comes from
        // the microphone bytes after two send cycles.
        assertTrue(sensors.getListeners().isEmpty());
        RGBFragmentTest.send(activity);
        RGBFragmentTest.send(activity);
        assertEquals(100, light.red);
        assertEquals(20, light.green);
        assertEquals(60, light.blue);
        assertEquals(255, light.level);
        assertArrayEquals(WHITE_CLOSE, light.lastData);

        toggle(CONSTANT);
        assertFalse(effect(MUSIC).isChecked());
        chooseInterval();
        // Choosing an interval leaves an empty array as the light's last frame.
        assertArrayEquals(new byte[0], light.lastData);

        toggle(FLASH);
        assertFalse(effect(CONSTANT).isChecked());
        // Cleared so that the empty frame checked next must come from the flash choice and not be
        // left over from constant.
        light.lastData = null;
        chooseInterval();
        assertArrayEquals(new byte[0], light.lastData);
    }

    @Test
    public void weakOrQuickShakesAndRepeatedTurnsAreIgnored() {
        toggle(SHAKE);
        // A reading of 16 on each axis is too weak to count as a shake, so power stays off.
        sense(accelerometer, 16, 16, 16);
        assertFalse(light.power);
        // No time passes between these two strong readings, and the light ends on. Had both or
        // neither toggled the power, it would be off, so exactly one counted.
        sense(accelerometer, 0, 0, 30);
        sense(accelerometer, 0, 0, 30);
        assertTrue(light.power);

        toggle(MOTION);
        sense(gyroscope, -5, 0, 0);
        RGBFragmentTest.send(activity);
        // The largest backward turn is 5, and 5 % 14 gives index 5.
        assertArrayEquals(new byte[]{5, 5, 100}, light.lastData);
        light.lastData = null;
        // A reading close to the last one sends nothing. Clearing lastData first makes the null
        // prove it.
        sense(gyroscope, -5.5f, 0, 2);
        RGBFragmentTest.send(activity);
        assertNull(light.lastData);

        // Toggling motion a second time switches it off, which sends the closing frame and
        // unregisters the gyroscope.
        toggle(MOTION);
        RGBFragmentTest.send(activity);
        assertArrayEquals(WHITE_CLOSE, light.lastData);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void quietMusicSendsNoColour() {
        // Symmetric ±30 samples count as quiet: no colour channel is set and no frame is sent.
        hear((byte) 30, (byte) -30);
        toggle(MUSIC);
        RGBFragmentTest.send(activity);
        RGBFragmentTest.send(activity);
        assertEquals(0, light.red + light.green + light.blue);
        assertNull(light.lastData);
    }

    @Test
    public void aRowMadeWithoutAnActionStillToggles() {
        RecyclerView list = activity.findViewById(R.id.rvEffects);
        // An EffectItem built from an Effect alone is bound over the shake row's holder and takes
        // over that row's switch.
        EffectItem item = new EffectItem(new EffectItem.Effect("Shake", false, R.mipmap.effect_shake));
        item.onBindViewHolder(list.getChildViewHolder(list.getChildAt(SHAKE)));
        // The row's click must still reach the item's Effect without a separate action, setting
        // checked to true.
        toggle(SHAKE);
        assertTrue(item.getEffect().checked);
    }

    @Test
    public void leavingTheEffectsTabTurnsThemOff() {
        toggle(SHAKE);
        // Switching to the RGB tab must unregister the shake listener, so the shake sent
        // afterwards reaches no listener and leaves the light off.
        activity.findViewById(R.id.rbRgb).performClick();
        AppHost.idle();
        assertTrue(sensors.getListeners().isEmpty());
        sense(accelerometer, 20, 0, 0);
        assertFalse(light.power);

        // Back on the tab, the shake row shows unchecked, so leaving reset the effect's state as
        // well as its listener.
        activity.findViewById(R.id.rbEffects).performClick();
        AppHost.idle();
        assertFalse(effect(SHAKE).isChecked());
    }
}
