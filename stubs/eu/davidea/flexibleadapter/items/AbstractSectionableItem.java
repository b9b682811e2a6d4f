/*
 * Stand-in for AbstractSectionableItem of the FlexibleAdapter library
 * (eu.davidea:flexible-adapter), which is not served for the android.support RecyclerView: only
 * what this app's device rows use.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that belongs under a header.
 */
public abstract class AbstractSectionableItem<VH extends RecyclerView.ViewHolder, H extends IFlexible>
        extends AbstractFlexibleItem<VH> {

    public AbstractSectionableItem(H header) {
    }
}
