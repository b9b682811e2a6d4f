/*
 * Main screen of the mesh app: a drawer list of groups and devices read from Realm, a tab strip
 * that swaps between an RGB/BW fragment and an effects fragment, and a status label driven by mesh
 * connection events. onCreate builds the views and the list, starts a MeshExecutor and gets the
 * shared MeshController, whose events reach onMeshEvent and whose service callbacks reach
 * onConnectedMeshService and onDisconnectedMeshService. Tapping a group or device stores its id in
 * a static target that fragments read through getTargetDeviceId. Group membership edits run
 * through a GroupExecutor, whose callbacks update Realm and the adapter. onDestroy stops the
 * executor, subscription and Realm, then saves the mesh settings.
 */
package com.tordebex.blelight;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calterex.mesh.AttentionModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.adapters.DialogArrayAdapter;
import com.tordebex.blelight.adapters.ExFlexibleAdapter;
import com.tordebex.blelight.adapters.listeners.OnActionListener;
import com.tordebex.blelight.atys.AssociationActivity;
import com.tordebex.blelight.atys.ChangePasswordActivity;
import com.tordebex.blelight.atys.ExportConfigsActivity;
import com.tordebex.blelight.atys.ImportConfigsActivity;
import com.tordebex.blelight.atys.ShareConfigsActivity;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.clock.MeshAlarmApi;
import com.tordebex.blelight.flaovrs.Flavors;
import com.tordebex.blelight.fragments.BaseFragment;
import com.tordebex.blelight.fragments.EffectsFragment;
import com.tordebex.blelight.fragments.FragmentListener;
import com.tordebex.blelight.fragments.RGBFragment;
import com.tordebex.blelight.models.DeviceItem;
import com.tordebex.blelight.models.GroupItem;
import com.tordebex.blelight.qr_code.ScanQRCodeActivity;
import com.tordebex.blelight.utils.Toaster;
import com.tordebex.blelight.utils.XML;
import com.tordebex.iosui.dialog.IosDialog;
import com.tordebex.iosui.dialog.IosListDialog;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.MeshSettings;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.exceptions.SingleInstanceException;
import com.tordebex.meshcontroller.executors.GroupExecutor;
import com.tordebex.meshcontroller.executors.MeshExecutor;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.listeners.MeshServiceListener;
import com.tordebex.meshcontroller.utils.BtUtils;
import com.tordebex.meshcontroller.utils.Log;
import com.nineoldandroids.view.ViewHelper;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;

import rx.Subscription;

/**
 * Besides its screen duties, the activity is the mesh event observer, the mesh service listener,
 * the tab radio listener, the fragment listener and the grouping callback. Several of these
 * callbacks may arrive off the main thread, so every view change they make is posted with
 * runOnUiThread.
 */
public class MainActivity extends BaseActivity implements
        IMeshObserver<MeshEvent>, MeshServiceListener,
        CompoundButton.OnCheckedChangeListener,
        FragmentListener, GroupExecutor.GroupingCallback,
        View.OnClickListener {
    private static final Log log = new Log("MainActivity", true);

    /**
     * Window, in milliseconds, within which a second back press disconnects the mesh service
     * instead of showing the hint again.
     */
    private final static short EXIT_DELAY_TIME = 2000;
    /**
     * Id of the group or device that commands target. It is static so fragments can read it
     * through getTargetDeviceId without a reference to this activity. It starts at 0, the id of
     * the all-lights group row that initItems loads.
     */
    private static int mDeviceId = 0;
    /**
     * Holds the group-choice adapter only while a grouping dialog is open. It is cleared after the
     * OK button hands the checked groups to doSomeThing.
     */
    private DialogArrayAdapter dialogArrayAdapter;
    /**
     * Flavor helper. When its flavor check passes, it is told of every connect and disconnect, and
     * of the disconnected state at start-up.
     */
    private Flavors flavors;

    public static int getTargetDeviceId() {
        return mDeviceId;
    }

    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private ExFlexibleAdapter<AbstractFlexibleItem> mExpandableAdapter;
    private RecyclerView rvDevices;
    /**
     * Tag of the fragment now shown in the container, either "RGBFragment" or "EffectsFragment".
     * changeFragment uses it to decide what to hide.
     */
    private String mCurrentFragmentTag;
    private FragmentManager mFragmentManager;
    /**
     * Time of the back press that last showed the exit hint. The initial 0 makes the first press
     * always show the hint.
     */
    private long lastBackPressedTime = 0;

    private MeshController meshController;
    private Subscription meshSubscription;

    /**
     * Tracks whether any mesh connection is up. It is set from connection events and read only
     * when the status label is tapped.
     */
    private boolean connected;

    /**
     * RGB tab button. Selection handlers check it to bring the RGB fragment back into view.
     */
    private CompoundButton rbRgb;
    private Realm realm;

    /**
     * Last mode sent to the RGB fragment. It is RGB for the colour tab and BW for the temperature
     * tab.
     */
    private RGBFragment.LightMode currentLightMode = RGBFragment.LightMode.RGB;

    private TextView ivStatus;
    /**
     * Kept so new devices and new groups can be placed relative to it. New groups are inserted
     * just before it, so it stays the last header.
     */
    private GroupItem ungroupedItem;
    /**
     * The header backed by group row 0, which lists every device. onActivityResult appends newly
     * associated devices to it, and onResult searches it to find a device's list item.
     */
    private GroupItem allLightsItem;

    private MeshExecutor meshExecutor;

    public MeshExecutor getMeshExecutor() {
        return meshExecutor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView builds the list and fragments before the mesh controller
        // exists, so any early mesh events find their views ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        realm = MeshDB.getRealm();
        initView();
        initEvent();
        // MeshController allows one instance. If one already exists, its constructor throws
        // SingleInstanceException, and the catch block reuses the existing instance through
        // MeshController.get(). In both paths this activity subscribes to mesh events, so
        // meshSubscription is always set before onDestroy runs.
        try {
            meshExecutor = new MeshExecutor();
            meshExecutor.start();
            if (meshController == null) {
                meshController = new MeshController(getApplicationContext(), this);
                meshController.setRequestEnableBluetoothAction(1);
                meshSubscription = meshController.subscribeMeshEvents(this);
            }
        } catch (SingleInstanceException e) {
            meshController = MeshController.get();
            meshSubscription = meshController.subscribeMeshEvents(this);
        }

        // The label starts as "connecting" only when no device is connected yet. An already
        // connected controller leaves the label in its layout state until the next connect event.
        if (meshController.getConnectedDevices().isEmpty()) {
            connected = false;
            ivStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bluetooth_searching, 0, 0, 0);
            ivStatus.setText(R.string.connecting);
        }

        flavors = new Flavors(this);
        if (flavors.isAuraglow()) {
            flavors.getAuraglow().disconnected();
        }
    }

    @Override
    protected void initView() {
        // The status label is clickable. onClick toasts the current connection state when it is
        // tapped.
        ivStatus = (TextView) findViewById(R.id.ivStatus);
        ivStatus.setOnClickListener(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.all_lights));
        setSupportActionBar(mToolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Alpha is 0, so opening the drawer does not dim the content. The content is slid sideways
        // instead, by the listener below.
        mDrawer.setScrimColor(0x00FFFFFF);
        mDrawer.setDrawerShadow(R.drawable.left_list_shadow, GravityCompat.START);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                View mContent = mDrawer.getChildAt(0);
                if ("start".equals(drawerView.getTag())) {
                    ViewHelper.setTranslationX(mContent, drawerView.getMeasuredWidth() * slideOffset);
                } else if ("left".equals(drawerView.getTag())) {
                    ViewHelper.setTranslationX(mContent, -drawerView.getMeasuredWidth() * slideOffset);
                }
            }
        };
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        findViewById(R.id.ivSettings).setOnClickListener(this);

        rbRgb = (CompoundButton) findViewById(R.id.rbRgb);
        rvDevices = (RecyclerView) findViewById(R.id.rvDevices);
        rvDevices.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
        // The list is filled once here. It is rebuilt the same way after an import and after
        // shared data is deleted.
        List<AbstractFlexibleItem> items = new ArrayList<>();
        initItems(items);
        initDevicesAdapter(items);
        initFragments();
    }

    /**
     * Creates a new adapter each time and replaces the one on the RecyclerView. This is how the
     * whole list is refreshed after an import or a data wipe. The fixed-size flag tells the
     * RecyclerView that content changes do not resize it.
     */
    private void initDevicesAdapter(List<AbstractFlexibleItem> items) {
        mExpandableAdapter = new ExFlexibleAdapter<>(items);
        mExpandableAdapter
                .expandItemsAtStartUp()//默认全部展开
                .setAutoCollapseOnExpand(true)//展开一个项目的同时会将其他项目折叠起来
                .setAutoScrollOnExpand(true)//打开时自动滚动到所选区域
                .setOnlyEntryAnimation(false)
                .setAnimationEntryStep(false)
                .setAnimationOnScrolling(true)
                .setAnimationOnReverseScrolling(true)
                .setAnimationInterpolator(new DecelerateInterpolator())
                .setAnimationDuration(300);//300ms
        rvDevices.setAdapter(mExpandableAdapter);
        rvDevices.setHasFixedSize(true);
    }

    private void initEvent() {

    }

    /**
     * Fills data with headers in a fixed order: the "add" operations header, all lights (group row
     * 0), every other stored group with its members, and "ungrouped" last. Each device appears
     * under all lights. It also appears under ungrouped when it belongs to no group, and under
     * each group it belongs to.
     */
    private void initItems(List<AbstractFlexibleItem> data) {
        // The operations header holds two entries: add group and add device.
        ArrayList<DeviceItem> operations = new ArrayList<>(2);
        final GroupItem operationsItem = new GroupItem(operations, getString(R.string.add), groupActionListener);
        operations.add(new DeviceItem(operationsItem, getString(R.string.add_group), new OnActionListener<DeviceItem>() {
            public int minLessGroupId;

            @Override
            public void onAction(View view, int action, final DeviceItem target) {
                // In slave mode, App.checkSlave() returns true and the add action stops here. The
                // same guard protects adding devices, grouping, removing devices, exporting and
                // sharing.
                if (App.checkSlave()) {
                    return;
                }
                switch (action) {
                    case OnActionListener.ACTION_SELECTED:
                        // Next id is the last id handed out plus one. With no saved value it falls
                        // back to the highest stored group id. Example: nothing saved and the
                        // highest id is 3 gives 4. After 4 is saved, the next group gets 5 even if
                        // group 4 has since been deleted.
                        minLessGroupId = XML.pref().getInt("last_groupID", MeshDBHelper.maxGroupId(realm)) + 1;
                        final IosDialog iosDialog = new IosDialog(MainActivity.this);
                        iosDialog.setNegativeButton(getString(android.R.string.cancel), null);
                        iosDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty name adds nothing, and the dialog just closes.
                                if (!TextUtils.isEmpty(iosDialog.editText)) {
                                    MeshGroup group = new MeshGroup(minLessGroupId, iosDialog.editText);
                                    group.setType(4);
                                    MeshDBHelper.copyToRealmOrUpdate(realm, group);
                                    // The group is read back from Realm by id, so the new header
                                    // is given the stored object rather than the one built above.
                                    group = realm.where(MeshGroup.class).equalTo("groupId", minLessGroupId).findFirst();

                                    // Inserting at the ungrouped header's position pushes
                                    // ungrouped down one, keeping it the last header.
                                    final int lastGroupItemPosition = mExpandableAdapter.getGlobalPositionOf(ungroupedItem);
                                    mExpandableAdapter.addItem(lastGroupItemPosition,
                                            new GroupItem(new ArrayList(0), group, groupActionListener));

                                    // The id is saved only after the group is stored, so a
                                    // cancelled dialog does not use up an id.
                                    XML.edit().putInt("last_groupID", minLessGroupId).apply();
                                }
                                dialogInterface.dismiss();
                            }
                        });
                        iosDialog.setEditable(true, "", null);
                        iosDialog.setTitle(getString(R.string.add_group));
                        iosDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }));
        operations.add(new DeviceItem(operationsItem, getString(R.string.add_device), new OnActionListener<DeviceItem>() {
            @Override
            public void onAction(View view, int action, DeviceItem target) {
                if (App.checkSlave()) {
                    return;
                }
                switch (action) {
                    case OnActionListener.ACTION_SELECTED:
                        // The request code brings the association result back to onActivityResult,
                        // which adds the new device ids under all lights and ungrouped.
                        Intent intent = new Intent(MainActivity.this, AssociationActivity.class);
                        startActivityForResult(intent, App.CONSTS.RQC_ASSOCIATION);
                        break;
                }
            }
        }));
        data.add(operationsItem);

        ArrayList<DeviceItem> allDevices = new ArrayList<>();
        // Group row 0 is the all-lights group. Its stored name is replaced by the localized string
        // when they differ, inside a write transaction, so the header follows the device language.
        MeshGroup all = realm.where(MeshGroup.class).equalTo("groupId", 0).findFirst();
        String allGroupName = getString(R.string.all_lights);
        if (!allGroupName.equals(all.getName())) {
            realm.beginTransaction();
            all.setName(allGroupName);
            realm.commitTransaction();
        }
        allLightsItem = new GroupItem(allDevices, all, groupActionListener);

        ArrayList<DeviceItem> ungrouped = new ArrayList<>();
        ungroupedItem = new GroupItem(ungrouped, getString(R.string.ungrouped), groupActionListener);

        // Each device gets separate DeviceItem objects for each header it appears under, each item
        // pointing at its own parent header.
        RealmResults<MeshDevice> meshDevices = realm.where(MeshDevice.class).findAll();
        for (int i = 0; i < meshDevices.size(); i++) {
            MeshDevice meshDevice = meshDevices.get(i);
            allDevices.add(new DeviceItem(allLightsItem, meshDevice, deviceActionListener));
            if (meshDevice.getGroups().isEmpty()) {
                ungrouped.add(new DeviceItem(ungroupedItem, meshDevice, deviceActionListener));
            }
        }
        data.add(allLightsItem);

        // Group 0 is skipped here because it has already been added above as the all-lights
        // header.
        RealmResults<MeshGroup> groups = realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll();
        for (int i = 0; i < groups.size(); i++) {
            MeshGroup group = groups.get(i);
            ArrayList<DeviceItem> memberItems = new ArrayList<>();
            GroupItem groupItem = new GroupItem(memberItems, group, groupActionListener);
            data.add(groupItem);
            RealmList<MeshDevice> tempDevices = group.getDevices();
            for (int j = 0; j < tempDevices.size(); j++) {
                MeshDevice device = tempDevices.get(j);
                memberItems.add(new DeviceItem(groupItem, device, deviceActionListener));
            }
        }
        data.add(ungroupedItem);
    }

    /**
     * Only the RGB fragment is created at start. The effects fragment is created on the first
     * switch to it, in changeFragment.
     */
    private void initFragments() {
        mFragmentManager = getSupportFragmentManager();
        Fragment rgbFragment = RGBFragment.newInstance();
        mFragmentManager.beginTransaction()
                .add(R.id.rlFragmentContainer, rgbFragment, "RGBFragment")
                .show(rgbFragment)
                .commit();
        mCurrentFragmentTag = "RGBFragment";

        // This local RadioButton shadows the rbRgb field. Both refer to the same view id.
        RadioButton rbRgb = (RadioButton) findViewById(R.id.rbRgb);
        RadioButton rbTemperature = (RadioButton) findViewById(R.id.rbTemperature);
        RadioButton rbEffects = (RadioButton) findViewById(R.id.rbEffects);
        rbRgb.setOnCheckedChangeListener(this);
        rbTemperature.setOnCheckedChangeListener(this);
        rbEffects.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.rbRgb:
            case R.id.rbTemperature:
                if (b) {
                    if (!"RGBFragment".equals(mCurrentFragmentTag)) {
                        changeFragment(mCurrentFragmentTag, "RGBFragment");
                    }
                    // Found by tag even right after a switch, because the RGB fragment is added
                    // once in initFragments and afterwards only hidden or shown.
                    RGBFragment rgbFragment = (RGBFragment) mFragmentManager.findFragmentByTag("RGBFragment");
                    currentLightMode = (id == R.id.rbRgb ? RGBFragment.LightMode.RGB : RGBFragment.LightMode.BW);
                    rgbFragment.setMode(currentLightMode);
                    rgbFragment.updateView(currentLightMode);
                }
                break;
            case R.id.rbEffects:
                if (b) {
                    changeFragment(mCurrentFragmentTag, "EffectsFragment");
                }
                break;
        }
    }

    /**
     * Swaps the visible fragment by tag. The same tag returns at once. The tag being shown is
     * recorded first, even when no fragment with hideTag is found. A missing target fragment is
     * created and added in its own commit before the hide/show transaction.
     */
    private void changeFragment(String hideTag, String showTag) {
        if (hideTag.equals(showTag)) {
            return;
        }
        mCurrentFragmentTag = showTag;
        Fragment hide = mFragmentManager.findFragmentByTag(hideTag);
        Fragment show = mFragmentManager.findFragmentByTag(showTag);
        if (hide != null) {
            if (show == null) {
                show = makeFragmentByTag(showTag);
                mFragmentManager.beginTransaction().add(R.id.rlFragmentContainer, show, showTag).commit();
            }
            changeFragment(hide, show);
        }
    }

    private void changeFragment(Fragment hide, Fragment show) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.hide(hide);
        fragmentTransaction.show(show);
        fragmentTransaction.commit();
    }

    /**
     * Maps a tag to a new fragment. Any tag other than the two known ones gives null.
     */
    private Fragment makeFragmentByTag(String tag) {
        BaseFragment baseFragment;
        switch (tag) {
            case "RGBFragment":
                baseFragment = RGBFragment.newInstance();
                break;
            case "EffectsFragment":
                baseFragment = EffectsFragment.newInstance();
                break;
            default:
                baseFragment = null;
        }
        return baseFragment;
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog(0);
        meshExecutor.shutdown();
        if (!meshSubscription.isUnsubscribed()) {
            meshSubscription.unsubscribe();
        }
        super.onDestroy();
        MeshDB.closeRealm();
        try {
            XML.edit().putString("mesh_settings", App.getAppMeshSettings().toJson().toString()).apply();
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press, so the exit check only runs when the drawer is
        // closed.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            doubleBackPressedToExit();
        }
    }

    /**
     * Two presses within EXIT_DELAY_TIME disconnect the mesh service. The activity itself finishes
     * only in onDisconnectedMeshService. Example: a press at 10000 ms shows the hint and is
     * stored. A press at 11500 ms fails 12000 < 11500, so it disconnects. A press at 12500 instead
     * shows the hint again and restarts the window.
     */
    public void doubleBackPressedToExit() {
        long currentTime = System.currentTimeMillis();
        if (lastBackPressedTime + EXIT_DELAY_TIME < currentTime) {
            lastBackPressedTime = currentTime;
            Toaster.singletonShort(R.string.t_press_again_to_exit);
        } else {
            meshController.disconnectMeshService();
        }
    }

    @Override
    public void onMeshEvent(MeshEvent event) {
        switch (event.getType()) {
            // Only a positive connection count counts as connected. Once connected, the
            // pass-phrase screen opens whenever the "pass_phrase" preference is still false.
            case EVENT_LE_CONNECTED:
                if (event.getNumConnections() > 0) {
                    if (flavors.isAuraglow()) {
                        flavors.getAuraglow().connected();
                    }
                    connected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bluetooth_connected, 0, 0, 0);
                            ivStatus.setText("");
                            hideProgressDialog(0);
                            if (!XML.pref().getBoolean("pass_phrase", false)) {
                                startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
                            }
                        }
                    });
                }
                break;
            case EVENT_LE_DISCONNECTED:
                // Disconnected is shown only when the count drops to zero or below, so losing one
                // of several connections keeps the label as connected.
                if (event.getNumConnections() <= 0) {
                    if (flavors.isAuraglow()) {
                        flavors.getAuraglow().disconnected();
                    }
                    connected = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bluetooth_searching, 0, 0, 0);
                            ivStatus.setText(R.string.connecting);
                        }
                    });
                }
                break;
            case REQUEST_BT:
                // The request code is matched in onActivityResult, where a refusal closes the
                // progress dialog.
                BtUtils.requestEnableBluetooth(this, BtUtils.RC_REQUEST_ENABLE);
                break;
            // The result of a device reset. On success, the device is removed from the list, Realm
            // and its alarm clocks. On failure, a dialog offers to remove it locally anyway. The
            // lookup and deletes run on the UI thread because the activity's Realm is used there.
            case EVENT_RESET_DEVICE: {
                final int deviceId = event.getDeviceId();
                final boolean success = event.getResetDeviceResult();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device is fetched before any delete, because deleteItemsByDevice
                        // needs it and the failure message uses its name.
                        MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", deviceId).findFirst();
                        if (success) {
                            mExpandableAdapter.deleteItemsByDevice(device);
                            MeshDBHelper.deleteFromRealm(realm, device);
                            deleteAlarmClock(deviceId);
                            mExpandableAdapter.notifyDataSetChanged();
                            hideProgressDialog(R.string.success);
                        } else {
                            hideProgressDialog(0);
                            new IosDialog(MainActivity.this)
                                    .setMessage(getString(R.string.format_remove_device, device.getName()))
                                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int which) {
                                            dial.dismiss();
                                        }
                                    })
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int which) {
                                            deleteAlarmClock(deviceId);
                                            // Looked up again when the user confirms, since the
                                            // dialog may be answered long after the event arrived.
                                            MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", deviceId).findFirst();
                                            mExpandableAdapter.deleteItemsByDevice(device);
                                            MeshDBHelper.deleteFromRealm(realm, device);
                                            mExpandableAdapter.notifyDataSetChanged();
                                            dial.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
            break;
            case EVENT_RECEIVE_BLOCK_DATA: {
                // Only a two-byte payload whose second byte is 44 triggers a time sync. Any other
                // block data is ignored.
                byte[] data = event.getExtraData();
                if (data != null && data.length == 2 && data[1] == 44) {
                    MeshAlarmApi.syncTime(0, false, true);
                }
            }
            break;
        }
    }

    /**
     * Deletes stored alarm clocks for a target on a background Realm transaction. Ids below 0x8000
     * (32768) are matched against the groupId field, and any other id against deviceId. Example: 5
     * clears alarms with groupId 5, and 32769 clears alarms with deviceId 32769.
     */
    public void deleteAlarmClock(final int deviceId) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                String fieldName = "deviceId";
                if (deviceId < 0x8000) {
                    fieldName = "groupId";
                }
                realm.where(AlarmClock.class).equalTo(fieldName, deviceId).findAll().deleteAllFromRealm();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful import replaces the stored data, so the whole list is rebuilt from
            // Realm.
            case ImportConfigsActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    List<AbstractFlexibleItem> all = new ArrayList<>();
                    initItems(all);
                    initDevicesAdapter(all);
                }
                break;
            case App.CONSTS.RQC_ASSOCIATION:
                // Each newly associated id is added under all lights and under ungrouped, since a
                // new device has no groups yet. Every header is then collapsed before the refresh.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<Integer> success = data.getIntegerArrayListExtra("ASSOCIATION_SUCCESS");
                    if (success != null) {
                        for (int deviceId : success) {
                            MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", deviceId).findFirst();
                            allLightsItem.addSubItem(new DeviceItem(allLightsItem, device, deviceActionListener));
                            ungroupedItem.addSubItem(new DeviceItem(ungroupedItem, device, deviceActionListener));
                        }
                        mExpandableAdapter.collapseAll();
                        mExpandableAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case BtUtils.RC_REQUEST_ENABLE:
                // A refused Bluetooth request closes the progress dialog, because no connection
                // will follow.
                if (resultCode != RESULT_OK) {
                    hideProgressDialog(0);
                }
                break;
        }
    }

    @Override
    public void onConnectedMeshService(MeshService meshService) {
        log.i("onConnectedMeshService()", "meshService", meshService);

        MeshSettings meshSettings = App.getAppMeshSettings();
        meshService.setNextDeviceId(meshSettings.getLastDeviceId() + 1);
        meshService.setNetworkPassPhrase(meshSettings.getPassPhrase());
        meshService.setMeshListeningMode(meshSettings.isEnableMeshPacketNotifications(), meshSettings.isEnableMeshPacketScanning());
        meshService.setRetryCount(meshSettings.getRetryCount());
        meshService.setResendInterval(meshSettings.getRetryInterval());
        meshService.setTTL(meshSettings.getTtl());
        meshService.autoConnect(1, 10000L, 0L, 2);
    }

    @Override
    public void onDisconnectedMeshService() {
        log.i("onDisconnectedMeshService()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog(0);
                finish();
            }
        });
    }

    @Override
    public void onFragmentEvent(BaseFragment fragment, int action, Object info) {
        if (fragment instanceof RGBFragment) {

        } else if (fragment instanceof EffectsFragment) {

        }
    }

    @Override
    public void modelLimit(GroupExecutor.Arguments args, final boolean success) {
        log.w("modelLimit(): ", "args", args, "success", success);
        if (success) {
            int groupLimit = Integer.MAX_VALUE;
            for (int temp : args.getGroupLimits()) {
                if (groupLimit > temp) {
                    groupLimit = temp;
                }
            }
            if (groupLimit != Integer.MAX_VALUE) {
                realm.executeTransactionAsync(new ValueTransaction<Integer>(groupLimit) {
                    @Override
                    public void execute(Realm realm) {
                        MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", args.getDeviceId()).findFirst();
                        device.setNumGroups(value);
                    }
                });
            }
        }
    }

    @Override
    public void onResult(final GroupExecutor.Arguments args, boolean success) {
        log.w("onResult(): ", "args", args, "success", success);
        if (success) {
            runOnUiThread(new ValueRunnable<GroupExecutor.Arguments>(args) {
                @Override
                public void run() {
                    realm.executeTransaction(new ValueTransaction<GroupExecutor.Arguments>(value) {
                        @Override
                        public void execute(Realm realm) {
                            MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", value.getDeviceId()).findFirst();
                            // Membership is stored on both sides. The device is first taken out of
                            // every current group's device list, then its own group list is
                            // cleared before rebuilding.
                            for (MeshGroup group : device.getGroups()) {
                                group.getDevices().remove(device);
                            }
                            device.getGroups().clear();
                            for (int groupId : value.getGroupIds()) {
                                // Id 0 is the all-lights group and is never stored as a
                                // membership. hasGroup drops duplicates. Example: ids {3, 0, 3}
                                // give a single link to group 3.
                                if (groupId != 0 && !device.hasGroup(groupId)) {
                                    MeshGroup group = realm.where(MeshGroup.class).equalTo("groupId", groupId).findFirst();
                                    device.getGroups().add(group);
                                    group.getDevices().add(device);
                                }
                            }
                        }
                    });
                    // The all-lights header holds exactly one item per device, so it is used to
                    // find the device's item. moveDeviceToGroups then places it under the new
                    // groups, or under ungrouped.
                    for (DeviceItem item : allLightsItem.getSubItems()) {
                        if (item.getMeshDevice().getDeviceId() == value.getDeviceId()) {
                            mExpandableAdapter.moveDeviceToGroups(item, value.getGroupIds(), ungroupedItem);
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onOver() {
        log.w("onOver(): Grouping");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog(0);
            }
        });
    }

    /**
     * Handles taps on group headers: the edit menu (rename or delete), power on and off for the
     * whole group, and selection as the command target.
     */
    private OnActionListener<GroupItem> groupActionListener = new OnActionListener<GroupItem>() {
        @Override
        public void onAction(View view, int action, final GroupItem target) {
            // Headers built from a plain title, such as the add and ungrouped headers, may have no
            // group object, hence the null checks below.
            final MeshGroup meshGroup = target.getMeshGroup();
            switch (action) {
                case OnActionListener.ACTION_EDIT://更名/删除
                    new IosListDialog(MainActivity.this)
                            .setTitle(target.getTitle())
                            .setItems(R.array.edit_group, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case 0://重命名
                                            final IosDialog d = new IosDialog(MainActivity.this);
                                            d.setTitle(getString(R.string.rename));
                                            d.setMessage(target.getTitle());
                                            d.setEditable(true, "", null);
                                            d.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            d.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    realm.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            // An empty entry keeps the current title. The item
                                                            // refresh is issued inside the transaction, right
                                                            // after the name is written.
                                                            target.getMeshGroup().setName(TextUtils.isEmpty(d.editText) ? target.getTitle() : d.editText);
                                                            mExpandableAdapter.notifyItemChanged(mExpandableAdapter.getGlobalPositionOf(target));
                                                        }
                                                    });
                                                }
                                            });
                                            d.show();
                                            break;
                                        case 1://删除
                                            // Removes the header and its stored group. No mesh
                                            // command is sent here, and device rows are not
                                            // touched.
                                            mExpandableAdapter.removeItem(mExpandableAdapter.getGlobalPositionOf(target));
                                            MeshDBHelper.deleteFromRealm(realm, target.getMeshGroup());
                                            break;
                                    }
                                }
                            }).show();
                    break;
                case OnActionListener.ACTION_POWER_OFF:
                    if (meshGroup != null) {
                        // The group id is the address, so one command switches every member. The
                        // final false is passed the same way for on and off.
                        PowerModelApi.setState(meshGroup.getGroupId(), PowerModelApi.PowerState.OFF, false);
                    }
                    break;
                case OnActionListener.ACTION_POWER_ON:
                    if (meshGroup != null) {
                        PowerModelApi.setState(meshGroup.getGroupId(), PowerModelApi.PowerState.ON, false);
                    }
                    break;
                case OnActionListener.ACTION_SELECTED:
                    if (meshGroup != null) {
                        // The group becomes the target for the colour and effects fragments.
                        // Leaving the effects tab for RGB makes the new target visible at once.
                        // The static needResetAlarm flag is raised for EffectsFragment.
                        mDeviceId = meshGroup.getGroupId();
                        mToolbar.setTitle(meshGroup.getName());
                        mDrawer.closeDrawer(Gravity.START);
                        if (!"RGBFragment".equals(mCurrentFragmentTag)) {
                            rbRgb.setChecked(true);
                        }
                        EffectsFragment.needResetAlarm = true;
                    }
                    break;
            }
        }
    };

    /**
     * Handles taps on device rows: the edit menu (rename, group, remove), power on and off, and
     * selection as the command target.
     */
    private OnActionListener<DeviceItem> deviceActionListener = new OnActionListener<DeviceItem>() {
        @Override
        public void onAction(View view, int action, final DeviceItem target) {
            final MeshDevice meshDevice = target.getMeshDevice();
            switch (action) {
                case OnActionListener.ACTION_EDIT://更名/分组/删除
                    new IosListDialog(MainActivity.this)
                            .setTitle(target.getTitle())
                            .setItems(R.array.edit_device, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0://重命名
                                            final IosDialog d = new IosDialog(MainActivity.this);
                                            d.setTitle(getString(R.string.rename));
                                            d.setMessage(target.getTitle());
                                            d.setEditable(true, "", null);
                                            d.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            d.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    realm.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            // An empty entry keeps the current title. The whole
                                                            // list is refreshed because the same device can
                                                            // appear under several headers.
                                                            target.getMeshDevice().setName(TextUtils.isEmpty(d.editText) ? target.getTitle() : d.editText);
                                                            mExpandableAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                            d.show();
                                            break;
                                        case 1://分组
                                            if (App.checkSlave()) {
                                                return;
                                            }
                                            // Turns on the device's attention state with a 30000
                                            // argument while the group dialog is open. The dismiss
                                            // listener below turns it off again.
                                            AttentionModelApi.setState(target.getMeshDevice().getDeviceId(), true, 30000);
                                            List<GroupItem> groupItems = mExpandableAdapter.getAllGroupItemWithoutFirst();
                                            int size = groupItems.size();
                                            if (size == 0) {
                                                showToast(R.string.no_group_valid);
                                                return;
                                            }
                                            // Each group starts checked when the device already
                                            // belongs to it, so the dialog shows the current
                                            // membership.
                                            boolean[] checked = new boolean[size];
                                            for (int i = 0; i < checked.length; i++) {
                                                checked[i] = target.getMeshDevice().getGroups().contains(groupItems.get(i).getMeshGroup());
                                            }
                                            dialogArrayAdapter = new DialogArrayAdapter(MainActivity.this, groupItems, 4, checked);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    AttentionModelApi.setState(target.getMeshDevice().getDeviceId(), false, 0);
                                                }
                                            })
                                                    .setAdapter(dialogArrayAdapter, null)
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            showProgressDialog(R.string.associating);
                                                            dialogArrayAdapter.doSomeThing(new DialogArrayAdapter.Do() {
                                                                @Override
                                                                public void action(List<GroupItem> items, boolean[] checked) {
                                                                    MeshDevice device = target.getMeshDevice();
                                                                    Queue<GroupExecutor.Arguments> args = new LinkedList<>();
                                                                    // The array is sized to the adapter's choice limit.
                                                                    // Checked ids fill it from the front, and unfilled
                                                                    // slots stay 0.
                                                                    int[] groupIds = new int[dialogArrayAdapter.getChoosesLimit()];
                                                                    int checkCount = 0;
                                                                    for (int i = 0, j = 0; i < items.size(); i++) {
                                                                        if (checked[i]) {
                                                                            checkCount++;
                                                                            groupIds[j++] = items.get(i).getMeshGroup().getGroupId();
                                                                        }
                                                                    }
                                                                    log.w("action(): ", "groups", device.getGroups().size(), "checked", Arrays.toString(checked));
                                                                    // The command is skipped when the checked set equals
                                                                    // the current set: the counts match and every
                                                                    // checked id is already a membership. Example:
                                                                    // current {2, 5} with {5, 2} checked means no
                                                                    // change, but {2, 7} checked is sent. With zero
                                                                    // groups and nothing checked there is also no
                                                                    // change.
                                                                    if (checkCount == device.getGroups().size()) {
                                                                        boolean noChange = true;
                                                                        if (checkCount > 0) {
                                                                            for (int i = 0; i < checkCount; i++) {
                                                                                boolean find = false;
                                                                                for (MeshGroup group : device.getGroups()) {
                                                                                    if (group.getGroupId() == groupIds[i]){
                                                                                        find = true;
                                                                                    }
                                                                                }
                                                                                if (!find) {
                                                                                    noChange = false;
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (noChange) {
                                                                            hideProgressDialog(R.string.no_change_made);
                                                                            return;
                                                                        }
                                                                    }
                                                                    // The group model list comes from the device's low
                                                                    // model bits, and the limits from the length of that
                                                                    // list. The limits are passed on only when there are
                                                                    // exactly three of them.
                                                                    int[] groupModel = App.getNeedGroupModel(device.getModelLow());
                                                                    int[] limit = App.getGroupModelLimit(groupModel.length);
                                                                    args.add(new GroupExecutor.Arguments(device.getDeviceId(), groupModel, groupIds, 0, true, limit.length == 3 ? limit : null));
                                                                    // One queued job for this device. The executor
                                                                    // reports back through modelLimit, onResult and
                                                                    // onOver on this activity.
                                                                    new GroupExecutor(args, meshController, MainActivity.this).start();
                                                                }
                                                            });
                                                            dialogArrayAdapter = null;
                                                        }
                                                    }).setTitle(target.getTitle()).create().show();
                                            break;
                                        case 2://删除
                                            if (App.checkSlave()) {
                                                return;
                                            }
                                            // Only the reset request is sent here. Removing the
                                            // device from the list and Realm waits for the
                                            // EVENT_RESET_DEVICE result in onMeshEvent.
                                            meshController.resetDevice(MeshController.getMeshDeviceInfo(target.getMeshDevice()));
                                            showProgressDialog(R.string.deleting);
                                            break;
                                    }
                                }
                            }).show();
                    break;
                case OnActionListener.ACTION_POWER_OFF:
                    if (meshDevice != null) {
                        PowerModelApi.setState(meshDevice.getDeviceId(), PowerModelApi.PowerState.OFF, false);
                    }
                    break;
                case OnActionListener.ACTION_POWER_ON:
                    if (meshDevice != null) {
                        PowerModelApi.setState(meshDevice.getDeviceId(), PowerModelApi.PowerState.ON, false);
                    }
                    break;
                case OnActionListener.ACTION_SELECTED:
                    if (meshDevice != null) {
                        // The device becomes the command target exactly as a selected group does.
                        // The RGB tab is brought back and needResetAlarm is raised.
                        mDeviceId = meshDevice.getDeviceId();
                        mToolbar.setTitle(meshDevice.getName());
                        mDrawer.closeDrawer(Gravity.START);
                        if (!"RGBFragment".equals(mCurrentFragmentTag)) {
                            rbRgb.setChecked(true);
                        }
                        EffectsFragment.needResetAlarm = true;
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSettings:
                // Builds the settings menu from the resource array. In slave mode a "delete shared
                // data" entry is added: appended when the array has 3 entries, otherwise put just
                // before the last entry. Example with 4 entries A B C D: A B C delete D.
                String[] settings = getResources().getStringArray(R.array.settings);
                if (App.SLAVE) {
                    String[] temp = new String[settings.length + 1];
                    if (settings.length == 3) {
                        System.arraycopy(settings, 0, temp, 0, settings.length);
                        temp[3] = getString(R.string.delete_share_data);
                    } else {
                        System.arraycopy(settings, 0, temp, 0, settings.length - 1);
                        temp[settings.length - 1] = getString(R.string.delete_share_data);
                        temp[settings.length] = settings[settings.length - 1];
                    }
                    settings = temp;
                }
                // Share and scan follow in both modes, so that the indices above keep their meaning.
                final int shareIndex = settings.length;
                settings = Arrays.copyOf(settings, shareIndex + 2);
                settings[shareIndex] = getString(R.string.share_qr_pages);
                settings[shareIndex + 1] = getString(R.string.scan_qr_pages);
                new IosListDialog(MainActivity.this)
                        .setTitle(getString(R.string.action_settings))
                        .setAdapter(new ArrayAdapter<>(this, R.layout.settings_item, android.R.id.text1, settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Share and scan always map to cases 5 and 6, whatever the
                                        // list length. Example: three entries outside slave mode
                                        // give shareIndex 3, so tap 3 runs case 5 and tap 4 runs
                                        // case 6.
                                        switch (i == shareIndex ? 5 : i == shareIndex + 1 ? 6 : i) {
                                            case 0://修改密码
                                                startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
                                                break;
                                            case 1://导出
                                                if (App.checkSlave()) {
                                                    return;
                                                }
                                                startActivity(new Intent(MainActivity.this, ExportConfigsActivity.class));
                                                break;
                                            case 2://导入
                                                MainActivity.this.startActivityForResult(new Intent(MainActivity.this, ImportConfigsActivity.class), ImportConfigsActivity.REQUEST_CODE);
                                                break;
                                            case 3://删除共享数据/用户手册
                                                // Case 3 holds the slave-only entry in slave mode,
                                                // and the manual entry when no entry was inserted.
                                                if (App.SLAVE) {
                                                    showProgressDialog(R.string.deleting);
                                                    mExpandableAdapter.clearAll();
                                                    // Devices, every group except row 0, and all alarm
                                                    // clocks are deleted in one transaction, so the
                                                    // all-lights row survives for the rebuild below. The
                                                    // target resets to 0, the all-lights group, before
                                                    // the list is rebuilt.
                                                    realm.beginTransaction();
                                                    realm.delete(MeshDevice.class);
                                                    realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll().deleteAllFromRealm();
                                                    realm.delete(AlarmClock.class);
                                                    realm.commitTransaction();
                                                    mDeviceId = 0;
                                                    mToolbar.setTitle(getString(R.string.all_lights));
                                                    List<AbstractFlexibleItem> items = new ArrayList<>();
                                                    initItems(items);
                                                    initDevicesAdapter(items);
                                                    mExpandableAdapter.notifyDataSetChanged();
                                                    // Slave mode is cleared both in memory and in
                                                    // preferences, so it stays off after a restart.
                                                    App.SLAVE = false;
                                                    XML.edit().putBoolean("is_slave", false).apply();
                                                    hideProgressDialog(0);
                                                } else {
                                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.url_instruction))));
                                                }
                                                break;
                                            case 4://用户手册
                                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.url_instruction))));
                                                break;
                                            case 5:
                                                if (App.checkSlave()) {
                                                    return;
                                                }
                                                startActivity(new Intent(MainActivity.this, ShareConfigsActivity.class));
                                                break;
                                            case 6:
                                                MainActivity.this.startActivityForResult(new Intent(MainActivity.this, ScanQRCodeActivity.class), ScanQRCodeActivity.REQUEST_CODE);
                                                break;
                                        }
                                    }
                                }).show();
                break;
            case R.id.ivStatus:
                // Tapping the status label only reports the tracked state, as set by the connect
                // and disconnect events.
                if (connected) {
                    showToast(R.string.connected);
                } else {
                    showToast(R.string.connecting);
                }
                break;
        }
    }

    /**
     * A Runnable that carries one value into an anonymous subclass. onResult uses it to hand the
     * grouping result to the UI thread.
     */
    private abstract class ValueRunnable<T> implements Runnable {
        final T value;

        ValueRunnable(T value) {
            this.value = value;
        }
    }

    /**
     * A Realm transaction that carries one value in the same way. It is used for the group limit
     * and for the grouping result.
     */
    private abstract class ValueTransaction<T> implements Realm.Transaction {
        final T value;

        ValueTransaction(T value) {
            this.value = value;
        }
    }
}
