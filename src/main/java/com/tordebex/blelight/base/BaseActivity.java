/*
 * Base activity that shares one reusable Toast and one progress dialog among subclasses.
 * showProgressDialog and hideProgressDialog must be paired: a dialog is created only when none
 * exists, and hiding clears the reference. Subclasses must supply initView.
 */
package com.tordebex.blelight.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * 基础Activity类
 */

public abstract class BaseActivity extends AppCompatActivity {

    protected volatile ProgressDialog mProgressDialog;
    protected volatile Toast toast;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One Toast instance is created lazily and reused; each later call only swaps its text, so a
     * new message replaces the one already on screen.
     */
    protected void showToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        }
        toast.setText(resId);
        toast.show();
    }

    protected void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        }
        toast.setText(msg);
        toast.show();
    }

    protected void showProgressDialog(int msgRes) {
        // A second call while a dialog is showing is ignored, including its message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this) {
                @Override
                public void onBackPressed() {
                    // The dialog is not cancelable, but the back key is forwarded to the
                    // activity's own back handling.
                    BaseActivity.this.onBackPressed();
                }
            };
            mProgressDialog.setMessage(getString(msgRes));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    protected void hideProgressDialog(int toastRes) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // A toast appears only when a dialog was actually showing and toastRes is non-zero;
            // passing 0 hides silently.
            if (toastRes != 0)
                showToast(toastRes);
        }
    }

    protected abstract void initView();

    public void finish(int resultCode, Intent data) {
        // With a null Intent only the result code is set.
        if (data == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, data);
        }
        finish();
    }
}
