/*
 * Draws a load bar from two nine-patch drawables: a background over the full view, and a
 * foreground whose width follows the progress within a min..max range. The casts assume both
 * resources are nine-patches. setLoadProgress stores the value and posts a redraw, so it can be
 * called off the UI thread. RtProgressDialog drives this view through setRange and
 * setLoadProgress.
 */
package com.dormezo.rt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dormezo.reader.R;

public class LoadingProgressView extends View
{
	int	mProgress	= 0;
	int	mMin		= 0;
	int	mMax		= 100;
	NinePatchDrawable	mProgressBg	= null;
	NinePatchDrawable			mProgressIV	= null;

	public LoadingProgressView(Context context)
	{
		super(context);

		mProgressBg = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress01);

		mProgressIV = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress02);

		
	}

	public LoadingProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mProgressBg = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress01);

		mProgressIV = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.loading_progress02);

		
	}

	/**
	 * nMax must differ from nMin because onDraw divides by their difference.
	 */
	public void setRange(int nMin,int nMax)
	{
		mMin = nMin;
		mMax = nMax;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Progress at or below mMin still shows 48 px of foreground. With a width of 248, range
		// 0..200 and progress 50, the fraction is 0.25 and the bar ends at 48 + 200 * 0.25 = 98
		// px.
		float fProgress = (float)(mProgress-mMin)/(mMax-mMin);
		int nProgressX = (int) (48 + (getWidth()-48) * fProgress);
		Rect	rectBg = new Rect(0, 0, getWidth(), getHeight());
		Rect	rectDst = new Rect(0, 0, nProgressX, getHeight());

		mProgressBg.setBounds(rectBg);
		mProgressIV.setBounds(rectDst);
		// The background is drawn first so the foreground paints over it.
		mProgressBg.draw(canvas);
		mProgressIV.draw(canvas);

	}

	public void setLoadProgress(int nProgress)
	{
		mProgress = nProgress;
		postInvalidate();
	}
	
	public int getProgress()
	{
		return mProgress;
	}
	public int getMax()
	{
		return mMax;
	}
}
