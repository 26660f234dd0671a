/*
 * Logs a user in with an organization account. start packs the organization name, banner path and
 * two hint strings into extras, and onCreate shows them as the title, the field hints and the
 * labels above the fields. The banner is loaded as the logo's background and resized once, just
 * before it is first drawn, to the screen width. The login button sends the typed account and
 * password through ServiceLauncher. A receiver then checks the JSON reply: on success it saves the
 * credentials and login state, starts MainActivity and finishes the activities tracked by
 * ActivityStack.
 */
package com.selvirel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.util.itools.YHItools;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgLoginActivity extends BaseActivity implements OnClickListener {
	/**
	 * Labels above the fields, shown only while the matching field holds text.
	 */
	private TextView accountHintView,passwordHintView;
	private EditText accountEditText,passwordEditText;
	/**
	 * Display width in pixels, captured in onCreate and used by adjustLogoSize.
	 */
	private int screenWidth;
	/**
	 * The extra keys, spelled as they are, must match the ones read back in onCreate.
	 */
	public static void start(Context context,String sName,String bannerUrl,String accountHint,String passwordHint){
		Intent intent = new Intent(context, OrgLoginActivity.class);
		intent.putExtra("key_s_name", sName);
		intent.putExtra("key_banner_url", bannerUrl);
		intent.putExtra("key_hit_accout", accountHint);
		intent.putExtra("key_hit_pass", passwordHint);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_login);
		findViewById(R.id.top_left_layout).setOnClickListener(this);
		
		Intent intent = getIntent();
		String sName = intent.getStringExtra("key_s_name");
		String bannerUrl = intent.getStringExtra("key_banner_url");
		String accountHint = intent.getStringExtra("key_hit_accout");
		String passwordHint = intent.getStringExtra("key_hit_pass");
		((TextView) findViewById(R.id.top_center)).setText(getString(R.string.org_title_name, sName));
		accountHintView = findViewById(R.id.hit_accout_view);
		passwordHintView = findViewById(R.id.hit_pass_view);
		accountHintView.setText(accountHint);
		passwordHintView.setText(passwordHint);
		
		accountEditText = findViewById(R.id.input_login_accout_et);
		passwordEditText = findViewById(R.id.input_login_password_et);
		
		accountEditText.setHint(accountHint);
		passwordEditText.setHint(passwordHint);
		accountEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// INVISIBLE rather than GONE keeps the label's space, so the layout does not jump
				// while typing.
				accountHintView.setVisibility(TextUtils.isEmpty(s)? View.INVISIBLE : View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordHintView.setVisibility(TextUtils.isEmpty(s)? View.INVISIBLE : View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		findViewById(R.id.finish_login_btn).setOnClickListener(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		
		final ImageView logoIv = findViewById(R.id.logo_iv);
		String imageUrl = "http://data.readapp.example/ishome/"+bannerUrl;
		// The banner path from the extras is appended to a fixed base URL, and the result is drawn
		// through LogoImageAware.
		ImageLoaderManager.getInstance().displayImageWithListener(imageUrl, new LogoImageAware(logoIv));
		// false marks the logo as not yet resized; the pre-draw listener reads this tag and sets
		// it to true after resizing.
		logoIv.setTag(false);
		adjustLogoSize(logoIv);
		
	}

	/**
	 * Draws loaded bitmaps as the view's background instead of its image content; drawables go
	 * through the default ImageViewAware path.
	 */
	public class LogoImageAware extends ImageViewAware{
		public LogoImageAware(ImageView imageView){
			this(imageView, true);
		}
		public LogoImageAware(ImageView imageView, boolean checkActualViewSize) {
			super(imageView, checkActualViewSize);
		}

		/** @param bitmap Bitmap to display
		 * @return <b>true</b> - if image view is valid and bitmap displayed; <b>false</b> - if bitmap wasn't
		 * 		   displayed */
		@Override
		@SuppressWarnings("deprecation")
		public boolean setImageBitmap(Bitmap bitmap) {
			// Sets the background only when called on the main thread and the view is still
			// referenced; otherwise it returns false to report that nothing was displayed.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ImageView view = imageViewRef.get();
				if (view != null) {
					view.setBackgroundDrawable(new BitmapDrawable(bitmap));
					return true;
				}
			}
			return false;
		}
		/** @param drawable Drawable to display
		 * @return <b>true</b> - if image view is valid and drawable displayed; <b>false</b> - if drawable wasn't
		 * 		   displayed */
		@Override
		public boolean setImageDrawable(Drawable drawable) {
			return super.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Installs a one-shot pre-draw listener: every branch removes it, so the resize runs at most
	 * once. A null or non-Boolean tag removes it without resizing.
	 */
	private void adjustLogoSize(final ImageView logoIv) {
		final ViewGroup.LayoutParams logoLayoutParams = logoIv.getLayoutParams();
		logoIv.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				final Object tag = logoIv.getTag();
				
				if (tag == null) {
					logoIv.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}

				if (tag instanceof Boolean) {
					if (((Boolean)tag) == false) {
						int oldWidth = logoIv.getMeasuredWidth();
						int oldHeight = logoIv.getMeasuredHeight();
						logoIv.setAdjustViewBounds(true);
						logoIv.setScaleType(ScaleType.FIT_XY);
						logoLayoutParams.width = screenWidth;
						// Height is two thirds of the width; for a 1080 px screen the logo becomes
						// 1080 by 720.
						logoLayoutParams.height = screenWidth*2/3;
						logoIv.setLayoutParams(logoLayoutParams);
						SelvirelLog.debug( "OrgLoginActivity", "old width:" + oldWidth
								+ ", height:" + oldHeight +
								" ,new Width:" + logoLayoutParams.width +
								" ,new height:" + logoLayoutParams.height);
						
						logoIv.setMaxWidth(screenWidth);
						logoIv.setMaxHeight(screenWidth);
						// Padding is 24 pixels on each side, not density-scaled.
						logoIv.setPadding(24, 24, 24, 24);
						logoIv.setTag(true);
					}
					logoIv.getViewTreeObserver().removeOnPreDrawListener(this);
				} else {
					logoIv.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				// Returning false cancels this draw pass so the next one uses the new layout
				// params.
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_left_layout:
			finish();
			break;
			
		case R.id.finish_login_btn:
			submitLogin();
			break;
		default:
			break;
		}
	}
	
	private void submitLogin(){
		String account = accountEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		// The text is sent without any empty check; the receiver keeps its own copy of the account
		// and password so they are stored only after a successful reply.
		ServiceLauncher.startOrgLogin(this, "https://login.readapp.example/?z=app&m=login&mode=clcn", 
				new SendOrgLoginReceiver(this, new Handler(), account, password), account, password);
	}
	
	/**
	 * Carries the typed account and password to handleResult, which saves them only when the
	 * server reports success.
	 */
	private static class SendOrgLoginReceiver extends WeakRefResultReceiver<OrgLoginActivity>{
		private String account,password;
		public SendOrgLoginReceiver(OrgLoginActivity orgLoginActivity,
				Handler handler,String account,String password) {
			super(orgLoginActivity, handler);
			this.account = account;
			this.password = password;
		}

		@Override
		protected void handleResult(OrgLoginActivity orgLoginActivity,
				int resultCode, Bundle resultData) {
			// A missing bundle or any code other than 200 shows the resource failure toast and
			// stops.
			if (resultData == null || resultCode != 200) {
				AppUtils.showShortToastRes(orgLoginActivity, R.string.login_selvirel_fail);
				return;
			}

			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			SelvirelLog.debug("OrgLoginActivity", "SendOrgLoginReceiver result:"+result);
			boolean success = false;
			// If the reply is not valid JSON or lacks a boolean "success", the exception is caught
			// and success stays false, so it is handled as a failed login.
			try {
				JSONObject jsonObject = new JSONObject(result);
				success = jsonObject.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(!success){
				AppUtils.showShortToast(orgLoginActivity, "对不起,登录失败,请重新登录");
				return;
			}
			/**
			 * 如果登陆成功存账号密码已备下次请求使用
			 */
			SessionStore.getInstance().saveUserName(account);
			SessionStore.getInstance().savePassword(password);
			//保存当前用户已经用机构号登陆过
			SessionStore.getInstance().markOrgUser();
			// Stores "1" under LOGIN_STATE_VALUE in shared preferences as the logged-in marker.
			YHItools.putSharedString(orgLoginActivity,
					"LOGIN_STATE_VALUE", "1");
			// MainActivity is started first, then the activities tracked by ActivityStack are
			// finished.
			MainActivity.start(orgLoginActivity);
			ActivityStack.getInstance().finishAll();
		}
		
	}
	
}
