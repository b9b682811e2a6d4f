/*
 * Drives a mesh light live from a power toggle, a color/temperature picker, a brightness wheel and
 * a max-white button. None of these send directly; they record values in SenderRunnable.
 * SenderRunnable runs on the main handler every 300 ms and sends at most one white command and one
 * color command per tick. The loop is posted in onAttach and stopped in onDetach. commandReady is
 * true only while power is on, and it gates every send in the runnable. LightMode decides whether
 * the wheel sets RGB brightness or the white level, and updateView applies a mode change to the
 * picker and the max button.
 */
package com.tordebex.blelight.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.MeshUtils;
import com.calterex.mesh.PowerModelApi;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.blelight.ui.ColorPickerImageView;
import com.tordebex.blelight.wheel.OnWheelChangedListener;
import com.tordebex.blelight.wheel.WheelView;
import com.tordebex.blelight.wheel.adapters.GrayBarWheelAdapter;
import com.tordebex.meshcontroller.executors.MeshExecutor;
import com.tordebex.meshcontroller.utils.Log;

public class RGBFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, ColorPickerImageView.OnColorChangedListener, ColorPickerImageView.OnTemperatureChangedListener, OnWheelChangedListener, View.OnClickListener {

    public static final String TAG = "RGBFragment";

    private static final Log log = new Log(TAG, true);
    private ColorPickerImageView mColorPicker;
    private WheelView wvBrightness;
    private GrayBarWheelAdapter levels;
    private TextView tvBrightness;
    private ImageView ivMax60w;
    private LightMode mode = LightMode.RGB;
    private boolean isPowerOn;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * ticks run on that thread alongside the UI callbacks that set the runnable's fields.
     */
    private Handler sender = new Handler();
    private SenderRunnable senderRunnable = new SenderRunnable();
    /**
     * Only ever cleared, in onDetach, to stop the runnable from rescheduling itself.
     */
    private boolean running = true;
    /**
     * Setters still mark pending changes while this is false; those changes are simply not sent on
     * the tick that consumes them.
     */
    private boolean commandReady = false;

    public RGBFragment() {

    }

    public static RGBFragment newInstance() {
        return new RGBFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rgb, container, false);
        ToggleButton tbPower = (ToggleButton) root.findViewById(R.id.tbPower);
        tbPower.setOnCheckedChangeListener(this);
        mColorPicker = (ColorPickerImageView) root.findViewById(R.id.ivColorPicker);
        mColorPicker.setColorChangedListener(this);
        mColorPicker.setTemperatureChangedListener(this);
        levels = new GrayBarWheelAdapter(getContext(), R.layout.gray_bar_layout, 101);
        wvBrightness = (WheelView) root.findViewById(R.id.wvBrightness);
        wvBrightness.setDrawables(null, null, null);
        wvBrightness.setViewAdapter(levels);
        wvBrightness.addChangingListener(this);
        tvBrightness = (TextView) root.findViewById(R.id.tvBrightness);
        ivMax60w = (ImageView) root.findViewById(R.id.ivMax60W);
        ivMax60w.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The last of the 101 items is position 100, the full-brightness level.
        wvBrightness.setCurrentItem(levels.getItemsCount() - 1);
    }

    public void setMode(LightMode mode) {
        this.mode = mode;
    }

    /**
     * 切换rgb模式或bw模式时有用
     *
     * @param mode 目标模式
     */
    public void updateView(LightMode mode) {
        switch (mode) {
            case RGB:
                // The white-off payload goes out on every switch to RGB, whatever the power state,
                // before any color is flagged.
                DataModelApi.sendData(MainActivity.getTargetDeviceId(), WhiteColorCommand.CLOSE, false);    //先把bw模式的白灯关掉
                if (isPowerOn) {
                    // During power-on, onCheckedChanged calls this before setting commandReady, so
                    // that call only changes the picker type and flags nothing.
                    if (commandReady)
                        senderRunnable.newColor();
                    mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.COLORFUL);
                }
                ivMax60w.setVisibility(View.INVISIBLE);
                break;
            case BW:
                if (isPowerOn) {
                    if (commandReady)
                        senderRunnable.newWhite();
                    mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.COLOR_TEMPERATURE);
                }
                ivMax60w.setVisibility(View.VISIBLE);
                break;
        }
    }

    public LightMode getMode() {
        return mode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Starts the send loop; the first tick runs when the handler processes the posted message.
        sender.post(senderRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops rescheduling and drops a tick already queued, which would need the context.
        running = false;
        // Together with running = false, no further tick can reach getContext after detach.
        sender.removeCallbacks(senderRunnable);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.tbPower:
                // On power-off commandReady is cleared first, so a tick that runs afterwards drops
                // its pending commands instead of sending them.
                isPowerOn = isChecked;
                if (isChecked) {
                    tvBrightness.setVisibility(View.VISIBLE);
                    wvBrightness.setVisibility(View.VISIBLE);
                    updateView(mode);
                    commandReady = true;
                } else {
                    commandReady = false;
                    tvBrightness.setVisibility(View.INVISIBLE);
                    wvBrightness.setVisibility(View.INVISIBLE);
                    mColorPicker.setColorPickerType(ColorPickerImageView.ColorPickerType.CUSTOM);
                }
                // The power state is sent on every toggle, separately from the 300 ms loop.
                PowerModelApi.setState(MainActivity.getTargetDeviceId(), isChecked ? PowerModelApi.PowerState.ON : PowerModelApi.PowerState.OFF, false);
                break;
        }
    }

    @Override
    public void onColorChanged(int color) {
        log.w("onColorChanged(): ", "color", color);
        senderRunnable.setColor(color);
    }

    @Override
    public void onTemperatureChanged(int temperature) {
        log.w("onTemperatureChanged(): ", "temperature", temperature);
        senderRunnable.setIndex(temperature);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        tvBrightness.setText(getString(R.string.format_brightness, newValue));
        switch (mode) {
            case BW:
                // Keeps nonzero white levels at 3 or more: 1, 2 and 3 become 3, while 0 and values
                // of 4 or more pass unchanged.
                if (newValue > 0 && newValue < 4)
                    newValue = 3;
                senderRunnable.setLevel(newValue);
                break;
            case RGB:
                // Percent to 0–255, for example 40 * 255 / 100 = 102.
                senderRunnable.setBrightness(newValue * 255 / 100);
                break;
        }
        // Maps the wheel value to picker brightness between about 0.33 and 1.0: 0 gives 50/150 ≈
        // 0.333 and 100 gives 1.0. In BW mode a clamped 1 gives (3 + 50) / 150.
        mColorPicker.setBrightness((newValue + 50) / 150f, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMax60W:
                if (isPowerOn) {
                    // Flags a white command with index 3 at level 100 for the next tick; the
                    // button is only visible in BW mode.
                    senderRunnable.setIndex(3);
                    senderRunnable.setLevel(100);
                }
                break;
        }
    }

    /**
     * Collects the latest color, brightness, white index and level from UI callbacks. It sends
     * them on its own schedule, so several changes between two ticks collapse into one command
     * carrying the newest values.
     */
    private class SenderRunnable implements Runnable {

        /**
         * A single reused command; run writes bytes 1 and 2 before each send.
         */
        private WhiteColorCommand whiteColorCommand = new WhiteColorCommand();
        private int color;
        private int brightness = 255;
        private boolean newColor;
        private boolean newWhite;
        private int index;
        private int level = 100;

        @Override
        public void run() {
            // Each flag is cleared before the send check, so a change made while commandReady is
            // false is consumed without being sent.
            if (newWhite) {
                newWhite = false;
                // The level stays within 0–100 from the wheel or the max button, so it fits a
                // signed byte; byte 0 stays the magic value.
                whiteColorCommand.data[1] = (byte) index;
                whiteColorCommand.data[2] = (byte) level;
                if (commandReady)
                    ((MainActivity) getContext()).getMeshExecutor().sendCommand(whiteColorCommand);
            }
            if (newColor) {
                newColor = false;
                // Scales the picked color by brightness (0–255) and masks off the alpha byte,
                // leaving 0xRRGGBB.
                int color = MeshUtils.calcColor(this.color, brightness) & 0x00FFFFFF;
                // For example 0xFF0000 becomes 0xFF0500, while 0x1D0000 is below the threshold and
                // stays unchanged.
                if (color >= 0x1E0000 && (color & 0x0000FFFF) == 0) {         //纯红色时加0x500，使绿色分量不为0
                    color |= 0x00000500;
                }
                android.util.Log.d(TAG, "run: " + Integer.toHexString(color));
                if (commandReady)
                    ((MainActivity) getContext()).getMeshExecutor().sendColor(MainActivity.getTargetDeviceId(), color, (byte) -1, 0, false);
            }
            // Repeats every 300 ms, which caps how often commands reach the mesh however fast the
            // wheel or picker moves.
            if (running)
                sender.postDelayed(this, 300);                                  //每隔一段时间发送一次命令
        }

        /**
         * Each setter stores a value and raises its pending flag. newColor and newWhite only raise
         * the flag, so the stored values are resent.
         */
        public void setColor(int color) {
            this.color = color;
            newColor = true;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
            newColor = true;
        }

        public void newColor() {
            newColor = true;
        }

        public void setIndex(int index) {
            this.index = index;
            newWhite = true;
        }

        public void setLevel(int level) {
            this.level = level;
            newWhite = true;
        }

        public void newWhite() {
            newWhite = true;
        }

    }

    /**
     * RGB sends color commands and BW sends white index/level commands.
     */
    public enum LightMode {
        RGB,
        BW
    }

    /**
     * A three-byte payload: magic, white index, level. CLOSE puts the same value as indexClose in
     * the index slot with level 0, and updateView sends it directly through DataModelApi.
     */
    public static class WhiteColorCommand implements MeshExecutor.Command {

        public static final byte magic = 5;
        public static final byte[] CLOSE = {magic, -84, 0};
        public static final byte indexClose = -84;
        /**
         * Mutable and shared: the SenderRunnable instance rewrites bytes 1 and 2 in place, and
         * sendCommand sends whatever the array holds at that moment.
         */
        public final byte[] data = {magic, 0, 0};

        @Override
        public void sendCommand() {
            DataModelApi.sendData(MainActivity.getTargetDeviceId(), data, false);
        }
    }

}
