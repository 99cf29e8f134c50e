/*
 * Paints the periods of one time slot as bars in the primary color. setData supplies the slot's
 * range and the list; onDraw clips each period to that range and maps it onto the view height.
 * onSizeChanged also passes the size to the edge-shaped background of the parent FrameLayout, so
 * the view has to sit inside such a parent.
 */
package de.ixsatro.ttf.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.ixsatro.ttf.R;

import java.util.ArrayList;

public final class DrawView extends View {
    private final Paint mPaint = new Paint();
    private int mStart;
    private int mEnd;
    private ArrayList<Period> mTimes;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    public DrawView(Context context) {
        this(context, null);
    }

    /**
     * A redraw is requested only when a different list object arrives; a new range with the same
     * list waits for the next redraw.
     */
    public void setData(int start, int end, ArrayList<Period> times) {
        mStart = start;
        mEnd = end;
        if(mTimes!= times)
            invalidate();
        mTimes = times;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // After the base call, the size goes to the EdgeShape in the parent's ShapeDrawable
        // background; a parent or background of another type throws ClassCastException.
        super.onSizeChanged(w, h, oldw, oldh);
        ((CalendarFragment.EdgeShape) ((ShapeDrawable)((FrameLayout)getParent()).getBackground()).getShape()).setSize(w,h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if(mTimes !=null){
            for(Period p:mTimes){
                int start=p.getStart();
                int end=p.getEnd();
                float cStart= Math.max(start, mStart);
                float cEnd= Math.min(end, mEnd);
                float height=getMeasuredHeight();
                // A value maps to (value - mStart)/60 of the height, so 60 units fill the view.
                // Example: mStart 480 and a period 490..510 give a bar from 1/6 to 1/2 of the
                // height.
                canvas.drawRect(0,(cStart-mStart)/60f*height,getWidth(),(cEnd-mStart)/60f*height,mPaint);
            }
        }
    }
}
