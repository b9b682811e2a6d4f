package com.tordebex.blelight.wheel;

/**
 * Wheel item click listener interface.
 * <p>The onItemClick() method is called
 * <li> Wheel view centered item has been clicked
 */
public interface OnWheelClickedListener {

	/**
	 * Callback method to be invoked when item had been clicked
	 * @param wheel the wheel view whose item has been clicked
	 * @param itemIndex index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
