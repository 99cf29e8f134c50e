/*
 * Horizontal scroll view that tells one registered listener when its content is touched, at most
 * once per 250 milliseconds, while every touch event still goes to the normal scrolling logic.
 */
package de.ixsatro.ttf.gantt.fragments;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public final class TBHorizontalScrollView extends HorizontalScrollView {
    public interface OnContentTouchedListener {
        void onContentTouched();
    }
    /**
     * This is the single listener. While it is null nothing is reported and the throttle timestamp
     * is not advanced.
     */
    private OnContentTouchedListener mListener;
    public void setContentTouchedListener(OnContentTouchedListener l) {
        mListener = l;
    }
    public TBHorizontalScrollView(Context context) {
        super(context);
    }
    public TBHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TBHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (mListener != null) {
            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime is monotonic, so changes to the wall clock cannot block or flood
            // reports. The timestamp field starts at 0.
            if ((now - mLastReportMillis) > 250) {
                // only report every 250 millis
                mLastReportMillis = now;
                mListener.onContentTouched();
            }
        }
        return super.onTouchEvent(ev);
    }

    private long mLastReportMillis;
}
