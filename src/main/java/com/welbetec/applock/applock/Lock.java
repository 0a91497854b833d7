package com.welbetec.applock.applock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welbetec.applock.R;

/**
 * Image toggle that shows the lock or unlock drawable for its state.
 */
public class Lock extends ImageView implements View.OnClickListener {

    private boolean mIsLocked = false;
    private OnCheckedChangeListener mListener;

    public Lock(Context context) {
        super(context);
        init();
    }

    public Lock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Lock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setImageResource(R.drawable.unlock);
        setOnClickListener(this);
    }

    /**
     * Register a callback to be invoked when the locked state of this view
     * changes.
     *
     * @param listener
     *            the callback to call on locked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when the locked state
     * of a lock view changed.
     */
    public static interface OnCheckedChangeListener {
        /**
         * Called when the locked state of a lock view has changed.
         *
         * @param v
         *            the view whose state has changed
         * @param isLocked
         *            the new locked state of the view
         */
        public void onCheckedChanged(View v, boolean isLocked);
    }

    /**
     * Notifies the listener on every call, even when the value is unchanged. Calling this during
     * binding therefore triggers the callback.
     */
    public void setLock(boolean value) {
        mIsLocked = value;
        if (mListener != null) {
            mListener.onCheckedChanged(this, mIsLocked);
        }
        if (mIsLocked) {
            setImageResource(R.drawable.lock);
        } else {
            setImageResource(R.drawable.unlock);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a listener is set. The state flips before the callback, so the
        // listener gets the new value.
        if (mListener != null) {
            mIsLocked = !mIsLocked;
            mListener.onCheckedChanged(v, mIsLocked);
            if (mIsLocked) {
                setImageResource(R.drawable.lock);
            } else {
                setImageResource(R.drawable.unlock);
            }
        }
    }

}
