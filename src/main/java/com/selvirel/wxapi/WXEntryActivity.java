package com.selvirel.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.selvirel.R;
import com.selvirel.activity.BaseActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.itools.YHItools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WeChat SDK's callback screen. A sign-in reply carrying the state kept in AuthConfig gives a
 * one-time code: it is exchanged for an access token and the openid, these for the user info, and
 * the openid and profile log in to the app, as LoginActivity's QQ login does with the unionid.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
				&& TextUtils.equals(((SendAuth.Resp) resp).state, AuthConfig.state)) {
			ServiceLauncher.getWxInfo(this, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID"
					+ "&secret=YOUR_WECHAT_APP_SECRET&code=" + ((SendAuth.Resp) resp).code
					+ "&grant_type=authorization_code", new WxTokenReceiver(this, new Handler()));
		} else {
			finish();
		}
	}

	/**
	 * A reply of WeChat's open API, or null after the failure toast and closing the screen when the
	 * request failed or WeChat answered an errcode.
	 */
	private static JSONObject wxReply(WXEntryActivity activity, int resultCode, Bundle resultData) {
		try {
			if (resultData != null && resultCode == 200) {
				JSONObject json = new JSONObject(resultData.getString("com.selvirel.activity.RESPONSE_RESULT"));
				if (!json.has("errcode")) {
					return json;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		activity.finish();
		AppUtils.showShortToastRes(activity, R.string.login_selvirel_fail);
		return null;
	}

	/** First step: the code's access token and openid, then the user info. */
	private static class WxTokenReceiver extends WeakRefResultReceiver<WXEntryActivity> {
		public WxTokenReceiver(WXEntryActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(WXEntryActivity activity, int resultCode, Bundle resultData) {
			JSONObject json = wxReply(activity, resultCode, resultData);
			if (json != null) {
				ServiceLauncher.getWxInfo(activity, "https://api.weixin.qq.com/sns/userinfo?access_token="
						+ json.optString("access_token") + "&openid=" + json.optString("openid"),
						new WxUserInfoReceiver(activity, new Handler()));
			}
		}
	}

	/** Second step: the user info, handed on with the openid to the app's WeChat login. */
	private static class WxUserInfoReceiver extends WeakRefResultReceiver<WXEntryActivity> {
		public WxUserInfoReceiver(WXEntryActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(WXEntryActivity activity, int resultCode, Bundle resultData) {
			JSONObject json = wxReply(activity, resultCode, resultData);
			if (json != null) {
				String openId = json.optString("openid");
				ServiceLauncher.startWxLogin(activity, openId, json.optString("nickname"), json.optString("sex"),
						json.optString("headimgurl"), new SendWxLoginReceiver(activity, new Handler(), openId));
			}
		}
	}

	private static class SendWxLoginReceiver extends WeakRefResultReceiver<WXEntryActivity> {
		private final String openId;

		public SendWxLoginReceiver(WXEntryActivity reference, Handler handler, String openId) {
			super(reference, handler);
			this.openId = openId;
		}

		@Override
		protected void handleResult(WXEntryActivity activity, int resultCode, Bundle resultData) {
			activity.finish();
			if (resultData == null || resultCode != 200) {
				AppUtils.showShortToastRes(activity, R.string.login_selvirel_fail);
				return;
			}
			try {
				JSONObject json = new JSONObject(resultData.getString("com.selvirel.activity.RESPONSE_RESULT"));
				if (json.getBoolean("success")) {
					SessionStore.getInstance().setDisplayName(openId);
					YHItools.putSharedString(activity, "LOGIN_STATE_VALUE", "1");
					MainActivity.start(activity);
					ActivityStack.getInstance().finishAll();
				} else {
					AppUtils.showShortToast(activity, json.getString("faildesc"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
