/*
 * Tells taps from drags. The raw screen position is recorded on down and on up, and onClick runs
 * only when the finger moved no more than the system touch slop on both axes. onTouch always
 * returns false, so the view's own handling still receives every event. Subclasses override
 * onClick and can read the recorded points.
 */
package com.daldevel.ad;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 自定义touch，区分点击和滑动事件
 */
public class MyTouchListener implements View.OnTouchListener {
    private final PointF mStart = new PointF();
    private final PointF mEnd = new PointF();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStart.x = x;
                mStart.y = y;
                break;
            case MotionEvent.ACTION_UP:
                mEnd.x = x;
                mEnd.y = y;
                // Example: with a slop of 24 px, a move of 10 px across and 30 px down counts as a
                // drag, so onClick is skipped.
                float dx = Math.abs(x - mStart.x);
                float dy = Math.abs(y - mStart.y);
                if (dx <= touchSlop(v) && dy <= touchSlop(v)) {
                    onClick(v);
                }
                break;
        }
        return false;
    }

    /**
     * 计算touch阀值，用来区分点击和滑动
     *
     * @param v view
     * @return 阀值
     */
    private int touchSlop(View v) {
        return ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
    }

    /**
     * 推给子类来复写
     *
     * @param v view
     */
    protected void onClick(View v) {
    }

    /**
     * Returns the same mutable PointF that the next gesture overwrites, not a copy.
     */
    PointF getActionDownPoint() {
        return mStart;
    }

    PointF getActionUpPoint() {
        return mEnd;
    }
}
