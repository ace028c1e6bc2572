/*
 * Distinct integer screen ids, 1 to 11, which a fragment hands to its host's
 * LeFragmenInterface.changeFragment; LeCheckInfoFragment passes RESETINFO.
 */
package com.dormezo.reader.fragment;

 public  class FragmentId {
	 public final static int LOGIN=1;
	 public final static int RESETPWD=2;
	 public final static int CHECKINFO=3;
	 public final static int FEEDBACK=4;
	 public final static int REGISTER=5;
	 public final static int REGISTERBYMOBILE=6;
	 public final static int FINDPWD=7;
	 public final static int RESETINFO=8;
	 public final static int SEARCH=9;
	 public final static int SEARCHDETAIL=10;
	 public final static int MEDIA=11;
}
