/*
 * Callback through which a fragment reports an event id and its payload.
 */
package com.tordebex.blelight.fragments;

public interface FragmentListener {
    void onFragmentEvent(BaseFragment fragment, int eventId, Object data);
}
