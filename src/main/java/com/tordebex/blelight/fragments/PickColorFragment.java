/*
 * Lets the user choose either an RGB color or a color-temperature entry, plus a brightness
 * percentage, and keeps the result for the host to read through getConfig, isColorful and
 * getNoBrightnessColor; nothing is sent to a device here. The radio group switches the picker
 * between the colorful and temperature modes. The picker callbacks and the brightness wheel then
 * rewrite the shared fields. In colorful mode, color is the picked color scaled by brightness, and
 * noBrightnessColor keeps the unscaled pick so the wheel can rescale it later.
 */
package com.tordebex.blelight.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calterex.mesh.MeshUtils;
import com.tordebex.blelight.R;
import com.tordebex.blelight.ui.ColorPickerImageView;
import com.tordebex.blelight.wheel.OnWheelChangedListener;
import com.tordebex.blelight.wheel.WheelView;
import com.tordebex.blelight.wheel.adapters.GrayBarWheelAdapter;
import com.tordebex.meshcontroller.utils.Log;

public class PickColorFragment extends BaseFragment implements ColorPickerImageView.OnColorChangedListener, ColorPickerImageView.OnTemperatureChangedListener, OnWheelChangedListener, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "PickColorFragment";
    private static final Log log = new Log(TAG, true);
    private ColorPickerImageView mColorPicker;
    private WheelView wvBrightness;
    private GrayBarWheelAdapter levels;
    private TextView tvBrightness;
    private RadioGroup selections;
    /**
     * Starts as opaque red at full brightness, matching brightness 100, so getConfig returns a
     * usable color before any callback fires.
     */
    private int color = 0xFFFF0000;
    private int noBrightnessColor = 0xFFFF0000;
    /**
     * Used as an index into ColorPickerImageView.TEMPERATURE_COLORS by onTemperatureChanged.
     */
    private int temperature = 10;
    /**
     * Percentage from 0 to 100, matching the wheel positions.
     */
    private int brightness = 100;
    private boolean isColorful = true;

    public PickColorFragment() {

    }

    public static PickColorFragment newInstance() {
        return new PickColorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pick_color, container, false);
        selections = (RadioGroup) root.findViewById(R.id.selections);
        selections.setOnCheckedChangeListener(this);
        mColorPicker = (ColorPickerImageView) root.findViewById(R.id.ivColorPicker);
        mColorPicker.setColorChangedListener(this);
        mColorPicker.setTemperatureChangedListener(this);
        // 101 items give wheel positions 0 to 100, so the position is the brightness percent; item
        // 100 is the top and matches the default brightness.
        levels = new GrayBarWheelAdapter(getContext(), R.layout.gray_bar_layout, 101);
        wvBrightness = (WheelView) root.findViewById(R.id.wvBrightness);
        wvBrightness.setDrawables(null, null, null);
        wvBrightness.setViewAdapter(levels);
        wvBrightness.setCurrentItem(100);
        wvBrightness.addChangingListener(this);
        tvBrightness = (TextView) root.findViewById(R.id.tvBrightness);
        tvBrightness.setText(getString(R.string.format_brightness, 100));
        return root;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.COLORFUL);
    }

    /**
     * Returns {color, temperature, brightness}, with brightness as a 0–100 percent. In temperature
     * mode color is the unscaled table entry; in colorful mode it is the scaled pick.
     */
    public int[] getConfig() {
        return new int[]{color, temperature, brightness};
    }

    public boolean isColorful() {
        return isColorful;
    }

    public int getNoBrightnessColor() {
        return noBrightnessColor;
    }

    @Override
    public void onColorChanged(int color) {
        noBrightnessColor = color;
        // Converts the percent to the 0–255 range with integer division, for example 50 * 255 /
        // 100 = 127.
        this.color = MeshUtils.calcColor(color, brightness * 255 / 100);
    }

    @Override
    public void onTemperatureChanged(int temperature) {
        this.temperature = temperature;
        // Replaces color with the table entry without brightness scaling; noBrightnessColor keeps
        // the last colorful pick for a switch back.
        color = ColorPickerImageView.TEMPERATURE_COLORS[temperature];
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        tvBrightness.setText(getString(R.string.format_brightness, newValue));
        brightness = newValue;
        // In temperature mode only the brightness field changes and color stays the table entry.
        if (isColorful)                                                 //rgb模式下，调亮度
            color = MeshUtils.calcColor(noBrightnessColor, brightness * 255 / 100);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two radio buttons are ignored.
        switch (checkedId) {
            case R.id.rbRgb:
                isColorful = true;
                mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.COLORFUL);
                mColorPicker.notifyChange();
                break;
            case R.id.rbTemperature:
                isColorful = false;
                mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.COLOR_TEMPERATURE);
                mColorPicker.notifyChange();
                break;
        }
    }

}
