/*
 * Adapts a discovered mesh device's ScanInfo to a list row showing its uuid, its name and a
 * signal-strength icon. The row's connect button carries the ScanInfo as its view tag, so one
 * shared click listener can tell which device was tapped. Updates merge into the held ScanInfo
 * rather than replacing it. Ordering, equality and hashing all delegate to ScanInfo, so the
 * adapter finds and sorts rows by the device they wrap.
 */
package com.tordebex.blelight.adapters.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.BaseNiuBiAdapter;
import com.tordebex.meshcontroller.events.models.Appearance;
import com.tordebex.meshcontroller.events.models.ScanInfo;

public class ScanInfoWrapper implements BaseNiuBiAdapter.ViewHolderHandler<ScanInfo>, Comparable<ScanInfoWrapper> {
    @Nullable
    private View.OnClickListener onClickConnect;
    private ScanInfo scanInfo;

    public ScanInfoWrapper(ScanInfo scanInfo, @Nullable View.OnClickListener onClickConnect) {
        this.scanInfo = scanInfo;
        this.onClickConnect = onClickConnect;
    }

    public ScanInfoWrapper(ScanInfo scanInfo) {
        this.scanInfo = scanInfo;
    }

    @Override
    public void updateData(ScanInfo data) {
        // Merges into the existing instance, so the object already set as the connect tag stays
        // the same.
        scanInfo.updateInfo(data);
    }

    @Override
    public ScanInfo getData() {
        return scanInfo;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.scan_info_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) {
        View itemView = holder.itemView;
        TextView connect = (TextView) itemView.findViewById(R.id.connect);
        TextView uuid = (TextView) itemView.findViewById(R.id.uuid);
        TextView rssi = (TextView) itemView.findViewById(R.id.rssi);
        // The click listener reads this tag to find the tapped device; the listener itself is only
        // attached when one was given.
        connect.setTag(scanInfo);
        if (onClickConnect != null) {
            connect.setOnClickListener(onClickConnect);
        }
        uuid.setText(scanInfo.uuid);
        rssi.setCompoundDrawablesRelativeWithIntrinsicBounds(getRssiDrawableResId(), 0, 0, 0);
        rssi.setText(scanInfo.getNameSafely());
    }

    public void setAppearance(Appearance appearance) {
        scanInfo.setAppearance(appearance);
    }

    /**
     * Maps rssi to five icons by descending thresholds. For example, -75 is not above -70 but is
     * above -80, giving rssi_4. A value of -92 still gives rssi_2, and -93 gives rssi_1.
     */
    private int getRssiDrawableResId() {
        return scanInfo.rssi > -70 ? R.mipmap.rssi_5
                : scanInfo.rssi > -80 ? R.mipmap.rssi_4
                : scanInfo.rssi > -85 ? R.mipmap.rssi_3
                : scanInfo.rssi >= -92 ? R.mipmap.rssi_2
                : R.mipmap.rssi_1;
    }

    public boolean hasSameUuidHash(int uuidHash) {
        return scanInfo.uuidHash == uuidHash;
    }

    @Override
    public int compareTo(@NonNull ScanInfoWrapper another) {
        return scanInfo.compareTo(another.scanInfo);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScanInfoWrapper && scanInfo.equals(((ScanInfoWrapper) o).scanInfo);
    }

    @Override
    public int hashCode() {
        return scanInfo.hashCode();
    }

}
