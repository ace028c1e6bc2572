/*
 * Draws a horizontal progress bar from two nine-patch drawables: a background covering the whole
 * view and a fill stretched from the left edge. Callers set a min/max range, then push values
 * through setLoadProgress, which schedules a redraw.
 */
package com.dormezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dormezo.reader.R;

public class ProgressView extends View{
	int mProgress = 0;
	int mMin = 0;
	int mMax = 100;
	NinePatchDrawable mProgressBg = null;
	NinePatchDrawable mProgressIV = null;
	
	public ProgressView(Context context) {
		super(context);
		mProgressBg = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress01);	
		mProgressIV = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress02);		
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBg = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress01);	
		mProgressIV = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress02);		
	}
	
	/**
	 * Does not trigger a redraw, so the new range shows only at the next draw.
	 */
	public void setRange(int nMin, int nMax) {
		mMin = nMin;
		mMax = nMax;
	}
	
	 @Override   
     protected void onDraw(Canvas canvas) {   
         super.onDraw(canvas);    
         // Maps progress into a fraction of the range, e.g. min 0, max 100, progress 25 gives
         // 0.25.
         float fProgress = (float)(mProgress-mMin)/(mMax-mMin);
         // The fill is at least 48 pixels wide; with width 448 and 0.25 it becomes 48 + 400 * 0.25
         // = 148.
         int nProgressX = (int)(48 + (this.getWidth()-48) *fProgress);
         Rect rectBg = new Rect(0,0,getWidth(), getHeight());
         Rect rectDst = new Rect(0,0,nProgressX, getHeight());
         mProgressBg.setBounds(rectBg);
         mProgressIV.setBounds(rectDst);
         mProgressBg.draw(canvas);
         mProgressIV.draw(canvas);
    }   
	
	public void setLoadProgress(int nProgress) {
		mProgress = nProgress;
		// postInvalidate can be called off the UI thread.
		postInvalidate();
	}
	public int getProgress() {
		return mProgress;
	}
	public int getMax() {
		return mMax;
	}
	
}
