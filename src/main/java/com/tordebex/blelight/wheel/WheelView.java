package com.tordebex.blelight.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.tordebex.blelight.wheel.adapters.WheelViewAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker. The current item sits in the middle with the adapter's other items above and
 * below it. A drag or a fling turns the wheel, it always comes to rest on an item, a cyclic wheel
 * runs on from the last item to the first, and each change of the current item, set in code or by
 * turning, is reported to every changing listener.
 */
public class WheelView extends View {

    /** Items shown when the wheel's length is wrap_content. */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_MS = 200;

    /** Handed to the adapter as the parent its item views are inflated for; they are only drawn. */
    private final FrameLayout itemParent;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private Drawable startDrawable, centerDrawable, endDrawable;
    /** Height of one item in px, taken from the current item when measured. */
    private int itemSize;
    /** How far the items are moved from rest, in px; positive towards the bottom. */
    private int offset;
    private int lastScrollerPos;
    private float lastTouchPos;
    private VelocityTracker velocityTracker;
    /** Item views of the last drawing, by item index, and views free for the adapter to reuse. */
    private SparseArray<View> shownItems = new SparseArray<>();
    private final ArrayDeque<View> spareItems = new ArrayDeque<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearItems();
            setCurrentItem(currentItem);
        }
    };

    /** Moves the wheel one animation frame along the running fling or settling scroll. */
    private final Runnable mover = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int pos = scroller.getCurrY();
            boolean free = scrollBy(pos - lastScrollerPos);
            lastScrollerPos = pos;
            if (more && free) {
                postOnAnimation(this);
            } else {
                scroller.forceFinished(true);
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemParent = new FrameLayout(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        clearItems();
        setCurrentItem(currentItem);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * Drawn behind the current item (center) and over the items before (start) and after (end)
     * it; a null part is not drawn.
     */
    public void setDrawables(Drawable start, Drawable center, Drawable end) {
        startDrawable = start;
        centerDrawable = center;
        endDrawable = end;
        invalidate();
    }

    /**
     * Stops any turning and puts the item in the middle: wrapped round on a cyclic wheel, else
     * held to the first or last item.
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        index = cyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
        scroller.forceFinished(true);
        removeCallbacks(mover);
        offset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private void changeCurrentItem(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /**
     * Moves the items by delta px. Past half an item the next or previous item becomes current.
     * Returns false when a non-cyclic wheel is held at its first or last item.
     */
    private boolean scrollBy(int delta) {
        int count = itemsCount();
        if (count == 0 || itemSize == 0) {
            offset = 0;
            return false;
        }
        offset += delta;
        while (offset > itemSize / 2 && (cyclic || currentItem > 0)) {
            offset -= itemSize;
            changeCurrentItem(wrap(currentItem - 1, count));
        }
        while (offset < -itemSize / 2 && (cyclic || currentItem < count - 1)) {
            offset += itemSize;
            changeCurrentItem(wrap(currentItem + 1, count));
        }
        boolean free = true;
        if (!cyclic && (currentItem == 0 && offset > 0 || currentItem == count - 1 && offset < 0)) {
            offset = 0;
            free = false;
        }
        invalidate();
        return free;
    }

    /** Brings the current item back to rest in the middle. */
    private void settle() {
        if (offset != 0) {
            lastScrollerPos = 0;
            scroller.startScroll(0, 0, 0, -offset, SETTLE_MS);
            postOnAnimation(mover);
        }
    }

    private void fling(int velocity) {
        lastScrollerPos = 0;
        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        postOnAnimation(mover);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        float pos = event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(mover);
                lastTouchPos = pos;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = Math.round(pos - lastTouchPos);
                if (delta != 0) {
                    scrollBy(delta);
                    lastTouchPos += delta;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    fling((int) velocity);
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    private void clearItems() {
        shownItems.clear();
        spareItems.clear();
        requestLayout();
        invalidate();
    }

    /** The view of item index (wrapped on a cyclic wheel), reusing the last drawing's views. */
    private View itemView(int index, SparseArray<View> nowShown) {
        int count = itemsCount();
        int key = cyclic ? wrap(index, count) : index;
        View view = nowShown.get(key);
        if (view == null) {
            view = shownItems.get(key);
            if (view != null) {
                shownItems.remove(key);
            } else if (key >= 0 && key < count) {
                view = adapter.getItem(key, spareItems.poll(), itemParent);
            } else {
                view = adapter.getEmptyItem(spareItems.poll(), itemParent);
            }
            if (view != null) {
                nowShown.put(key, view);
            }
        }
        return view;
    }

    /** Measures and lays out an item: free in height, within widthSpec across. */
    private void measureItem(View view, int widthSpec) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        int width = lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width;
        view.measure(ViewGroup.getChildMeasureSpec(widthSpec, 0, width),
                ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, height));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int itemWidth = 0;
        itemSize = 0;
        View current = itemsCount() == 0 ? null : itemView(currentItem, shownItems);
        if (current != null) {
            int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
            measureItem(current, MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)));
            itemSize = current.getMeasuredHeight();
            itemWidth = current.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(itemWidth + horizontalPadding, widthMeasureSpec),
                resolveSize(itemSize * VISIBLE_ITEMS + verticalPadding, heightMeasureSpec));
        if (itemSize == 0 && current != null) {
            // An item without a height of its own gets an equal share of the wheel.
            itemSize = Math.max(1, (getMeasuredHeight() - verticalPadding) / VISIBLE_ITEMS);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemsCount() == 0 || itemSize == 0) {
            return;
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int middle = (top + bottom) / 2;
        int slotStart = middle - itemSize / 2;
        int slotEnd = slotStart + itemSize;
        drawPart(canvas, centerDrawable, slotStart, slotEnd, left, right);

        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, right - left), MeasureSpec.EXACTLY);
        int reach = (bottom - top) / 2 / itemSize + 2;
        SparseArray<View> nowShown = new SparseArray<>();
        for (int i = -reach; i <= reach; i++) {
            View view = itemView(currentItem + i, nowShown);
            if (view == null) {
                continue;
            }
            measureItem(view, widthSpec);
            float y = middle + offset + i * itemSize - view.getMeasuredHeight() / 2f;
            float x = left + (right - left - view.getMeasuredWidth()) / 2f;
            canvas.save();
            canvas.translate(x, y);
            view.draw(canvas);
            canvas.restore();
        }
        for (int i = 0; i < shownItems.size(); i++) {
            spareItems.add(shownItems.valueAt(i));
        }
        shownItems = nowShown;

        drawPart(canvas, startDrawable, top, slotStart, left, right);
        drawPart(canvas, endDrawable, slotEnd, bottom, left, right);
    }

    private void drawPart(Canvas canvas, Drawable drawable, int top, int bottom, int left, int right) {
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
    }
}
