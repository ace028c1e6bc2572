/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): the callback of its calls.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
