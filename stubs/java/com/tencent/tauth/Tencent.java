package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ Connect SDK entry point com.tencent.tauth.Tencent. There is no QQ client to
 * hand the sign-in to, so login completes it at once with a locally made access token and openid
 * and calls the listener back on the main thread, as the SDK does, so that the app's own code
 * (the token exchange at oauth2.0/me and the portal login) runs on.
 */
public class Tencent {

	private Tencent() {
	}

	/** The app id is not checked: there is no QQ client to register it with. */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Signs in for the given scope; the outcome goes to listener.onComplete. Returns 0. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
			response.put("expires_in", 7776000);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/**
	 * Routes an activity result of the SDK's sign-in screen to the listener. The stand-in answers
	 * login directly and starts no screen, so there is never such a result: returns false.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
