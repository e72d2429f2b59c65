package com.renrobex.drumate.misc;

import android.view.MotionEvent;
import android.view.View;

/**
 * Steps a number with an increment and a decrement view: a tap steps once, and a long press keeps
 * stepping every counter delay until the view is released. The number stops at the range bounds,
 * or wraps to the other bound when cycling is on.
 */
public class CounterHandler {

    public interface CounterListener {
        void onIncrement(View incrementalView, long number);

        void onDecrement(View decrementalView, long number);
    }

    private View mIncrementalView;
    private View mDecrementalView;
    private long mNumber;
    private long mMinRange;
    private long mMaxRange;
    private boolean mIsCycle;
    private int mCounterDelay;
    private int mCounterStep;
    private CounterListener mListener;

    /**
     * The view being held, or null. Each run steps once for it and posts itself again.
     */
    private View mHeldView;
    private final Runnable mRepeatStep = new Runnable() {
        @Override
        public void run() {
            if (mHeldView != null) {
                step(mHeldView);
                mHeldView.postDelayed(this, mCounterDelay);
            }
        }
    };

    public CounterHandler setIncrementalView(View incrementalView) {
        mIncrementalView = incrementalView;
        return this;
    }

    public CounterHandler setDecrementalView(View decrementalView) {
        mDecrementalView = decrementalView;
        return this;
    }

    public CounterHandler setStartNumber(long startNumber) {
        mNumber = startNumber;
        return this;
    }

    public CounterHandler setMinRange(long minRange) {
        mMinRange = minRange;
        return this;
    }

    public CounterHandler setMaxRange(long maxRange) {
        mMaxRange = maxRange;
        return this;
    }

    public CounterHandler setIsCycle(boolean isCycle) {
        mIsCycle = isCycle;
        return this;
    }

    public CounterHandler setCounterDelay(int counterDelay) {
        mCounterDelay = counterDelay;
        return this;
    }

    public CounterHandler setCounterStep(int counterStep) {
        mCounterStep = counterStep;
        return this;
    }

    public CounterHandler setListener(CounterListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Moves the number without calling the listener.
     */
    public void resetNumber(long number) {
        mNumber = number;
    }

    public void initialize() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(v);
            }
        };
        View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mHeldView = v;
                mRepeatStep.run();
                return true;
            }
        };
        // Returns false so clicks and long clicks are still detected; this only ends a hold.
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.removeCallbacks(mRepeatStep);
                    mHeldView = null;
                }
                return false;
            }
        };
        for (View view : new View[]{mIncrementalView, mDecrementalView}) {
            view.setOnClickListener(onClick);
            view.setOnLongClickListener(onLongClick);
            view.setOnTouchListener(onTouch);
        }
    }

    private void step(View view) {
        if (view == mIncrementalView) {
            mNumber += mCounterStep;
            if (mNumber > mMaxRange) {
                mNumber = mIsCycle ? mMinRange : mMaxRange;
            }
            mListener.onIncrement(view, mNumber);
        } else {
            mNumber -= mCounterStep;
            if (mNumber < mMinRange) {
                mNumber = mIsCycle ? mMaxRange : mMinRange;
            }
            mListener.onDecrement(view, mNumber);
        }
    }
}
