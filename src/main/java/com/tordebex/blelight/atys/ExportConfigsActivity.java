/*
 * Shares the app's stored mesh configuration with another device over the local network. On
 * creation, a background task finds the phone's local IP address, opens a server socket on a free
 * port and encodes the address and port as JSON in a QR code. onResult receives that result on the
 * main thread. If a socket was opened, a worker thread accepts clients one at a time and streams
 * devices, groups, alarm clocks and network settings to each as one JSON object, reporting
 * progress through a weakly held handler. Leaving the screen closes the socket, which ends the
 * worker.
 */
package com.tordebex.blelight.atys;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.utils.Support;
import com.tordebex.meshcontroller.MeshSettings;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback for the QR task, so onResult runs once per screen, after the
 * task has finished.
 */
public class ExportConfigsActivity extends BaseActivity implements View.OnClickListener, com.tordebex.blelight.atys.Callback<ExportConfigsActivity.Result> {
    private static final String TAG = "ExportConfigsActivity";

    /**
     * Codes the worker thread sends to MainHandler; the handler acts on the last three.
     */
    private static final int MESSAGE_WAITING = 0;
    private static final int MESSAGE_CONNECTED = 1;
    private static final int MESSAGE_RESTORE_SUCCESS = 2;
    private static final int MESSAGE_RESTORE_FAILED = 3;

    /**
     * Set only by the back button, so a socket closed because the user left is not reported as a
     * failed export.
     */
    private boolean cancel;

    private ImageView ivQrCode;
    private TextView tvHint;

    /**
     * Created in onResult before the worker thread starts, because run() posts to it right away.
     */
    private MainHandler mainHandler;

    /**
     * Stays null until a socket is ready; onDestroy then has nothing to stop.
     */
    private ServiceRunnable service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_config);
        initView();
        // The dialog stays up until onResult hides it, whether or not the task produced a socket.
        showProgressDialog(R.string.generating);
        // create a task to generate two dimension code
        new GenerationQRCodeTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        // stop server then clean resource
        if (service != null) service.stop();
        super.onDestroy();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
        tvHint = (TextView) findViewById(R.id.tvHint);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Must be set before super closes the screen: onDestroy closes the socket, the blocked
        // accept throws, and run() reads this flag in its catch.
        cancel = true;
        super.onBackPressed();
    }

    @Override
    public void onResult(Result result) {
        hideProgressDialog(0);
        // Null means no Wi-Fi or hotspot address was found or the socket could not be opened, so
        // there is nothing to share.
        if (result == null) {
            showToast(getString(R.string.make_sure_you_are_connected_wifi));
            finish(0, null);
        } else if (isDestroyed()) {
            // The screen was left while the code was being made: no server, and its socket closes.
            new ServiceRunnable(result.serverSocket).stop();
        } else {
            ivQrCode.setImageBitmap(result.qrCode);
            // start server
            mainHandler = new MainHandler(this);
            service = new ServiceRunnable(result.serverSocket);
            new Thread(service).start();
        }
    }

    /**
     * Carries the QR image together with the open socket it points to; whoever receives it must
     * start or stop a ServiceRunnable on that socket.
     */
    class Result {
        Bitmap qrCode;
        ServerSocket serverSocket;

        Result(Bitmap qrCode, ServerSocket serverSocket) {
            this.qrCode = qrCode;
            this.serverSocket = serverSocket;
        }
    }

    /**
     * Holds the activity weakly so that pending messages from the worker do not keep a finished
     * screen in memory; messages that arrive after it is collected are dropped.
     */
    private static class MainHandler extends Handler {
        private WeakReference<ExportConfigsActivity> aty;

        public MainHandler(ExportConfigsActivity aty) {
            this.aty = new WeakReference<>(aty);
        }

        @Override
        public void handleMessage(Message msg) {
            ExportConfigsActivity aty = this.aty.get();
            if (aty != null) {
                switch (msg.what) {
                    case MESSAGE_CONNECTED:
                        aty.tvHint.setText(aty.getString(R.string.connected));
                        break;
                    // A client received the full export; the hint goes back to asking for a scan
                    // because the server keeps accepting more clients.
                    case MESSAGE_RESTORE_SUCCESS:
                        aty.tvHint.setText(aty.getString(R.string.please_scan_qrcode));
                        aty.showToast(R.string.success);
                        break;
                    case MESSAGE_RESTORE_FAILED:
                        aty.showToast(R.string.failed);
                        aty.finish(0, null);
                        break;
                }
            }
        }
    }

    /**
     * Owns the server socket and the current client; stop() may be called from the main thread
     * while run() blocks on another thread.
     */
    private class ServiceRunnable implements Runnable {
        private ServerSocket mService;
        private Socket mClient;

        public ServiceRunnable(ServerSocket serverSocket) {
            mService = serverSocket;
        }

        @Override
        public void run() {
            Realm realm = null;
            try {
                mainHandler.sendEmptyMessage(MESSAGE_WAITING);
                // accept blocks until a client connects. The loop serves clients one after another
                // and leaves only through the catch block, for example when stop() closes the
                // socket.
                while ((mClient = mService.accept()) != null) {
                    mainHandler.sendEmptyMessage(MESSAGE_CONNECTED);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mClient.getOutputStream(), "UTF-8"));
                    // A fresh Realm is opened for each client on this thread and closed after that
                    // client is served.
                    realm = MeshDB.newRealm();
                    // The JSON is assembled by hand so that records stream out one at a time; the
                    // four keys come out in the order devicejson, groupjson, clockjson,
                    // settingjson.
                    writeWithFlush(writer, "{\"devicejson\":[");
                    writeDevices(writer, realm);
                    writeWithFlush(writer, "],");
                    writeWithFlush(writer, "\"groupjson\":[");
                    writeGroups(writer, realm);
                    writeWithFlush(writer, "],");

                    writeWithFlush(writer, "\"clockjson\":[");
                    writeClocks(writer, realm);
                    writeWithFlush(writer, "],");

                    MeshSettings settings = App.getAppMeshSettings();
                    JSONObject settingsJson = new JSONObject()
                            .put("last_device_id", settings.getLastDeviceId())
                            .put("networkKey", settings.getPassPhrase())
                            .put("last_group_id", MeshDBHelper.maxGroupId(realm) + 1);

                    // The settings object is wrapped in a one-element array, unlike a bare object.
                    writeWithFlush(writer, "\"settingjson\":[");
                    writeWithFlush(writer, settingsJson.toString());
                    writeWithFlush(writer, "]}");

                    // The buffered output reaches the client only here, because writeWithFlush
                    // only writes.
                    writer.flush();
                    writer.close();
                    mClient.close();
                    realm.close();
                    mainHandler.sendEmptyMessage(MESSAGE_RESTORE_SUCCESS);
                }
            } catch (IOException | JSONException e) {
                // The server has ended: its realm, client (and with it the writer) and socket close.
                if (realm != null && !realm.isClosed()) {
                    realm.close();
                }
                // Closes the client and the server socket, so a failure while writing also stops
                // the server rather than serving again.
                stop();
                if (!cancel) {
                    mainHandler.sendEmptyMessage(MESSAGE_RESTORE_FAILED);
                }
            }
        }

        /**
         * Writes each device as an object, with a comma after every record but the last, so an
         * empty table gives "[]". Model and hash are sent as hex strings.
         */
        private void writeDevices(Writer writer, Realm realm) throws JSONException, IOException {
            RealmResults<MeshDevice> devices = realm.where(MeshDevice.class).findAll();
            // Reused for each record; every iteration puts the same keys, so earlier values are
            // replaced.
            JSONObject deviceJson = new JSONObject();
            int size = devices.size();
            for (int i = 0; i < size; i++) {
                MeshDevice device = devices.get(i);
                deviceJson.put("device_id", device.getDeviceId())
                        .put("device_name", device.getName())
                        .put("device_type", device.getType())
                        .put("model_low", Long.toHexString(device.getModelLow()))
                        .put("device_hash", Integer.toHexString(device.getUuidHash()));
                writeWithFlush(writer, deviceJson.toString() + ((i + 1 == size) ? "" : ","));
            }
        }

        private void writeGroups(Writer writer, Realm realm) throws JSONException, IOException {
            JSONObject groupJson = new JSONObject();
            // Group id 0 is left out of the export.
            RealmResults<MeshGroup> groups = realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll();
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                MeshGroup group = groups.get(i);
                // Lists the ids of the group's member devices under device_number.
                JSONArray tempArray = new JSONArray();
                for (MeshDevice device : group.getDevices()) {
                    tempArray.put(device.getDeviceId());
                }
                groupJson.put("group_number", group.getGroupId())
                        .put("group_name", group.getName())
                        .put("group_type", group.getType())
                        .put("device_number", tempArray);
                writeWithFlush(writer, groupJson.toString() + ((i + 1 == size) ? "" : ","));
            }
        }

        /**
         * Turns each stored alarm into a flat object, decoding its packed data through one reused
         * AlarmData.
         */
        private void writeClocks(Writer writer, Realm realm) throws JSONException, IOException {
            RealmResults<AlarmClock> clocks = realm.where(AlarmClock.class).findAll();
            AlarmData alarmData = new AlarmData();
            int size = clocks.size();
            JSONObject clockJson = new JSONObject();
            for (int i = 0; i < size; i++) {
                AlarmClock clock = clocks.get(i);
                alarmData.reset(clock.realmGet$alarmData());
                clockJson.put("c_number", alarmData.getAlarmClockId())
                        .put("d_number", (clock.realmGet$groupId() < 0) ?
                                clock.realmGet$deviceId() : clock.realmGet$groupId())
                        .put("name", clock.realmGet$name())
                        .put("hour", alarmData.getTimeInSeconds() / 60 / 60)
                        .put("minute", (alarmData.getTimeInSeconds() / 60) % 60)
                        .put("repeat", alarmData.isRepeatMode() ? 1 : 0)
                        .put("week", Integer.toBinaryString(alarmData.getRepeatMode() & 0xFF))
                        .put("light_power", alarmData.isPowerOn() ? 1 : 0)
                        .put("brightness", alarmData.getBrightness())
                        .put("is_color", alarmData.getLightMode() == AlarmData.Mode.COLORFUL ? 1 : 0)
                        .put("is_delay", (alarmData.getDuration() == 0 ? 0 : 1))
                        .put("delaytime", alarmData.getDuration())
                        .put("red", alarmData.getRGB()[0])
                        .put("green", alarmData.getRGB()[1])
                        .put("blue", alarmData.getRGB()[2]);
                writeWithFlush(writer, clockJson.toString() + ((i + 1 == size) ? "" : ","));
            }
        }

        /**
         * Despite its name, this only writes to the buffer; run() flushes once at the end.
         */
        private void writeWithFlush(Writer writer, String data) throws IOException {
            writer.write(data);
        }

        /**
         * Closes the client and then the server socket; the finally block makes sure the server
         * socket is tried even if closing the client throws. Calling it twice is harmless, because
         * closed sockets are skipped.
         */
        public void stop() {
            try {
                if (mClient != null && !mClient.isClosed())
                    mClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mService != null && !mService.isClosed())
                        mService.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs off the main thread, because the address lookup, socket creation and QR encoding can
     * block.
     */
    private class GenerationQRCodeTask extends AsyncTask<Void, Integer, Result> {

        private com.tordebex.blelight.atys.Callback<Result> callback;

        GenerationQRCodeTask(com.tordebex.blelight.atys.Callback<Result> callback) {
            this.callback = callback;
        }

        @Override
        protected Result doInBackground(Void... params) {
            Bitmap qrCode = null;
            WifiManager wifiManager = (WifiManager) ExportConfigsActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
            // get the ip address which is for hotspot mode
            boolean isApEnable = false;
            String ipAddress = null;
            try {
                // Reflection reads the hotspot state; if the method cannot be found or called, the
                // hotspot is treated as off and the Wi-Fi check decides.
                Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                isApEnable = (boolean) method.invoke(wifiManager);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
            if (isApEnable) {
                // With the hotspot on, a fixed address is put in the code instead of reading one
                // from the Wi-Fi connection.
                ipAddress = "192.168.43.1";
            } else {
                boolean isWifiConnected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // From API 23 the network list is searched, and the first Wi-Fi network found
                // decides whether Wi-Fi counts as connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (Network network : connectivityManager.getAllNetworks()) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            isWifiConnected = networkInfo.isConnected();
                            break;
                        }
                    }
                } else {
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    isWifiConnected = wifiInfo.isConnected();
                }
                // Without a connected Wi-Fi network the address stays null, and no socket or QR
                // code is made.
                if (isWifiConnected) {
                    ipAddress = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                }
            }
            ServerSocket serverSocket = null;
            if (ipAddress != null) {
                try {
                    // Port 0 lets the system pick a free port, which is then read back and put
                    // into the QR payload.
                    serverSocket = new ServerSocket(0);
                    JSONObject json = new JSONObject();
                    json.put("app_id", "tospo");
                    json.put("data_version", "d1.3");
                    json.put("ip_address", ipAddress);
                    json.put("port", serverSocket.getLocalPort());
                    // The code is 300 dp wide, converted to pixels for this screen.
                    qrCode = QRCodeEncoder.syncEncodeQRCode(json.toString(), Support.dip2px(ExportConfigsActivity.this, 300));
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
            // The result is null only when no socket was opened. If encoding failed after the
            // socket opened, the result carries a null image.
            return serverSocket == null ? null : new Result(qrCode, serverSocket);
        }

        private String intToIp(int i) {
            return (i & 0xFF) + "." +
                    ((i >> 8) & 0xFF) + "." +
                    ((i >> 16) & 0xFF) + "." +
                    (i >> 24 & 0xFF);
        }

        @Override
        protected void onPostExecute(Result result) {
            // onPostExecute runs on the main thread, so the callback may touch the views.
            callback.onResult(result);
        }
    }
}
