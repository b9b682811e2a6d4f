/*
 * Runs a looper thread that sends light commands to a mesh target with a minimum gap between
 * sends. Each send method fills in one reusable command object per kind and queues it only if it
 * is not already queued. Rapid calls therefore overwrite the pending values, and only the latest
 * ones go out. The handler sends one queued command per message and reschedules itself while the
 * queue is not empty, so at most one command leaves per resend interval. The thread must be
 * started before any send or shutdown, because getHandler waits until run() has created the
 * handler.
 */
package com.tordebex.meshcontroller.executors;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshApi;
import com.tordebex.meshcontroller.Constants;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MeshExecutor extends Thread {

    private static final int SEND_COMMAND = 1000;

    /**
     * Created on this thread in run() and published under the object's lock; callers get it
     * through getHandler.
     */
    private Handler mHandler = null;

    private final Queue<Command> commands = new ConcurrentLinkedQueue<>();

    private final ColorCommand setColor = new ColorCommand();
    private final LevelCommand setLevel = new LevelCommand();
    private final TemperatureCommand setTemperature = new TemperatureCommand();

    private int mResendInterval = 300;
    /**
     * Default target for the overloads that take no target argument; starts at 0.
     */
    private int mTarget = 0;


    public MeshExecutor() {
        super("MeshExecutor");
    }

    public void setTarget(int target) {
        // Values outside 0..0xFFFF, and DEVICE_ADDR_BASE itself, are ignored, keeping the previous
        // target.
        if((target >= 0 && target <= 0xFFFF) && target != Constants.Mesh.DEVICE_ADDR_BASE) {
            this.mTarget = target;
        }

    }

    public void sendColor(int color) {
        // Passes level (byte) -1, no delay and fast false.
        sendColor(color, (byte) -1, 0, false);
    }

    public void sendColor(int color, byte level, int delay, boolean fast) {
        sendColor(mTarget, color, level, delay, fast);
    }

    public void sendLightTemperature(int temperature) {
        sendLightTemperature(temperature, 0, false);
    }

    public void sendLightTemperature(int temperature, int delay, boolean fast) {
        sendLightTemperature(mTarget, temperature, delay, fast);
    }

    public void sendLightBrightness(byte brightness){
        sendLightLevel(mTarget, brightness, false);
    }


    public void setResendInterval(int interval) {
        // Out-of-range values fall back to the minimum: 500 is kept, while 100 or 1500 become 260.
        mResendInterval = interval >= 260 && interval <= 1000 ? interval : 260;
    }


    private void sendCommand() {
        // Only one SEND_COMMAND message is pending at a time, so a burst of sends schedules a
        // single delayed message. Even the first command waits one interval.
        if (!getHandler().hasMessages(SEND_COMMAND)) {
            getHandler().sendEmptyMessageDelayed(SEND_COMMAND, mResendInterval);
        }

    }

    public void sendCommand(Command command) {

        // Queue membership uses equals. The built-in commands do not override it, so they are
        // compared by identity and appear at most once.
        if(!commands.contains(command)) {
            commands.add(command);
        }

        sendCommand();

    }

    public void sendColor(int target, int color, byte level, int delay, boolean fast) {

        setColor.setupCommand(target, color, level, delay, fast);

        if(!commands.contains(setColor)) {
            commands.add(setColor);
        }

        sendCommand();
    }

    public void sendColor(int target, byte r, byte g, byte b, byte level, int delay, boolean fast) {

        setColor.setupCommand(target, r, g, b, level, delay, fast);

        if(!commands.contains(setColor)) {
            commands.add(setColor);
        }

        sendCommand();
    }

    public void sendLightLevel(int target, byte level, boolean fast) {

        setLevel.setupCommand(target, level, fast);

        if(!commands.contains(setLevel)) {
            commands.add(setLevel);
        }

        sendCommand();
    }

    public void sendLightTemperature(int target, int temperature, int delay, boolean fast) {

        setTemperature.setupCommand(target, temperature, delay, fast);

        if(!commands.contains(setTemperature)) {
            commands.add(setTemperature);
        }

        sendCommand();
    }

    private synchronized Handler getHandler() {
        // Blocks until run() has published the handler. An interrupt is ignored and the wait
        // resumes.
        while(mHandler == null) {

            try {
                this.wait();
            }catch (InterruptedException e){

            }
        }
        return mHandler;
    }

    public void run() {
        // The looper must be prepared on this thread before the handler is created, since the
        // handler binds to this thread's looper.
        Looper.prepare();

        synchronized(this) {
            mHandler = new ExecutorHandler(this);
            this.notifyAll();
        }

        Looper.loop();
    }

    public void shutdown() {
        // Quitting the looper drops any pending send and ends run().
        getHandler().getLooper().quit();
    }

    private static class ExecutorHandler extends Handler {

        /**
         * Weak, so the handler does not keep the executor reachable. Once the executor is
         * collected, messages are ignored.
         */
        private WeakReference<MeshExecutor> executor;

        public ExecutorHandler(MeshExecutor executor){
            this.executor = new WeakReference<MeshExecutor>(executor);
        }

        @Override
        public void handleMessage(Message msg) {
            MeshExecutor executor = this.executor.get();
            if(executor != null){
                switch(msg.what) {
                    case SEND_COMMAND:
                        Command command = executor.commands.poll();

                        if (command != null) {
                            // A failing command is dropped so the loop keeps sending the rest.
                            try {
                                command.sendCommand();
                            }catch (Exception ignore){
                            }
                        }

                        // Reschedules while commands remain, giving one send per interval.
                        if (!executor.commands.isEmpty()) {
                            sendEmptyMessageDelayed(SEND_COMMAND, executor.mResendInterval);
                        }
                        break;
                }
            }
        }
    }

    private static class ColorCommand implements Command {

        private int deviceId;
        private int duration;
        private boolean ack;
        private byte red;
        private byte green;
        private byte blue;
        private byte level;

        /**
         * Synchronized with sendCommand, so the handler thread sends a complete set of values
         * rather than a mix of two updates.
         */
        synchronized void setupCommand(int target, int color, byte level, int delay, boolean fast) {

            this.deviceId = target;
            this.setColor(color);
            this.level = level;
            this.duration = delay;
            this.ack = fast;
        }

        synchronized void setupCommand(int target, byte r, byte g, byte b, byte level, int delay, boolean fast) {

            this.deviceId = target;
            this.red = r;
            this.green = g;
            this.blue = b;
            this.level = level;
            this.duration = delay;
            this.ack = fast;
        }

        public void setColor(int color) {
            // Takes the RGB channels of a packed ARGB color and drops alpha. Each 0..255 channel
            // is cast to a byte, so 200 becomes -56.
            this.red = (byte) Color.red(color);
            this.green = (byte) Color.green(color);
            this.blue = (byte) Color.blue(color);
        }

        @Override
        public synchronized void sendCommand() {
            LightModelApi.setRgb(this.deviceId, this.red, this.green, this.blue, this.level, this.duration, this.ack);
        }

    }

    private static class LevelCommand implements Command {

        private int deviceId;
        private boolean ack;
        private byte level;

        synchronized void setupCommand(int target, byte level, boolean fast) {

            this.deviceId = target;
            this.level = level;
            this.ack = fast;
        }

        @Override
        public synchronized void sendCommand() {
            LightModelApi.setLevel(this.deviceId, this.level, this.ack);
        }
    }


    private static class TemperatureCommand implements Command {

        private int deviceId;
        private int duration;
        private boolean ack;
        private int temperature;

        synchronized void setupCommand(int target, int temperature, int delay, boolean fast) {

            this.deviceId = target;
            this.temperature = temperature;
            this.duration = delay;
            this.ack = fast;
        }

        @Override
        public synchronized void sendCommand() {
            // The fast flag, stored as ack, selects the LightModelApi call; otherwise the
            // no-feedback MeshApi call is used.
            if (ack) {
                LightModelApi.setColorTemperature(this.deviceId, this.temperature, this.duration);
            } else {
                MeshApi.setColorTemperatureNoFeedback(this.deviceId, this.temperature, this.duration);
            }
        }
    }

    /**
     * A unit of work that the handler runs on the executor thread.
     */
    public interface Command {
        public void sendCommand();
    }
}
