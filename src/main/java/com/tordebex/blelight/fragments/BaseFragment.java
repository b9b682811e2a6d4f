package com.tordebex.blelight.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. listener is the host activity when it implements
 * FragmentListener, so a fragment reports its events with listener.onFragmentEvent(...).
 */
public class BaseFragment extends Fragment {

    protected FragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        }
    }
}
