/*
 * Login screen that offers account and password, campus IP, organisation, QQ and WeChat sign-in,
 * and drives each network step through ServiceLauncher. Every request gets a nested receiver built
 * from this activity and a new Handler; the receiver gets the activity back as the first argument
 * of handleResult. QQ runs in a chain: loginByQq, then the helper's token callback, then
 * requestQqOpenId, then getUidInfoReceiver, and last SendQQLoginReceiver. A successful QQ or IP
 * login sets the display name and writes LOGIN_STATE_VALUE. It then starts MainActivity and calls
 * finishAll on ActivityStack.
 */
package com.selvirel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.third.IQQLoginResult;
import com.selvirel.third.OrgInfo;
import com.selvirel.third.OrgListParser;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.util.itools.YHItools;
import com.selvirel.wxapi.AuthConfig;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		IQQLoginResult {

	private static final String TAG = "LoginActivity";
	private View wxLoginView;
	private EditText accountEdit;
	private EditText passwordEdit;
	private TextView accountHintView;
	private TextView passwordHintView;
	private Button finishLoginButton;
	private Button registerButton;
	private Button ipLoginButton;
	private View orgLoginView;
	private View qqLoginView;
	/**
	 * Created in onCreate; loginByQq and onActivityResult both dereference it, so they rely on
	 * onCreate having run.
	 */
	private ThirdPartyAuth qqAuthHelper = null;
	/**
	 * Created and registered in onCreate and used by loginByWx to send the authorisation request.
	 */
	private IWXAPI wxApi = null;
	/**
	 * Fresh random value for each WeChat request, also copied into AuthConfig.state before the
	 * request is sent.
	 */
	private String wxState;

	/**
	 * First QQ step after the token arrives: on code 200 it takes the union id from the OpenID
	 * reply and starts the portal QQ login with it. A null bundle or another code is ignored here.
	 */
	private static class getUidInfoReceiver extends
			WeakRefResultReceiver<LoginActivity> {
		public getUidInfoReceiver(LoginActivity reference, Handler handler) {
			super(reference, handler);
		}
		
		@Override
		protected void handleResult(LoginActivity activity, int resultCode, Bundle resultData) {
			if (resultData != null) {
				if (resultCode == 200) {
					String result = resultData
							.getString("com.selvirel.activity.RESPONSE_RESULT");
					SelvirelLog.debug(TAG, "uid result:" + result);
					// Reads the id by splitting the raw text, not by parsing JSON. For example
					// {"client_id":"x","unionid":"abc"} splits on "unionid":" to give abc"}, and
					// the next split on the quote gives abc.
					String uid = result.split("\"unionid\":\"")[1].split("\"")[0];

					Log.d(TAG, "unionid:" + uid);
					// The union id travels with the request and is also kept in the receiver, so
					// ThirdPartyAuth is only updated once the portal replies with success.
					ServiceLauncher.startQqLogin(
							activity,
							"http://portal.example/?z=app&m=login&mode=qq",
							uid,
							new SendQQLoginReceiver(activity, new Handler(), uid));
					SelvirelLog.info(TAG, "send requestLogin url:"
							+ "http://portal.example/?z=app&m=login&mode=qq");
				}
			} 
		}
	}

	private static class SendQQLoginReceiver extends
			WeakRefResultReceiver<LoginActivity> {

		/**
		 * Held until the portal answers; committed to ThirdPartyAuth only on success.
		 */
		private final String unionId;

		public SendQQLoginReceiver(LoginActivity reference, Handler handler,
				String unionId) {
			super(reference, handler);
			this.unionId = unionId;

		}

		@Override
		protected void handleResult(LoginActivity activity, int resultCode,
				Bundle resultData) {
            // Any transport failure clears the stored union id to an empty string and shows the
            // generic login failure toast.
            if (resultData == null || resultCode != 200){
                activity.dismissLoadingDialog();
                ThirdPartyAuth.setUnionId("");
                AppUtils.showShortToastRes(activity, R.string.login_selvirel_fail);
                return;
            }
			
			String result = resultData
					.getString("com.selvirel.activity.RESPONSE_RESULT");
			SelvirelLog.debug(TAG, "SendQQLoginReceiver result:" + result);
			// Dismissed before parsing, so a JSON error caught below still leaves the dialog
			// closed.
			activity.dismissLoadingDialog();

			try {
				JSONObject json = new JSONObject(result);
                // getBoolean throws JSONException when the key is missing; the catch only prints
                // the trace and the user stays on this screen.
                boolean success = json.getBoolean("success");
				if (success) {
					// The id is stored first and then read back to become the session display
					// name.
					ThirdPartyAuth.setUnionId(this.unionId);
					SessionStore.getInstance().setDisplayName(ThirdPartyAuth.getUnionId());
					// "1" marks a QQ login; the IP path writes "0".
					YHItools.putSharedString(activity, "LOGIN_STATE_VALUE", "1");
					MainActivity.start(activity);
					ActivityStack.getInstance().finishAll();
				}else {
					String tip = json.getString("faildesc");
					AppUtils.showShortToast(activity, tip);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * No loading dialog is shown for the organisation query, so none is dismissed here. A null
	 * bundle, a non-200 code, and a null or empty parsed list each give the same failure toast.
	 * Only a non-empty list opens the popup.
	 */
	private static class SendOrgQueryReceiver extends
			WeakRefResultReceiver<LoginActivity> {
		public SendOrgQueryReceiver(LoginActivity reference, Handler handler) {
			super(reference, handler);
		}
		@Override
		protected void handleResult(LoginActivity activity, int resultCode, Bundle resultData) {
			if (resultData != null) {
				if (resultCode == 200) {
					String result = resultData
							.getString("com.selvirel.activity.RESPONSE_RESULT");
					SelvirelLog.debug(TAG, "SendOrgQueryReceiver result:" + result);
					List<OrgInfo> orgList = OrgListParser
							.parse(result);
					if (orgList == null || orgList.isEmpty()) {
						AppUtils.showShortToastRes(activity, R.string.query_org_selvirel_fail);
					} else {
						activity.showOrgPopup(orgList);

					}
				} else {
					AppUtils.showShortToastRes(activity, R.string.query_org_selvirel_fail);
				}
			} else {
				AppUtils.showShortToastRes(activity, R.string.query_org_selvirel_fail);
			}
		}

	}

	/**
	 * Hides the loading dialog before checking the result, so every outcome closes it. A null
	 * bundle or a non-200 code returns without any message.
	 */
	private static class SendIPLoginReceiver extends
			WeakRefResultReceiver<LoginActivity> {

		public SendIPLoginReceiver(LoginActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(LoginActivity activity, int resultCode,
				Bundle resultData) {
			activity.dismissLoadingDialog();
			if (resultData == null || resultCode != 200)
				return;
			String result = resultData
					.getString("com.selvirel.activity.RESPONSE_RESULT");
			SelvirelLog.debug(TAG, "Iplogin result:" + result);
			try {
				JSONObject json = new JSONObject(result);
                boolean success = json.getBoolean("success");
				if (success) {
					JSONObject data = json.getJSONObject("data");
					String dispname = data.getString("dispname");
					String orgname = data.getString("orgname");
					String ip = data.getString("ip");
					String avatar = data.getString("avatar");
					if (!avatar.contains("http://")) {
						avatar = "http://portal.example/" + avatar;
					}
					SessionStore.getInstance().setDisplayName(dispname);
					// "0" marks an IP login, as against "1" for QQ.
					YHItools.putSharedString(activity, "LOGIN_STATE_VALUE", "0");
					MainActivity.start(activity);
					ActivityStack.getInstance().finishAll();
				} else {
					String tip = json.getString("faildesc");
					AppUtils.showShortToast(activity, tip);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends no credentials, only the mode in the URL; SendIPLoginReceiver dismisses the dialog
	 * shown here.
	 */
	private void loginByIp() {
		showLoadingDialog();
		ServiceLauncher.startIpLogin(this, "http://portal.example/?z=app&m=login&mode=ip",
				new SendIPLoginReceiver(this, new Handler()));
	}

	private void showRegisterDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("请选择其中一项注册方式");
		// The `which` index follows the array order; index 2 only lets the dialog close.
		dialog.setItems(new String[] { "校园网注册", "注册码注册", "太麻烦了，放弃注册" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							// 校园网注册
							YHSchoolRegActivity.start(LoginActivity.this);
							break;
						case 1:
							// 注册码注册
							RegistrationActivity.start(LoginActivity.this);
							break;
						case 2:
							break;
						}

					}
				});
		dialog.show();
	}

	/**
	 * Exchanges the QQ access token for the account's OpenID reply, which getUidInfoReceiver then
	 * parses.
	 */
	private void requestQqOpenId(String accessToken) {
		Log.d(TAG, "accesstoken received");
		ServiceLauncher.getQqUidInfo(this, "https://graph.qq.com/oauth2.0/me",
				accessToken, new getUidInfoReceiver(this, new Handler()));

	}

	/**
	 * Shows a bottom popup with one row per organisation and dims this activity's window to half
	 * opacity while it is open. The dismiss listener, each row and the cancel button all restore
	 * full opacity.
	 */
	private void showOrgPopup(final List<OrgInfo> orgList) {
		LayoutInflater inflater = getLayoutInflater();
		final View popLayoutView = inflater.inflate(R.layout.org_login_pop,
				null);
		final PopupWindow popupWindow = new PopupWindow(popLayoutView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		// An opaque white background is set on the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		View rootview = getLayoutInflater().inflate(R.layout.activity_main,
				null);
		popupWindow
				.showAtLocation(rootview, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
		setWindowAlpha(0.5f);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(1f);
			}
		});

		LinearLayout contentLayout = popLayoutView
				.findViewById(R.id.content_layout);
		View cancelOrgButton = popLayoutView
				.findViewById(R.id.cancel_org_btn);
		for (final OrgInfo org : orgList) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.item_pop_layout, null);
			ImageView imageView = view.findViewById(R.id.org_iv);
			String orgUrl = "http://files.example/ishome/" + org.getIconPath();
			ImageLoaderManager.getInstance().displayImage(orgUrl,
					imageView, R.drawable.ic_launcher, null);
			((TextView)view.findViewById(R.id.org_name)).setText(org.getName());
			SelvirelLog.debug(TAG, "url:" + orgUrl + " ,name:" + org.getName());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click closes the popup, undims the window and hands the organisation's
					// name, banner URL and both hint texts to OrgLoginActivity.
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					setWindowAlpha(1f);
					OrgLoginActivity.start(LoginActivity.this, org.getName(),
							org.getBannerUrl(), org.getAccountHint(), org.getPasswordHint());
				}
			});
			contentLayout.addView(view);
		}

		cancelOrgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				setWindowAlpha(1f);
			}
		});
	}

	/**
	 * Only sends the query; SendOrgQueryReceiver either opens the popup or shows a toast.
	 */
	private void queryOrgList() {

		ServiceLauncher.queryOrg(this, "http://files.example/ishome/logininfo.php",
				new SendOrgQueryReceiver(this, new Handler()));

	}

	/**
	 * The dialog shown here is closed by onLoginFailed or by SendQQLoginReceiver; the token
	 * arrives through onQqLoginToken.
	 */
	private void loginByQq() {
		showLoadingDialog();
		qqAuthHelper.login(LoginActivity.this);
	}

	/**
	 * Changes the opacity of the whole activity window: 0.5 dims it behind the popup and 1
	 * restores it.
	 */
	private void setWindowAlpha(float alpha) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = alpha; // 0.0-1.0透明度，这是设置透明度的方法
		getWindow().setAttributes(lp);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Each tap makes a new UUID, so every request carries a state value of its own, kept in both
	 * wxState and AuthConfig.state.
	 */
	private void loginByWx() {
		wxState = UUID.randomUUID().toString();
		AuthConfig.state = wxState;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = wxState;
		wxApi.sendReq(req);

	}

	/**
	 * Checks run in order and the first failure wins. The account is checked, then the password,
	 * then the network, and an empty field also gets focus. With both fields empty, only the
	 * account toast appears, and the network is never checked.
	 */
	protected boolean checkLoginInput() {
		String accountStr = this.accountEdit.getText().toString();
		String passwordStr = this.passwordEdit.getText().toString();
		if (TextUtils.isEmpty(accountStr)) {
			AppUtils.showShortToastRes(this, R.string.account_is_empty);
			this.accountEdit.requestFocus();
			return false;
		} else if (TextUtils.isEmpty(passwordStr)) {
			AppUtils.showShortToastRes(this, R.string.password_is_empty);
			this.passwordEdit.requestFocus();
			return false;
		} else if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showShortToastRes(this, R.string.network_refuse);
			return false;
		}
		return true;
	}

	@Override
	public void onQqLoginToken(final String accessToken) {
		requestQqOpenId(accessToken);
	}

	@Override
	public void onLoginFailed() {
		dismissLoadingDialog();
		AppUtils.showShortToastRes(this, R.string.login_selvirel_fail);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Tencent SDK with the helper's listener, which is how
		// the QQ login result reaches the app.
		Tencent.onActivityResultData(requestCode, resultCode, data,
				this.qqAuthHelper.getUiListener());
	}

	@Override
	public void onClick(View v) {
		// Each clickable view is wired to this listener in onCreate and dispatched by id. The
		// account login goes to YHItools.requestLogin only after checkLoginInput passes.
		switch (v.getId()) {
		case R.id.finish_login_btn:
			if (checkLoginInput()) {
				new YHItools().requestLogin(LoginActivity.this,
						accountEdit.getText().toString(), passwordEdit.getText()
								.toString());
			}
			break;

		case R.id.registvc_btn:
			showRegisterDialog();
			break;

		case R.id.ip_login_btn:
			loginByIp();
			break;
	        
			
		case R.id.wx_login_view:
			loginByWx();
			break;

		case R.id.orgin_login_view:
			queryOrgList();
			break;

		case R.id.qq_login_view:
			loginByQq();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		this.accountEdit = findViewById(R.id.input_login_accout_et);
		this.passwordEdit = findViewById(R.id.input_login_password_et);
		this.accountHintView = findViewById(R.id.hit_accout_view);
		this.passwordHintView = findViewById(R.id.hit_pass_view);
		this.finishLoginButton = findViewById(R.id.finish_login_btn);
		this.registerButton = findViewById(R.id.registvc_btn);
		this.ipLoginButton = findViewById(R.id.ip_login_btn);
		this.orgLoginView = findViewById(R.id.orgin_login_view);
		this.qqLoginView = findViewById(R.id.qq_login_view);

		finishLoginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		this.ipLoginButton.setOnClickListener(this);
		this.orgLoginView.setOnClickListener(this);
		this.qqLoginView.setOnClickListener(this);
		this.wxLoginView = findViewById(R.id.wx_login_view);
		wxLoginView.setOnClickListener(this);

		// Each hint label is visible only while its field has text and hidden again when the field
		// is emptied.
		this.accountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LoginActivity.this.accountHintView
						.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE
								: View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		this.passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LoginActivity.this.passwordHintView
						.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE
								: View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Opening this screen clears stored preferences, the session and both image caches, so any
		// earlier login state is dropped first.
		AppUtils.clearPrefs(LoginActivity.this);
		SessionStore.getInstance().clearInfo();
		ImageLoaderManager.getInstance().clearDiskCache();
		ImageLoaderManager.getInstance().clearMemoryCache();

		qqAuthHelper = new ThirdPartyAuth(this);
		// The API object is created only if still null, while registerApp runs on every onCreate.
		if (this.wxApi == null) {
			this.wxApi = WXAPIFactory
					.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		}

		this.wxApi.registerApp("YOUR_WECHAT_APP_ID");

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "ssss"+intent.getBundleExtra("userinfo"));
	}

}
