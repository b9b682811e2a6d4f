/*
 * Drives the alarm screens end to end under Robolectric. Each test starts the main activity with
 * the first simulated light bound, turns on the schedule switch in the effects list, and opens the
 * alarm editor from the menu or from a row. It then checks three things together: the record the
 * light last received, the AlarmClock rows in Realm, and the list shown. The helpers share the
 * activity, the light and the current editor through fields, so start must run before schedules,
 * and add or open before time and confirm. Static targets and flags are reset after each test
 * because they outlive the activity.
 */
package com.tordebex.blelight.atys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calterex.mesh.SimulatedMesh;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.fragments.EffectsFragment;
import com.tordebex.blelight.wheel.WheelView;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SetClockActivityTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private SimulatedMesh.Light light;
    /**
     * The editor most recently opened by add or open; time, confirm and the view lookups in the
     * tests act on it.
     */
    private SetClockActivity clock;

    private void start() {
        main = AppHost.startMain();
        activity = main.get();
        // The first simulated light is the one whose lastData every test reads.
        light = SimulatedMesh.lights().get(0);
        MeshController.get().getMeshService().associateDevice(light.uuidHash, 0, false);
        AppHost.idle();
        // Drains every intent started so far, so later getNextStartedActivity checks see only what
        // the test itself triggers, such as the assertNull calls in the limit test.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the first connection's pass phrase screen
        }
    }

    @After
    public void end() throws InterruptedException {
        // The target device ID is static and would otherwise carry into the next test, so a test
        // that picked a group taps back to all lights while the activity still exists.
        if (MainActivity.getTargetDeviceId() != 0) {
            target(activity.getString(R.string.all_lights));
        }
        // Also static, and cleared for the same reason.
        EffectsFragment.needResetAlarm = false;
        AppHost.end(main);
    }

    /** The effects page with its schedule switch on: the rows, then the alarms. */
    private RecyclerView schedules() {
        activity.findViewById(R.id.rbEffects).performClick();
        AppHost.idle();
        RecyclerView rows = activity.findViewById(R.id.rvEffects);
        // Row 5 holds the schedule switch and alarms follow from row 6, which is why the tests
        // read rows.getChildAt(6) and expect an item count of 7 for one alarm.
        SwitchCompat schedule = rows.getChildAt(5).findViewById(R.id.scSwitch);
        // Tapping only when the switch is off keeps a second call from turning the schedules off
        // again.
        if (!schedule.isChecked()) {
            schedule.performClick();
            AppHost.idle();
        }
        return rows;
    }

    private void open(View row) {
        row.performClick();
        AppHost.idle();
        clock = AppHost.startedBy(activity, SetClockActivity.class).get();
    }

    private void add() {
        shadowOf(activity).clickMenuItem(R.id.add_clock);
        AppHost.idle();
        clock = AppHost.startedBy(activity, SetClockActivity.class).get();
    }

    /**
     * The wheel's item index is taken as the hour or minute itself: items 7 and 30 later read back
     * as 07:30.
     */
    private void time(int hour, int minute) {
        ((WheelView) clock.findViewById(R.id.wvHour)).setCurrentItem(hour);
        ((WheelView) clock.findViewById(R.id.wvMinute)).setCurrentItem(minute);
    }

    private void confirm() {
        shadowOf(clock).clickMenuItem(R.id.confirm);
        AppHost.idle();
    }

    private static RealmResults<AlarmClock> alarms() {
        return MeshDB.getRealm().where(AlarmClock.class).findAll();
    }

    /**
     * Writes n alarms with IDs 1 to n, named A1 to An, each holding a default AlarmData record,
     * for the given device and group; n of 0 writes nothing. Tests call it before start when the
     * list must show these alarms as the page first loads.
     */
    private static void store(final int n, final int deviceId, final int groupId) {
        MeshDB.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int id = 1; id <= n; id++) {
                    AlarmClock alarm = new AlarmClock(deviceId, "A" + id, false, id, new AlarmData().getData());
                    alarm.realmSet$groupId(groupId);
                    realm.copyToRealmOrUpdate(alarm);
                }
            }
        });
    }

    /** Taps the drawer row titled name, making it the target. */
    private void target(String name) {
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvContent);
            if (name.contentEquals(title.getText())) {
                title.performClick();
                AppHost.idle();
                return;
            }
        }
        // Reaching here means no drawer row carried the title; the error message is the name that
        // was sought.
        throw new AssertionError(name);
    }

    @Test
    public void addedAlarmReachesTheLightsIsStoredAndListed() {
        start();
        RecyclerView rows = schedules();
        add();
        time(7, 30);
        // Repeat on, then the second weekday cell, which the record later shows as repeat mode
        // 0x02, bit 1.
        clock.findViewById(R.id.switchRepeat).performClick();
        ((ViewGroup) clock.findViewById(R.id.llWeek)).getChildAt(1).performClick();
        // Duration on with the third option, which the record later shows as a duration of 15.
        clock.findViewById(R.id.switchDuration).performClick();
        clock.findViewById(R.id.rb3).performClick();
        clock.findViewById(R.id.tvEvent).performClick();
        AppHost.idle();
        ((WheelView) clock.findViewById(R.id.wvBrightness)).setCurrentItem(20);
        ((WheelView) clock.findViewById(R.id.wvBrightness)).setCurrentItem(50); // down, then back up
        // Two confirms, one per screen, because tvEvent opened the light settings; the one-shot
        // test skips tvEvent and confirms once.
        confirm();
        confirm();

        assertTrue(clock.isFinishing());
        AlarmClock stored = alarms().get(0);
        assertEquals(1, alarms().size());
        // A first alarm on an empty store takes ID 8; the second new alarm in the one-shot test
        // takes 7.
        assertEquals(8, stored.realmGet$alarmId());
        assertEquals(0, stored.realmGet$groupId());
        // The stored bytes and the bytes the light received must match byte for byte.
        assertArrayEquals(stored.realmGet$alarmData(), light.lastData);
        AlarmData sent = new AlarmData(light.lastData);
        assertEquals(AlarmData.CMDID_SET, sent.getCmdId());
        assertEquals(8, sent.getAlarmClockId());
        assertEquals("07:30", sent.getTimeString());
        assertEquals(0x02, sent.getRepeatMode());
        assertEquals(15, sent.getDuration());
        assertArrayEquals(new int[]{49, 0, 0}, sent.getRGB());

        // Pausing and resuming the main activity reloads the list; the 7 items are the six fixed
        // rows plus the new alarm.
        main.pause().resume();
        AppHost.idle();
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("07:30", ((TextView) rows.getChildAt(6).findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void editingResendsTheAlarmAndDeletingClearsIt() {
        // One stored alarm, ID 1, on device 0 and group 0, which fills row 6.
        store(1, 0, 0);
        start();
        RecyclerView rows = schedules();
        open(rows.getChildAt(6));
        time(6, 45);
        clock.findViewById(R.id.tvEvent).performClick();
        AppHost.idle();
        clock.findViewById(R.id.rbTemperature).performClick();
        ((WheelView) clock.findViewById(R.id.wvBrightness)).setCurrentItem(60);
        confirm();
        confirm();

        AlarmData sent = new AlarmData(light.lastData);
        assertEquals(1, alarms().size());
        assertArrayEquals(alarms().get(0).realmGet$alarmData(), light.lastData);
        // Editing keeps the stored ID 1 rather than taking a new one, and still leaves a single
        // row.
        assertEquals(1, sent.getAlarmClockId());
        assertEquals("06:45", sent.getTimeString());
        assertEquals(AlarmData.Mode.TEMPERATURE, sent.getLightMode());
        assertEquals(60, sent.getBrightness());

        main.pause().resume();
        AppHost.idle();
        open(rows.getChildAt(6));
        clock.findViewById(R.id.tvDelete).performClick();
        AppHost.idle();
        // The delete command is three bytes: 6, the delete command ID, then the alarm ID.
        assertArrayEquals(new byte[]{6, AlarmData.CMDID_DELETE, 1}, light.lastData);
        assertEquals(0, alarms().size());
        assertTrue(clock.isFinishing());
    }

    @Test
    public void oneShotAlarmTakesTheWeekdayItFiresOn() {
        start();
        schedules();
        // The expected weekday is read from the same Calendar after the two minutes are added, so
        // a roll past midnight moves it too.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        add();
        time(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        confirm();
        // A one-shot record sets bit 7 plus the bit for the firing weekday, DAY_OF_WEEK minus 1,
        // since the minus binds before the shift. A Wednesday, DAY_OF_WEEK 4, gives 0x80 | 0x08 =
        // 0x88.
        assertEquals((byte) (0x80 | 1 << soon.get(Calendar.DAY_OF_WEEK) - 1), new AlarmData(light.lastData).getRepeatMode());

        // Already gone today: it fires tomorrow; with power off it only switches the light off.
        Calendar gone = Calendar.getInstance();
        gone.add(Calendar.MINUTE, -2);
        add();
        time(gone.get(Calendar.HOUR_OF_DAY), gone.get(Calendar.MINUTE));
        clock.findViewById(R.id.switchPower).performClick();
        confirm();
        // Moves the expected weekday to tomorrow, where the one-shot bit must point.
        gone.add(Calendar.DAY_OF_MONTH, 1);
        AlarmData sent = new AlarmData(light.lastData);
        assertEquals((byte) (0x80 | 1 << gone.get(Calendar.DAY_OF_WEEK) - 1), sent.getRepeatMode());
        assertFalse(sent.isPowerOn());
        // This is the second new alarm, so it takes ID 7 after the first took 8, and both stay
        // stored.
        assertEquals(7, sent.getAlarmClockId());
        assertEquals(2, alarms().size());
    }

    @Test
    public void repeatPromptNamesTheNextFiringDay() {
        start();
        schedules();
        add();
        time(7, 30);
        // Wednesday 16 December 2026; Monday and Friday are bits 1 and 5, Wednesday bit 3.
        Calendar late = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 23, 59, 59);
        Calendar early = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 0, 0, 0);
        // The first argument is the repeat byte and the second the moment to count from; from late
        // Wednesday, with 7:30 already passed, Friday comes before Monday.
        clock.showPrompt((byte) 0x22, late);
        assertEquals("The settings will come into effect at 7:30 this friday.", ShadowToast.getTextOfLatestToast());
        clock.showPrompt((byte) 0x02, late);
        assertEquals("The settings will come into effect at 7:30 next monday", ShadowToast.getTextOfLatestToast());
        clock.showPrompt((byte) 0x08, late);
        assertEquals("The settings will come into effect at 7:30 this wednesday.", ShadowToast.getTextOfLatestToast());
        clock.showPrompt((byte) 0x08, early);
        assertEquals("The settings will come into effect at 7:30 next wednesday.", ShadowToast.getTextOfLatestToast());
        // 0x88 is the one-shot bit plus Wednesday's bit, so on the Wednesday itself the prompt
        // says today.
        clock.showPrompt((byte) 0x88, late);
        assertEquals("The settings will come into effect at 7:30 today.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingStopsAtEightAlarmsInTheGroupOrOnALight() {
        MeshDB.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Light 0x8001 belongs to group 1, Hall, so its alarms and the group's are counted
                // together.
                MeshDevice device = realm.copyToRealmOrUpdate(new MeshDevice(0x8001, "Lamp", 4, 1, 0, 0));
                MeshGroup group = new MeshGroup(1, "Hall");
                group.setDevices(new RealmList<>(device));
                device.setGroups(new RealmList<>(realm.copyToRealmOrUpdate(group)));
            }
        });
        // Five alarms for group 0 and three for group 1 make the eight that fill Hall, as the
        // refusal toast below expects.
        store(5, 0, 0);
        store(3, 1, 1);
        start();
        target("Hall");
        schedules();
        // No idle is needed: the refusal toast is read straight after the tap, and no editor is
        // started.
        shadowOf(activity).clickMenuItem(R.id.add_clock);
        assertEquals(activity.getString(R.string.alarm_limite_in_group), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Group 1 down to two: the group has 7, and so has its light until it gets its own.
        MeshDB.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(AlarmClock.class).equalTo("groupId", 1).equalTo("alarmId", 3).findAll().deleteAllFromRealm();
            }
        });
        shadowOf(activity).clickMenuItem(R.id.add_clock);
        assertEquals(SetClockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // One alarm on the light itself, group -1, brings the light to 7 + 1 = 8, so the next add
        // is refused with the per-light message.
        store(1, 0x8001, -1);
        shadowOf(activity).clickMenuItem(R.id.add_clock);
        assertEquals(activity.getString(R.string.alarm_limite), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
