/*
 * Creates or edits one scheduled alarm for a mesh light device or group, then writes it to the
 * mesh and to the local Realm database. initFragments loads the AlarmClock named by the deviceId
 * and alarmId extras, or builds a new one set to the current time, and then shows
 * SetClockFragment. That fragment reports hour, minute, duration and delete requests through
 * onFragmentEvent, and PickColorFragment supplies a colour or a temperature. The confirm menu item
 * turns the shared hour, minute, alarmData and alarmClock state into a packet, sends it with
 * DataModelApi.sendData and stores the record. onMeshEvent and doOver track per-device replies in
 * alarmIds, end the wait once, and report any devices that did not answer.
 */
package com.tordebex.blelight.atys;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.App;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseFragmentActivity;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.clock.DateUtils;
import com.tordebex.blelight.clock.MeshAlarmApi;
import com.tordebex.blelight.fragments.BaseFragment;
import com.tordebex.blelight.fragments.PickColorFragment;
import com.tordebex.blelight.fragments.SetClockFragment;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;

import rx.Subscription;

public class SetClockActivity extends BaseFragmentActivity implements IMeshObserver<MeshEvent> {
    private static final int TIMEOUT = 10000;
    private static final Log log = new Log("SetClockActivity", true);
    private Realm realm;
    private AlarmClock alarmClock;
    private AlarmData alarmData;
    /**
     * Edited alarm time. It changes through onFragmentEvent and is written into alarmData only
     * when the user confirms.
     */
    private int hour;
    private int minute;
    /**
     * True when no deviceId/alarmId pair was passed in. In that case the confirm path picks a
     * fresh alarmId instead of keeping the loaded one.
     */
    private boolean isAdd;
    /**
     * Set by the confirm path for one-shot alarms. showPrompt uses it to choose between "today"
     * and "tomorrow".
     */
    private boolean isToday = true;
    /**
     * -1 means the alarm targets a single device. Otherwise this is the group id that the command
     * is addressed to and stored under.
     */
    private int groupId = -1;

    /**
     * Devices still waiting for a reply, keyed by deviceId with the alarmId as value. Each handled
     * reply deletes its entry, so whatever remains when doOver runs is listed as failed.
     */
    private SparseIntArray alarmIds;
    /**
     * Compared by size with alarmIds. A difference means at least one device answered, which is
     * when setClockOver shows the effective-time prompt.
     */
    private SparseIntArray allAlarmIds;
    private Subscription subscription;
    /**
     * Bound to MeshController's looper, so the timeout runnable runs on that thread. doOver
     * therefore hands UI work to runOnUiThread.
     */
    private Handler handler = new Handler(MeshController.get().getLooper());
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            doOver();
        }
    };
    /**
     * Guards doOver and onMeshEvent so the completion work runs only once, even if a timeout and a
     * final reply arrive together.
     */
    private boolean isOver = false;

    /**
     * A separate Realm used only by onMeshEvent. It is opened on first use and closed in doOver,
     * and it is kept apart from the realm opened in onCreate.
     */
    private Realm tempRealm;
    /**
     * Chooses which completion dialog doOver shows: the set-result dialog when true, the
     * delete-result dialog when false.
     */
    private boolean isSet = true;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_set_clock;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        realm = MeshDB.getRealm();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String initFragments() {
        Intent starter = getIntent();
        int deviceId = starter.getIntExtra("deviceId", -1);
        int alarmId = starter.getIntExtra("alarmId", -1);
        // Both extras must be present to edit an existing clock. If either one is missing, a new
        // clock is created instead.
        if (deviceId != -1 && alarmId != -1) {
            isAdd = false;
            alarmClock =
                realm.where(AlarmClock.class).equalTo("deviceId", deviceId).equalTo("alarmId", alarmId).findFirst().toNewAlarmClock();
            alarmData = new AlarmData(alarmClock.realmGet$alarmData());
            int time = alarmData.getTimeInSeconds();
            // The stored time is in seconds since midnight. For example, 30600 gives hour
            // 30600/3600 = 8 and minute (30600%3600)/60 = 1800/60 = 30, which is 8:30.
            hour = time / 3600;
            minute = time % 3600 / 60;
        }
        else {
            isAdd = true;
            alarmData = new AlarmData();
            // This is a provisional clock id. The confirm path overwrites it with the final
            // alarmId before anything is sent.
            alarmData.setClockId((byte) MeshDBHelper.minLessAlarmId(MeshDB.getRealm(), MainActivity.getTargetDeviceId()));
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            alarmData.setTime(hour * 3600 + minute * 60);
            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Sunday sets bit 0. On
            // a Wednesday, 1 << 3 = 0x08, which gives 0x88 with the same high bit the confirm path
            // adds when no repeat day is chosen.
            alarmData.setRepeatMode((byte) (0x80 | (1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1))));
            alarmClock =
                new AlarmClock(MainActivity.getTargetDeviceId(), getString(R.string.schedule), false, alarmData.getAlarmClockId(),
                    alarmData.getData());
            // A target id below 32768 becomes the clock's groupId. Ids at or above it are reset to
            // -1 by the check below.
            if (alarmClock.realmGet$deviceId() < 32768) {
                alarmClock.realmSet$groupId(alarmClock.realmGet$deviceId());
            }
            // A counter kept in preferences, starting at 1, gives each new clock a gaid and is
            // then advanced. Deletion later matches all records that share groupId and gaid.
            alarmClock.realmSet$gaid(XML.pref().getInt("gaid", 1));
            XML.edit().putInt("gaid", alarmClock.realmGet$gaid() + 1).apply();
        }
        // Forces single-device mode, with groupId -1 and gaid 0, when the stored groupId is
        // negative or the current target id is 32768 or above. In every other case the stored
        // group is kept.
        if (alarmClock.realmGet$groupId() < 0 || MainActivity.getTargetDeviceId() >= 32768) {
            groupId = -1;
            alarmClock.realmSet$groupId(-1);
            alarmClock.realmSet$gaid(0);
        }
        else {
            groupId = alarmClock.realmGet$groupId();
        }

        SetClockFragment setClockFragment = SetClockFragment.newInstance(alarmClock, alarmData);
        mFragmentManager.beginTransaction().add(getFragmentContainerViewId(), setClockFragment, "SetClockFragment").show(setClockFragment).commit();
        // The delete action is offered only when an existing clock was loaded from the extras.
        setClockFragment.showDelete((deviceId != -1 && alarmId != -1));
        return "SetClockFragment";
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a progress dialog is showing, so the user cannot leave during a
        // pending mesh exchange.
        if (mProgressDialog == null) {
            super.onBackPressed();
        }
    }

    @Override
    protected Fragment makeFragmentByTag(String tag) {
        // Recreates the fragment for a tag from the current alarmClock and alarmData. Unknown tags
        // give null.
        BaseFragment fragment;
        switch (tag) {
            case "SetClockFragment":
                fragment = SetClockFragment.newInstance(alarmClock, alarmData);
                break;
            case "PickColorFragment":
                fragment = PickColorFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    protected int getFragmentContainerViewId() {
        return R.id.rlFragmentContainer;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_aty_set_clock));
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the main page the arrow acts as Back. From the colour picker it returns to
                // SetClockFragment without applying the picked colour, because only the confirm
                // item does that.
                if ("SetClockFragment".equals(mCurrentFragmentTag)) {
                    onBackPressed();
                }
                else {
                    changeFragment(mCurrentFragmentTag, "SetClockFragment");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aty_add_clock, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm:
                // When App.checkSlave() is true, confirm just closes the screen and nothing is
                // sent or saved.
                if (App.checkSlave()) {
                    finish();
                    return true;
                }
                else {
                    // Confirm has two meanings. On the main page it sends and saves the alarm; on
                    // the colour page it copies the picked colour into alarmData and returns to
                    // the main page.
                    if ("SetClockFragment".equals(mCurrentFragmentTag)) {
                        alarmData.setCmdID((byte) 0x01);
                        alarmData.setTime(hour * 3600 + minute * 60);
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        SetClockFragment setClockFragment = (SetClockFragment) mFragmentManager.findFragmentByTag("SetClockFragment");
                        byte week = setClockFragment.getRepeatMode();
                        // No repeat day was chosen, so the alarm becomes a one-shot on a single
                        // weekday. If the chosen time is more than 5 s ahead it fires today;
                        // otherwise it fires tomorrow. For example, at 10:00 an alarm for 9:30
                        // moves to the next day.
                        if (week == 0) {
                            if (System.currentTimeMillis() + 5000 < calendar.getTimeInMillis()) {
                                week = (byte) (week | (1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)));
                                isToday = true;
                            }
                            else {
                                // Adding one to DAY_OF_MONTH relies on Calendar's lenient
                                // roll-over, so the 31st moves into the next month and the weekday
                                // bit comes out right.
                                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                                week = (byte) (week | (1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1)));
                                isToday = false;
                            }
                            // The high bit is set only on this one-shot path, and it is added
                            // after the day bit.
                            week = (byte) (week | 0x80);
                        }
                        alarmData.setRepeatMode(week);
                        // When switched on with no brightness chosen, the colour defaults to (100,
                        // 0, 0, 0). When switched off, all four colour bytes are zeroed.
                        if (setClockFragment.isPowerOn()) {
                            if (alarmData.getBrightness() <= 0) {
                                alarmData.setColor((byte) 100, (byte) 0, (byte) 0, (byte) 0);
                            }
                        }
                        else {
                            alarmData.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        }
                        alarmData.setDuration(setClockFragment.getDuration());

                        // A single-device add takes minLessAlarmId for that device. A group add
                        // takes maxLessAlarmId for the group, and the record's deviceId becomes
                        // the group id so the command is addressed to the group.
                        if (groupId < 0) {
                            if (isAdd)
                                alarmClock.realmSet$alarmId(MeshDBHelper.minLessAlarmId(realm, alarmClock.realmGet$deviceId()));
                        }
                        else {
                            if (isAdd)
                                alarmClock.realmSet$alarmId(MeshDBHelper.maxLessAlarmId(realm, groupId));
                            alarmClock.realmSet$deviceId(groupId);
                        }
                        alarmClock.realmSet$groupId(groupId);
                        // The clock id must be final before getData() is read, so that the sent
                        // packet and the stored alarmData both carry it.
                        alarmData.setClockId((byte) alarmClock.realmGet$alarmId());
                        alarmClock.realmSet$alarmData(alarmData.getData());

                        DataModelApi.sendData(alarmClock.realmGet$deviceId(), alarmData.getData(), false);
                        // updateId runs after deviceId and alarmId have their final values and
                        // before the record is stored.
                        alarmClock.updateId();
                        MeshDBHelper.copyToRealmOrUpdate(realm, alarmClock);

                        log.w("onOptionsItemSelected(): ", "alarmClock", alarmClock, "alarmData", alarmData);
                        finish();
                    }
                    else {
                        PickColorFragment pickColorFragment = (PickColorFragment) mFragmentManager.findFragmentByTag("PickColorFragment");
                        SetClockFragment setClockFragment = (SetClockFragment) mFragmentManager.findFragmentByTag("SetClockFragment");
                        // The config array is read before changeFragment switches pages. Index 0
                        // is the colour; indices 1 and 2 are the temperature values.
                        int[] config = pickColorFragment.getConfig();
                        changeFragment(mCurrentFragmentTag, "SetClockFragment");
                        if (pickColorFragment.isColorful()) {
                            alarmData.setColor(toByteColor(Color.red(config[0])), toByteColor(Color.green(config[0])), toByteColor(Color.blue(config[0])),
                                setClockFragment.getDuration());
                            // Once the RGB bytes are sent, config[0] is replaced by the colour
                            // without brightness. That is what alarmClock stores and what the main
                            // page displays.
                            config[0] = pickColorFragment.getNoBrightnessColor();
                        }
                        else {
                            alarmData.setTemperature((byte) config[1], (byte) config[2], setClockFragment.getDuration());
                        }
                        alarmClock.realmSet$color(config[0]);
                        setClockFragment.setEvent(config, pickColorFragment.isColorful());
                    }
                }
        }
        // Returns false for every case except the slave early exit.
        return false;
    }

    private byte toByteColor(int primaryColor) {
        // Scales a 0–255 channel to 0–100 with integer division. For example, 255 gives 100, 128
        // gives 12800/255 = 50, and 0 gives 0, so the result always fits a byte.
        return (byte) (primaryColor * 100 / 255);
    }

    @Override
    public void onFragmentEvent(BaseFragment fragment, int action, Object info) {
        log.w("onFragmentEvent(): ", "fragment", fragment, "action", action, "info", info);
        switch (action) {
            case SetClockFragment.ACTION_CHANGE_FRAGMENT:
                changeFragment(mCurrentFragmentTag, "PickColorFragment");
                break;
            case SetClockFragment.ACTION_CHANGE_MINUTE:
                // Hour and minute are only stored here. They reach alarmData when the user
                // confirms.
                minute = (Integer) info;
                break;
            case SetClockFragment.ACTION_CHANGE_HOUR:
                hour = (Integer) info;
                break;
            case SetClockFragment.ACTION_CHANGE_DURATION:
                alarmClock.realmSet$isDuration((Boolean) info);
                break;
            case SetClockFragment.ACTION_DELETE_ALARM:
                if (App.checkSlave()) {
                    finish();
                }
                else {
                    // For a group, every record with the same groupId and gaid is removed.
                    // Otherwise only the one deviceId/alarmId record is removed. A single delete
                    // command is sent, built from the first match.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RealmResults<AlarmClock> needDelete;
                            if (groupId >= 0) {
                                needDelete =
                                    realm.where(AlarmClock.class).equalTo("groupId", groupId).equalTo("gaid", alarmClock.realmGet$gaid()).findAll();
                            }
                            else {
                                needDelete =
                                    realm.where(AlarmClock.class).equalTo("deviceId", alarmClock.realmGet$deviceId()).equalTo("alarmId", alarmClock.realmGet$alarmId()).findAll();
                            }
                            AlarmClock clock = needDelete.get(0);
                            // The delete command is sent before deleteAllFromRealm, because Realm
                            // objects can no longer be read once they are deleted.
                            MeshAlarmApi.deleteAlarmClock(clock.realmGet$deviceId(), clock.realmGet$alarmId(), false);
                            needDelete.deleteAllFromRealm();
                        }
                    });
                    finish();
                }
                break;
        }
    }

    @Override
    public void onMeshEvent(MeshEvent event) {
        // Events arriving after doOver has run are ignored.
        if (!isOver) {
            switch (event.getType()) {
                case EVENT_DATA_SENT:
                case EVENT_RECEIVE_BLOCK_DATA:
                    byte[] data = event.getExtraData();
                    int deviceId = event.getDeviceId();
                    if (data != null) {
                        if (data.length > 2) {
                            // Only packets starting with 6 are handled. Sub-type 33 records a
                            // stored clock and sub-type 34 removes one; a reply byte of 0xFF is
                            // skipped and leaves the device pending.
                            if (data[0] == 6) {
                                switch (data[1]) {
                                    case 33:
                                        if ((data[2] & 0xFF) != 0xFF) {
                                            if (tempRealm == null) {
                                                tempRealm = MeshDB.newRealm();
                                            }
                                            int alarmId = alarmIds.get(deviceId);
                                            alarmData.setClockId((byte) alarmId);
                                            alarmClock.realmSet$alarmData(alarmData.getData());
                                            alarmClock.realmSet$deviceId(deviceId);
                                            // data[2] is a signed byte, so the value is widened
                                            // with sign extension when it is stored as the
                                            // alarmId.
                                            alarmClock.realmSet$alarmId(data[2]);
                                            alarmClock.updateId();
                                            // Per-device records are saved here only in
                                            // single-device mode. Group clocks are stored
                                            // elsewhere under the group id.
                                            if (groupId < 0) {
                                                MeshDBHelper.copyToRealmOrUpdate(tempRealm, alarmClock);
                                            }
                                            alarmIds.delete(deviceId);
                                            // When the last pending device has answered, the wait
                                            // ends at once and does not wait for the timeout.
                                            if (alarmIds.size() == 0) {
                                                doOver();
                                            }
                                        }
                                        break;
                                    case 34:
                                        if (tempRealm == null) {
                                            tempRealm = MeshDB.newRealm();
                                        }
                                        // Unlike sub-type 33, the status for sub-type 34 is read
                                        // from data[3].
                                        if ((data[3] & 0xFF) != 0xFF) {
                                            AlarmClock clock =
                                                tempRealm.where(AlarmClock.class).equalTo("deviceId", deviceId).equalTo("alarmId", alarmIds.get(deviceId)).findFirst();
                                            MeshDBHelper.deleteFromRealm(tempRealm, clock);
                                            alarmIds.delete(deviceId);
                                            if (alarmIds.size() == 0) {
                                                doOver();
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                        else if (data.length == 2 && data[1] == 44) {
                            MeshAlarmApi.syncTime(event.getDeviceId(), false, true);
                        }
                    }
                    break;
                case EVENT_LE_DISCONNECTED:
                    // A lost connection ends the wait. Any devices still listed in alarmIds are
                    // then reported as failed.
                    doOver();
                    break;
            }
        }
    }

    /**
     * Synchronized together with the isOver check, so concurrent callers (the timeout runnable and
     * event callbacks) run the cleanup and the dialogs exactly once.
     */
    private synchronized void doOver() {
        if (!isOver) {
            isOver = true;
            handler.removeCallbacks(timeout);
            closeTempRealm();
            unsubscribeMesh();
            if (isSet) {
                setClockOver();
            }
            else {
                deleteClockOver();
            }
        }
    }

    private void setClockOver() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

                // The prompt appears only if at least one device answered. If none did, alarmIds
                // still holds every entry of allAlarmIds.
                if (allAlarmIds.size() != alarmIds.size()) {
                    showPrompt(alarmData.getRepeatMode(), calendar);
                }

                // Each device still pending is looked up by id so its name can be listed in a
                // non-cancellable dialog. Closing that dialog finishes with result code 0 rather
                // than RESULT_OK.
                if (alarmIds.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.there_are_some_devices_failed));
                    for (int i = 0; i < alarmIds.size(); i++) {
                        MeshDevice d = realm.where(MeshDevice.class).equalTo("deviceId", alarmIds.keyAt(i)).findFirst();
                        sb.append('\n').append(d.getName());
                    }
                    hideProgressDialog(0);
                    new AlertDialog.Builder(SetClockActivity.this).setMessage(sb.toString()).setCancelable(false).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish(0, null);
                        }
                    }).create().show();
                }
                else {
                    hideProgressDialog(0);
                    finish(RESULT_OK, null);
                }
            }
        });
    }

    private void deleteClockOver() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alarmIds.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.there_are_some_delete_devices_failed));
                    for (int i = 0; i < alarmIds.size(); i++) {
                        MeshDevice d = realm.where(MeshDevice.class).equalTo("deviceId", alarmIds.keyAt(i)).findFirst();
                        sb.append('\n').append(d.getName());
                    }
                    // The dialog asks whether to drop the local records anyway. Cancel finishes
                    // and keeps them; OK deletes every clock with this groupId and gaid, then
                    // finishes with RESULT_OK.
                    sb.append('\n').append(getString(R.string.delete_local_data));
                    hideProgressDialog(0);
                    new AlertDialog.Builder(SetClockActivity.this).setMessage(sb.toString()).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            realm.where(AlarmClock.class).equalTo("groupId", groupId).equalTo("gaid", alarmClock.realmGet$gaid()).findAll().deleteAllFromRealm();
                            dialog.dismiss();
                            finish(RESULT_OK, null);
                        }
                    }).create().show();
                }
                else {
                    // Every device answered, so a success toast is shown and the screen closes.
                    showToast(R.string.delete_clock_succ);
                    hideProgressDialog(0);
                    finish();
                }
            }
        });
    }

    private void unsubscribeMesh() {
        // The reference is cleared only after a real unsubscribe, so calling this more than once
        // is harmless.
        if (subscription != null) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }

    private void closeTempRealm() {
        // As with unsubscribeMesh, calling this twice does nothing more. tempRealm is cleared only
        // when it is actually closed.
        if (tempRealm != null) {
            if (!tempRealm.isClosed()) {
                tempRealm.close();
                tempRealm = null;
            }
        }
    }

    public void showPrompt(byte week, Calendar triggerTime) {
        // A repeating alarm is reported as "this <day>" or "next <day>". A one-shot alarm is
        // reported as "today" or "tomorrow", based on isToday.
        if (AlarmData.isRepeat(week)) {
            Calendar now = Calendar.getInstance();
            // Both times are in seconds since midnight. For example, 07:15:30 is 30 + 15·60 +
            // 7·3600 = 26130.
            long currentTime = now.get(Calendar.SECOND) + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.HOUR_OF_DAY) * 3600;
            long trigger = triggerTime.get(Calendar.SECOND) + triggerTime.get(Calendar.MINUTE) * 60 + triggerTime.get(Calendar.HOUR_OF_DAY) * 3600;

            // bit (n - 1) of repeatMode marks weekday n, Monday being 1 and Sunday 7
            byte repeatMode = DateUtils.getWeekDayBytes(week);
            int today = triggerTime.get(Calendar.DAY_OF_WEEK);
            // Converts Calendar's Sunday-first numbering to the Monday = 1 … Sunday = 7 numbering
            // of repeatMode. Sunday (1) maps to 7, and Monday (2) maps to 1.
            if (today == Calendar.SUNDAY) {
                today = Calendar.SATURDAY;
            }
            else {
                today = today - 1;
            }
            boolean isNext = false;
            int triggerDay = 0;
            // Today counts only if its bit is set and the trigger time is still ahead.
            if (((repeatMode >> (today - 1)) & 0x1) == 1 && currentTime < trigger) {
                triggerDay = today;
                isNext = false;
            }
            else {
                // low keeps bits 0…today-1 (Monday up to and including today), and big keeps the
                // bits after today. For a Wednesday (3), the low mask is 0xFF >> 5 = 0x07 and big
                // starts at bit 3.
                int low = repeatMode & (0xFF >> (8 - today));

                int big = repeatMode & (0xFFFFFFFF << today);

                // The first later day this week wins and is reported as "this". For example, with
                // Monday and Friday set (0x11) on a Wednesday, big = 0x10, so i = 4 gives
                // triggerDay 5, Friday.
                if (big > 0) {
                    for (int i = today; i < 7; i++) {
                        if (((big >> i) & 0x1) > 0) {
                            triggerDay = i + 1;
                            isNext = false;
                            break;
                        }
                    }
                }
                else if (low > 0) {
                    for (int i = 0; i < today; i++) {
                        if (((low >> i) & 0x1) > 0) {
                            triggerDay = i + 1;
                            isNext = true;
                            break;
                        }
                    }
                }
                else {
                    // With no weekday bit set, triggerDay stays 0 and no prompt is shown.
                    triggerDay = 0;
                }
            }
            switch (triggerDay) {
                case 1:
                    switchPrompt("monday", isNext);
                    break;
                case 2:
                    switchPrompt("tuesday.", isNext);
                    break;
                case 3:
                    switchPrompt("wednesday.", isNext);
                    break;
                case 4:
                    switchPrompt("thursday.", isNext);
                    break;
                case 5:
                    switchPrompt("friday.", isNext);
                    break;
                case 6:
                    switchPrompt("saturday.", isNext);
                    break;
                case 7:
                    switchPrompt("sunday.", isNext);
                    break;
            }
        }
        else {
            if (isToday) {
                showToast("The settings will come into effect at " + promptTime() + " today.");
            }
            else {
                showToast("The settings will come into effect at " + promptTime() + " tomorrow.");
            }

        }
    }

    /** The alarm's time as the prompts show it, minutes in two digits, e.g. 8:05. */
    private String promptTime() {
        return hour + (minute < 10 ? ":0" : ":") + minute;
    }

    private void switchPrompt(String weekString, boolean isNext) {
        // isNext chooses "next" (the following week) over "this" (the current week).
        if (isNext) {
            showToast("The settings will come into effect at " + promptTime() + " next " + weekString);
        }
        else {
            showToast("The settings will come into effect at " + promptTime() + " this " + weekString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is cleared after super.onDestroy. unsubscribeMesh then stops any mesh events
        // still being delivered.
        handler = null;
        unsubscribeMesh();
    }
}
