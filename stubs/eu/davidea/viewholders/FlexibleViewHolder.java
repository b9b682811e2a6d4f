/*
 * Stand-in for FlexibleViewHolder of the FlexibleAdapter library (eu.davidea:flexible-adapter),
 * which is not served for the android.support RecyclerView: only what this app's rows use.
 */
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * A view holder that knows its adapter.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder {

    protected final FlexibleAdapter mAdapter;

    /**
     * @param stickyHeader whether the row would stick at the top; this adapter has no sticky
     *                     headers, so the rows scroll alike.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
    }
}
