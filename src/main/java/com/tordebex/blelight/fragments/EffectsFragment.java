/*
 * Runs the lighting effects screen. It shows a list of effect switches followed by alarm-clock
 * rows, and turning one effect on turns every other checked effect switch off. Shake toggles the
 * target's power on accelerometer spikes, motion maps gyroscope magnitude to a white-colour index,
 * and music samples the microphone and pushes colours through the shared MeshExecutor in a command
 * that requeues itself. The schedule switch shows the add-clock menu item and loads the target's
 * alarm clocks from Realm below the fixed rows. Adding a clock first checks per-device and
 * per-group limits of eight.
 */
package com.tordebex.blelight.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.App;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.BaseNiuBiAdapter;
import com.tordebex.blelight.adapters.model.EffectItem;
import com.tordebex.blelight.atys.SetClockActivity;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.utils.Toaster;
import com.tordebex.blelight.utils.VibrateUtil;
import com.tordebex.meshcontroller.Constants;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;
import com.tordebex.meshcontroller.executors.MeshExecutor;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives switch toggles from EffectItem rows through doEffect(eAction, open), where eAction is
 * the string resource id given to that row in inflaterEffects.
 */
public class EffectsFragment extends BaseFragment implements EffectItem.EffectAction {
    public static final String TAG = EffectsFragment.class.getSimpleName();
    public static final int RQC_ADD_CLOCK = 1;
    public static final int RQC_MODIFY_CLOCK = 2;
    public static final int AUDIO_SESSION = 10086;
    private static final Log log = new Log(TAG, true);
    /**
     * When set, the next time the fragment becomes visible, onHiddenChanged runs resetAlarms once
     * and clears the flag.
     */
    public static boolean needResetAlarm = false;
    private List<EffectItem> effects;
    private RecyclerView rvEffects;
    private BaseNiuBiAdapter<EffectItem> effectsAdapter;
    /**
     * A single instance is reused, and setEActionState overwrites its fields before each use, so
     * it holds only the latest request.
     */
    private UpdateEffectState updateEffectState = new UpdateEffectState();
    /**
     * There is one flag per effect switch. The lifecycle callbacks read them to re-register
     * sensors or stop audio, and schedule_on_or_off also decides whether reloadAlarmClocks adds
     * clock rows.
     */
    private boolean shake_on_or_off = false;
    private boolean motion_change = false;
    private boolean music_change = false;
    private boolean constant_change = false;
    private boolean flash = false;
    private boolean schedule_on_or_off = false;
    /**
     * Built once in onCreate and shown when the constant-change or flash switch is opened.
     */
    private AlertDialog.Builder choice;
    private MenuInflater menuInflater;
    /**
     * Set by onCreateOptionsMenu; the schedule case in doEffect dereferences it, so the menu must
     * have been created first.
     */
    private Menu menu;
    /**
     * Toggles the target's power on shakes, with a 700 ms debounce between toggles.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        long timestamp;
        boolean hasShake;
        // Starts false, so the first shake sends ON; after that each trigger alternates.
        boolean lastPowerOn;

        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            final float[] values = event.values;
            long current = System.currentTimeMillis();

            if (type == Sensor.TYPE_ACCELEROMETER) {
                // A reading beyond 17 on any single axis marks a shake. The flag stays set until a
                // trigger consumes it, so a spike inside the 700 ms window fires on the first
                // event after the window ends.
                if ((Math.abs(values[0]) > 17) || (Math.abs(values[1]) > 17) || (Math.abs(values[2]) > 17)) {
                    hasShake = true;
                }
                // Example: with the last toggle at t=1000, a spike at t=1500 sets hasShake, but
                // nothing fires until an event arrives after t=1700.
                if (hasShake && ((current - timestamp) > 700)) {
                    hasShake = false;
                    timestamp = current;
                    PowerModelApi.setState(MainActivity.getTargetDeviceId(), lastPowerOn ? PowerModelApi.PowerState.OFF : PowerModelApi.PowerState.ON, false);
                    lastPowerOn = !lastPowerOn;
                    VibrateUtil.vibrate(getContext(), 200);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private WhiteColorCommand whiteColorCommand = new WhiteColorCommand();
    /**
     * Turns gyroscope readings into a white-colour index, sampled at most once per 300 ms.
     */
    private SensorEventListener motionListener = new SensorEventListener() {
        private long timestamp = 0;
        private int lastMax;

        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            final float[] values = event.values;
            long current = System.currentTimeMillis();

            if (type == Sensor.TYPE_GYROSCOPE && current - timestamp > 300) {
                timestamp = current;
                // After sorting, the first and last entries are the most negative and most
                // positive readings, so max is the largest magnitude, truncated to int.
                Arrays.sort(values);
                int max = (int) Math.max(Math.abs(values[0]), Math.abs(values[values.length - 1]));
                log.w("onSensorChanged(): ", "max", max);
                // A value equal to the previous one sends nothing, so steady motion produces no
                // duplicate commands.
                if (max == lastMax) {
                    return;
                }
                lastMax = max;

                // The index wraps into 0–13; for example, a magnitude of 20 gives 20 % 14 = 6. The
                // shared data array is read by WhiteColorCommand when the executor runs it.
                whiteColorCommand.data[1] = (byte) (max % 14);
                whiteColorCommand.data[2] = 100;
                meshExecutor.sendCommand(whiteColorCommand);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Taken from MainActivity in onAttach and cleared in onDetach; every command path dereferences
     * it, so effects only work while the fragment is attached.
     */
    private MeshExecutor meshExecutor;
    /**
     * Volatile so that the null written by stopRecording is seen by whichever thread runs
     * sendAudioColor, which ends its requeue loop.
     */
    private volatile AudioRecord mRecorder = null;
    private int mRecorderMinBufferSize = 0;
    /**
     * An executor command that samples one microphone buffer per run and re-enqueues itself while
     * a recorder exists.
     */
    private MeshExecutor.Command sendAudioColor = new MeshExecutor.Command() {
        int lastVolume = 0;
        byte[] buffer;

        @Override
        public void sendCommand() {
            if (buffer == null) {
                // Sized lazily on the first run, after startRecording has set the minimum buffer
                // size.
                buffer = new byte[mRecorderMinBufferSize];
            }
            if (mRecorder != null) {
                int readSize = mRecorder.read(buffer, 0, buffer.length);
                long count = 0;
                // Sums the square of every byte in the buffer, then divides by the number of bytes
                // read to get a loudness figure.
                for (int i = 0; i < buffer.length; ++i) {
                    count += (buffer[i] * buffer[i]);
                }
                int volume = (int) (count / readSize);
                // Louder audio gives a shorter delay: volume 5000 gives 400 ms, and volume 10000
                // gives 200, which is raised to the 300 ms floor. Below 2000 the divisor is pinned
                // at 2000.
                int delay = 2000000/(volume > 2000 ? volume : 2000);
                // The colour changes only when both this read and the previous one exceed 2000, so
                // a single loud read is ignored.
                if (volume > 2000 && lastVolume > 2000) {
                    DataModelApi.sendData(MainActivity.getTargetDeviceId(), RGBFragment.WhiteColorCommand.CLOSE, false);
                    meshExecutor.setResendInterval(delay < 300 ? 300 : delay);
                    // The first three sampled bytes become the red, green and blue values.
                    LightModelApi.setRgb(MainActivity.getTargetDeviceId(), buffer[0], buffer[1], buffer[2], (byte) 0xff, 0, false);
                }
                lastVolume = volume;
                // Queues itself again; the loop stops only once mRecorder becomes null.
                meshExecutor.sendCommand(this);
            }
        }
    };

    public EffectsFragment() {
        // Required empty public constructor
    }

    public static EffectsFragment newInstance() {
        return new EffectsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A single-choice interval picker that is not cancelable, so it closes only through an
        // item click.
        choice = new AlertDialog.Builder(getContext(), R.style.AlertDialogBlack);
        choice.setCancelable(false);
        choice.setSingleChoiceItems(new ArrayAdapter(getContext(), R.layout.choice_item, android.R.id.text1, getContext().getResources().getStringArray(R.array.time_interval)), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whichever of the two interval effects is on sends an empty data payload to the
                // target.
                if (constant_change) {
                    DataModelApi.sendData(MainActivity.getTargetDeviceId(), new byte[]{}, false);
                }
                if (flash) {
                    DataModelApi.sendData(MainActivity.getTargetDeviceId(), new byte[]{}, false);
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_effects, container, false);
        // The adapter is built only once, so the list and its checked states survive view
        // recreation.
        inflaterEffects();
        rvEffects = (RecyclerView) view.findViewById(R.id.rvEffects);
        rvEffects.setLayoutManager(new LinearLayoutManager(getContext()));
        rvEffects.setAdapter(effectsAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sensor listeners are registered only while the fragment is started; these flags restore
        // them after onStop.
        if (shake_on_or_off) {
            registerShakeListener(true);
        }
        if (motion_change) {
            registerMotionListener(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shake_on_or_off) {
            registerShakeListener(false);
        }
        if (motion_change) {
            registerMotionListener(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Audio capture keeps running across stop and start and is ended only when the fragment is
        // destroyed.
        if (music_change) {
            startAudioCapture(false);
        }
    }

    /**
     * Builds six fixed rows: five TYPE_EFFECT switches and the schedule switch as TYPE_CLOCK.
     * resetAlarms relies on this count being six.
     */
    private void inflaterEffects() {
        if (effectsAdapter == null) {
            effects = new ArrayList<>(14);
            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.shake_on_or_off), false, R.mipmap.effect_shake), R.string.shake_on_or_off, this, EffectItem.TYPE_EFFECT));
            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.motion_change), false, R.mipmap.effect_hudong), R.string.motion_change, this, EffectItem.TYPE_EFFECT));
            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.music_change), false, R.mipmap.effect_music), R.string.music_change, this, EffectItem.TYPE_EFFECT));
            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.constant_change), false, R.mipmap.effect_music), R.string.constant_change, this, EffectItem.TYPE_EFFECT));
            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.flash), false, R.mipmap.effect_music), R.string.flash, this, EffectItem.TYPE_EFFECT));

            effects.add(new EffectItem(new EffectItem.Effect(getString(R.string.schedule_on_or_off), false, R.mipmap.effect_clock), R.string.schedule_on_or_off, this, EffectItem.TYPE_CLOCK));
            effectsAdapter = new BaseNiuBiAdapter<>(effects);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws.
        meshExecutor = ((MainActivity) context).getMeshExecutor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        meshExecutor = null;
    }

    @Override
    public void doEffect(int eAction, boolean open) {
        log.w("doEffect(): ", "eAction", eAction, "open", open);
        // Opening any effect other than the schedule first switches off every other checked effect
        // row through UpdateEffectState, which calls back into doEffect with open=false for each
        // one.
        if (open && eAction != R.string.schedule_on_or_off) {
            effectsAdapter.updateData(updateEffectState.setEActionState(eAction, true));
        }
        switch (eAction) {
            case R.string.shake_on_or_off:
                shake_on_or_off = open;
                registerShakeListener(open);
                break;
            case R.string.motion_change:
                motion_change = open;
                registerMotionListener(open);
                // Closing writes indexClose and a zero value into the shared command and sends it
                // once more.
                if (!open) {
                    whiteColorCommand.data[1] = WhiteColorCommand.indexClose;
                    whiteColorCommand.data[2] = 0;
                    meshExecutor.sendCommand(whiteColorCommand);
                }
                break;
            case R.string.music_change:
                music_change = open;
                if (music_change) {
                    startAudioCapture(true);
                } else {
                    startAudioCapture(false);
                }
                break;
            case R.string.constant_change:
                constant_change = open;
                if (constant_change) {
                    // Opening shows the interval picker; closing sends an empty payload.
                    choice.create().show();
                } else {
                    DataModelApi.sendData(MainActivity.getTargetDeviceId(), new byte[]{}, false);
                }
                break;
            case R.string.flash:
                flash = open;
                if (flash) {
                    choice.create().show();
                } else {
                    DataModelApi.sendData(MainActivity.getTargetDeviceId(), new byte[]{}, false);
                }
                break;
            case R.string.schedule_on_or_off:
                schedule_on_or_off = open;
                if (open) {
                    // The add-clock menu item follows the switch, and the reload then adds or
                    // removes the clock rows to match.
                    menu.findItem(R.id.add_clock).setVisible(true);
                } else {
                    menu.findItem(R.id.add_clock).setVisible(false);
                }
                reloadAlarmClocks(MainActivity.getTargetDeviceId(), MeshDB.getRealm());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the first menu creation runs resetAlarms; onHiddenChanged later calls this method
        // again with the stored inflater and menu.
        if (menuInflater == null) {
            resetAlarms();
        }
        inflater.inflate(R.menu.add_clock, menu);
        menuInflater = inflater;
        this.menu = menu;
        // The first item of the inflated menu follows the schedule switch.
        menu.getItem(0).setVisible(schedule_on_or_off);
    }

    private void resetAlarms() {
        // Forces the switch on so that reloadAlarmClocks adds clock rows, then keeps it on only if
        // at least one row beyond the six fixed ones was added.
        schedule_on_or_off = true;
        reloadAlarmClocks(MainActivity.getTargetDeviceId(), MeshDB.getRealm());
        schedule_on_or_off = effectsAdapter.getItemCount() > 6;
        if (schedule_on_or_off) {
            effectsAdapter.updateData(new UpdateAlarmSwitch().setCheck(true));
        } else {
            effectsAdapter.updateData(new UpdateAlarmSwitch().setCheck(false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_clock:
                // When App.checkSlave returns true, the action stops here and the item is reported
                // as consumed.
                if (App.checkSlave()) {
                    return true;
                }
                effectsAdapter.updateData(new BaseNiuBiAdapter.UpdateData<EffectItem>() {
                    @Override
                    public boolean updateData(List<EffectItem> data, BaseNiuBiAdapter<EffectItem> adapter) {
                        int targetDeviceId = MainActivity.getTargetDeviceId();
                        Realm realm = MeshDB.getRealm();
                        long count = 0;
                        // ids below 32768 are groups, 0 stands for all devices
                        if (targetDeviceId < Constants.Mesh.DEVICE_ADDR_BASE) {
                            // For a group target, the count is the group's own clocks plus the
                            // all-devices clocks (groupId 0). For target 0 those are the same set,
                            // so it is counted only once.
                            count += realm.where(AlarmClock.class).equalTo("groupId", targetDeviceId).count() + (targetDeviceId == 0 ? 0 : realm.where(AlarmClock.class).equalTo("groupId", 0).count());
                            if (checkIsReachTheLimit(count, true)) {
                                return true;
                            }
                            List<MeshDevice> devices;
                            // Each member device must then also stay under its own limit; target 0
                            // checks every device in the database.
                            if (targetDeviceId == 0) {
                                devices = realm.where(MeshDevice.class).findAll();
                            } else {
                                MeshGroup group = realm.where(MeshGroup.class).equalTo("groupId", targetDeviceId).findFirst();
                                devices = group.getDevices();
                            }
                            for (MeshDevice device : devices) {
                                if (checkDeviceReachTheLimit(realm, device.getDeviceId())) {
                                    return true;
                                }
                            }
                        } else {
                            if (checkDeviceReachTheLimit(realm, targetDeviceId)) {
                                return true;
                            }
                        }
                        // Reached only when no limit was hit.
                        Intent starter = new Intent(getContext(), SetClockActivity.class);
                        startActivityForResult(starter, RQC_ADD_CLOCK);
                        return true;
                    }
                });
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * A device's total is its own clocks plus the all-devices clocks, checked alone and then with
     * each of its groups' clocks added. For example, 3 own, 2 global and 3 in one group gives 8,
     * which blocks.
     */
    private boolean checkDeviceReachTheLimit(Realm realm, int deviceId) {
        long count = realm.where(AlarmClock.class).equalTo("deviceId", deviceId).count() + realm.where(AlarmClock.class).equalTo("groupId", 0).count();
        if (checkIsReachTheLimit(count, false)) {
            return true;
        }
        MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", deviceId).findFirst();
        for (MeshGroup group : device.getGroups()) {
            long countGroup = count + realm.where(AlarmClock.class).equalTo("groupId", group.getGroupId()).count();
            if (checkIsReachTheLimit(countGroup, false)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIsReachTheLimit(long count, boolean isGroup) {
        // Eight or more clocks blocks the addition; the toast text depends on whether the target
        // is a group.
        if (count >= 8) {
            Toaster.singletonLong(getString(isGroup ? R.string.alarm_limite_in_group : R.string.alarm_limite));
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        }
    }

    /**
     * A missing SensorManager shows a toast, whether registering or unregistering, instead of
     * failing.
     */
    private void registerShakeListener(boolean register) {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (register) {
            if (sensorManager == null) {
                Toaster.singletonLong(R.string.no_accelerometer);
            } else {
                sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            if (sensorManager == null) {
                Toaster.singletonLong(R.string.no_accelerometer);
            } else {
                sensorManager.unregisterListener(shakeListener);
            }
        }
    }

    /**
     * Works like registerShakeListener, but for the gyroscope and motionListener.
     */
    private void registerMotionListener(boolean register) {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (register) {
            if (sensorManager == null) {
                Toaster.singletonLong(R.string.no_accelerometer);
            } else {
                sensorManager.registerListener(motionListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            if (sensorManager == null) {
                Toaster.singletonLong(R.string.no_accelerometer);
            } else {
                sensorManager.unregisterListener(motionListener);
            }
        }
    }

    private void startAudioCapture(boolean start) {
        if (start) {
            // The null check means a second start creates neither another recorder nor a second
            // command loop.
            if (mRecorder == null) {
                startRecording();
                meshExecutor.sendCommand(sendAudioColor);
            }
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // Uses 44.1 kHz mono 16-bit PCM with the minimum buffer size, which sendAudioColor also
        // uses for its read buffer.
        mRecorderMinBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mRecorderMinBufferSize);
        mRecorder.startRecording();
    }

    private void stopRecording() {
        // Restores the 300 ms resend interval that sendAudioColor may have changed.
        meshExecutor.setResendInterval(300);
        if (mRecorder != null) {
            // Releasing and nulling the recorder stops the sendAudioColor loop at its next run.
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding runs UpdateEffectState with the schedule id, which does not belong to any
        // TYPE_EFFECT row, so every checked effect is switched off.
        if (hidden) {
            effectsAdapter.updateData(updateEffectState.setEActionState(R.string.schedule_on_or_off, true));
        } else {
            if (needResetAlarm) {
                needResetAlarm = false;
                resetAlarms();
            }
            // Reapplies the add-clock visibility; resetAlarms is skipped here because menuInflater
            // is already set.
            onCreateOptionsMenu(menu, menuInflater);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the clock rows each time the fragment resumes, for example after
        // SetClockActivity returns.
        reloadAlarmClocks(MainActivity.getTargetDeviceId(), MeshDB.getRealm());
    }

    /**
     * Removes all clock rows and, only while the schedule switch is on, re-adds one AlarmClockItem
     * for each clock matching deviceId.
     */
    public void reloadAlarmClocks(int deviceId, Realm realm) {
        effectsAdapter.remove(new BaseNiuBiAdapter.IsInvalid<EffectItem>() {
            @Override
            public boolean isInvalid(EffectItem effectItem) {
                return effectItem.getType() == EffectItem.TYPE_SUB_CLOCK;
            }
        });
        if (schedule_on_or_off) {
            boolean needClose = false;
            // Opens its own Realm when none is passed in and closes it afterwards; a Realm that is
            // passed in is left open.
            if (realm == null) {
                realm = MeshDB.newRealm();
                needClose = true;
            }
            List<AlarmClock> results = new ArrayList<>();
            // Addresses from DEVICE_ADDR_BASE up match on deviceId, lower ones on groupId. The
            // results are copied into a list before any rows are added.
            results.addAll(realm.where(AlarmClock.class).equalTo(deviceId >= Constants.Mesh.DEVICE_ADDR_BASE ? "deviceId" : "groupId", deviceId).findAll());
            for (AlarmClock alarmClock : results) {
                effectsAdapter.add(new AlarmClockItem(alarmClock));
            }
            effectsAdapter.notifyDataSetChanged();
            if (needClose) {
                realm.close();
            }
        }
    }

    /**
     * Used with open=true to keep at most one effect switch checked; with open=false it changes
     * nothing.
     */
    private class UpdateEffectState implements BaseNiuBiAdapter.UpdateData<EffectItem> {
        private int eAction = 0;
        private boolean open = false;

        public UpdateEffectState setEActionState(int eAction, boolean open) {
            this.eAction = eAction;
            this.open = open;
            return this;
        }

        @Override
        public boolean updateData(List<EffectItem> data, BaseNiuBiAdapter<EffectItem> adapter) {
            if (open) {
                for (int i = 0; i < data.size(); ++i) {
                    EffectItem item = data.get(i);
                    // Skips the row just opened and any non-effect rows. Each matched row is
                    // unchecked, redrawn and turned off through doEffect.
                    if (item.getType() == EffectItem.TYPE_EFFECT && item.geteAction() != eAction && item.getEffect().checked) {
                        item.getEffect().checked = false;
                        adapter.notifyItemChanged(i);
                        doEffect(item.geteAction(), false);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets the checked state of the schedule switch row without calling doEffect.
     */
    public class UpdateAlarmSwitch implements BaseNiuBiAdapter.UpdateData<EffectItem> {
        private boolean check;

        public UpdateAlarmSwitch setCheck(boolean check) {
            this.check = check;
            return this;
        }

        @Override
        public boolean updateData(List<EffectItem> data, BaseNiuBiAdapter<EffectItem> adapter) {
            for (int i = 0; i < data.size(); ++i) {
                EffectItem item = data.get(i);
                if (item.geteAction() == R.string.schedule_on_or_off) {
                    item.getEffect().checked = check;
                    adapter.notifyItemChanged(i);
                }
            }
            return false;
        }
    }

    /**
     * One list row per stored alarm clock. It carries no Effect and action 0, and is told apart
     * from other rows by TYPE_SUB_CLOCK.
     */
    private class AlarmClockItem extends EffectItem implements View.OnClickListener {
        private AlarmClock alarmClock;

        public AlarmClockItem(AlarmClock alarmClock) {
            super(null, 0, null, EffectItem.TYPE_SUB_CLOCK);
            this.alarmClock = alarmClock;
        }

        public AlarmClock getAlarmClock() {
            return alarmClock;
        }

        public void setAlarmClock(AlarmClock alarmClock) {
            this.alarmClock = alarmClock;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.alarm_clock_item;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder) {
            // Parses the stored alarm data to show the time and whether the alarm turns the light
            // on or off.
            AlarmData alarmData = new AlarmData(alarmClock.realmGet$alarmData());
            TextView tvScheduleName = ((TextView) viewHolder.itemView.findViewById(R.id.tvScheduleName));
            TextView tvTime = ((TextView) viewHolder.itemView.findViewById(R.id.tvTime));
            TextView tvLightStatus = ((TextView) viewHolder.itemView.findViewById(R.id.tvLightStatus));
            tvScheduleName.setText(alarmClock.realmGet$name());
            tvTime.setText(alarmData.getTimeString());
            tvLightStatus.setText(viewHolder.itemView.getContext().getString(alarmData.isPowerOn() ? R.string.light_on : R.string.light_off));
            viewHolder.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens the editor for this clock, identified by its device id and alarm id.
            Intent starter = new Intent(getContext(), SetClockActivity.class);
            starter.putExtra("deviceId", alarmClock.realmGet$deviceId());
            starter.putExtra("alarmId", alarmClock.realmGet$alarmId());
            startActivityForResult(starter, RQC_MODIFY_CLOCK);
        }
    }

    /**
     * A three-byte command sent to the target as raw data. motionListener changes data between
     * sends, and CLOSE holds the close index with a zero value.
     */
    private static class WhiteColorCommand implements MeshExecutor.Command {
        public static final byte magic = 0x05;
        public static final byte indexClose = -84;
        public static final byte[] CLOSE = {magic, indexClose, 0};
        public final byte[] data = {magic, 0, 0};

        @Override
        public void sendCommand() {
            DataModelApi.sendData(MainActivity.getTargetDeviceId(), data, false);
        }
    }
}
