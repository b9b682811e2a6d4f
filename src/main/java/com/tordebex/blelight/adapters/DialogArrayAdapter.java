/*
 * A multi-choice list of GroupItem rows that caps how many can be checked. The checked array
 * passed in is written in place on each tap, so the caller reads the result from it or through
 * doSomeThing; it must be at least as long as the list.
 */
package com.tordebex.blelight.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.tordebex.blelight.R;
import com.tordebex.blelight.models.GroupItem;

import java.util.List;

public class DialogArrayAdapter extends ArrayAdapter<GroupItem> implements View.OnClickListener {

	public DialogArrayAdapter(final Context context, final List<GroupItem> objects, final int choosesLimit,
			final boolean[] checked) {
		super(context, R.layout.chooices_dialog_item, android.R.id.text1, objects);
		this.choosesLimit = choosesLimit;
		this.checked = checked;
		this.objects = objects;
		for (final boolean b : checked) {
			if (b) {
				currentChecked++;
			}
		}
		// Rejecting a starting selection above the cap, together with the check in onClick, keeps
		// currentChecked at or below choosesLimit.
		if (currentChecked > choosesLimit) {
			throw new IllegalArgumentException("选中的已经大于可选上限");
		}
	}

	@NonNull
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
		checkedTextView.setChecked(checked[position]);
		// The row position is stored as the tag because onClick has only the view, and views are
		// reused across positions.
		checkedTextView.setTag(position);
		checkedTextView.setText(objects.get(position).getTitle());
		checkedTextView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		final CheckedTextView checkedTextView = (CheckedTextView) v;
		if (checkedTextView.isChecked()) {
			checkedTextView.toggle();
			checked[position] = false;
			currentChecked--;
		} else {
			// Checking is refused silently at the cap: with limit 2 and two rows checked, a tap on
			// a third row changes nothing.
			if (choosesLimit > currentChecked) {
				checkedTextView.toggle();
				checked[position] = true;
				currentChecked++;
			}
		}
	}

	public int getCurrentChecked() {
		return currentChecked;
	}

	private boolean[] checked;

	public int getChoosesLimit() {
		return choosesLimit;
	}

	private int currentChecked;
	private int choosesLimit;
	private List<GroupItem> objects;

	public void doSomeThing(final Do aDo) {
		aDo.action(objects, checked);
	}

	public interface Do {
		void action(List<GroupItem> groupItems, boolean[] isCheckeds);
	}
}
