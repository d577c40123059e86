/*
 * An ImageView used as a toggle: it starts on, and each click flips the state, swaps between the
 * on and off images, and reports the new state to the listener if one is set. setSwitchState
 * changes the state and image without notifying the listener.
 */
package com.android.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvivio.launcher.R;

public class SwitchButton extends ImageView implements View.OnClickListener {

    public static interface OnChangeListener {
        public void onChange(SwitchButton button, boolean switchOn);
    }

    private boolean mSwitchOn = true;
    private OnChangeListener mListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClickListener(this);
        changeState(mSwitchOn);
    }

    private void changeState(boolean state) {
        if (state) {
            setImageResource(R.drawable.update_setting_on);
        } else {
            setImageResource(R.drawable.update_setting_off);
        }
    }

    /**
     * Changes the state and image only; the listener is called only on clicks.
     */
    public void setSwitchState(boolean state) {
        mSwitchOn = state;
        changeState(mSwitchOn);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        mListener = onChangeListener;
    }

    @Override
    public void onClick(View v) {
        mSwitchOn = !mSwitchOn;
        changeState(mSwitchOn);
        // The listener is optional, and the click still toggles the switch when none is set.
        if (mListener != null) {
            mListener.onChange(this, mSwitchOn);
        }
    }
}
