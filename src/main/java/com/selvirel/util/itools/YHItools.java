/*
 * Gathers account helpers: reads and writes flags and strings in a private preferences file, maps
 * gender codes to display text, shows alerts and a looping loading dialog, and starts service
 * requests for login, avatar and institution binding. Each request passes a WeakRefResultReceiver
 * subclass whose handleResult ignores non-200 codes, reads a JSON reply with a success flag, and
 * either uses its data or toasts faildesc. The avatar and institution receivers are static and
 * read static fields, so loadAvatar and queryInstitution must store the context, image view,
 * activity and status view before requesting.
 */
package com.selvirel.util.itools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.MainActivity;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.image.ImageLoaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class YHItools {
	protected Dialog loadingDialog = null;
	private AnimationDrawable loadingAnimation;
	private static Activity activity;
	private static View statusView;
	public static Context appContext;
	public static ImageView avatarView;

	//获取配置信息
	public static boolean getSharedBoolean(Context pContext, String pID) {
		// Both getters read the private selvirel_userinfo file through getUserPrefs; a missing key
		// gives false or null.
		SharedPreferences shared = getUserPrefs(pContext);
		return shared.getBoolean(pID, false);
	}
	public static String getSharedString(Context pContext, String pID) {
		SharedPreferences shared = getUserPrefs(pContext);
		return shared.getString(pID, null);
	}
	//保存配置信息
	public static void putSharedBoolean(Context pContext, String pID,boolean pValue) {
		SharedPreferences.Editor editor=getUserPrefs(pContext).edit();				
		editor.putBoolean(pID,pValue);
		// commit writes synchronously, so a read right after sees the new value.
		editor.commit();		
	}
	public static void putSharedString(Context pContext, String pID,String pValue) {
		SharedPreferences.Editor editor=getUserPrefs(pContext).edit();	
		editor.putString(pID,pValue);
		editor.commit();		
	}
	/**
	 * Code 1 gives the male text and 2 the female text; anything else, null included, gives the
	 * undisclosed text.
	 */
	public static String genderToText(String gernder){
		if("1".equals(gernder)){
			return "男";
		}else if("2".equals(gernder)){
			return "女";
		}else{
			return "保密";
		}
	}
	
	/**
	 * Inverse of genderToText; unknown text gives 0, and a null argument throws because equals is
	 * called on it.
	 */
	public static String textToGender(String gernder){
		if(gernder.equals("男")){
			return "1";
		}else if(gernder.equals("女")){
			return "2";
		}else{
			return "0";
		}
	}
	
	//弹出通知框
	public static void showAlert(Context pContext, String pTitle, String pMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
		builder.setTitle(pTitle);
		builder.setMessage(pMsg);
		// The empty listener leaves the button only to close the dialog; setCancelable(false)
		// stops back or outside taps from closing it.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setCancelable(false).create();
		builder.show();
	}
	
	//构建加载显示对话框
    private Dialog createLoadingDialog(Context context, String msg) {
        // The loading animation is the AnimationDrawable set as the layout image's background; it
        // is kept in a field so start, stop and dismiss can reach it.
        Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.loading_view);// 设置布局
       
        stopLoadingAnimation();
        TextView tipTextView = loadingDialog.findViewById(R.id.tipTextView);// 提示文字
        tipTextView.setText(msg);// 设置加载信息
        ImageView imgLalbView = loadingDialog.findViewById(R.id.img);// 提示imageview
        // 使用ImageView显示动画
        loadingAnimation = (AnimationDrawable) imgLalbView.getBackground();

        
        startLoadingAnimation();
        return loadingDialog;
    }
    // 开始动画
    private void startLoadingAnimation() {
        // setOneShot(false) loops the frames until stop is called.
        if (loadingAnimation != null) {
        	loadingAnimation.setOneShot(false);
            if (!loadingAnimation.isRunning()) {
            	loadingAnimation.start();
            }
        }
    }

    // 停止动画
    private void stopLoadingAnimation() {
        if (loadingAnimation != null && !loadingAnimation.isRunning()) {
        	loadingAnimation.stop();
        	loadingAnimation = null ;
        }
    }
	
    
    /**
     * Shows the cached avatar URL at once when a user is logged in, then asks the service for the
     * current one; the receiver stores the reply under the same key and draws it into the static
     * avatarView saved here.
     */
    public void loadAvatar(Context context,ImageView avatarView){
		YHItools.appContext=context;
		YHItools.avatarView=avatarView;
		if(!TextUtils.isEmpty(SessionStore.getInstance().getUserName()) && 
				!TextUtils.isEmpty(AppUtils.getPrefString(context, "selvirel_user_head_path"))){
			ImageLoaderManager.getInstance().displayImage(AppUtils.getPrefString(context, "selvirel_user_head_path"), avatarView, R.drawable.default_head, null);	
		}
		
		// With no logged-in user nothing is shown or requested.
		if(TextUtils.isEmpty(SessionStore.getInstance().getUserName())){
			SelvirelLog.debug("YHItools", "not login no request avatar data");
			return;
		}
	
		ServiceLauncher.getUserAvatar(context, "http://app.service.example/?z=app&m=cp&ac=avatar&op=myavatar", new GetAvatarDataReceiver(context, new Handler()));
    }
    /**
     * Nulling the dialog makes the next showLoadingDialog build a new one with the current
     * context.
     */
    protected void dismissLoadingDialog(){
		if(loadingDialog!=null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		stopLoadingAnimation();
    }
	/**
	 * QueryInstitutionReceiver is static, so the activity and status view go into static fields
	 * for it to use when the reply arrives.
	 */
	public  void queryInstitution(Activity pActivity,View pView){
		activity=pActivity;
		statusView=pView;
		ServiceLauncher.getInstitutionInfo(pActivity, "http://app.service.example/?z=app&m=cp&ac=org&op=getorg",new QueryInstitutionReceiver(pActivity, new Handler()));
	}
	private static class GetAvatarDataReceiver extends WeakRefResultReceiver<Context>{
		public GetAvatarDataReceiver(Context reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(Context reference, int resultCode, Bundle resultData) {
			if(resultCode!=200) return;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			try {
				JSONObject jsObj = new JSONObject(result);
                boolean isSuccess = jsObj.getBoolean("success");
                
                if(isSuccess){
                	String imageUrl=jsObj.getString("data");
                	if(imageUrl!=null && !imageUrl.contains("http://")){
                		imageUrl="http://app.service.example/"+imageUrl;
                	}
                	
                	if(TextUtils.isEmpty(imageUrl)){
                		return;
                	}
                	// The URL is saved first and read back from preferences for display, so
                	// loadAvatar can show it at once next time.
                	AppUtils.putPrefString(appContext, "selvirel_user_head_path", imageUrl);
                	ImageLoaderManager.getInstance().displayImage(AppUtils.getPrefString(appContext, "selvirel_user_head_path"), avatarView, R.drawable.default_head, null);
                	SelvirelLog.debug("YHItools", "getAvatarData result:"+result+" ,imageUrl:"+imageUrl+", imageSavepath:selvirel_user_head_path");
                } else {
                    String faildesc = jsObj.getString("faildesc");
					AppUtils.showShortToast(appContext, faildesc);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private static class QueryInstitutionReceiver extends WeakRefResultReceiver<Activity>{
		public QueryInstitutionReceiver(Activity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(Activity reference, int resultCode, Bundle resultData) {
			if(resultCode!=200) return;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
       	 	SelvirelLog.debug("YHItools", "queryInstitution result:"+result);	
       	 	// A bound state hides the status view and an unbound one shows it; the state is also
       	 	// saved as USERBindState.
       	 	boolean bindState=parseBindInfo(result);
       	 	statusView.setVisibility(bindState?View.INVISIBLE:View.VISIBLE);
       	 	putSharedBoolean(activity, "USERBindState", bindState);
		}
	}
	
	/**
	 * Stores the bound organisation, IP organisation, IP and expiry in preferences and decides
	 * whether the user counts as bound. The string "null" marks a missing value and is stored as a
	 * placeholder text instead. A failure reply toasts faildesc; failure, a missing field or
	 * malformed JSON all give false.
	 */
	public static boolean parseBindInfo(String result){
		boolean bindIP=false;
        try {
			JSONObject jsObj = new JSONObject(result);
			boolean success=jsObj.getBoolean("success");
			if(success){
				JSONObject dataObj=jsObj.getJSONObject("data");
		    	String myBindOrgName=dataObj.getString("myBindOrgName");
				String myBindOrgExpDate=dataObj.getString("myBindOrgExpDate");
				String myIpOrgName=dataObj.getString("myIpOrgName");
				String myip=dataObj.getString("myip");
				Log.d("YHItools", "ip = "+myip+myip.length());
				String bindOrgName=myBindOrgName.equals("null")?"暂未绑定机构":myBindOrgName;
				String ipOrgName=myIpOrgName.equals("null")?"非有效机构范围":myIpOrgName;
				myip=myip.equals("null")?"获取IP失败":myip;
				putSharedString(activity, "myBindOrgName", bindOrgName);
				putSharedString(activity, "myIpOrgName", ipOrgName);
				putSharedString(activity, "myip", myip);
				putSharedString(activity, "myBindOrgExpDate", myBindOrgExpDate);
				// True when there is no IP organisation, or when the bound and IP organisations
				// share one real name; e.g. bound A and IP A give true, bound A and IP B give
				// false, and IP "null" gives true whatever is bound.
				if((myIpOrgName.equals("null")) || (myBindOrgName.equals(myIpOrgName) && !myBindOrgName.equals("null") && !myIpOrgName.equals("null"))){
					bindIP=true;
				}else{
					bindIP=false;
				}
			}else{
				String faildesc = jsObj.getString("faildesc");
				AppUtils.showShortToast(activity, faildesc);
				bindIP=false;
			}
		} catch (JSONException e) {
				e.printStackTrace();
			}
		return bindIP;
	}

	/**
	 * SendLoginReceiver gets this instance to dismiss its dialog, and the username and password to
	 * save once login succeeds.
	 */
	public void requestLogin(Context context, String username,String password) {
		showLoadingDialog(context);
		ServiceLauncher.startLogin(context, "https://app.service.example/?z=app&m=login", username, password, "loginsubmit", new SendLoginReceiver(this,context, new Handler(),username,password));
		SelvirelLog.info("YHItools", "send requestLogin ");
	}

	private static class SendLoginReceiver extends WeakRefResultReceiver<YHItools>{
		private String username;
		private String password;
		private Context context;
		// Callers make a YHItools for one login and keep none: held here until the reply.
		private YHItools itools;

		public SendLoginReceiver(YHItools reference,Context context,Handler handler,String username,String password) {
			super(reference, handler);
			this.itools=reference;
			this.username=username;
			this.password=password;
			this.context=context;
		}

		@Override
		protected void handleResult(YHItools reference, int resultCode, Bundle resultData) {
			// The dialog is dismissed before any check, so it closes on every reply, failed or
			// empty ones too.
			reference.dismissLoadingDialog();
		    if(resultData == null || resultCode!= 200){
		        return;
		    }
		    String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
		    Log.d("YHItools", "result:"+result);
            try {
				JSONObject jsObj = new JSONObject(result);
                boolean isSuccess = jsObj.getBoolean("success");
                if(isSuccess){        
                	String desc = jsObj.getString("desc");
               	 	SelvirelLog.debug("YHItools", "普通登录成功："+desc);
               	 	// On success the credentials are saved, the auto-login flag is set to 1,
               	 	// MainActivity is started, and then ActivityStack.finishAll is called.
               	 	SessionStore.getInstance().saveUserName(username);
					SessionStore.getInstance().savePassword(password);
					// 设置免登录标志
					putSharedString(context, "LOGIN_STATE_VALUE", "1");
					MainActivity.start(context);
					ActivityStack.getInstance().finishAll();
                } else {
                    String faildesc = jsObj.getString("faildesc");
					AppUtils.showShortToast(context, faildesc);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * The dialog is reused until dismissLoadingDialog clears it; since it is cancelable, back can
	 * close it, and the next call shows the same instance again.
	 */
	protected void showLoadingDialog(Context context) {
		if (loadingDialog == null) {
			loadingDialog = createLoadingDialog(context, "玩命加载中...");
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		loadingDialog.setCancelable(true);
	}
	private static SharedPreferences getUserPrefs(Context pContext)
	{
		return pContext.getSharedPreferences(
				"selvirel_userinfo",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * 80 and up maps to score_good, 60 to 79 to score_normal, and lower to score_low; e.g. 75
	 * gives score_normal.
	 */
	public static  int scoreColorRes(int score){
		return score>=80 ? R.color.score_good:score>=60?R.color.score_normal:R.color.score_low;
	}


}
