/*
 * Stand-in for IFlexible of the FlexibleAdapter library (eu.davidea:flexible-adapter), which is not
 * served for the android.support RecyclerView: only what this app's list items implement.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * A row of a FlexibleAdapter: it names its layout (also its view type), makes its view holder
 * and binds it.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    int getLayoutRes();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
