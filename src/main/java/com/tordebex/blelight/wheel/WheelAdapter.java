package com.tordebex.blelight.wheel;

/**
 * Numeric Wheel adapter interface
 */
public interface WheelAdapter {
    /**
     * Gets text item
     * @param index the item index
     * @return the item or null
     */
    String getItem(int index);
    
    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();
    
    /**
     * Count of longest string
     * @return the maximum length
     */
    int getMaximumLength();
}
