/*
 * Lists the mesh devices discovered while this screen is open, associates the one the user taps,
 * and returns the ids of the newly associated devices to the caller. onPostCreate subscribes to
 * mesh events and enables the discovery filter, and onDestroy undoes both. Discovery and
 * appearance events go to the UI thread as cloned runnables that add, sort or update rows. Tapping
 * connect removes the row, blocks discovery updates and starts an AssociationExecutor, whose
 * callbacks store the new device in Realm and collect its id. onOver clears the block and closes
 * Realm.
 */
package com.tordebex.blelight.atys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calterex.mesh.MeshService;
import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.BaseNiuBiAdapter;
import com.tordebex.blelight.adapters.model.ScanInfoWrapper;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.events.models.Appearance;
import com.tordebex.meshcontroller.events.models.ScanInfo;
import com.tordebex.meshcontroller.executors.AssociationExecutor;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import rx.Subscription;

public class AssociationActivity extends BaseActivity implements IMeshObserver<MeshEvent>,
        View.OnClickListener, AssociationExecutor.AssociationCallback {
    private static final Log log = new Log("AssociationActivity", true);
    private BaseNiuBiAdapter<ScanInfoWrapper> infosAdapter;
    private WithSomeThingRunnable<ScanInfo> withScanInfoRunnable;
    private WithSomeThingRunnable<Appearance> withAppearanceRunnable;
    private Toolbar toolbar;
    private Subscription meshSubscription;
    private MeshService meshService;
    private ScanInfo scanInfo;
    /**
     * These are templates reused for every update. Their setters store the value and return a
     * clone, so each adapter update keeps its own value.
     */
    private RefreshData refreshData = new RefreshData();
    private DeleteData deleteData = new DeleteData();
    public Realm realm;
    /**
     * Written in onClick and onOver and read in onMeshEvent. volatile makes each read see the
     * latest write, whichever thread the mesh callbacks run on.
     */
    private volatile boolean isAssociating;
    /**
     * Holds the device ids associated on this screen. It stays null until the first success, and
     * finish uses null to choose RESULT_CANCELED over RESULT_OK.
     */
    public ArrayList<Integer> success;

    private Comparator<ScanInfoWrapper> comparator = new Comparator<ScanInfoWrapper>() {
        @Override
        public int compare(ScanInfoWrapper lhs, ScanInfoWrapper rhs) {
            return lhs.compareTo(rhs);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association);
        initView();
        initEvent();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MeshController meshController = MeshController.get();
        meshController.setParcelableScanInfo(true);
        meshService = meshController.getMeshService();
        meshSubscription = meshController.subscribeMeshEvents(this);
        meshService.setDeviceDiscoveryFilterEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy relies on onPostCreate having set meshSubscription and meshService.
        if (!meshSubscription.isUnsubscribed()) {
            meshSubscription.unsubscribe();
        }
        meshService.setDeviceDiscoveryFilterEnabled(false);
        MeshController.get().setParcelableScanInfo(false);
    }

    @Override
    protected void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        infosAdapter = new BaseNiuBiAdapter<>();
        // Adds a row for a new device or updates its matching row, then re-sorts the whole list.
        // Clearing someThing afterwards makes a second run of the same clone do nothing.
        withScanInfoRunnable = new WithSomeThingRunnable<ScanInfo>() {
            @Override
            public void run() {
                if (someThing != null) {
                    log.i("ScanInfo run()something:" + someThing.toString());
                    infosAdapter.addOrUpdate(new ScanInfoWrapper(someThing, AssociationActivity.this));
                    infosAdapter.sort(comparator);
                    someThing = null;
                }
            }
        };
        withAppearanceRunnable = new WithSomeThingRunnable<Appearance>() {
            @Override
            public void run() {
                if (someThing != null) {
                    log.i("Appearance run()something:" + someThing.toString());
                    // setAppearance returns a clone carrying this appearance, which the adapter
                    // applies to its list.
                    infosAdapter.updateData(refreshData.setAppearance(someThing));
                    someThing = null;
                }
            }
        };
        RecyclerView rvDevices = (RecyclerView) findViewById(R.id.rvDevices);
        rvDevices.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).build());
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        rvDevices.setItemAnimator(new DefaultItemAnimator());
        rvDevices.setAdapter(infosAdapter);
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssociationActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Back and the toolbar arrow both end here, so the result is always set from success: null
        // means no device was associated, otherwise the list of ids goes back under
        // ASSOCIATION_SUCCESS.
        if (success == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("ASSOCIATION_SUCCESS", success);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanning, menu);
        showAnimate(menu.getItem(0));
        return true;
    }

    @SuppressLint("InflateParams")
    private void showAnimate(MenuItem menuItem) {
        View av = getLayoutInflater().inflate(R.layout.scanning_action_view, null);
        menuItem.setActionView(av);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        av.startAnimation(rotateAnimation);
    }

    @Override
    public void onMeshEvent(MeshEvent evt) {
        // Each setSomeThing call returns a fresh clone. Two quick events therefore post two
        // runnables, each with its own value, instead of sharing one field.
        switch (evt.getType()) {
            case EVENT_DEVICE_DISCOVERED:
                if (!isAssociating) {
                    runOnUiThread(withScanInfoRunnable.setSomeThing(evt.getParcelableScanInfo()));
                }
                break;
            case EVENT_DEVICE_APPEARANCE:
                runOnUiThread(withAppearanceRunnable.setSomeThing(evt.getParcelableAppearance()));
                break;
            case EVENT_LE_DISCONNECTED:
                // The screen closes only when the reported connection count is 0 or below; while
                // any connection remains it stays open.
                if (evt.getNumConnections() <= 0) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                Object tag = v.getTag();
                if (tag instanceof ScanInfo) {
                    showProgressDialog(R.string.connecting);
                    scanInfo = (ScanInfo) tag;
                    // The tapped device is removed from the list before association starts, so it
                    // cannot be tapped again, and discovery events are dropped until onOver. The
                    // scanInfo field keeps the target for onSuccess.
                    infosAdapter.updateData(deleteData.setScanInfo(scanInfo));
                    isAssociating = true;
                    // The executor reports back through this activity's AssociationCallback
                    // methods.
                    new AssociationExecutor(MeshController.get(), this, scanInfo.uuidHash).start();
                }
                break;
        }
    }

    @Override
    public void onAssociating(int uuidHash, int progress) {
        log.i("onAssociating()", "uuidHash", uuidHash, "progress", progress);
    }

    @Override
    public void onSuccess(int uuidHash, AssociationExecutor.AssociationInfo associationInfo) {
        log.i("onSuccess()", "uuidHash", uuidHash, "info", associationInfo);
        // Ignores a success for any device other than the one last tapped, which scanInfo holds.
        if (scanInfo.uuidHash == uuidHash) {
            // Opened lazily and closed in onOver, so one association round reuses one Realm
            // instance.
            if (realm == null) {
                realm = MeshDB.newRealm();
            }
            runOnUiThread(successRunnable);
            MeshDevice meshDevice = scanInfo.toMeshDevice(associationInfo.getDeviceId());
            int nameFormatId;
            // the first two uuid characters tell the light type
            String type = scanInfo.uuid.substring(0, 2);
            // For a uuid starting with "33", the device gets type 2 and a name from
            // format_light_name_ww filled with its device id. Any prefix other than "11" or "33"
            // falls through to the w format and type 1.
            if (type.equals("11")) {
                nameFormatId = R.string.format_light_name_rgb;
                meshDevice.setType(4);
            } else if (type.equals("33")) {
                nameFormatId = R.string.format_light_name_ww;
                meshDevice.setType(2);
            } else {
                nameFormatId = R.string.format_light_name_w;
                meshDevice.setType(1);
            }
            meshDevice.setName(getString(nameFormatId, associationInfo.getDeviceId()));
            meshDevice.setModelLow(associationInfo.getModelLow());
            MeshDBHelper.copyToRealmOrUpdate(realm, meshDevice);
            if (success == null) {
                success = new ArrayList<>(1);
            }
            // Collected for finish. The same id is also saved as the last device id in the app
            // mesh settings.
            success.add(meshDevice.getDeviceId());
            App.getAppMeshSettings().setLastDeviceId(meshDevice.getDeviceId());
            App.saveAppMeshSettings();
        }
    }

    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressDialog(R.string.association_success);
        }
    };

    private Runnable failedRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressDialog(R.string.association_failed);
        }
    };

    @Override
    public void onFailed(int uuidHash) {
        log.i("onFailed()", "uuidHash", uuidHash);
        // Only replaces the progress dialog with the failure message. The row removed in onClick
        // is not restored here.
        runOnUiThread(failedRunnable);
    }

    @Override
    public void onOver() {
        log.i("onOver()");
        isAssociating = false;
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    /**
     * Finds the first row whose uuid hash matches the stored appearance, sets the appearance on it
     * and refreshes only that position. It returns false when no row matches or appearance is
     * null.
     */
    private class RefreshData implements BaseNiuBiAdapter.UpdateData<ScanInfoWrapper>, Cloneable {
        Appearance appearance;

        /**
         * Synchronized so that a set and its clone cannot interleave with another caller. The
         * clone is shallow: it shares the Appearance object but keeps its own field.
         */
        synchronized RefreshData setAppearance(Appearance appearance) {
            this.appearance = appearance;
            RefreshData clone = null;
            try {
                clone = (RefreshData) clone();
            } catch (CloneNotSupportedException e) {
            }
            return clone;
        }

        @Override
        public boolean updateData(List<ScanInfoWrapper> data, BaseNiuBiAdapter<ScanInfoWrapper> mAdapter) {
            boolean isHandled = false;
            ScanInfoWrapper scanInfoWrapper;
            for (int i = 0; i < data.size(); i++) {
                scanInfoWrapper = data.get(i);
                if (appearance != null && scanInfoWrapper.hasSameUuidHash(appearance.getUuidHash())) {
                    scanInfoWrapper.setAppearance(appearance);
                    mAdapter.notifyItemChanged(i);
                    isHandled = true;
                    break;
                }
            }
            return isHandled;
        }
    }

    private class DeleteData implements BaseNiuBiAdapter.UpdateData<ScanInfoWrapper>, Cloneable {
        private ScanInfo scanInfo;

        synchronized DeleteData setScanInfo(ScanInfo scanInfo) {
            this.scanInfo = scanInfo;
            DeleteData clone = null;
            try {
                clone = (DeleteData) clone();
            } catch (CloneNotSupportedException e) {
            }
            return clone;
        }

        /**
         * Removes the first row whose ScanInfo equals the tapped one and notifies that single
         * removal. With no match, the list is left untouched and false is returned.
         */
        @Override
        public boolean updateData(List<ScanInfoWrapper> data, BaseNiuBiAdapter<ScanInfoWrapper> mAdapter) {
            boolean isHandled = false;
            for (int i = 0; i < data.size(); i++) {
                if (scanInfo.equals(data.get(i).getData())) {
                    data.remove(i);
                    mAdapter.notifyItemRemoved(i);
                    isHandled = true;
                    break;
                }
            }
            return isHandled;
        }
    }

    /**
     * Base for runnables that carry one value to the UI thread. setSomeThing stores the value on
     * the template and returns a shallow clone, and it is the clone that gets posted, so a later
     * call cannot overwrite the value of a runnable still waiting to run.
     */
    private abstract class WithSomeThingRunnable<T> implements Runnable, Cloneable {
        T someThing;

        synchronized WithSomeThingRunnable<T> setSomeThing(T someThing) {
            this.someThing = someThing;
            WithSomeThingRunnable<T> clone = null;
            try {
                // noinspection unchecked
                clone = (WithSomeThingRunnable<T>) clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return clone;
        }
    }
}
