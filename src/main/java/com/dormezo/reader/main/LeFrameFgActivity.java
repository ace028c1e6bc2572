/*
 * Hosts a single full-screen fragment in R.id.fragments and picks which one from the int extra
 * "flg". onCreate reads that id and hands it to initFragment, which builds the matching fragment
 * and shows it through the private changeFragment(Fragment, boolean). Child fragments reach this
 * activity through LeFragmenInterface.changeFragment(int), which reruns the same switch with a new
 * id. The header back button opens LeMainFgActivity.
 */
package com.dormezo.reader.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dormezo.media.MediaFragment;
import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeBook;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeCheckInfoFragment;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.login.LeFeedBackFragment;
import com.dormezo.reader.login.LeFindPwdFragment;
import com.dormezo.reader.login.LeLoginFragment;
import com.dormezo.reader.login.LeRegisterByMobileFragment;
import com.dormezo.reader.login.LeRegisterFragment;
import com.dormezo.reader.login.LeResetInfoFragment;
import com.dormezo.reader.login.LeResetPwdFragment;

public class LeFrameFgActivity extends LeBaseActivity implements LeFragmenInterface{

	/**
	 * Stays 0 when the intent has no "flg" extra, so the screen shows nothing unless 0 equals one
	 * of the FragmentId cases.
	 */
	private int num = 0 ;
	private FragmentManager fragmentManager;  //Fragment管理
	private Intent intent;
	private LeBook book;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.le_fragmentactivity_frame);
		
		initHead();
		btn_search.setVisibility(View.INVISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts a new main activity rather than finishing this one.
				Intent intent = new Intent(LeFrameFgActivity.this,LeMainFgActivity.class);
				startActivity(intent);
			}
		});
	

		// Must be set before initFragment, because every fragment switch opens its transaction on
		// this manager.
		fragmentManager = getSupportFragmentManager();
		intent = getIntent();
		num = intent.getIntExtra("flg", num);
		initFragment(num) ;
	}


	/**
	 * The num argument is ignored, and init is false, so this replacement is added to the back
	 * stack.
	 */
	public void changeFragment(Fragment f, int num) 
	{
		changeFragment(f, false);
	}

	/**
	 * An id with no matching case reaches default and leaves the container as it was.
	 */
	public void initFragment(int num)
	{
		switch (num) 
		{
			case FragmentId.LOGIN:
				changeFragment(new LeLoginFragment(), true);
				break;
			case FragmentId.RESETPWD:
				changeFragment(new LeResetPwdFragment(), true);
			
				break;
			case FragmentId.CHECKINFO:
				changeFragment(new LeCheckInfoFragment(), true);
				
				break;
			case FragmentId.FEEDBACK:
				changeFragment(new LeFeedBackFragment(), true);
			
				break;
			case FragmentId.REGISTER:
				changeFragment(new LeRegisterFragment(), true);
				
				break;
			case FragmentId.REGISTERBYMOBILE:
				changeFragment(new LeRegisterByMobileFragment(), true);
				
				break;
			case FragmentId.FINDPWD:
				changeFragment(new LeFindPwdFragment(), true);
				
				break;
			case FragmentId.RESETINFO:
				changeFragment(new LeResetInfoFragment(), true);
				break;
			case FragmentId.SEARCH:
				changeFragment(new LeBookSearchfragment(), true);
				
				break;
			case FragmentId.SEARCHDETAIL:
				changeFragment(new LeSearchDetailfragment(), true);
				
				break;
				
			case FragmentId.MEDIA:
				// Expects a Bundle under "bundle" that holds the LeBook under "book", which is how
				// LeMainFgActivity builds the intent for .mp3 books.
				Bundle bundle = this.intent.getBundleExtra("bundle"); 
				book = (LeBook)bundle.getSerializable("book");
				
				MediaFragment mediaFragment = new MediaFragment();
				Bundle arguments = new Bundle();
				// The book is passed on to MediaFragment under the same "book" key.
				arguments.putSerializable("book", book);
				mediaFragment.setArguments(arguments);
				changeFragment(mediaFragment, true);
				break;
			default:
				break;
			}
		}

	
	/**
	 * 切换Fragment
	 * @param f 待显示的Fragment
	 * @param init 是否第一次加载Fragment
	 */
	private void changeFragment(Fragment f, boolean init) 
	{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.fragments, f);
		// Only a non-initial switch is put on the back stack, so the back key can undo it.
		if(!init)
		{
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * 从子Fragment转换到另一个Fragment。
	 */
	@Override
	public void changeFragment(int num) 
	{
		// initFragment passes init true, so a switch requested by a child replaces the current
		// fragment without adding a back-stack entry.
		this.num = num;
		initFragment(num);
	}

}
