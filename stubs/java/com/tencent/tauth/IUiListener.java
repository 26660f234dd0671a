package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's com.tencent.tauth.IUiListener: the callback of a QQ sign-in.
 * onComplete gets a JSONObject with access_token, openid and expires_in.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
