package com.tordebex.blelight.wheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The simple implementation of {@link AbstractWheelAdapter} that inflates every
 * item from a layout resource.
 */
public class GrayBarWheelAdapter extends AbstractWheelAdapter {
	
	/** Text view resource */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

    /**
     * Created once from the context given to the constructor; every item view is inflated with it.
     */
    private LayoutInflater inflater;
    private int itemsCount;
    private int layoutResId;

    protected static final int NO_RESOURCE = 0;

    /**
     * Constructor
     * 
     * @param context
     *            the current context
     * @param layoutId
     *            the items layout resource
     * @param itemsCount
     *            the items count
     */
    public GrayBarWheelAdapter(Context context, int layoutId, int itemsCount) {
        this.layoutResId = layoutId;
        this.itemsCount = itemsCount;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    @Override
    public int getItemsCount() {
        return itemsCount;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Indexes outside 0 to itemsCount-1 yield null. The index only bounds the range; the
        // view's content never depends on it.
        if (index >= 0 && index < getItemsCount()) {
            if (convertView == null) {
                // attachToRoot is false: parent supplies layout params, but the wheel adds the
                // view itself.
                return inflater.inflate(layoutResId, parent, false);
            } else {
                // A recycled view is returned unchanged, without rebinding.
                return convertView;
            }
        }
        return null;
    }
}
