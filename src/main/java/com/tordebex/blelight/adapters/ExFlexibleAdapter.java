/*
 * A FlexibleAdapter that also keeps the list it was built with, plus helpers that keep a device's
 * DeviceItem children in step across GroupItem rows. Loops over adapter positions start at 1, so
 * position 0 is never treated as a group. moveDeviceToGroups and deleteItemsByDevice both first
 * drop the device's row from expanded groups through removeDeviceFromExpandedItem, then edit
 * sub-items group by group. clearAll and addAll change the kept list directly and notify nothing.
 */
package com.tordebex.blelight.adapters;

import android.support.annotation.Nullable;

import com.tordebex.blelight.models.DeviceItem;
import com.tordebex.blelight.models.GroupItem;
import com.tordebex.meshcontroller.db.model.MeshDevice;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.spongycastle.util.Arrays;

public class ExFlexibleAdapter<T extends IFlexible> extends FlexibleAdapter<T> {
	
	public ExFlexibleAdapter(@Nullable List<T> items) {
		this(items, null, false);
	}
	
    public ExFlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners) {
        this(items, listeners, false);
    }
	
	public ExFlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners, boolean stableIds) {
		super(items, listeners, stableIds);
		this.items = items;
	}
    
    public List<T> getItems() {
        return items;
    }
	
	// 根据一个设备来删除 adapter 中的数据
	public void deleteItemsByDevice(MeshDevice device) {
		// A probe DeviceItem holding only the device, used for id matching against the real rows.
		DeviceItem d = new DeviceItem(null, device, null);
		removeDeviceFromExpandedItem(d, true);
		for (int i = 1; i < getItemCount(); i++) {
			T item = getItem(i);
			if (item instanceof GroupItem) {
				GroupItem groupItem = (GroupItem) item;
				if (groupItem.containsMeshDevice(d)) {
					groupItem.removeMeshDevice(d);
				}
			}
		}
	}
	
	// 根据mesh的类型来获得所有的group item (参数 type 为 MeshGroup 中的常量)
	public LinkedList<GroupItem> getAllGroupItemWithoutFirst(int type) {
		final LinkedList<GroupItem> result = new LinkedList<>();
		for (int i = 1; i < getItemCount(); i++) {
			final T data = getItem(i);
			if (data instanceof GroupItem) {
				GroupItem groupItem = (GroupItem) data;
				// Rows without a MeshGroup are skipped.
				if (groupItem.getMeshGroup() != null && groupItem.getMeshGroup().getType() == type) {
					result.add(groupItem);
				}
			}
		}
		// No group of this type gives an empty list.
		if (!result.isEmpty() && result.getFirst().getMeshGroup().getGroupId() == 0) { // 防止第一个显示的是群组0
			result.removeFirst();
		}
		return result;
	}
	
	/**
	 * Collects every GroupItem past position 0, then drops the first and last; with fewer than two
	 * found, LinkedList throws NoSuchElementException.
	 */
	public LinkedList<GroupItem> getAllGroupItemWithoutFirst() {
		final LinkedList<GroupItem> result = new LinkedList<>();
		for (int i = 1; i < getItemCount(); i++) {
			final T data = getItem(i);
			if (data instanceof GroupItem) {
				result.add((GroupItem) data);
			}
		}
		result.removeFirst();
		result.removeLast();
		return result;
	}

	/**
	 * Removes the device from expanded groups not in groupIds, adds it to or removes it from every
	 * group after the first, then puts it in ungroupedItem only when its MeshDevice has no groups.
	 */
	public void moveDeviceToGroups(final DeviceItem device, final int[] groupIds, final GroupItem ungroupedItem) {
		final List<T> data = getExpandedItems();
		final int dataSize = data.size();
		if (dataSize > 0) {
			for (int i = 0; i < dataSize; i++) {
				final T item = data.get(i);
				if (item instanceof GroupItem) {
					final GroupItem groupItem = (GroupItem) item;
					if (groupItem.containsMeshDevice(device)) {
						// A group with no MeshGroup counts as id -1 here.
						if (!Arrays.contains(groupIds, (groupItem.getMeshGroup() == null ? -1 : groupItem.getMeshGroup().getGroupId()))) {
							// This removes the device's first expanded row found before group 0,
							// which need not be in groupItem.
							removeDeviceFromExpandedItem(device, false);
						}
					}
				}
			}
		}
		// Skips the first GroupItem after position 0; each later one gets a clone of the device
		// when its group id is in groupIds and loses it otherwise, and one without a MeshGroup
		// always loses it. With groupIds {3} and groups All, 3, 5, only group 3 keeps it.
		boolean isAllGroup = true;
		for (int i = 1; i < getItemCount(); i++) {
			final T item = getItem(i);
			if (item instanceof GroupItem) {
				final GroupItem groupItem = (GroupItem) item;
				if (!isAllGroup) {
					boolean needAdd = false;
					for (final int groupId : groupIds) {
						if (groupItem.getMeshGroup() == null) {
							continue;
						}
						if (groupItem.getMeshGroup().getGroupId() == groupId) {
							needAdd = true;
							break;
						}
					}
					if (needAdd) {
						if (!groupItem.containsMeshDevice(device)) {
							// A clone, so each group holds its own DeviceItem.
							groupItem.addSubItem(device.clone());
						}
					} else {
						groupItem.removeMeshDevice(device);
					}
				} else {
					isAllGroup = false;
				}
			}
		}
		// Decided from the MeshDevice's own group list, not groupIds, so that list must already be
		// updated.
		if (device.getMeshDevice().getGroups().isEmpty()) { // 加入未组
			if (!ungroupedItem.containsMeshDevice(device)) {
				ungroupedItem.addSubItem(device.clone());
			}
		} else {
			ungroupedItem.removeMeshDevice(device);
		}
	}

	// 在 expanded items 里找到该设备并删除; containsAll 传 false 时遇到群组0就停止查找
	private void removeDeviceFromExpandedItem(DeviceItem device, boolean containsAll) {
		List<T> data = getExpandedItems();
		outer:
		for (final T datum : data) {
			if(!(datum instanceof GroupItem)) {
				continue;
			}
			GroupItem g = (GroupItem) datum;
			if(!containsAll && g.getMeshGroup() != null && g.getMeshGroup().getGroupId() == 0) {
				break;
			}
			List<DeviceItem> deviceItems = g.getSubItems();
			for (final ListIterator<DeviceItem> item = deviceItems.listIterator(); item.hasNext(); ) {
				DeviceItem next = item.next();
				if(device.equalsId(next)) {
					// Position is read before the sub-list removal, while the row still belongs to
					// the adapter.
					int position = getGlobalPositionOf(next);
					item.remove();
					removeItem(position);
					if(deviceItems.isEmpty()) {
						g.setExpanded(false);
					}
					// Only the first match is removed.
					break outer;
				}
			}
		}
	}

	public void clearAll() {
		items.clear();
	}
	
	public void addAll(Collection<T> i) {
		items.addAll(i);
	}
	
	private List<T> items;
}
