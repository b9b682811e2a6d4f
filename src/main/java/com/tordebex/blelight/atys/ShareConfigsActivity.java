/*
 * Shows the mesh network's passphrase, its groups and its devices as a series of QR code images
 * that the user pages through. onCreate shows a progress dialog and starts GenerationQRCodeTask.
 * The task reads the Realm database off the main thread, packs the records into text pages and
 * encodes each page as a bitmap. onPostExecute hands the list to onResult on the main thread,
 * which dismisses the dialog and shows page one. The Next and Previous buttons then move index
 * through the list and update the page counter.
 */
package com.tordebex.blelight.atys;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.utils.DeBangDataShare;
import com.tordebex.blelight.utils.Support;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.LinkedList;

/**
 * 分享配置
 */
public class ShareConfigsActivity extends BaseActivity
        implements View.OnClickListener, Callback<LinkedList<Bitmap>> {

    private ImageView ivQrCode;
    private TextView tvPages;
    private LinkedList<Bitmap> bitmaps;
    /**
     * Position of the displayed bitmap within bitmaps; it stays between 0 and size minus 1 because
     * both buttons check the bound before stepping.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_configs);
        initView();
        showProgressDialog(R.string.generating);
        new GenerationQRCodeTask(this).execute();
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
        tvPages = (TextView) findViewById(R.id.tvPages);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPrevious).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                if (index < (bitmaps.size() - 1)) {
                    ivQrCode.setImageBitmap(bitmaps.get(++index));
                    tvPages.setText(getString(R.string.format_pages, index + 1, bitmaps.size()));
                }
                break;
            case R.id.btnPrevious:
                if (index > 0) {
                    ivQrCode.setImageBitmap(bitmaps.get(--index));
                    tvPages.setText(getString(R.string.format_pages, index + 1, bitmaps.size()));
                }
                break;
        }
    }

    @Override
    public void onResult(LinkedList<Bitmap> bitmaps) {
        hideProgressDialog(0);
        this.bitmaps = bitmaps;
        // The task adds a first page on every path, so the list is never empty and getFirst has an
        // element to return.
        ivQrCode.setImageBitmap(bitmaps.getFirst());
        tvPages.setText(getString(R.string.format_pages, 1, bitmaps.size()));
    }

    private class GenerationQRCodeTask extends AsyncTask<Void, Integer, LinkedList<Bitmap>> {

        private Callback<LinkedList<Bitmap>> callback;

        GenerationQRCodeTask(Callback<LinkedList<Bitmap>> callback) {
            this.callback = callback;
        }

        @Override
        protected LinkedList<Bitmap> doInBackground(Void... params) {
            Realm realm = MeshDB.newRealm();
            StringBuilder builder = new StringBuilder(128);
            LinkedList<Bitmap> bitmaps = new LinkedList<>();
            // The header holds the placeholder TOTAL, which is replaced with the page count only
            // after all records are packed; it comes before the passphrase, so replaceFirst hits
            // the placeholder.
            builder.append("P,1,A,TOTAL,DEBANG,1,NetWorkKey,")
                    .append(App.getAppMeshSettings().getPassPhrase())
                    .append(",SAR,");
            // 300 dp converted to pixels, used as the side length of every QR code.
            int imageSize = Support.dip2px(ShareConfigsActivity.this, 300);
            int page = 1;
            String firstPage = null;
            RealmResults<MeshGroup> groups =
                    realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll();
            for (MeshGroup group : groups) {
                // When the packer's return value reaches 100, the current page is closed. Page one
                // is kept as text because its TOTAL is not known yet; later pages are encoded at
                // once, and a fresh page begins with its "P,n," prefix.
                if (DeBangDataShare.groupToStringBuilder(builder, group.getGroupId(), group.getType(), group.getName()) >= 100) {
                    if (firstPage == null) {
                        firstPage = builder.toString();
                        newPage(builder, ++page);
                    } else {
                        bitmaps.add(QRCodeEncoder.syncEncodeQRCode(builder.toString(), imageSize));
                        newPage(builder, ++page);
                    }
                }
            }
            RealmResults<MeshDevice> devices =
                    realm.where(MeshDevice.class).findAll();
            for (int i = 0; i < devices.size(); i++) {
                MeshDevice device = devices.get(i);
                if (DeBangDataShare.deviceToStringBuilder(builder, device.getDeviceId(), device.getType(), device.getName(), device.getUuidHash()) >= 100) {
                    if (firstPage == null) {
                        firstPage = builder.toString();
                        newPage(builder, ++page);
                    } else if (i != (devices.size() - 1)) {
                        bitmaps.add(QRCodeEncoder.syncEncodeQRCode(builder.toString(), imageSize));
                        newPage(builder, ++page);
                    }
                }
            }
            realm.close();
            // 总页数
            builder.append("END");
            // If no page was ever closed, everything fits on one page and TOTAL becomes 1.
            // Otherwise page one goes first with the final count: three closings leave page at 4,
            // giving pages 1 to 4 with TOTAL 4, the last being the open builder.
            if (firstPage == null) {
                bitmaps.addFirst(QRCodeEncoder.syncEncodeQRCode(builder.toString().replaceFirst("TOTAL", Integer.toString(page)), imageSize));
            } else {
                bitmaps.addFirst(QRCodeEncoder.syncEncodeQRCode(firstPage.replaceFirst("TOTAL", Integer.toString(page)), imageSize));
                bitmaps.add(QRCodeEncoder.syncEncodeQRCode(builder.toString(), imageSize));
            }
            return bitmaps;
        }

        /**
         * Clears the builder and writes the next page's header, for example "P,3," for page 3.
         */
        private void newPage(StringBuilder builder, int newPage) {
            builder.setLength(0);
            builder.append("P,").append(newPage).append(',');
        }

        @Override
        protected void onPostExecute(LinkedList<Bitmap> bitmaps) {
            // Runs on the main thread, so the callback may touch views.
            callback.onResult(bitmaps);
        }
    }
}
