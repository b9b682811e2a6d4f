package com.tordebex.iosui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Adds no behaviour; both constructors pass straight through to ProgressDialog.
 */
public class ProgressDailog extends ProgressDialog {

    public ProgressDailog(Context context) {
        super(context);
    }

    /**
     * @param context the current context
     * @param theme   the theme (<var>themeResId</var>) to be applied while the progress dialog is
     *                running.
     */
    public ProgressDailog(Context context, int theme) {
        super(context, theme);
    }
}
