/*
 * Implemented by host activities so fragments can request a screen switch by FragmentId.
 */
package com.dormezo.reader.fragment;

public interface LeFragmenInterface {
	public void changeFragment(int id);
}
