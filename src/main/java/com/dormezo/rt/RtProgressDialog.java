/*
 * Shows a modal dialog with a LoadingProgressView, a message line and a percentage text. Each
 * setter looks up the child views in the inflated layout and keeps the percentage in step with the
 * bar, reading progress and max back from the view. Call setMax before setProgress, since the
 * bar's range otherwise stays at its default of 0..100.
 */
package com.dormezo.rt;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormezo.reader.R;

import java.text.DecimalFormat;

public class RtProgressDialog extends Dialog
{
	private View mLayout = null;

	public	RtProgressDialog(Context context) 
	{
		super(context,R.style.progress_dialog2);
		LayoutInflater inflater = LayoutInflater.from(context);  
		View v = inflater.inflate(R.layout.progress_dialog_layout, null); 
		mLayout = v.findViewById(R.id.dialog_view);
		
		// Not cancelable, so back does not dismiss it, and the owner must dismiss it when the work
		// ends.
		this.setCancelable(false);

		setContentView(mLayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
	}
	public void setMax(int nMax)
	{
		LoadingProgressView progressBar = (LoadingProgressView)mLayout.findViewById(R.id.progressBar1);
		progressBar.setRange(0, nMax);
		// Shows the bar if the layout hid it, then refreshes the text with the current progress so
		// a new max shows at once.
		if (progressBar.getVisibility() !=  View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		
		TextView	tvMessage = (TextView)mLayout.findViewById(R.id.tv_progress_content);
		tvMessage.setText(getProgressString( progressBar.getProgress(), progressBar.getMax()));
	}
	
	public void setProgress(int nProgress)
	{
		LoadingProgressView progressBar = (LoadingProgressView)mLayout.findViewById(R.id.progressBar1);
		progressBar.setLoadProgress(nProgress);
		
		TextView	tvMessage = (TextView)mLayout.findViewById(R.id.tv_progress_content);
		tvMessage.setText(getProgressString( progressBar.getProgress(), progressBar.getMax()));
	}
	
	public void setMessage(String strMessage)
	{
		TextView tvMessage = (TextView)mLayout.findViewById(R.id.tv_progress_message);
		tvMessage.setText(strMessage);
	}
		
	public String getProgressString(int nProgress,int nMax)
	{
		String str ="0%";
		
		// A max of 0 or less gives 0% without dividing. Otherwise the pattern scales the fraction
		// by 100 and keeps one decimal, so 1 of 3 gives 33.3% and 5 of 10 gives 50.0%.
		if (nMax>0)
		{
			double fraction = nProgress*1.0 / nMax;
			DecimalFormat df1 = new DecimalFormat("#0.0%");
			str = df1.format(fraction);
		}
		return str;
	}
}
