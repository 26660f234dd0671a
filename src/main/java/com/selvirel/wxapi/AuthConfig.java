package com.selvirel.wxapi;

/**
 * WeChat sign-in settings shared between LoginActivity, which sends the request, and the SDK's
 * callback.
 */
public class AuthConfig {

	/**
	 * The OAuth state of the last WeChat sign-in request; a reply must carry the same value.
	 */
	public static String state;
}
