package com.tordebex.blelight;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, the host, and prints what the main screen shows:
 * {@code mvn -B -q test -Dtest=StartApp}. Surefire's default run leaves it out (not a *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = AppHost.startMain();
        MainActivity activity = main.get();
        TextView status = activity.findViewById(R.id.ivStatus);
        System.out.println("title:  " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("status: " + (status.getCompoundDrawablesRelative()[0] != null && status.getText().length() == 0
                ? "connected" : status.getText()));
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tvContent);
            System.out.println("list:   " + (text != null ? text.getText() : "?"));
        }
        AppHost.end(main);
    }
}
