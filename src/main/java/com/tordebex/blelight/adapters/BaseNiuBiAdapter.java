/*
 * A RecyclerView adapter whose items describe themselves: each ViewHolderHandler gives a layout
 * resource id, used as the view type, and binds its own row. The item list is held by reference,
 * so the mutators here notify RecyclerView, but changes made through getData or an UpdateData
 * callback must notify it themselves.
 */
package com.tordebex.blelight.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class BaseNiuBiAdapter<H extends BaseNiuBiAdapter.ViewHolderHandler> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// viewType is the layout id from getItemViewType, so the holder is a bare wrapper and
		// binding is left to the item.
		return new SimpleViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		data.get(position).onBindViewHolder(holder);
	}

	@Override
	public int getItemViewType(final int position) {
		return data.get(position).getLayoutResId();
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public interface ViewHolderHandler<T> {
		int getLayoutResId();

		void onBindViewHolder(RecyclerView.ViewHolder holder);

		T getData();

		void updateData(T data);
	}

	public BaseNiuBiAdapter() {
		data = new ArrayList<>();
	}

	public BaseNiuBiAdapter(final List<H> data) {
		this.data = data;
	}

	public List<H> getData() {
		return data;
	}

	public void sort(final Comparator<H> comparator) {
		Collections.sort(data, comparator);
		notifyDataSetChanged();
	}

	/**
	 * The callback gets the live list and this adapter; its boolean result is ignored.
	 */
	public void updateData(final UpdateData<H> updateData) {
		updateData.updateData(data, this);
	}


	public void add(final H data) {
		int position = this.data.size();
		this.data.add(position, data);
		notifyItemInserted(position);
	}

	/**
	 * Matches by equals, not identity: a hit copies item.getData() into the existing entry and
	 * refreshes that row, otherwise the item is appended.
	 */
	public void addOrUpdate(final H item) {
		final int size = data.size();
		for (int i = 0; i < size; i++) {
			final H need = data.get(i);
			if (need.equals(item)) {
				need.updateData(item.getData());
				notifyItemChanged(i);
				return;
			}
		}
		data.add(size, item);
		notifyItemInserted(size);
	}

	/**
	 * Removes every match but sends one full refresh, and none when nothing matched.
	 */
	public void remove(final IsInvalid<H> isInvalid) {
		boolean needChange = false;
		final ListIterator<H> iterator = data.listIterator();
		while (iterator.hasNext()) {
			if (isInvalid.isInvalid(iterator.next())) {
				iterator.remove();
				needChange = true;
			}
		}
		if (needChange) {
			notifyDataSetChanged();
		}
	}

	public interface UpdateData<T extends ViewHolderHandler> {
		boolean updateData(List<T> data, BaseNiuBiAdapter<T> adapter);
	}

	public interface IsInvalid<T> {
		boolean isInvalid(T item);
	}

	private class SimpleViewHolder extends RecyclerView.ViewHolder {
		public SimpleViewHolder(final View itemView) {
			super(itemView);
		}
	}

	private List<H> data;
}
