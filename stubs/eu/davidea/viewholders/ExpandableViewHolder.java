/*
 * Stand-in for ExpandableViewHolder of the FlexibleAdapter library (eu.davidea:flexible-adapter),
 * which is not served for the android.support RecyclerView: only what this app's group rows use.
 */
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * The view holder of a header row: a tap on the row expands a collapsed header and collapses an
 * expanded one.
 */
public class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (mAdapter.isExpanded(position)) {
                    collapseView(position);
                } else {
                    expandView(position);
                }
            }
        });
    }

    protected void expandView(int position) {
        mAdapter.expand(position);
    }

    protected void collapseView(int position) {
        mAdapter.collapse(position);
    }
}
