/*
 * Binds one list row, made of a text label, an optional scaled icon and an on/off switch, to an
 * Effect model for BaseNiuBiAdapter. When the switch changes, onCheckedChanged writes the new
 * state back into the shared Effect. If an EffectAction was supplied, it then calls doEffect with
 * this row's eAction. onBindViewHolder installs the listener before setting the switch state, so a
 * recycled switch reports its state through the same guarded path.
 */
package com.tordebex.blelight.adapters.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tordebex.blelight.R;
import com.tordebex.blelight.adapters.BaseNiuBiAdapter;
import com.tordebex.blelight.utils.Support;

public class EffectItem implements BaseNiuBiAdapter.ViewHolderHandler<EffectItem.Effect>, CompoundButton.OnCheckedChangeListener {
    /**
     * Callback for a toggled row. The constants are string resource ids, and doEffect receives the
     * row's eAction as which, together with the new switch state.
     */
    public interface EffectAction {
        int shake_on_or_off = R.string.shake_on_or_off;
        int schedule_on_or_off = R.string.schedule_on_or_off;
        int motion_change = R.string.motion_change;
        int constant_change = R.string.constant_change;
        int music_change = R.string.music_change;
        int flash = R.string.flash;

        void doEffect(int which, boolean isOn);
    }

    public static final int TYPE_EFFECT = 0;
    public static final int TYPE_CLOCK = 1;
    public static final int TYPE_SUB_CLOCK = 2;

    private Effect effect;
    /**
     * Passed unchanged to doEffect as which; with the one-argument constructor it stays 0.
     */
    private int eAction;
    private EffectAction effectAction;
    private int type;

    public int getType() {
        return type;
    }

    public EffectItem.Effect getEffect() {
        return effect;
    }

    public int geteAction() {
        return eAction;
    }

    /**
     * This constructor leaves eAction at 0, type at 0 (TYPE_EFFECT) and effectAction null, so its
     * switch calls no action.
     */
    public EffectItem(EffectItem.Effect effect) {
        this.effect = effect;
    }

    public EffectItem(Effect effect, int eAction,EffectAction effectAction,int type) {
        this.effect = effect;
        this.eAction = eAction;
        this.effectAction = effectAction;
        this.type = type;
    }

    @Override
    public void updateData(EffectItem.Effect data) {
        this.effect = data;
    }

    @Override
    public EffectItem.Effect getData() {
        return effect;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.effect_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) {
        View itemView = holder.itemView;
        SwitchCompat scSwitch = (SwitchCompat) itemView.findViewById(R.id.scSwitch);
        // The listener is set before setChecked. If a recycled switch still shows a state that
        // differs from effect.checked, setChecked fires onCheckedChanged with isChecked equal to
        // effect.checked, and the guard there turns that call into a no-op instead of an action.
        scSwitch.setOnCheckedChangeListener(this);
        scSwitch.setChecked(effect.checked);
        TextView tvContent = (TextView) itemView.findViewById(R.id.tvContent);
        tvContent.setText(effect.name);
        // An icon id of 0 or below means no icon, and the compound drawable is cleared.
        if (effect.icon > 0) {
            Drawable drawable = Support.getDrawable(itemView.getContext(), effect.icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // ScaleDrawable with scale 1 and 1 shrinks the icon by (10000 - level) / 10000 of its
            // intrinsic size. At level 7000 a 40 px icon loses 12 px and is drawn at 28 px, which
            // is 70 percent.
            ScaleDrawable scaleDrawable = new ScaleDrawable(Support.getDrawable(itemView.getContext(), effect.icon), Gravity.CENTER, 1, 1);
            scaleDrawable.setVisible(true, true);
            scaleDrawable.setLevel(7000);
            tvContent.setCompoundDrawablesRelativeWithIntrinsicBounds(scaleDrawable, null, null, null);

        } else {
            tvContent.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.scSwitch:
                // Only a real change updates the model and calls doEffect, so a rebind with the
                // same value never re-sends the action. A row without effectAction only keeps
                // the state.
                if (effect.checked != isChecked) {
                    effect.checked = isChecked;
                    if (effectAction != null) {
                        effectAction.doEffect(eAction, isChecked);
                    }
                }
                break;
        }
    }

    /**
     * Mutable row model. The switch rewrites checked directly on this instance, so whoever holds
     * the same Effect sees the latest toggle.
     */
    public static class Effect {
        public String name;
        public boolean checked;
        public int icon;

        public Effect(String name, boolean checked, int icon) {
            this.name = name;
            this.checked = checked;
            this.icon = icon;
        }
    }
}
