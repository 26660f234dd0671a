package com.selvirel.third;

/**
 * Callbacks of a QQ sign-in started through ThirdPartyAuth; the activity that starts it implements
 * them.
 */
public interface IQQLoginResult {

	/**
	 * The QQ SDK signed the user in; the token is exchanged for the unionid next.
	 */
	void onQqLoginToken(String accessToken);

	/**
	 * The QQ sign-in failed or was cancelled.
	 */
	void onLoginFailed();
}
