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
 * The WeChat SDK's callback screen. A sign-in reply carrying the state kept in AuthConfig logs in
 * to the app with its openid, as LoginActivity's QQ login does with the unionid.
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
			ServiceLauncher.startWxLogin(this, resp.openId, new SendWxLoginReceiver(this, new Handler(), resp.openId));
		} else {
			finish();
		}
	}

	private static class SendWxLoginReceiver extends WeakRefResultReceiver<WXEntryActivity> {
		private final String openId;

		public SendWxLoginReceiver(WXEntryActivity reference, Handler handler, String openId) {
			super(reference, handler);
			this.openId = openId;
		}

		@Override
		protected void onReceiveResult(WXEntryActivity activity, int resultCode, Bundle resultData) {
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
