/*
 * Draws a horizontal load bar: one drawable stretched from the left edge to a width set by the
 * current progress within a min..max range. setLoadProgress stores the value and calls
 * postInvalidate, so it can be called from any thread, and onDraw then computes the width.
 */
package com.dormezo.rt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dormezo.reader.R;

public class ColorProgressView extends View
{
	int	mProgress	= 0;
	int	mMin		= 0;
	int	mMax		= 100;
	Drawable			mProgressIV	= null;

	public ColorProgressView(Context context)
	{
		super(context);
		mProgressIV = getContext().getResources().getDrawable(R.drawable.color_progress02);
	}

	public ColorProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mProgressIV = getContext().getResources().getDrawable(R.drawable.color_progress02);

	}

	public void setRange(int nMin,int nMax)
	{
		mMin = nMin;
		mMax = nMax;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The width starts at 48 px and grows linearly to full width. With a width of 448, range
		// 0..100 and progress 50, the fraction is 0.5 and the bar ends at 48 + 400 * 0.5 = 248 px.
		// setRange needs nMax different from nMin, since the fraction divides by their difference.
		float fProgress = (float)(mProgress-mMin)/(mMax-mMin);
		int nProgressX = (int) (48 + (getWidth()-48) * fProgress);
		Rect rectDst = new Rect(0, 0, nProgressX, getHeight());

		mProgressIV.setBounds(rectDst);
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
