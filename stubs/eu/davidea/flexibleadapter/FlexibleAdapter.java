/*
 * Stand-in for FlexibleAdapter of the FlexibleAdapter library (eu.davidea:flexible-adapter), which
 * is not served for the android.support RecyclerView: only what this app calls.
 */
package eu.davidea.flexibleadapter;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over the very list it is given: headers, each expanded one followed by
 * its sub items. Expanding a header puts its sub items after it in that list, collapsing takes
 * out the rows up to the next header.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Rows first shown within this many ms of each other count as one entry, for the step. */
    private static final long ENTRY_WINDOW_MS = 20;

    private final List<T> items;
    /** For each view type (a layout), an item that makes its view holders. */
    private final SparseArray<T> itemOfViewType = new SparseArray<>();
    private RecyclerView recyclerView;
    private boolean autoCollapseOnExpand;
    private boolean autoScrollOnExpand;
    private boolean onlyEntryAnimation;
    private boolean animationEntryStep;
    private boolean animationOnScrolling;
    private boolean animationOnReverseScrolling;
    private Interpolator animationInterpolator = new LinearInterpolator();
    private long animationDuration = 300;
    private int lastBoundPosition = -1;
    private int maxAnimatedPosition = -1;
    private long lastEntryTime;
    private int entryStep;

    /**
     * @param listeners no listener kind is used by this app; it is accepted and not called
     */
    public FlexibleAdapter(@Nullable List<T> items, @Nullable Object listeners, boolean stableIds) {
        this.items = items == null ? new ArrayList<T>() : items;
        setHasStableIds(stableIds);
    }

    /** Expands every header that has sub items. */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        for (int i = 0; i < items.size(); i++) {
            expand(i, false);
        }
        return this;
    }

    /** Expanding one header collapses the others. */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean autoCollapseOnExpand) {
        this.autoCollapseOnExpand = autoCollapseOnExpand;
        return this;
    }

    /** An expanded header scrolls to the top of the list. */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean autoScrollOnExpand) {
        this.autoScrollOnExpand = autoScrollOnExpand;
        return this;
    }

    /** Each row fades in only the first time it is shown. */
    public FlexibleAdapter<T> setOnlyEntryAnimation(boolean onlyEntryAnimation) {
        this.onlyEntryAnimation = onlyEntryAnimation;
        return this;
    }

    /** Rows shown together fade in one after another instead of all at once. */
    public FlexibleAdapter<T> setAnimationEntryStep(boolean animationEntryStep) {
        this.animationEntryStep = animationEntryStep;
        return this;
    }

    /** Rows fade in as they come into view scrolling down; nothing fades in without it. */
    public FlexibleAdapter<T> setAnimationOnScrolling(boolean animationOnScrolling) {
        this.animationOnScrolling = animationOnScrolling;
        return this;
    }

    /** Rows fade in scrolling up too. */
    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean animationOnReverseScrolling) {
        this.animationOnReverseScrolling = animationOnReverseScrolling;
        return this;
    }

    public FlexibleAdapter<T> setAnimationInterpolator(Interpolator animationInterpolator) {
        this.animationInterpolator = animationInterpolator;
        return this;
    }

    public FlexibleAdapter<T> setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
        return this;
    }

    @Nullable
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The item's position in the list (the item itself, not an equal one), or -1. */
    public int getGlobalPositionOf(IFlexible item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Inserts at position; a position outside the list adds at the end. */
    public void addItem(int position, T item) {
        if (position < 0 || position > items.size()) {
            position = items.size();
        }
        items.add(position, item);
        notifyItemInserted(position);
    }

    /** Removes the row at position; an expanded header takes its sub items with it. */
    public void removeItem(int position) {
        if (getItem(position) == null) {
            return;
        }
        collapse(position);
        items.remove(position);
        notifyItemRemoved(position);
    }

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof AbstractExpandableHeaderItem && ((AbstractExpandableHeaderItem) item).isExpanded();
    }

    /** The expanded headers, in list order. */
    public List<T> getExpandedItems() {
        List<T> expanded = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (isExpanded(i)) {
                expanded.add(items.get(i));
            }
        }
        return expanded;
    }

    public void collapseAll() {
        for (int i = items.size() - 1; i >= 0; i--) {
            collapse(i);
        }
    }

    /** Puts the sub items of the collapsed header at position after it; no sub items, no change. */
    public void expand(int position) {
        expand(position, autoCollapseOnExpand);
    }

    @SuppressWarnings("unchecked")
    private void expand(int position, boolean collapseOthers) {
        T item = getItem(position);
        if (!(item instanceof AbstractExpandableHeaderItem)) {
            return;
        }
        AbstractExpandableHeaderItem header = (AbstractExpandableHeaderItem) item;
        List<T> subItems = header.getSubItems();
        if (header.isExpanded() || subItems == null || subItems.isEmpty()) {
            return;
        }
        if (collapseOthers) {
            for (T other : getExpandedItems()) {
                int otherPosition = getGlobalPositionOf(other);
                collapse(otherPosition);
                notifyItemChanged(otherPosition);
            }
            position = getGlobalPositionOf(item);
        }
        items.addAll(position + 1, subItems);
        header.setExpanded(true);
        notifyItemRangeInserted(position + 1, subItems.size());
        if (autoScrollOnExpand && recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /** Takes out the rows after the expanded header at position, up to the next header. */
    public void collapse(int position) {
        if (!isExpanded(position)) {
            return;
        }
        int end = position + 1;
        while (end < items.size() && !(items.get(end) instanceof AbstractExpandableHeaderItem)) {
            end++;
        }
        items.subList(position + 1, end).clear();
        ((AbstractExpandableHeaderItem) items.get(position)).setExpanded(false);
        notifyItemRangeRemoved(position + 1, end - position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        itemOfViewType.put(item.getLayoutRes(), item);
        return item.getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return itemOfViewType.get(viewType).createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        items.get(position).bindViewHolder(this, holder, position, payloads);
        animate(holder.itemView, position);
    }

    /** Fades the bound row in as the animation settings ask. */
    private void animate(View view, int position) {
        view.animate().cancel();
        view.setAlpha(1f);
        boolean firstTime = position > maxAnimatedPosition;
        boolean forward = position > lastBoundPosition;
        lastBoundPosition = position;
        if (!animationOnScrolling || (onlyEntryAnimation && !firstTime) || (!forward && !animationOnReverseScrolling)) {
            return;
        }
        maxAnimatedPosition = Math.max(maxAnimatedPosition, position);
        long now = SystemClock.uptimeMillis();
        entryStep = now - lastEntryTime < ENTRY_WINDOW_MS ? entryStep + 1 : 0;
        lastEntryTime = now;
        view.setAlpha(0f);
        view.animate().alpha(1f).setInterpolator(animationInterpolator).setDuration(animationDuration)
                .setStartDelay(animationEntryStep ? entryStep * animationDuration / 4 : 0).start();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
}
