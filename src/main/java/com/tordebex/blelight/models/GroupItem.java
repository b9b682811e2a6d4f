/*
 * Models one expandable header row of a FlexibleAdapter list whose children are DeviceItem rows,
 * showing either a plain title or a mesh group with edit and power controls. The item keeps its
 * own expanded flag, which sets the arrow's resting angle on bind, while the holder animates the
 * arrow when the adapter expands or collapses the row. Each group keeps its own power flag, and a
 * switch tap flips that flag and the icon and informs the listener. Static compareDeviceId defines
 * device identity by id; it is used here to find and remove children and by DeviceItem.equalsId.
 */
package com.tordebex.blelight.models;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.listeners.OnActionListener;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;
import java.util.ListIterator;

public class GroupItem extends AbstractExpandableHeaderItem<GroupItem.GroupViewHolder, DeviceItem> implements View.OnClickListener {

    private MeshGroup meshGroup;
    private String title;
    private ViewHolderType type;
    /**
     * Backs isExpanded and setExpanded; init starts it false.
     */
    private boolean isExpanded;

    /**
     * Per instance, unlike the static map in DeviceItem, so each new GroupItem starts off.
     */
    private boolean isPowerOn = false;

    public enum ViewHolderType{
        STRING,MESH_GROUP
    }

    private OnActionListener<GroupItem> actionListener;

    public GroupItem(List<DeviceItem> subItems,String title,OnActionListener<GroupItem> actionListener) {
        init(subItems);
        this.title = title;
        this.actionListener = actionListener;
        type = ViewHolderType.STRING;
    }

    public GroupItem(List<DeviceItem> subItems,MeshGroup meshGroup,OnActionListener<GroupItem> actionListener) {
        init(subItems);
        this.meshGroup = meshGroup;
        this.actionListener = actionListener;
        type = ViewHolderType.MESH_GROUP;
    }

    private void init(List<DeviceItem> subItems){
        // Both constructors start collapsed, so the first bind draws the arrow at -90 degrees.
        setExpanded(false);
        setSubItems(subItems);
    }

    public MeshGroup getMeshGroup() {
        return meshGroup;
    }

    public String getTitle() {
        // Title headers keep their text; group headers have a null title and show the group name.
        return title == null ? meshGroup.getName() : title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.expandable_item;
    }

    @Override
    public GroupViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new GroupViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, GroupViewHolder holder, int position, List payloads) {
        initView(holder);
        // Runs after initView, which makes ivEdit visible for group rows; hiding it afterwards
        // removes the edit control for group id 0, and INVISIBLE keeps its layout space.
        if(meshGroup != null && meshGroup.getGroupId() == 0){
            holder.ivEdit.setVisibility(View.INVISIBLE);
        }
    }

    private void initView(GroupViewHolder holder) {

        // 0 degrees when expanded and -90 when collapsed, matching the end angles of the holder's
        // animations.
        holder.ivArrow.setRotation(isExpanded() ? 0 : -90);

        holder.tvContent.setText(getTitle());

        switch (type){
            case STRING:{
                holder.ivEdit.setVisibility(View.GONE);
                holder.ivSwitch.setVisibility(View.GONE);

                // Title headers drop the text listener, so tapping their text sends no selection;
                // listeners are cleared because a recycled holder may keep those set by a group
                // row.
                holder.tvContent.setOnClickListener(null);
                holder.tvContent.setClickable(false);
                holder.ivEdit.setOnClickListener(null);
                holder.ivEdit.setClickable(false);
                holder.ivSwitch.setOnClickListener(null);
                holder.ivSwitch.setClickable(false);

            }
            break;
            case MESH_GROUP:{
                holder.ivEdit.setVisibility(View.VISIBLE);
                holder.ivSwitch.setVisibility(View.VISIBLE);
                holder.tvContent.setOnClickListener(this);
                holder.ivEdit.setOnClickListener(this);
                holder.ivSwitch.setOnClickListener(this);
                // The tag carries the state shown now, which onClick reads back.
                holder.ivSwitch.setTag(isPowerOn);
                holder.ivSwitch.setImageResource(isPowerOn ? R.mipmap.left_on : R.mipmap.left_off);
            }
            break;
        }
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        // 展开为0，二级展开才为1
        return 0;
    }

    static class GroupViewHolder extends ExpandableViewHolder {

        ImageView ivArrow;
        TextView tvContent;
        ImageView ivSwitch;
        ImageView ivEdit;

        GroupViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            ivSwitch = (ImageView) view.findViewById(R.id.ivSwitch);
            ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
        }

        @Override
        protected void expandView(int position) {
            super.expandView(position);
            // Animates only if the adapter now reports the position as expanded, turning the arrow
            // from -90 to 0 degrees over 300 ms.
            if (mAdapter.isExpanded(position)) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ivArrow, View.ROTATION, -90, 0);
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
        }

        @Override
        protected void collapseView(int position) {
            super.collapseView(position);
            // The reverse turn, from 0 to -90 degrees, runs only when the position is now
            // collapsed.
            if (!mAdapter.isExpanded(position)) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ivArrow, View.ROTATION, 0, -90);
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
        }

        @Override
        public String toString() {
            return " GroupViewHolder{" +
                    "ivArrow=" + ivArrow +
                    ", tvContent=" + tvContent.getText().toString() +
                    ", ivSwitch=" + ivSwitch +
                    ", ivEdit=" + ivEdit +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so two headers for the same group are distinct.
        return this == o;
    }


    /**
     * Matches by device id through compareDeviceId, so a title child never matches, while a
     * different item for the same device does.
     */
    public boolean containsMeshDevice(DeviceItem item){
        for(DeviceItem mSubItem : mSubItems){
            if(compareDeviceId(item,mSubItem)){
                return true;
            }
        }
        return false;
    }

    public void removeMeshDevice(DeviceItem item){
        // Removes only the first child with the same device id; removing through the iterator
        // allows removal during the loop without a ConcurrentModificationException.
        for(ListIterator<DeviceItem> iterator = mSubItems.listIterator(); iterator.hasNext(); ){
            DeviceItem device = iterator.next();

            if(compareDeviceId(item, device)){
                iterator.remove();
                break;
            }
        }
    }

    /**
     * True only when both items are non-null device rows with equal ids: two device rows for id 5
     * match, while a title row matches nothing, not even itself.
     */
    public static boolean compareDeviceId(DeviceItem item1, DeviceItem item2){
        return item1 != null && item2 != null && DeviceItem.ViewHolderType.MESH_DEVICE == item1.getType() && DeviceItem.ViewHolderType.MESH_DEVICE == item2.getType() && item1.getMeshDevice().getDeviceId() == item2.getMeshDevice().getDeviceId();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ivEdit:{
                actionListener.onAction(v, OnActionListener.ACTION_EDIT,this);
            }
            break;
            case R.id.ivSwitch:{
                ImageView ivSwitch = ((ImageView) v);
                // The tag, not the field, decides the new state, and both flip together: a tag of
                // true sets isPowerOn false and shows the off icon. The listener is told only when
                // a meshGroup exists, and the list is not refreshed.
                boolean isPowerOn = (Boolean) v.getTag();
                if(isPowerOn){
                    this.isPowerOn = false;
                    ivSwitch.setImageResource(R.mipmap.left_off);
                    if(meshGroup != null){
                        actionListener.onAction(v, OnActionListener.ACTION_POWER_OFF,this);
                    }
                }else{
                    this.isPowerOn = true;
                    ivSwitch.setImageResource(R.mipmap.left_on);
                    if(meshGroup != null){
                        actionListener.onAction(v, OnActionListener.ACTION_POWER_ON,this);
                    }
                }
                v.setTag(this.isPowerOn);
            }
            break;
            case R.id.tvContent:{
                actionListener.onAction(v, OnActionListener.ACTION_SELECTED, this);
            }
            break;
        }
    }

    @Override
    public String toString() {
        return "GroupItem{" +
                "meshGroup=" + meshGroup +
                ", title='" + title + '\'' +
                ", type=" + type +
                '}';
    }
}
