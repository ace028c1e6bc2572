/*
 * Switches the fragments of a tab bar: the checked child of the RadioGroup picks the fragment at
 * the same index, shown in the container and resumed; the others are hidden.
 */
package com.dormezo.reader.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;
	private int currentTab = 0;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;

		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
			}
		}
	}

	private void showTab(int index) {
		// A tab added by a transaction still pending counts as added.
		fragmentActivity.getSupportFragmentManager().executePendingTransactions();
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(index);
		// The tab left is paused and a tab shown again is resumed, as screens are.
		fragments.get(currentTab).onPause();
		if (fragment.isAdded()) {
			fragment.onResume();
		} else {
			ft.add(fragmentContentId, fragment);
		}
		currentTab = index;
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) {
				ft.show(fragments.get(i));
			} else {
				ft.hide(fragments.get(i));
			}
		}
		ft.commit();
	}

	public void setOnRgsExtraCheckedChangedListener(
			OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	public interface OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
