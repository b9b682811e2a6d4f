package com.tordebex.blelight.adapters.listeners;

import android.view.View;

/**
 * Listener for actions on a list item. action is one of the four constants below and data is the
 * item acted on.
 */
public interface OnActionListener<T> {
    int ACTION_EDIT = 0;
    int ACTION_POWER_OFF = 1;
    int ACTION_POWER_ON = 2;
    int ACTION_SELECTED = 3;

    /**
     * @param action {@link #ACTION_EDIT} {@link #ACTION_POWER_OFF} {@link #ACTION_POWER_ON}
     *               {@link #ACTION_SELECTED}
     */
    void onAction(View view, int action, T data);
}
