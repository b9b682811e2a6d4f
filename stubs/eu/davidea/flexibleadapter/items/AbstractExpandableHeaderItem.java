/*
 * Stand-in for AbstractExpandableHeaderItem of the FlexibleAdapter library
 * (eu.davidea:flexible-adapter), which is not served for the android.support RecyclerView: only
 * what this app's group rows use.
 */
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A header row owning a list of sub items. When the adapter expands it, the sub items follow it
 * in the adapter's list; collapsing takes them out again.
 */
public abstract class AbstractExpandableHeaderItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends AbstractFlexibleItem<VH> {

    /** The very list given to setSubItems, so later changes to it are the header's. */
    protected List<S> mSubItems;
    private boolean expanded;

    public List<S> getSubItems() {
        return mSubItems;
    }

    public void setSubItems(List<S> subItems) {
        mSubItems = subItems;
    }

    /** Adds to the header's own list only; an expanded header shows it once expanded again. */
    public void addSubItem(S item) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(item);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** 0 for a header at the top level of the list. */
    public int getExpansionLevel() {
        return 0;
    }
}
