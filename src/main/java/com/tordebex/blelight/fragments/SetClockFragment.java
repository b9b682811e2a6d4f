/*
 * Edits one alarm entry. The screen is filled from an AlarmClock (name, color, duration flag) and
 * an AlarmData (time, power event, weekday mask, duration). Edits go to listener.onFragmentEvent
 * with an ACTION_* code, and the host can read the current UI state through getRepeatMode,
 * isPowerOn and getDuration. newInstance must supply both models and showDelete must be called
 * before onCreateView, because onCreateView reads them once. setEvent lets the host push back a
 * chosen color and brightness after the event row has been used to switch fragments.
 */
package com.tordebex.blelight.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.R;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.wheel.OnWheelChangedListener;
import com.tordebex.blelight.wheel.WheelView;
import com.tordebex.blelight.wheel.adapters.NumericWheelAdapter;
import com.tordebex.meshcontroller.utils.Log;

import java.util.Arrays;

public class SetClockFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, OnWheelChangedListener, View.OnClickListener {

    public static final String TAG = "SetClockFragment";
    /**
     * The payload passed with each code: CHANGE_FRAGMENT null, MINUTE and HOUR the new wheel
     * value, DURATION the switch state, DELETE_ALARM the AlarmClock.
     */
    public static final int ACTION_CHANGE_FRAGMENT = 0;
    public static final int ACTION_CHANGE_DURATION = 3;
    public static final int ACTION_CHANGE_HOUR = 2;
    public static final int ACTION_CHANGE_MINUTE = 1;
    public static final int ACTION_DELETE_ALARM = 4;
    private static final Log log = new Log(TAG, true);
    private WheelView wvHour, wvMinute;
    private SwitchCompat switchDuration, switchPower, switchRepeat;
    private RadioGroup rgDuration;
    private TextView tvEvent;
    private TextView etScheduleName;
    /**
     * Read only in onCreateView; changing it later has no effect on a view that already exists.
     */
    private boolean showDelete;
    private AlarmData alarmData;
    private AlarmClock alarmClock;
    private LinearLayout llWeek;
    private TextView tvDelete;


    public SetClockFragment() {
    }

    /**
     * The fields are assigned directly, and onCreateView dereferences both, so neither may be
     * null.
     */
    public static SetClockFragment newInstance(AlarmClock alarmClock, AlarmData alarmData) {
        SetClockFragment fragment = new SetClockFragment();
        fragment.alarmClock = alarmClock;
        fragment.alarmData = alarmData;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_set_clock, container, false);
        etScheduleName = (TextView) root.findViewById(R.id.etScheduleName);
        wvHour = (WheelView) root.findViewById(R.id.wvHour);
        wvMinute = (WheelView) root.findViewById(R.id.wvMinute);
        switchPower = (SwitchCompat) root.findViewById(R.id.switchPower);
        tvEvent = (TextView) root.findViewById(R.id.tvEvent);
        switchRepeat = (SwitchCompat) root.findViewById(R.id.switchRepeat);
        llWeek = (LinearLayout) root.findViewById(R.id.llWeek);
        switchDuration = (SwitchCompat) root.findViewById(R.id.switchDuration);
        rgDuration = (RadioGroup) root.findViewById(R.id.rgDuration);
        tvDelete = (TextView) root.findViewById(R.id.tvDelete);
        if (showDelete)
            tvDelete.setVisibility(View.VISIBLE);
        // The adapters start at 0, so a wheel position equals the hour or minute it shows.
        NumericWheelAdapter numericWheelAdapterHour = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
        numericWheelAdapterHour.setTextSize(35);
        numericWheelAdapterHour.setTextColor(0xFF909090);
        wvHour.setViewAdapter(numericWheelAdapterHour);
        NumericWheelAdapter numericWheelAdapterMinute = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        numericWheelAdapterMinute.setTextSize(35);
        numericWheelAdapterMinute.setTextColor(0xFF909090);
        wvMinute.setViewAdapter(numericWheelAdapterMinute);
        etScheduleName.setText(alarmClock.realmGet$name());
        int time = alarmData.getTimeInSeconds();
        // Splits a seconds count into wheel positions, for example 27000 gives hour 27000 / 3600 =
        // 7 and minute (27000 / 60) % 60 = 30.
        wvHour.setCurrentItem(time / 3600);
        wvHour.setCyclic(true);
        wvMinute.setCurrentItem((time / 60) % 60);
        wvMinute.setCyclic(true);
        switchPower.setChecked(alarmData.isPowerOn());
        if (alarmData.isPowerOn()) {//指令存在
            tvEvent.setText(getString(R.string.format_event, alarmData.getBrightness()));
            // Index 2 of the relative drawables is the end drawable, here tinted with the alarm
            // color.
            tvEvent.getCompoundDrawablesRelative()[2].setColorFilter(alarmClock.realmGet$color(), PorterDuff.Mode.SRC_IN);           //动态为箭头添加color
        } else {
            tvEvent.setEnabled(false);
        }
        if (alarmData.isRepeatMode()) {
            switchRepeat.setChecked(true);
            llWeek.setVisibility(View.VISIBLE);
            byte week = alarmData.getRepeatMode();
            for (int i = 0; i < llWeek.getChildCount(); i++) {
                ((CheckBox) llWeek.getChildAt(i)).setChecked((1 << i & week) != 0);         //根据alarmData显示相应的week
            }
        }
        if (alarmClock.realmGet$isDuration()) {
            switchDuration.setChecked(true);
            rgDuration.setVisibility(View.VISIBLE);
            // Durations other than 5 to 30 in steps of 5, including 0, fall back to rb0; the
            // mapping mirrors getDuration.
            int resId = R.id.rb0;
            switch (alarmData.getDuration()) {
                case 5:
                    resId = R.id.rb1;
                    break;
                case 10:
                    resId = R.id.rb2;
                    break;
                case 15:
                    resId = R.id.rb3;
                    break;
                case 20:
                    resId = R.id.rb4;
                    break;
                case 25:
                    resId = R.id.rb5;
                    break;
                case 30:
                    resId = R.id.rb6;
                    break;
            }
            rgDuration.check(resId);
        }
        log.w("onCreateView(): ", "alarmData", alarmData, "alarmClock", alarmClock);
        // Listeners are attached only after the initial state is set, so the setChecked and
        // setCurrentItem calls above cannot reach this fragment's handlers or the host.
        switchDuration.setOnCheckedChangeListener(this);
        switchRepeat.setOnCheckedChangeListener(this);
        switchPower.setOnCheckedChangeListener(this);
        tvEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFragmentEvent(SetClockFragment.this, ACTION_CHANGE_FRAGMENT, null);
            }
        });
        rgDuration.setOnCheckedChangeListener(this);
        wvMinute.addChangingListener(this);
        wvHour.addChangingListener(this);
        tvDelete.setOnClickListener(this);
        return root;
    }

    public void showDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public byte getRepeatMode() {
        // Returns 0 whenever the repeat switch is off, whatever the checkboxes show.
        byte week = 0;
        if (switchRepeat.isChecked()) {
            for (int i = 0; i < llWeek.getChildCount(); i++) {
                if (((CheckBox) llWeek.getChildAt(i)).isChecked())
                    week |= (1 << i);
            }
        }
        return week;
    }

    public boolean isPowerOn() {
        return switchPower.isChecked();
    }

    public byte getDuration() {
        // Stays 0 when the switch is off, when rb0 is checked, or when nothing is checked (the
        // group then returns -1).
        byte duration = 0;
        if (switchDuration.isChecked())
            switch (rgDuration.getCheckedRadioButtonId()) {
                case R.id.rb1:
                    duration = 5;
                    break;
                case R.id.rb2:
                    duration = 10;
                    break;
                case R.id.rb3:
                    duration = 15;
                    break;
                case R.id.rb4:
                    duration = 20;
                    break;
                case R.id.rb5:
                    duration = 25;
                    break;
                case R.id.rb6:
                    duration = 30;
                    break;
            }
        return duration;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.w("onCreateOptionsMenu(): ", "menu", menu, "inflater", inflater);
        inflater.inflate(R.menu.aty_add_clock, menu);
        // Shows the first item of the inflated menu.
        menu.getItem(0).setVisible(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchRepeat:
                llWeek.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.switchDuration:
                rgDuration.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Only the switch state is reported; the chosen minutes are read later through
                // getDuration.
                listener.onFragmentEvent(this, ACTION_CHANGE_DURATION, isChecked);
                break;
            case R.id.switchPower:
                // Power only enables or disables the event row; nothing is reported to the
                // listener.
                tvEvent.setEnabled(isChecked);
                break;
        }
    }

    public void setEvent(int[] config, boolean isColorful) {
        log.w("setEvent(): ", "config", Arrays.toString(config), "isColorful", isColorful);
        // config[0] tints the arrow and config[2] fills the brightness text; isColorful and
        // config[1] are only logged.
        tvEvent.getCompoundDrawablesRelative()[2].setColorFilter(config[0], PorterDuff.Mode.SRC_IN);
        tvEvent.setText(getString(R.string.format_event, config[2]));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A radio change only logs; the value is read on demand by getDuration.
        log.w("onCheckedChanged(): ", "checkedId", checkedId);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        log.w("onChanged(): ", "oldValue", oldValue, "newValue", newValue);
        // Reports the raw wheel position, which equals the hour or minute because both adapters
        // start at 0.
        switch (wheel.getId()) {
            case R.id.wvMinute:
                listener.onFragmentEvent(this, ACTION_CHANGE_MINUTE, newValue);
                break;
            case R.id.wvHour:
                listener.onFragmentEvent(this, ACTION_CHANGE_HOUR, newValue);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDelete:
                // Passes the AlarmClock itself, so the host decides which entry to remove.
                listener.onFragmentEvent(this, ACTION_DELETE_ALARM, alarmClock);
                break;
        }
    }
}
