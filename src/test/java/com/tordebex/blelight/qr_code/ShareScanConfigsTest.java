/*
 * Runs the configuration-sharing round trip in one process. One phone's groups, lights and pass
 * phrase are shown as numbered QR pages; the stored data is then replaced and the pages are fed
 * back through the scanner's camera. QrCamera reads each page's text and turns each bitmap into a
 * camera frame. The text snapshot from stored() is compared before and after to prove the scan
 * restored the same records. A second test feeds a hand-written one-page payload.
 */
package com.tordebex.blelight.qr_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.tordebex.blelight.App;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.MainActivityTest;
import com.tordebex.blelight.R;
import com.tordebex.blelight.atys.ShareConfigsActivity;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareScanConfigsTest {

    @After
    public void resetPrefs() {
        // Removes the flag a completed scan sets, so no test starts with it.
        XML.edit().remove(App.CONSTS.HAS_PASS_PHRASE).apply();
    }

    @Test
    public void sharedPagesScannedFirstPageFirstReplaceGroupsLightsAndPassPhrase() throws Exception {
        ActivityController<MainActivity> main = AppHost.startMain();
        Realm realm = MeshDB.getRealm();
        // Six groups of type 4 and eight lights with ids 0x8001 to 0x8008 and uuid hashes from
        // 0x100007 upward. Even lights are type 4 and odd ones type 2, enough data to need several
        // pages.
        realm.executeTransaction(r -> {
            for (int i = 1; i <= 6; i++) {
                MeshGroup group = new MeshGroup(i, "Room " + i);
                group.setType(4);
                r.copyToRealmOrUpdate(group);
            }
            for (int i = 1; i <= 8; i++) {
                MeshDevice device = new MeshDevice(0x8000 + i, "Light " + i, 0, 0x100000 * i + 7, 0L, 1L);
                device.setType(i % 2 == 0 ? 4 : 2);
                r.copyToRealmOrUpdate(device);
            }
        });
        App.getAppMeshSettings().setPassPhrase("shared phrase");
        // Snapshot of this phone's records, which the scanning side must end up matching.
        String shared = stored(realm);

        main.get().findViewById(R.id.ivSettings).performClick();
        // Settings item 4 opens the share screen.
        MainActivityTest.pickItem(4);
        ActivityController<ShareConfigsActivity> share = AppHost.startedBy(main.get(), ShareConfigsActivity.class);
        ImageView qr = share.get().findViewById(R.id.ivQrCode);
        TextView label = share.get().findViewById(R.id.tvPages);
        // The QR drawable appears only once work from another thread is posted back, so the main
        // looper is polled until it does.
        QrCamera.await(() -> qr.getDrawable() != null);
        List<Bitmap> pages = new ArrayList<>();
        pages.add(QrCamera.bitmap(qr));
        // The first page is comma-separated: field 3 holds the page count, and fields 6 and 7 hold
        // the key label and the pass phrase.
        String[] first = QrCamera.read(qr).split(",");
        int total = Integer.parseInt(first[3]);
        assertTrue(total >= 3);
        assertEquals("NetWorkKey shared phrase", first[6] + " " + first[7]);
        // Clicks Next once more than the page count; that last click must leave the last page
        // shown.
        for (int page = 2; page <= total + 1; page++) {
            share.get().findViewById(R.id.btnNext).performClick();
            if (page <= total) {
                pages.add(QrCamera.bitmap(qr));
                assertTrue(QrCamera.read(qr).startsWith("P," + page + ","));
            }
        }
        // After the extra Next the label still reads total of total.
        assertEquals(share.get().getString(R.string.format_pages, total, total), label.getText().toString());
        // Previous steps back exactly one page.
        share.get().findViewById(R.id.btnPrevious).performClick();
        assertEquals(share.get().getString(R.string.format_pages, total - 1, total), label.getText().toString());
        assertTrue(QrCamera.read(qr).startsWith("P," + (total - 1) + ","));
        share.destroy();

        // The scanning phone holds other groups, lights and pass phrase.
        realm.executeTransaction(r -> {
            r.delete(MeshDevice.class);
            // Group 0 is kept, so it appears in both snapshots; the old group 9 and light 0x9000
            // must be gone after the scan.
            r.where(MeshGroup.class).notEqualTo("groupId", 0).findAll().deleteAllFromRealm();
            r.copyToRealmOrUpdate(new MeshGroup(9, "Old"));
            r.copyToRealmOrUpdate(new MeshDevice(0x9000, "Old light", 0, 5, 0L, 0L));
        });
        App.getAppMeshSettings().setPassPhrase("old phrase");
        // The camera must exist before the scanner screen starts.
        QrCamera.install();
        main.get().findViewById(R.id.ivSettings).performClick();
        // Settings item 5 starts the scanner for a result under its request code.
        MainActivityTest.pickItem(5);
        assertEquals(ScanQRCodeActivity.REQUEST_CODE, shadowOf(main.get()).peekNextStartedActivityForResult().requestCode);
        ActivityController<ScanQRCodeActivity> scan = AppHost.startedBy(main.get(), ScanQRCodeActivity.class);
        ZXingView scanner = scan.get().findViewById(R.id.zxingview);
        TextView progress = scan.get().findViewById(R.id.tvCompletion);
        // pages.get(1) is page 2. Scanning it first is refused with a prompt and no progress.
        QrCamera.show(pages.get(1), scanner);
        assertEquals(scan.get().getString(R.string.prompt_please_scan_first_page_first), ShadowToast.getTextOfLatestToast());
        assertEquals("", progress.getText().toString());
        // out of order after the first: 1, the last, then 2 on
        for (int scanned = 1; scanned <= total; scanned++) {
            // For total 3 the order is 1, 3, 2; for total 4 it is 1, 4, 2, 3.
            int page = scanned == 1 ? 1 : scanned == 2 ? total : scanned - 1;
            QrCamera.show(pages.get(page - 1), scanner);
            assertEquals(scan.get().getString(R.string.format_completion, scanned, total), progress.getText().toString());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog applies the scanned data, which the checks below compare with the
        // shared snapshot.
        AppHost.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals(shared, stored(realm));
        assertEquals("shared phrase", App.getAppMeshSettings().getPassPhrase());
        // The last device id becomes 0x8008, the highest shared id.
        assertEquals(0x8008, App.getAppMeshSettings().getLastDeviceId());
        assertTrue(XML.pref().getBoolean(App.CONSTS.HAS_PASS_PHRASE, false));
        scan.destroy();
        AppHost.end(main);
    }

    @Test
    public void aSharedPageWithoutLightsReplacesTheGroups() throws Exception {
        ActivityController<MainActivity> main = AppHost.startMain();
        QrCamera.install();
        ActivityController<ScanQRCodeActivity> scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup();
        // A one-page payload with a group entry and no lights; 300 is the size of the encoded
        // code.
        QrCamera.show(QRCodeEncoder.syncEncodeQRCode("P,1,A,1,DEBANG,1,NetWorkKey,k,SAR,GROUP,0401Den,END", 300),
                scan.get().findViewById(R.id.zxingview));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        // Group 1 now carries the name Den from the payload.
        assertEquals("Den", MeshDB.getRealm().where(MeshGroup.class).equalTo("groupId", 1).findFirst().getName());
        scan.destroy();
        AppHost.end(main);
    }

    /** The stored groups and lights as text. */
    private static String stored(Realm realm) {
        // Lists each group as id, name and type, then each light as id, name, type and uuid hash,
        // one per line, in the order the queries return them.
        StringBuilder text = new StringBuilder();
        for (MeshGroup g : realm.where(MeshGroup.class).findAll()) {
            text.append(g.getGroupId()).append(' ').append(g.getName()).append(' ').append(g.getType()).append('\n');
        }
        for (MeshDevice d : realm.where(MeshDevice.class).findAll()) {
            text.append(d.getDeviceId()).append(' ').append(d.getName()).append(' ').append(d.getType())
                    .append(' ').append(d.getUuidHash()).append('\n');
        }
        return text.toString();
    }
}
