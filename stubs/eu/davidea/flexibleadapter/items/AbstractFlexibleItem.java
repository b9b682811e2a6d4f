/*
 * Stand-in for AbstractFlexibleItem of the FlexibleAdapter library (eu.davidea:flexible-adapter),
 * which is not served for the android.support RecyclerView: the common base of this app's rows.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
}
