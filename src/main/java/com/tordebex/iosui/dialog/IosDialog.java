/*
 * Builds an AlertDialog around one inflated custom layout with a title, a message, an optional
 * text field and up to three buttons, which the caller reveals through chained setters. The
 * constructors create the builder and inflate the layout. Each setter either edits those views
 * directly or passes items or an adapter to the builder, and returns this. show() creates the
 * dialog from the builder, so builder settings must come before it, while view edits also reach a
 * dialog already showing. Button handlers and the text watcher read the dialog and listener fields
 * when an event fires, not when they are set.
 */
package com.tordebex.iosui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tordebex.iosui.R;
import com.tordebex.iosui.uitls.Support;

public class IosDialog {

    private AlertDialog.Builder builder;
    /**
     * Record which buttons have been added, so each button setter can restyle the full combination
     * whatever order the setters are called in.
     */
    private boolean hasB1, hasB2, hasB3;
    /**
     * Null until show() is first called.
     */
    private AlertDialog dialog;
    private Context context;
    private View rootView;
    private TextView title;
    private TextView message;
    private EditText edit;
    private Button button1;
    private Button button2;
    private Button button3;
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copies the text into the public editText, so callers can read it without the view,
            // then hands the same sequence to the listener if one is set.
            editText = s.toString();
            if (lis != null) lis.onTextChange(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private OnTextChangedListener lis;
    /**
     * Set to "" by setEditable when the default is null or empty, then updated on every change.
     */
    public String editText;
    /**
     * Set only by setEditable(true) and never cleared; show() then opens the soft keyboard with
     * the dialog.
     */
    private boolean showInputSoft = false;

    public IosDialog(@NonNull Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context, R.style.IosStyle_AlertDialog);
        initView();
    }

    public IosDialog(@NonNull Context context, @StyleRes int themeResId) {
        this.context = context;
        builder = new AlertDialog.Builder(context, themeResId);
        initView();
    }

    /**
     * The cancel settings are stored on the builder, so they apply to every dialog that show()
     * builds later.
     */
    public IosDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(context);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(cancelListener);
        initView();
    }

    private void initView() {
        // Inflated with the builder's themed context so the layout picks up the dialog style; no
        // parent is passed because the dialog attaches the view itself.
        rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.ios_dialog_layout, null);
        title = (TextView) rootView.findViewById(android.R.id.title);
        message = (TextView) rootView.findViewById(android.R.id.message);
        edit = (EditText) rootView.findViewById(android.R.id.edit);
        button1 = (Button) rootView.findViewById(android.R.id.button1);
        button2 = (Button) rootView.findViewById(android.R.id.button2);
        button3 = (Button) rootView.findViewById(android.R.id.button3);
        builder.setView(rootView);
    }

    public IosDialog setEditable(boolean isEditable, @Nullable String defaultText, OnTextChangedListener textChangedListener) {
        if (isEditable) {
            edit.setVisibility(View.VISIBLE);
            // The watcher is attached only after the default text is set, so that text does not
            // reach the listener; editText is assigned directly instead.
            edit.setText(defaultText);
            editText = TextUtils.isEmpty(defaultText) ? "" : defaultText;
            showInputSoft = true;
            lis = textChangedListener;
            // Removing the watcher before adding it keeps it registered once when setEditable is
            // called again, so each change fires the listener a single time.
            edit.removeTextChangedListener(watcher);
            edit.addTextChangedListener(watcher);
        }
        return this;
    }

    public IosDialog setPositiveButton(String text, final DialogInterface.OnClickListener onClickListener) {
        hasB1 = true;
        button1.setVisibility(View.VISIBLE);
        button1.setText(text);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the dialog is dismissed either way, after the listener
                // runs.
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
        // Restyles using every button added so far, so adding a second button replaces the
        // single-button background given earlier.
        setButtonsStyle(hasB1, hasB2, hasB3);
        return this;
    }

    public IosDialog setNegativeButton(String text, final DialogInterface.OnClickListener onClickListener) {
        hasB2 = true;
        button2.setVisibility(View.VISIBLE);
        button2.setText(text);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        setButtonsStyle(hasB1, hasB2, hasB3);
        return this;
    }

    public IosDialog setNeutralButton(String text, final DialogInterface.OnClickListener onClickListener) {
        hasB3 = true;
        button3.setVisibility(View.VISIBLE);
        button3.setText(text);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);

                }
                dialog.dismiss();
            }
        });
        setButtonsStyle(hasB1, hasB2, hasB3);
        return this;
    }

    /**
     * Picks backgrounds from the set of buttons added. button2 takes the left-edge drawable, and
     * button1 (or button3 when button1 is absent) takes the right-edge one; with all three,
     * button3 gets the plain background. The right-edge button, and button3 when all three are
     * present, also get a vertical line on the left and a horizontal line on top. A lone button
     * gets the double background. Earlier styling is never cleared, only overwritten.
     */
    public void setButtonsStyle(boolean hasButton1, boolean hasButton2, boolean hasButton3) {
        if (hasButton1 && hasButton2 && hasButton3) {
            button1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vertical_line, R.drawable.horizontal_line, 0, 0);
            button1.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_right));
            button3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vertical_line, R.drawable.horizontal_line, 0, 0);
            button3.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_background));
            button2.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_left));
        } else if (hasButton1 && hasButton2) {
            button1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vertical_line, R.drawable.horizontal_line, 0, 0);
            button1.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_right));
            button2.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_left));
        } else if (hasButton1 && hasButton3) {
            button1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vertical_line, R.drawable.horizontal_line, 0, 0);
            button1.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_right));
            button3.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_left));
        } else if (hasButton2 && hasButton3) {
            button3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vertical_line, R.drawable.horizontal_line, 0, 0);
            button3.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_right));
            button2.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_left));
        } else if (hasButton1) {
            button1.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_double));
        } else if (hasButton2) {
            button2.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_double));
        } else if (hasButton3) {
            button3.setBackground(Support.getDrawable(context, R.drawable.ios_dialog_button_pressed_double));
        }
    }

    /**
     * Null before the first show(); after that, the dialog from the latest show().
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Each call builds a new dialog from the builder, which takes the custom view over from the one
     * before. Button handlers dismiss whichever dialog was built last.
     */
    public void show() {
        // A view can have only one parent, so rootView is detached from the previous dialog's
        // window before the builder adds it to a new one.
        if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        dialog = builder.create();
        if (showInputSoft) {
            // The two flags occupy separate bit fields, so adding them is the same as OR-ing them:
            // the keyboard opens with the dialog and the window pans to keep the focused field
            // visible.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        dialog.show();
    }

    /**
     * Changes the inflated view directly, so it also updates a dialog that is already showing.
     */
    public IosDialog setTitle(@StringRes int titleId) {
        title.setVisibility(View.VISIBLE);
        title.setText(titleId);
        return this;
    }

    public IosDialog setTitle(CharSequence title) {
        this.title.setVisibility(View.VISIBLE);
        this.title.setText(title);
        return this;
    }

    public IosDialog setMessage(@StringRes int messageId) {
        message.setVisibility(View.VISIBLE);
        message.setText(messageId);
        return this;
    }

    public IosDialog setMessage(CharSequence message) {
        this.message.setVisibility(View.VISIBLE);
        this.message.setText(message);
        return this;
    }

    /**
     * Passed straight to the builder, so this only affects dialogs built by a later show().
     */
    public IosDialog setItems(String[] items, DialogInterface.OnClickListener onClickListener) {
        builder.setItems(items, onClickListener);
        return this;
    }

    public IosDialog setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        builder.setAdapter(adapter, listener);
        return this;
    }

    public interface OnTextChangedListener {
        void onTextChange(CharSequence sequence);
    }

}
