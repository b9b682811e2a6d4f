/*
 * Lets the user view, clear and replace the mesh network pass phrase. The field is pre-filled from
 * the app mesh settings only after the "pass_phrase" preference flag is set, which happens the
 * first time a new phrase is confirmed. The confirm menu item rejects an empty field with a toast
 * and otherwise asks for confirmation. OK sends the phrase to the mesh service, stores and saves
 * it, and closes the screen; cancel closes it unchanged.
 */
package com.tordebex.blelight.atys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tordebex.blelight.App;
import com.tordebex.blelight.R;
import com.tordebex.blelight.base.BaseActivity;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshController;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initView();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvPassword = (TextView) findViewById(R.id.tvPassword);
        // Without the flag, the stored phrase is not shown and the field keeps whatever the layout
        // gives it.
        if (XML.pref().getBoolean("pass_phrase",false)) {
            tvPassword.setText(App.getAppMeshSettings().getPassPhrase());
        }
        findViewById(R.id.ivDelete).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aty_add_clock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.confirm:
                // final so that the dialog's OK handler uses the value read when confirm was
                // tapped; edits made later do not change it.
                final String password = tvPassword.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    showToast(getString(R.string.aty_toast_password_error));
                    // break leaves handled false, so after the toast the item is reported as not
                    // handled.
                    break;
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.title_dialog_warning))
                        .setMessage(getString(R.string.dialog_message_change_password))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The mesh service gets the phrase before the settings are saved.
                                // The flag is written only if it is not yet set, so later openings
                                // show this phrase.
                                MeshController.get().getMeshService().setNetworkPassPhrase(password);
                                App.getAppMeshSettings().setPassPhrase(password);
                                App.saveAppMeshSettings();
                                if (!XML.pref().getBoolean("pass_phrase",false)) {
                                    XML.edit().putBoolean("pass_phrase",true).apply();
                                }
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel also closes the screen without saving, so the user must
                                // reopen it to try again.
                                finish();
                            }
                        })
                        .create().show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivDelete:
                // After this, a confirm hits the empty check and shows the toast instead of the
                // dialog.
                tvPassword.setText("");
                break;
        }
    }
}
