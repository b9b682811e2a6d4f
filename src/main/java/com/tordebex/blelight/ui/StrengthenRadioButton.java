/*
 * A RadioButton that pulls the framework's button drawable out of CompoundButton by reflection and
 * draws it itself. The drawable is centered horizontally, and sits in the space above the text, or
 * in the middle of the view when there is no text. Each constructor calls initView to capture the
 * drawable and set the minimum height and gravity. onDraw positions and draws it after the normal
 * drawing, and drawableStateChanged keeps its checked and pressed state current.
 */
package com.tordebex.blelight.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.lang.reflect.Field;

@SuppressWarnings("FieldCanBeLocal")
public class StrengthenRadioButton extends RadioButton {

    /**
     * Null if reflection failed or there is no drawable. If the drawable is not a
     * StateListDrawable, the cast throws before the field is cleared, so the framework keeps
     * drawing it as usual.
     */
    private StateListDrawable buttonDrawable;
    /**
     * Set once at construction; later text changes do not update it.
     */
    private boolean hasText = false;

    public StrengthenRadioButton(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public StrengthenRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public StrengthenRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StrengthenRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            // Is there text in this RadioButton
            hasText = !TextUtils.isEmpty(getText());
            // Take over the button drawable so it can be drawn centered
            Field field = CompoundButton.class.getDeclaredField("mButtonDrawable");
            field.setAccessible(true);
            buttonDrawable = (StateListDrawable) field.get(this);
            // Clearing the field stops CompoundButton from drawing the drawable in its usual start
            // position, so only onDraw below draws it.
            field.set(this, null);
            if (buttonDrawable != null && buttonDrawable.isStateful()) {
                // With this view as callback, changes inside the drawable invalidate this view.
                buttonDrawable.setCallback(this);
                buttonDrawable.selectDrawable(0);
                // Set button drawable height
                if (hasText) {
                    // Leaves room for the text below the drawable; e.g. 14 px text and a 48 px
                    // drawable give round(62.4) = 62.
                    setMinHeight(Math.round(getTextSize() + buttonDrawable.getCurrent().getIntrinsicHeight() + 0.4f));
                    setGravity(Gravity.BOTTOM);
                } else {
                    setMinHeight(buttonDrawable.getCurrent().getIntrinsicHeight());
                    setGravity(Gravity.CENTER);
                }
                buttonDrawable.setState(getDrawableState());
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            final int buttonHeight = buttonDrawable.getIntrinsicHeight();
            final int buttonWidth = buttonDrawable.getIntrinsicWidth();

            int y;
            if (hasText) {
                // Limits the drawable to the area above the text line.
                y = (int) (getHeight() - getTextSize());
            } else {
                y = getHeight();
            }

            int width = getWidth();

            // Center the drawable horizontally and in the space above the text
            int top = (y - buttonHeight) / 2;
            int bottom = top + buttonHeight;
            int left = (width - buttonWidth) / 2;
            // Mirrors left, so when the width minus the drawable width is odd the bounds are one
            // pixel wider; e.g. width 101 and drawable 48 give 26–75.
            int right = width - left;

            buttonDrawable.setBounds(left, top, right, bottom);
        }

        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // Drawn after super so that it sits on top of the background and text.
            buttonDrawable.draw(canvas);
        }

    }

    @Override
    protected void drawableStateChanged() {
        if (buttonDrawable != null) {
            // CompoundButton no longer holds the drawable, so its state is copied here on every
            // change.
            buttonDrawable.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }


}
