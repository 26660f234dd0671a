/*
 * Decides where the app goes after launch. First-time users see NewUserGuideView and go to the
 * login screen when it finishes. Everyone else sees the splash view while startSplashFlow starts
 * one login request and two timers. Two fields carry the state: splashState ends after 3 s, and
 * loginState is set by whichever receiver answers or by the 6 s timeout. Once both have resolved,
 * navigateByState opens the main screen or the login screen. Privacy consent gates that step, and
 * the consent button calls navigateByState again, so a decision held back for consent still
 * happens.
 */
package com.selvirel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlUtils;
import com.selvirel.util.itools.YHItools;
import com.selvirel.util.PrivacyDialog;
import com.selvirel.view.guide.NewUserGuideView;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements NewUserGuideView.UserGuideListener {

    private static final String TAG = SplashActivity.class.getCanonicalName();

    private ViewFlipper viewFlipper;
    private NewUserGuideView guideView;

    private View splashView;
    /**
     * Both states start null and become init only in startSplashFlow. On the guide path they stay
     * null, so navigateByState passes its first check yet matches neither branch and does nothing.
     */
    private LoginType loginState;
    private SplashType splashState;




    /**
     * init means no answer yet; the other values are set by the receivers, by requestLogin's early
     * exits or by the 6 s timeout.
     */
    private enum LoginType{
        init,
        login_fail,
        login_ok
    }

    /**
     * Splash_end is set by either timer message, and nothing sets it back.
     */
    private enum SplashType{
        init,
        Splash_end
    }


    /**
     * Called from the timers, from every login receiver and from the privacy dialog's consent.
     * Navigation happens only once both the splash and the login have resolved and the privacy
     * terms are accepted, so whichever comes last triggers it.
     */
    private void navigateByState(){
        SelvirelLog.debug(TAG,"mSplashType:"+splashState+" ,mLoginType:"+loginState);

        if (splashState == SplashType.init || loginState == LoginType.init
                || !SessionStore.getInstance().isPrivacyAccepted()){
            return;
        }

        if (loginState == LoginType.login_ok){
                goMain();
        }else if (loginState == LoginType.login_fail){
            goLogin();
        }
    }

    /**
     * Finishing keeps the splash out of the back stack, so back from the next screen does not
     * return here; goLogin does the same.
     */
    private void goMain(){
        MainActivity.start(this);
        finish();
    }

    private void goLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }



    private void startSplashFlow() {
        splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
        viewFlipper.addView(splashView);
        // The states are reset before any request goes out because requestLogin can resolve the
        // login synchronously and call navigateByState at once.
        loginState = LoginType.init;
        splashState = SplashType.init;
        // One login path is chosen, in this order: a stored third-party auth id, then an org
        // user's saved credentials, then the saved user name and password.
        if (!TextUtils.isEmpty(ThirdPartyAuth.getAuthId())){
             SelvirelLog.debug(TAG,"requestTLogi:");
            requestQqLogin(ThirdPartyAuth.getAuthId());
        }else if (SessionStore.getInstance().isOrgUser()){
             SelvirelLog.debug(TAG,"orgLogin:");
             requestOrgLogin(SessionStore.getInstance().getUserName(),SessionStore.getInstance().getPassword());
        }else {
             SelvirelLog.debug(TAG,"requestLogin:");
             requestLogin(this,SessionStore.getInstance().getUserName(),SessionStore.getInstance().getPassword());
        }

        // Message 1 ends the splash at 3 s. Message 2 at 6 s also ends it and turns a
        // still-pending login into a failure. Example: if login succeeds at 1 s, navigateByState
        // waits for the splash, and message 1 at 3 s opens the main screen. With no reply at all,
        // message 2 at 6 s routes to login.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                SelvirelLog.debug(TAG,"SplashActivity msg.what="+msg.what);
                switch (msg.what) {
                    case 1:
                        // After navigation the activity is finishing, so a timer that fires later
                        // does nothing.
                        if (SplashActivity.this.isFinishing()) {
                            return;
                        }
                        splashState = SplashType.Splash_end;
                        navigateByState();
                        break;
                    case 2:
                        if (SplashActivity.this == null || SplashActivity.this.isFinishing()) {
                            return;
                        }
                        splashState = SplashType.Splash_end;
                        if (loginState == LoginType.init) {
                            loginState = LoginType.login_fail;
                        }
                        navigateByState();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        };

        //1：3秒后结束闪屏 2：6秒后登录超时
        handler.sendEmptyMessageDelayed(2,6000);
        handler.sendEmptyMessageDelayed(1,3000);
    }



    private void requestOrgLogin(String account,String password){
        ServiceLauncher.startOrgLogin(this,"https://auth.example/?z=app&m=login&mode=clcn",new SendOrgLoginReceiver(this,new Handler()),account,password);
    }


    /**
     * Org login result. The body is XML: CDATA is extracted, then its success value. A null bundle
     * or non-200 code only shows a toast and leaves loginState at init, so the 6 s timeout then
     * routes to login. Results arriving after the activity began finishing are ignored.
     */
    private static class SendOrgLoginReceiver extends WeakRefResultReceiver<SplashActivity> {

        public SendOrgLoginReceiver(SplashActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(SplashActivity activity, int resultCode, Bundle resultData) {
            if (activity.isFinishing()){
                return;
            }
            if (resultData == null || resultCode != 200) {
                AppUtils.showShortToastRes(activity, R.string.login_selvirel_fail);
                return;
            }
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            SelvirelLog.debug(TAG,"SendOrgLoginReceiver result:"+result);
            // An empty or missing CDATA section counts as a failed login.
            String cData = XmlUtils.extractCdata(result);

            if (!TextUtils.isEmpty(cData)){
                    String success = XmlUtils.extractSuccess(cData);
                    SelvirelLog.debug(TAG,"SendOrgLoginReceiver success:"+success);

                    // Any text containing 1 counts as success, e.g. "1" passes and "0" fails.
                    if (success.contains("1")){
                        activity.loginState = LoginType.login_ok;
                        // Records "1" under LOGIN_STATE_VALUE through YHItools.putSharedString, as
                        // the two other receivers also do on success.
                        YHItools.putSharedString(activity,"LOGIN_STATE_VALUE","1");
                    }else{
                        activity.loginState = LoginType.login_fail;
                    }
            }else{
                activity.loginState = LoginType.login_fail;
            }
            activity.navigateByState();
        }
    }



    /**
     * Privacy consent dialog. The splash timers and the login keep running while it is open, but
     * the splash navigates only after consent.
     */
    private void showPrivacyDialog(){
        final PrivacyDialog dialog =  new PrivacyDialog(this);
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        TextView cancel = dialog.findViewById(R.id.btn_exit);
        TextView ok = dialog.findViewById(R.id.btn_enter);
        dialog.show();

		String allTips = getResources().getString(R.string.privacy_tips);
		String tipsKey1 = getResources().getString(R.string.privacy_tips_key1);
		String tipsKey2 = getResources().getString(R.string.privacy_tips_key2);
		// Both key strings must occur inside privacy_tips, because indexOf would give -1 and
		// setSpan rejects a negative start.
		int tipsKeyStart1 = allTips.indexOf(tipsKey1);
		int tipsKeyStart2 = allTips.indexOf(tipsKey2);

		SpannableString spannable = new SpannableString(allTips);
		// Each key phrase gets three spans over the same range: blue colour, 18 dp size and a
		// click handler. The first key opens the terms screen and the second opens the privacy
		// policy.
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)),tipsKeyStart1,tipsKeyStart1+tipsKey1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)),tipsKeyStart2,tipsKeyStart2+tipsKey2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		spannable.setSpan(new AbsoluteSizeSpan(18, true), tipsKeyStart1, tipsKeyStart1 + tipsKey1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannable.setSpan(new AbsoluteSizeSpan(18, true), tipsKeyStart2, tipsKeyStart2 + tipsKey2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SplashActivity.this, TermsActivity.class);
				startActivity(intent);
			}
		},tipsKeyStart1,tipsKeyStart1+tipsKey1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
				startActivity(intent);
			}
		},tipsKeyStart2,tipsKeyStart2+tipsKey2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		// LinkMovementMethod routes taps to the ClickableSpans; the transparent highlight hides
		// the colour block a tapped span would otherwise show.
		tips.setHighlightColor(Color.TRANSPARENT);
		tips.setMovementMethod(LinkMovementMethod.getInstance());
		tips.setText(spannable);

        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog takes 80% of the display width, e.g. 864 px on a 1080 px wide screen.
        p.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Refusing stores false and finishes the splash, so no navigation follows.
                SessionStore.getInstance().setPrivacyAccepted(false);
                finish();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flag must be stored before navigateByState, which reads it. If the login and
                // the splash have already resolved, this click performs the navigation.
                SessionStore.getInstance().setPrivacyAccepted(true);
                navigateByState();
            }
        });
    }


    private void requestLogin(Context context, String account, String password){
        SelvirelLog.debug(TAG,"userName:"+account);


        // Both early exits resolve the login as failed at once, but the screen still waits for the
        // 3 s splash before moving to login.
        if (!AppUtils.isNetworkAvailable(this)) {
            loginState = LoginType.login_fail;
            navigateByState();
            return;
        }

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
            loginState = LoginType.login_fail;
            navigateByState();
            return;
        }
        String action = "loginsubmit";
        ServiceLauncher.startLogin(context,"https://api.example/?z=app&m=login",
                account,password,action,new SendLoginReceiver(this,new Handler()));
        SelvirelLog.info(TAG,"send auto requestLogin");
    }



    private static class SendLoginReceiver extends WeakRefResultReceiver<SplashActivity> {

        public SendLoginReceiver(SplashActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(SplashActivity activity, int resultCode, Bundle resultData) {
            if (activity.isFinishing()){
                return;
            }

            SelvirelLog.debug(TAG,"onReceiveResult login result:"+resultData);
            if (resultData == null || resultCode != 200) {
                activity.loginState = LoginType.login_fail;
                activity.navigateByState();
                return;
            }
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Boolean.valueOf is true only for the text true, in any case, so a success of "1"
                // counts as failure.
                if (Boolean.valueOf(jsonObject.getString("success"))){
                    activity.loginState = LoginType.login_ok;
                    YHItools.putSharedString(activity,"LOGIN_STATE_VALUE","1");
                }else{
                    activity.loginState = LoginType.login_fail;
                    // loginState is set before faildesc is read, so if that field is missing, the
                    // JSONException is caught and the navigateByState after the catch still routes
                    // to login.
                    AppUtils.showShortToast(activity,jsonObject.getString("faildesc"));
                }
            } catch (JSONException e) {
                // A body that fails before either branch leaves loginState at init, so navigation
                // waits for the 6 s timeout.
                e.printStackTrace();
            }
           activity.navigateByState();
        }
    }


    private void requestQqLogin(String authId){
        SelvirelLog.debug(TAG,"requestTLogin id:"+authId);
        ServiceLauncher.startQqLogin(this,"https://api.example/?z=app&m=login&mode=qq"
                ,authId,new QQLoginReceiver(this,new Handler(),authId));
    }


    private static class QQLoginReceiver extends WeakRefResultReceiver<SplashActivity> {

        public QQLoginReceiver(SplashActivity activity, Handler handler,String qqId) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(SplashActivity activity, int resultCode, Bundle resultData) {
            if (activity.isFinishing()){
                return;
            }

            SelvirelLog.debug(TAG,"onReceiveResult login result:"+resultData);
            if (resultData == null || resultCode != 200) {
                activity.loginState = LoginType.login_fail;
                activity.navigateByState();
                return;
            }
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing or non-boolean success lands in the catch with loginState left at
                // init, leaving the 6 s timeout to resolve it.
                if (jsonObject.getBoolean("success")){
                    activity.loginState = LoginType.login_ok;
                    YHItools.putSharedString(activity,"LOGIN_STATE_VALUE","1");
                }else{
                    activity.loginState = LoginType.login_fail;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.navigateByState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_container);
        viewFlipper= findViewById(R.id.viewflipper_login);

        //相对布局的宽高参数
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // When this flag is set, the guide replaces the splash flow entirely: no login request is
        // sent and no timers start.
        boolean isLoginOnce = SessionStore.getInstance().isLoginOnce();

        if (isLoginOnce){
            guideView = new NewUserGuideView(this);
            guideView.setUserGuideListener(this);
            viewFlipper.addView(guideView.getGuideView(),params);
        }else{
            startSplashFlow();
        }

		// Shown on both paths, over either the guide or the splash.
		if (!SessionStore.getInstance().isPrivacyAccepted()) {
			showPrivacyDialog();
		}
    }


    @Override
    public void onGuideFinish() {
        // Clearing the flag sends later launches down the splash flow.
        SessionStore.getInstance().setLoginOnce(false);
        goLogin();
    }
}
