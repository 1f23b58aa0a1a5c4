/*
 * A SurfaceView whose size can be forced at run time. resize stores a width and height, fixes the
 * surface buffer to them and requests a new layout, after which onMeasure reports that size
 * instead of the parent's measure.
 */
package com.rentevik.furniture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ResizeAbleSurfaceView extends SurfaceView {
    private int mWidth = -1;
    private int mHeight = -1;

    public ResizeAbleSurfaceView(Context context) {
        super(context);
    }

	public ResizeAbleSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeAbleSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // -1 means no size has been set yet, so the normal measure applies.
        if (-1 == mWidth || -1 == mHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
			setMeasuredDimension(mWidth, mHeight);
		}
    }

    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        getHolder().setFixedSize(width,height);
        requestLayout();
        invalidate();

    }
}
