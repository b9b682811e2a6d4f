package com.tordebex.blelight.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
	/**
	 * 获取滚轮子项数
	 * 
	 * @return 滚轮子项数
	 */
	int getItemsCount();

	/**
	 * 获取指定索引的子项
	 * 
	 * @param index
	 *            滚轮子项下标
	 * @param convertView
	 *            用于返回，避免重复创建视图
	 * @param parent
	 *            父容器
	 * @return 滚轮子项视图
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/*
	 * 填充用于滚动的空子项
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * Register an observer that is called when changes happen to the data used
	 * by this adapter.
	 * 
	 * @param observer
	 *            Observer to register
	 * @see android.widget.Adapter#registerDataSetObserver
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * 
	 * @param observer
	 *            Observer to unregister
	 * @see android.widget.Adapter#unregisterDataSetObserver
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
