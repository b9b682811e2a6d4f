/*
 * Shows a list of choices in an AlertDialog built around a custom layout that holds a title, a
 * list and a cancel button. The constructors set the theme and the cancel options, then init()
 * creates the builder and inflates the layout. The setters fill the list and store one click
 * listener. show() builds the dialog and wires the list and the cancel button to it; picking a row
 * reports its position and then dismisses the dialog.
 */
package com.tordebex.iosui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordebex.iosui.R;

public class IosListDialog {
    private TextView tvTitle;
    private ListView lvItems;
    private Button btnCancel;
    private Context context;
    private DialogInterface.OnClickListener onClickListener;
    private AlertDialog.Builder builder;
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener onCancelListener;
    /**
     * Field initializers run before constructor bodies, so the second constructor can overwrite
     * this before init() reads it.
     */
    private int themeResId = R.style.IosListStyle_AlertDialog;

    public IosListDialog(@NonNull Context context) {
        init(context);
    }


    public IosListDialog(@NonNull Context context, @StyleRes int themeResId) {
        this.themeResId = themeResId;
        init(context);
    }

    public IosListDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        this.cancelable = cancelable;
        this.onCancelListener = cancelListener;
        init(context);
    }

    private void init(@NonNull Context context) {
        this.context = context;
        // Reads cancelable and onCancelListener at this point, so those fields must be assigned
        // before init() runs.
        builder = new AlertDialog.Builder(context, themeResId)
                .setCancelable(cancelable)
                .setOnCancelListener(onCancelListener);
        View view = LayoutInflater.from(context).inflate(R.layout.ios_list_dialog_layout, null);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        lvItems = (ListView) view.findViewById(R.id.lvItems);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        builder.setView(view);
    }

    public IosListDialog setTitle(CharSequence title) {
        tvTitle.setText(title);
        return this;
    }

    public IosListDialog setAdapter(ListAdapter adapter, DialogInterface.OnClickListener onClickListener) {
        lvItems.setAdapter(adapter);
        this.onClickListener = onClickListener;
        return this;
    }

    public IosListDialog setItems(@ArrayRes int resId, DialogInterface.OnClickListener onClickListener) {
        // Each string is placed in the text1 view of an ios_list_item row.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.ios_list_item, android.R.id.text1, context.getResources().getStringArray(resId));
        lvItems.setAdapter(arrayAdapter);
        this.onClickListener = onClickListener;
        return this;
    }

    public void show() {
        // The handlers are set here because they must capture this particular dialog; a later
        // show() rebinds them to the newer one.
        final AlertDialog dialog = builder.create();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not run the cancel listener, so that listener fires only when the
                // dialog is cancelled in another way.
                dialog.dismiss();
            }
        });
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickListener.onClick(dialog, position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
