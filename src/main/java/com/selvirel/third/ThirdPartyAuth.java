package com.selvirel.third;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selvirel.SelviRelApplication;
import com.selvirel.util.SelvirelLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ sign-in helper. The activity given to the constructor implements IQQLoginResult and gets the
 * SDK's outcome; it must hand its onActivityResult to Tencent.onActivityResultData with
 * getUiListener(). The QQ account data is kept in prefs "third_auth": the unionid stored after a
 * successful app login is the id SplashActivity logs in with on the next start.
 */
public class ThirdPartyAuth {
	private static final String TAG = "ThirdPartyAuth";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	private final Tencent tencent;
	private final IQQLoginResult loginResult;
	private final IUiListener uiListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			try {
				JSONObject json = new JSONObject(String.valueOf(response));
				SharedPreferences.Editor editor = prefs().edit();
				editor.putString("openid", json.optString("openid"));
				editor.putString("nickname", json.optString("nickname"));
				editor.putString("avatar", json.optString("figureurl_qq_2"));
				editor.commit();
				loginResult.onQqLoginToken(json.getString("access_token"));
			} catch (JSONException e) {
				SelvirelLog.error(TAG, "qq login reply:" + e);
				loginResult.onLoginFailed();
			}
		}

		@Override
		public void onError(UiError uiError) {
			SelvirelLog.error(TAG, "qq login error");
			loginResult.onLoginFailed();
		}

		@Override
		public void onCancel() {
			loginResult.onLoginFailed();
		}
	};

	public ThirdPartyAuth(Activity activity) {
		this.loginResult = (IQQLoginResult) activity;
		this.tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
	}

	private static SharedPreferences prefs() {
		return SelviRelApplication.getInstance().getSharedPreferences("third_auth", Context.MODE_PRIVATE);
	}

	public void login(Activity activity) {
		tencent.login(activity, "all", uiListener);
	}

	public IUiListener getUiListener() {
		return uiListener;
	}

	/**
	 * The id the app's QQ login succeeded with; empty when there is none.
	 */
	public static String getAuthId() {
		return getUnionId();
	}

	public static void setUnionId(String unionId) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString("unionid", unionId);
		editor.commit();
	}

	public static String getUnionId() {
		return prefs().getString("unionid", "");
	}

	/**
	 * The QQ account is named by its unionid.
	 */
	public static String getUserName() {
		return getUnionId();
	}

	public static String getUserId() {
		return prefs().getString("openid", "");
	}

	public static String getNickName() {
		return prefs().getString("nickname", "");
	}

	public static String getAvatarUrl() {
		return prefs().getString("avatar", "");
	}

	/**
	 * Logout: the QQ account is forgotten, so the next start does not log in with it.
	 */
	public static void clearUserInfo() {
		SharedPreferences.Editor editor = prefs().edit();
		editor.clear();
		editor.commit();
	}
}
