/*
 * Scans a series of QR codes with a ZXing camera view and feeds each decoded string into a
 * DeBangDataShare parser until all of its pages are collected. The first accepted scan creates the
 * parser, and later scans add pages to it. A progress text shows collected against total pages,
 * and scanning restarts after every result until the counts match. On confirmation, a single Realm
 * transaction stores the shared mesh pass phrase, replaces the stored groups (except group 0) and
 * all devices, and finishes with RESULT_OK; cancelling finishes without saving.
 */
package com.tordebex.blelight.qr_code;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.utils.DeBangDataShare;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRCodeActivity extends BaseActivity  implements QRCodeView.Delegate {

    private static final Log log = new Log(ScanQRCodeActivity.class.getSimpleName(), true);

    /**
     * Public request code; nothing in this class reads it.
     */
    public static final int REQUEST_CODE = 321;

    private ZXingView zXingView;
    private TextView tvCompletion;

    /**
     * Stays null until a scan is accepted as the first page; after that, every later scan is added
     * to this same parser for the life of the activity.
     */
    private DeBangDataShare parser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        initView();
        // The views are looked up after initView(), which only sets up the toolbar.
        zXingView = (ZXingView) findViewById(R.id.zxingview);
        tvCompletion = (TextView) findViewById(R.id.tvCompletion);
        // Decode results and camera errors come back through onScanQRCodeSuccess and
        // onScanQRCodeOpenCameraError.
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
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Decoding resumes each time the activity becomes visible again, paired with the stop
        // calls in onStop.
        zXingView.startSpot();
    }

    @Override
    protected void onStop() {
        zXingView.stopCamera();
        zXingView.stopSpot();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner view's resources before the activity goes away.
        zXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        if (parser == null) {
            // The first scanned page has to start the parser
            try {
                // If this string cannot start a parser, the parser stays null, so the next scan is
                // tried as a first page again.
                parser = new DeBangDataShare(result);
            } catch (Exception e) {
                showToast(getString(R.string.prompt_please_scan_first_page_first));
                zXingView.startSpot();
                return;
            }
        } else {
            try {
                // A page that is rejected as out of range or in the wrong state is only printed;
                // the progress text below is still refreshed and scanning continues.
                parser.addPageToParse(result);
            } catch (IndexOutOfBoundsException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        log.w("onScanQRCodeSuccess(): ", "result", result);
        // Example: after two of three pages, the text reads 2 of 3 through format_completion and
        // spotting restarts in the else branch.
        int currentTotalPage = parser.getCurrentTotalPage();
        int totalPage = parser.getTotalPage();
        tvCompletion.setText(getString(R.string.format_completion, currentTotalPage, totalPage));

        // When complete, spotting is not restarted, so the dialog decides what happens next.
        if (currentTotalPage == totalPage) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.scan_completed))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            Realm realm = MeshDB.getRealm();
                            // executeTransaction runs synchronously on this thread and commits
                            // everything written inside execute in one step.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    SparseArray<DeBangDataShare.TGroup> groups;
                                    SparseArray<DeBangDataShare.TDevice> devices;
                                    try {
                                        // The joined pages must form a JSON object with "GROUP",
                                        // "LAMP" and "NetWorkKey"; if one is missing, the
                                        // JSONException path finishes before any Realm data is
                                        // deleted.
                                        JSONObject jsonObject = parser.toJSONObject();
                                        groups = DeBangDataShare.parseGroup(jsonObject.getJSONArray("GROUP"));
                                        devices = DeBangDataShare.parseDevice(jsonObject.getJSONArray("LAMP"));

                                        // Set the PassPhrase first
                                        App.getAppMeshSettings().setPassPhrase(jsonObject.getString("NetWorkKey"));
                                        // Hands the newly saved pass phrase to the running mesh
                                        // service so it takes effect without a restart.
                                        MeshController.get().getMeshService().setNetworkPassPhrase(App.getAppMeshSettings().getPassPhrase());

                                        // Set last device ID; with no lamps shared it stays as it is
                                        if (devices.size() > 0) {
                                            // SparseArray keeps its keys in ascending order, so
                                            // this is the highest device ID; for keys 1, 5 and 9
                                            // it stores 9.
                                            App.getAppMeshSettings().setLastDeviceId(devices.keyAt(devices.size() - 1));
                                        }

                                        App.saveAppMeshSettings();
                                        // Remember pass phrase has been changed
                                        XML.edit().putBoolean("pass_phrase", true).apply();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        finish();
                                        return;
                                    }

                                    // Delete previous group (except group 0) and device data
                                    realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll().deleteAllFromRealm();
                                    realm.delete(MeshDevice.class);

                                    // Save Group to Realm
                                    for (int i = 0; i < groups.size(); i++) {
                                        // Each group's ID is its SparseArray key;
                                        // copyToRealmOrUpdate inserts the object, or updates the
                                        // one that already has the same primary key.
                                        DeBangDataShare.TGroup group = groups.valueAt(i);
                                        MeshGroup meshGroup = new MeshGroup(groups.keyAt(i), group.getName());
                                        meshGroup.setType(group.getType());
                                        realm.copyToRealmOrUpdate(meshGroup);
                                    }

                                    // Save Device to Realm
                                    for (int i = 0; i < devices.size(); i++) {
                                        DeBangDataShare.TDevice device = devices.valueAt(i);
                                        // The device ID is its SparseArray key, and the name, UUID
                                        // hash and type come from the shared data; the other
                                        // constructor arguments start at zero.
                                        MeshDevice meshDevice = new MeshDevice(devices.keyAt(i), device.getName(),
                                                0, device.getUuidHash(), 0L, 0L);
                                        meshDevice.setType(device.getType());
                                        realm.copyToRealmOrUpdate(meshDevice);
                                    }

                                    // Reports success to the caller once all rows have been
                                    // written.
                                    finish(RESULT_OK, null);
                                }
                            });
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Cancelling discards every scanned page, because the activity
                            // finishes without writing anything.
                            finish();
                        }
                    })
                    .create().show();
        } else {
            zXingView.startSpot();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera failure only shows a toast; the activity stays open.
        showToast(R.string.open_camera_error);
    }
}
