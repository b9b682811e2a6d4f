/*
 * Restores mesh devices, groups, alarm clocks and network settings from another phone. A scanned
 * QR code gives JSON naming a host and port, and a background thread fetches the full export over
 * a plain TCP socket. onScanQRCodeSuccess checks the code, then creates mainHandler and shows the
 * progress dialog before starting ClientRunnable, so the thread can post to the handler from the
 * start. ClientRunnable parses everything into in-memory lists, writes the pass phrase and last
 * device id to the app settings, and hands the lists to RestoreTransaction, which replaces the
 * stored Realm data. Outcomes return as MainHandler messages that close the activity with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.tordebex.blelight.atys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.clock.AlarmData;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportConfigsActivity extends BaseActivity implements QRCodeView.Delegate {

    private static final String TAG = "ImportConfigsActivity";
    /**
     * Public request code for callers that start this screen for a result; nothing in this class
     * reads it.
     */
    public static final int REQUEST_CODE = 321;
    /**
     * Message codes posted by ClientRunnable and dispatched in MainHandler.handleMessage.
     */
    private static final int MESSAGE_CONNECTED = 0, MESSAGE_RESTORE_SUCCESS = 1,
            MESSAGE_RESTORE_FAILED = 2;

    private ZXingView zXingView;
    private TextView tvHint;
    private MainHandler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // initView only sets up the toolbar, so it can run before the scanner view is looked up.
        initView();
        zXingView = (ZXingView) findViewById(R.id.zxingview);
        tvHint = (TextView) findViewById(R.id.tvCompletion);
        zXingView.setDelegate(this);
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportConfigsActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts decoding each time the screen becomes visible; onStop undoes this, and decoded
        // codes arrive in onScanQRCodeSuccess.
        zXingView.startSpot();
    }

    @Override
    protected void onStop() {
        // Camera and decoding are released before super.onStop, so the scanner is idle whenever
        // the screen is hidden.
        zXingView.stopCamera();
        zXingView.stopSpot();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        zXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Codes from other apps are rejected first; getString throws for a missing key, which
            // also ends in cannotParse through the catch.
            if (!"tospo".equals(json.getString("app_id"))) {
                cannotParse();
                return;
            }
            // Only payloads whose data_version is not "d1.3" are version-gated. A missing or zero
            // version_code counts as 1, so such a payload is accepted by any build whose
            // ShareConstants.VERSION_CODE is at least 1.
            if (!"d1.3".equals(json.getString("data_version"))) {
                int versionCode = json.optInt("version_code");
                if(versionCode==0){
                    versionCode = 1;
                }
                if(ShareConstants.VERSION_CODE < versionCode) {
                    cannotParse();
                    // Set after cannotParse so this hint replaces its generic message, while
                    // scanning still restarts.
                    tvHint.setText(getString(R.string.please_update_app));
                    return;
                }
            }
            String ipAddress = json.getString("ip_address");
            if (ipAddress == null) {
                cannotParse();
                return;
            }
            int port = json.getInt("port");
            // A missing port makes getInt throw; an explicit 0 cannot be connected to, so it is
            // rejected here.
            if (port == 0) {
                cannotParse();
                return;
            }
            // The handler must exist before the thread starts, because ClientRunnable posts to it
            // as soon as the connection succeeds.
            mainHandler = new MainHandler(this);
            showProgressDialog(R.string.connecting);
            new Thread(new ClientRunnable(ipAddress, port)).start();
        } catch (JSONException e) {
            e.printStackTrace();
            cannotParse();
        }
    }

    /**
     * Shows the parse error and restarts decoding, so the user can try another code without
     * leaving the screen.
     */
    public void cannotParse() {
        tvHint.setText(getString(R.string.can_not_parse));
        zXingView.startSpot();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        showToast(R.string.open_camera_error);
    }

    private static class MainHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity alive; messages
         * that arrive after it is collected are dropped.
         */
        private WeakReference<ImportConfigsActivity> aty;

        public MainHandler(ImportConfigsActivity aty) {
            this.aty = new WeakReference<>(aty);
        }

        @Override
        public void handleMessage(Message msg) {
            ImportConfigsActivity aty = this.aty.get();
            if (aty != null) {
                switch (msg.what) {
                    case MESSAGE_CONNECTED:
                        aty.tvHint.setText(aty.getString(R.string.connected));
                        // The progress dialog shown before the thread started is still open here
                        // and only gets new text.
                        aty.mProgressDialog.setMessage(aty.getString(R.string.connected));
                        break;
                    case MESSAGE_RESTORE_SUCCESS:
                        aty.hideProgressDialog(R.string.success);
                        aty.finish(RESULT_OK, null);
                        break;
                    case MESSAGE_RESTORE_FAILED:
                        aty.hideProgressDialog(R.string.failed);
                        aty.finish(RESULT_CANCELED, null);
                        break;
                }
            }
        }
    }


    private class ClientRunnable implements Runnable {
        private String ipAddress;
        private int port;
        private Socket mClient;

        ClientRunnable(String ipAddress, int port) {
            this.ipAddress = ipAddress;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                mClient = new Socket();
                // Connecting waits at most 3000 ms, but no read timeout is set, so the read loop
                // below blocks until the sender closes the connection.
                mClient.connect(new InetSocketAddress(InetAddress.getByName(ipAddress), port), 3000);
                mainHandler.sendEmptyMessage(MESSAGE_CONNECTED);
                BufferedReader reader = new BufferedReader(new InputStreamReader(mClient
                        .getInputStream()));
                int len;
                char[] buffer = new char[8192];
                StringBuilder builder = new StringBuilder();
                // Reads until end of stream, so the whole export must arrive as one JSON object
                // followed by the peer closing the socket.
                while ((len = reader.read(buffer)) >= 0) {
                    builder.append(buffer, 0, len);
                }
                reader.close();
                mClient.close();
                JSONObject json = new JSONObject(builder.toString());

                // Maps each group id to that group's device_number array, so RestoreTransaction
                // can link groups to devices once the devices are stored.
                SparseArray<JSONArray> devicesRelations = new SparseArray<>();
                JSONArray tempArray = json.getJSONArray("devicejson");
                JSONObject tempObject;
                int count = tempArray.length();
                ArrayList<MeshDevice> meshDevices = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Entries that are not JSON objects are skipped silently; a missing required
                    // key throws and fails the whole import.
                    if ((tempObject = tempArray.optJSONObject(i)) != null) {
                        String modelLow = tempObject.optString("model_low");
                        // The hash is read as the 32 bits the export wrote, so "fffffffe" gives -2.
                        MeshDevice device = new MeshDevice(tempObject.getInt("device_id")
                                , tempObject.getString("device_name")
                                , 0, (int) Long.parseLong(tempObject.getString
                                ("device_hash"), 16), 0
                                , modelLow == null || modelLow.isEmpty() ? 0 : Long.valueOf(modelLow, 16));
                        device.setType(tempObject.getInt("device_type"));
                        meshDevices.add(device);
                    }
                }
                tempArray = json.getJSONArray("groupjson");
                count = tempArray.length();
                ArrayList<MeshGroup> meshGroups = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    if ((tempObject = tempArray.optJSONObject(i)) != null) {
                        MeshGroup group = new MeshGroup(tempObject.getInt("group_number")
                                , tempObject.getString("group_name"));
                        group.setType(tempObject.getInt("group_type"));
                        // optJSONArray yields null when device_number is absent, and such a group
                        // is later stored without members.
                        devicesRelations.put(group.getGroupId(),
                                tempObject.optJSONArray("device_number"));
                        meshGroups.add(group);
                    }
                }
                tempArray = json.getJSONArray("clockjson");
                count = tempArray.length();
                ArrayList<AlarmClock> alarmClocks = new ArrayList<>(count);
                // One AlarmData is reused for every clock; each iteration sets the id, time,
                // repeat mode and either color or temperature before getData is read.
                AlarmData tempAlarmData = new AlarmData();
                for (int i = 0; i < count; i++) {
                    if ((tempObject = tempArray.optJSONObject(i)) != null) {
                        tempAlarmData.setClockId((byte) tempObject.getInt("c_number"));
                        // Time is in seconds since midnight: hour 7 and minute 30 give 7*3600 +
                        // 30*60 = 27000.
                        tempAlarmData.setTime(tempObject.getInt("hour") * 60 * 60 + tempObject
                                .getInt("minute") * 60);
                        // week is a binary string, so "0011111" parses to 31; when repeat is not
                        // 1, the stored byte becomes 31 | 0x80 = 0x9F.
                        int week = Integer.valueOf(tempObject.getString("week"), 2);
                        // high bit is set when the alarm does not repeat
                        tempAlarmData.setRepeatMode((byte) (week | (tempObject.getInt("repeat") ==
                                1 ? 0 : 0x80)));
                        if (tempObject.getInt("light_power") == 1) {
                            if (tempObject.getInt("is_color") == 1) {
                                tempAlarmData.setColor((byte) tempObject.getInt("red"), (byte)
                                        tempObject.getInt("green"), (byte) tempObject
                                        .getInt("blue"), (byte) tempObject.getInt("delaytime"));
                            } else {
                                // In temperature mode, the value stored under "red" is passed as
                                // the first argument.
                                tempAlarmData.setTemperature((byte) tempObject.getInt("red"), (byte)
                                        tempObject.getInt("brightness"), (byte) tempObject.getInt
                                        ("delaytime"));
                            }
                        } else {
                            // A light that is off is stored as an all-zero color and delay.
                            tempAlarmData.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 0);
                        }
                        AlarmClock clock = new AlarmClock(
                                tempObject.getInt("d_number")
                                , tempObject.getString("name")
                                , tempObject.getInt("is_delay") == 1
                                , tempObject.getInt("c_number")
                                , tempAlarmData.getData());
                        alarmClocks.add(clock);
                    }
                }

                tempArray = json.getJSONArray("settingjson");
                // Only the first settings entry is used; an empty array throws JSONException and
                // the import fails.
                tempObject = tempArray.getJSONObject(0);
                // The device, group and clock sections are all parsed before this point, so errors
                // in them leave the settings and the database unchanged.
                App.getAppMeshSettings().setPassPhrase(tempObject.getString("networkKey"));
                MeshController.get().getMeshService().setNetworkPassPhrase(App.getAppMeshSettings
                        ().getPassPhrase());
                App.getAppMeshSettings().setLastDeviceId(tempObject.getInt("last_device_id"));
                App.saveAppMeshSettings();
                XML.edit().putBoolean("pass_phrase", true).apply();
                Realm realm = MeshDB.newRealm();
                realm.executeTransaction(new RestoreTransaction(meshDevices, meshGroups,
                        alarmClocks, devicesRelations));
                realm.close();
                // Marks the app as slave both in the static field and in the stored is_slave flag.
                App.SLAVE = true;
                XML.edit().putBoolean("is_slave", true).apply();
                mainHandler.sendEmptyMessage(MESSAGE_RESTORE_SUCCESS);
            } catch (IOException | JSONException | NumberFormatException e) {
                Log.e(TAG, "run: ", e);
                // Closing the socket also closes the reader on its stream.
                try {
                    mClient.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Any network or parse failure ends the activity with RESULT_CANCELED through
                // MainHandler.
                mainHandler.sendEmptyMessage(MESSAGE_RESTORE_FAILED);
            }
        }
    }

    /**
     * Runs inside executeTransaction, so all of its deletes and inserts commit together, or none
     * do if it throws.
     */
    private class RestoreTransaction implements Realm.Transaction {
        private ArrayList<MeshDevice> meshDevices;
        private ArrayList<MeshGroup> meshGroups;
        private ArrayList<AlarmClock> alarmClocks;
        private SparseArray<JSONArray> devicesRelations;

        public RestoreTransaction(ArrayList<MeshDevice> meshDevices, ArrayList<MeshGroup>
                meshGroups, ArrayList<AlarmClock> alarmClocks, SparseArray<JSONArray>
                                          devicesRelations) {
            this.meshDevices = meshDevices;
            this.meshGroups = meshGroups;
            this.alarmClocks = alarmClocks;
            this.devicesRelations = devicesRelations;
        }

        @Override
        public void execute(Realm realm) {
            // All devices are replaced. They are inserted before the groups so that the deviceId
            // lookups below find the new rows.
            realm.delete(MeshDevice.class);
            for (MeshDevice device :
                    meshDevices) {
                realm.copyToRealmOrUpdate(device);
            }
            // Every group except groupId 0 is deleted, so group 0 survives the restore while all
            // others are replaced.
            realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll().deleteAllFromRealm();
            JSONArray jsonArray;
            int len;
            RealmList<MeshDevice> devices;
            RealmList<MeshGroup> groups;
            MeshDevice meshDevice;
            for (MeshGroup group :
                    meshGroups) {
                // For each listed device number, the stored device gains this group and the group
                // gains that device; numbers with no matching device are skipped.
                if ((jsonArray = devicesRelations.get(group.getGroupId())) != null) {
                    len = jsonArray.length();
                    devices = group.getDevices();
                    if (devices == null) {
                        devices = new RealmList<>();
                        group.setDevices(devices);
                    }
                    for (int i = 0; i < len; i++) {
                        meshDevice = realm.where(MeshDevice.class)
                                .equalTo("deviceId", jsonArray.optInt(i)).findFirst();
                        if (meshDevice != null) {
                            groups = meshDevice.getGroups();
                            if (groups == null) {
                                groups = new RealmList<>(group);
                                meshDevice.setGroups(groups);
                            } else {
                                groups.add(group);
                            }
                            devices.add(meshDevice);
                        }
                    }
                }
                // Saved after its device list is filled, so the membership is written together
                // with the group.
                realm.copyToRealmOrUpdate(group);
            }
            // Alarm clocks are replaced in full, the same way as devices.
            realm.delete(AlarmClock.class);
            for (AlarmClock alarm : alarmClocks) {
                realm.copyToRealmOrUpdate(alarm);
            }
        }
    }
}
