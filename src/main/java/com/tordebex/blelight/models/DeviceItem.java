/*
 * Models one child row of an expandable FlexibleAdapter list, showing either a plain title or a
 * mesh device with edit and power controls. Binding records the adapter and wires the row's views
 * to onClick, which turns taps into actions for the listener. Power state for device rows lives in
 * a static SparseBooleanArray keyed by device id and shared by all instances. Creating a device
 * row resets its id to off, and each switch tap flips the entry, updates the icon and refreshes
 * the whole list.
 */
package com.tordebex.blelight.models;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.listeners.OnActionListener;
import com.tordebex.meshcontroller.db.model.MeshDevice;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class DeviceItem extends AbstractSectionableItem<DeviceItem.DeviceViewHolder, GroupItem> implements View.OnClickListener, Cloneable {
    private MeshDevice meshDevice;
    private String title;
    private ViewHolderType type;

    private OnActionListener<DeviceItem> actionListener;
    /**
     * The adapter this row was last bound in, used by the switch click to refresh that list.
     */
    private FlexibleAdapter adapter;
    /**
     * Shared across all DeviceItem instances and created by the first device row; a missing id
     * reads as false, so an unknown device shows as off.
     */
    private static SparseBooleanArray power;

    public enum ViewHolderType{
        STRING,MESH_DEVICE
    }

    public DeviceItem(GroupItem parent,String title,OnActionListener<DeviceItem> actionListener) {
        super(parent);
        this.title = title;
        this.type = ViewHolderType.STRING;
        this.actionListener = actionListener;
    }

    public DeviceItem(GroupItem parent,MeshDevice meshDevice,OnActionListener<DeviceItem> actionListener) {
        super(parent);
        this.meshDevice = meshDevice;
        this.type = ViewHolderType.MESH_DEVICE;
        this.actionListener = actionListener;
        if(power == null){
            power = new SparseBooleanArray();
        }
        // Each new item for a device resets its shared state to off, including any state set
        // through earlier items with the same id.
        power.put(meshDevice.getDeviceId(),false);
    }

    public ViewHolderType getType() {
        return type;
    }

    public MeshDevice getMeshDevice() {
        return meshDevice;
    }

    public String getTitle() {
        // Title rows keep their text; device rows have a null title and show the device name.
        return title == null ? meshDevice.getName() : title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.expandable_sub_item;
    }

    @Override
    public DeviceViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new DeviceViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, DeviceViewHolder holder, int position, List payloads) {
        // Kept for onClick, so the switch can refresh the list only after this row has been bound
        // at least once.
        this.adapter = adapter;
        initView(holder);
    }

    private void initView(DeviceViewHolder holder) {

        holder.tvContent.setText(getTitle());

        holder.ivArrow.setOnClickListener(this);
        // Both row types report selection through the arrow and through the text.
        holder.tvContent.setOnClickListener(this);

        switch (type){
            case STRING:{
                holder.ivEdit.setVisibility(View.GONE);
                holder.ivSwitch.setVisibility(View.GONE);
                // Listeners are cleared, not just hidden, because a recycled holder may still
                // carry the listener set by a device row.
                holder.ivEdit.setOnClickListener(null);
                holder.ivEdit.setClickable(false);
                holder.ivSwitch.setOnClickListener(null);
                holder.ivSwitch.setClickable(false);
            }
            break;
            case MESH_DEVICE:{

                boolean isPowerOn = power.get(meshDevice.getDeviceId());

                holder.ivEdit.setVisibility(View.VISIBLE);
                holder.ivEdit.setOnClickListener(this);
                // The tag holds the on/off value shown now; onClick reads it back instead of
                // reading the shared map.
                holder.ivSwitch.setTag(isPowerOn);
                holder.ivSwitch.setOnClickListener(this);
                holder.ivSwitch.setVisibility(View.VISIBLE);
                holder.ivSwitch.setImageResource(isPowerOn ? R.mipmap.left_on : R.mipmap.left_off);
            }
            break;
        }

    }

    static class DeviceViewHolder extends FlexibleViewHolder {
        ImageView ivArrow;
        TextView tvContent;
        ImageView ivSwitch;
        ImageView ivEdit;

        DeviceViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);
            ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            ivSwitch = (ImageView) view.findViewById(R.id.ivSwitch);
            ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
        }

        @Override
        public String toString() {
            return " DeviceViewHolder{" +
                    "ivArrow=" + ivArrow +
                    ", tvContent=" + tvContent.getText().toString() +
                    ", ivSwitch=" + ivSwitch +
                    ", ivEdit=" + ivEdit +
                    '}';
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ivArrow:
            case R.id.tvContent:{
                actionListener.onAction(v, OnActionListener.ACTION_SELECTED, this);
            }
            break;
            case R.id.ivEdit:{
                actionListener.onAction(v, OnActionListener.ACTION_EDIT, this);
            }
            break;
            case R.id.ivSwitch:{
                ImageView ivSwitch = ((ImageView) v);

                // Flips the value stored in the tag (false becomes true), then writes it to the
                // shared map so that a later bind of any item for this id shows it on.
                boolean isPowerOn = !((Boolean) v.getTag());
                power.put(meshDevice.getDeviceId(),isPowerOn);

                v.setTag(isPowerOn);
                ivSwitch.setImageResource(isPowerOn ? R.mipmap.left_on : R.mipmap.left_off);
                actionListener.onAction(v, isPowerOn ? OnActionListener.ACTION_POWER_ON : OnActionListener.ACTION_POWER_OFF, this);


                // Refreshing the whole list lets every row for the same device id rebind from the
                // shared map.
                adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so two items for the same device are distinct; equalsId compares by
        // device id instead.
        return this == o;
    }

    public boolean equalsId(DeviceItem o){
        return GroupItem.compareDeviceId(this,o);
    }

    @Override
    public String toString() {
        return "DeviceItem{" +
                "meshDevice=" + meshDevice +
                ", title='" + title + '\'' +
                ", type=" + type +
                '}';
    }

    @Override
    public DeviceItem clone() {
        DeviceItem obj = null;
        try {
            obj = (DeviceItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
