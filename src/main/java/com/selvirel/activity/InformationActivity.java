/*
 * Lets the user view and edit a personal profile and change the avatar. On creation it shows a
 * loading dialog and requests the profile through ServiceLauncher; RequestUserInfoReceiver parses
 * the JSON reply into personalInfo and fills the views. The sex value is picked from an option
 * dialog, and the avatar comes from SelectPictureHelper, whose onPictureSelected callback uploads
 * the chosen file and previews it at once. UpdateUserAvatarReceiver sets needsRefresh, which the
 * navigation click and the back key turn into RESULT_OK for the caller. On destroy the edited
 * fields are copied into personalInfo and sent back, but only if the profile load had succeeded.
 */
package com.selvirel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.PersonalInfo;
import com.selvirel.select.picture.SelectPictureHelper;
import com.selvirel.select.picture.listener.ISelectPictureListener;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.widget.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends BaseActivity implements OnClickListener,ISelectPictureListener {

    /**
     * Also used by the static nested receivers for their log lines.
     */
    private static final String TAG = InformationActivity.class.getCanonicalName();
	private CircleImageView headImage;
	private TextView sexText;
	private EditText emailEdit;
	private EditText qqEdit;
	private EditText nameEdit;
	private EditText nicknameEdit;
	private TextView usernameText;
	private TextView schoolText;
	/**
	 * Set by UpdateUserAvatarReceiver: true after a successful upload, false after a failed or
	 * empty reply. It is read when leaving the screen to decide whether to return RESULT_OK.
	 */
	private boolean needsRefresh = false;//头像是否需要更新标识
	
	private SelectPictureHelper pictureSelector;
	/**
	 * Stays null until the profile request succeeds; saveUserInfo treats null as the signal to
	 * send nothing.
	 */
	private PersonalInfo personalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

        SelvirelLog.debug(TAG, "onCreate");

        personalInfo = null;
		// RequestUserInfoReceiver dismisses this dialog on every result, before it checks the
		// status code.
		showLoadingDialog();
		requestUserInfo();

		((TextView)findViewById(R.id.page_name_tv)).setText(R.string.write_top_info);
		((ImageView)findViewById(R.id.navigation_iv)).setImageResource(R.drawable.menu_icon);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		
		headImage = findViewById(R.id.head_info);
		sexText = findViewById(R.id.sex_info);
		emailEdit = findViewById(R.id.email_info);
		qqEdit = findViewById(R.id.set_user_qq_info_edit);
		nameEdit = findViewById(R.id.set_name_info_et);
		nicknameEdit = findViewById(R.id.information_nickname_text);
		usernameText = findViewById(R.id.username_info);
		schoolText = findViewById(R.id.information_school_text);
		
		//设置监听器
		findViewById(R.id.set_head_info).setOnClickListener(this);
		findViewById(R.id.set_sex_info).setOnClickListener(this);
		findViewById(R.id.set_age_info).setOnClickListener(this);
		findViewById(R.id.set_user_qq_info).setOnClickListener(this);
		findViewById(R.id.set_name_info).setOnClickListener(this);
		findViewById(R.id.set_nickname_info).setOnClickListener(this);

        // The helper gets this activity as both its host and its ISelectPictureListener. Restoring
        // from savedInstanceState, which is null on first start, pairs with the save in
        // onSaveInstanceState.
        pictureSelector = new SelectPictureHelper(this, this);
        pictureSelector.onRestoreInstanceState(savedInstanceState);
        loadHeadAvatar();
        setupFocusListeners();
	}

    private void loadHeadAvatar() {
        YHItools yhItools = new YHItools();
        yhItools.loadAvatar(this, headImage);
    }
	
	/**
	 * All eight getString calls run before any setter. If any key is missing, the JSONException
	 * skips every assignment and an empty PersonalInfo is returned. A JSON null comes back from
	 * getString as the text "null", so each field is compared with that string and left unset when
	 * it matches.
	 */
	private PersonalInfo parsePersonalInfo(JSONObject data) {
		PersonalInfo result = new PersonalInfo();
		
		try {
			String sex = data.getString("sex");
			String email = data.getString("email");
			String nickname = data.getString("nickname");
			String qq = data.getString("qq");
			String realname = data.getString("realname");
			String region = data.getString("region");
			String school = data.getString("school");
			String username = data.getString("username");

			if(!sex.equals("null")) {
				result.setSex(sex);
			}
			
			if(!email.equals("null")) {
				result.setEmail(email);
			}
			
			if(!nickname.equals("null")) {
				result.setNickname(nickname);
			}
			
			if(!qq.equals("null")) {
				result.setQq(qq);
			}
			
			if(!realname.equals("null")) {
				result.setName(realname);
			}
			
			if(!region.equals("null")) {
				result.setRegion(region);
			}
			
			if(!school.equals("null")) {
				result.setSchool(school);
			}
			
			if(!username.equals("null")) {
				result.setUserName(username);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The reply goes to RequestUserInfoReceiver, which reaches the activity through
	 * WeakRefResultReceiver, with a Handler created on the calling thread.
	 */
	private void requestUserInfo() {
		SelvirelLog.debug(TAG, "getUserInfo");
		String url = "http://calis.selvirel.com/?z=app&m=cp&ac=profile&op=getprofile";
		ServiceLauncher.getUserInfo(InformationActivity.this, url, new RequestUserInfoReceiver(this, new Handler()));
	}
	
	/**
	 * Called from onDestroy. It overwrites only sex, QQ, email, name and nickname with what the
	 * views show. Region, school and username keep the server's values, and then the whole object
	 * is posted.
	 */
	private void saveUserInfo() {
		if(personalInfo == null)
			return ;
		
		// The sex view holds display text; textToGender turns it back into the stored form, the
		// reverse of genderToText in fillPersonalInfo.
		personalInfo.setSex(YHItools.textToGender(sexText.getText().toString()));
		personalInfo.setQq(qqEdit.getText().toString());
		personalInfo.setEmail(emailEdit.getText().toString());
		personalInfo.setName(nameEdit.getText().toString());
		personalInfo.setNickname(nicknameEdit.getText().toString());
		
		String url = "http://calis.selvirel.com/?z=app&m=cp&ac=profile&op=resetprofile";
		ServiceLauncher.saveUserInfo(InformationActivity.this, url, personalInfo, new SaveUserInfoReceiver(this, new Handler()));
	}
	
	/**
	 * On gaining focus the email hint is moved into the view's tag and cleared; on losing focus it
	 * is put back from the tag. Focus is always gained before it is lost, so the tag is written
	 * before it is read.
	 */
	private void setupFocusListeners() {
		emailEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText edit = (EditText) v;
				if(!hasFocus) {
					edit.setHint(edit.getTag().toString());
				} else {
					edit.setTag(edit.getHint().toString());
					edit.setHint("");
				}
			}
		});

		qqEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	/**
	 * The chosen option is shown in sexText and also stored in preferences under key_sex_info.
	 */
	private void showSexDialog() {
		String []sexArray = this.getResources().getStringArray(R.array.sex_options);
        String prefKey = "key_sex_info";
		showOptionDialog(R.string.set_sex_info, sexText, sexArray, prefKey);
	}


	/**
	 * 选项Adapter
	 */
	class OptionAdapter extends BaseAdapter {
		/**
		 * Backs the option dialog's list with one row per string; the item id is simply the array
		 * index.
		 */
		private String []options;
		private Context context;
		
		public OptionAdapter(Context context, String []options) {
			this.context = context;
			this.options = options;
		}

		@Override
		public int getCount() {
			return options.length;
		}

		@Override
		public Object getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and only its text is replaced.
			if(convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_item,parent,false);
			TextView view = convertView.findViewById(R.id.list_item_text);
			view.setText(options[position]);
			return convertView;
		}
	}
	
	/**
	 * Builds a title-less Dialog whose inflated content carries its own title text. Picking a row
	 * stores that option under prefKey, shows it in targetView and closes the dialog. Touching
	 * outside does not close it.
	 */
	private void showOptionDialog(int titleId,final TextView targetView, final String []resultOptions, final String prefKey) {
		final Dialog dialog = new Dialog(InformationActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//set dialog title
		dialog.setTitle(titleId);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.dialog_list_view_layout,null);
        TextView titleText = view.findViewById(R.id.dialog_text_title);
        titleText.setText(titleId);
		ListView listView = view.findViewById(R.id.dialog_list_content);
		OptionAdapter adapter = new OptionAdapter(InformationActivity.this, resultOptions);
		listView.setAdapter(adapter);
		
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                AppUtils.putPrefString(InformationActivity.this, prefKey, resultOptions[position]);
				targetView.setText(resultOptions[position]);
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Callers get RESULT_OK back only when an avatar upload succeeded during the visit; see
	 * needsRefresh.
	 */
	public static void startForResult(Activity context, int requestCode,
			boolean needsUpdateHeadValue) {
		Intent intent = new Intent(context,InformationActivity.class);
		intent.putExtra("key_head_need_update", needsUpdateHeadValue);
		context.startActivityForResult(intent, requestCode);
	}
	
	private static class SaveUserInfoReceiver extends WeakRefResultReceiver<InformationActivity> {

		public SaveUserInfoReceiver(InformationActivity context,
				Handler handler) {
			super(context, handler);
		}

		@Override
		protected void handleResult(InformationActivity context,
				int resultCode, Bundle resultData) {
			// Only failures are reported. A non-200 code or an empty body is ignored silently, and
			// success false shows the server's faildesc as a toast.
			if(resultCode != 200) return ;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            SelvirelLog.debug(TAG, "saveUserInfo result:" + result);
			if(TextUtils.isEmpty(result)) return ;
			
			try {
				JSONObject json = new JSONObject(result);
				boolean success = json.getBoolean("success");
				if(!success) {
					String errorMsg = json.getString("faildesc");
					AppUtils.showShortToast(context, errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private static class RequestUserInfoReceiver extends WeakRefResultReceiver<InformationActivity> {
		
		public RequestUserInfoReceiver(InformationActivity context,
				Handler handler) {
			super(context, handler);
		}

		@Override
		protected void handleResult(InformationActivity activity,
				int resultCode, Bundle resultData) {
			// Dismissed before any check, so a failed or empty reply does not leave the dialog on
			// screen.
			activity.dismissLoadingDialog();
			if(resultCode != 200) return ;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            SelvirelLog.debug(TAG, "getUserInfo result:" + result);

			if(TextUtils.isEmpty(result)) return ;
			
			try {
				JSONObject json = new JSONObject(result);
				boolean success = json.getBoolean("success");
				if(success) {
					JSONObject data = json.getJSONObject("data");
					// Kept on the activity so saveUserInfo has an object to update when the screen
					// is destroyed.
					activity.personalInfo = activity.parsePersonalInfo(data);
					activity.fillPersonalInfo(activity.personalInfo);
				} else {
					String errorMsg = json.getString("faildesc");
					AppUtils.showShortToast(activity, errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Only non-empty values overwrite the views, so missing fields keep whatever the layout shows.
	 * The school line is written only when school is non-empty, as region, a hyphen, then school;
	 * for example "East" and "North High" show "East-North High".
	 */
	private void fillPersonalInfo(PersonalInfo personalInfo) {
		if(personalInfo == null)
			return ;
		
		if(!TextUtils.isEmpty(YHItools.genderToText(personalInfo.getSex())))
			sexText.setText(YHItools.genderToText(personalInfo.getSex()));
		
		if(!TextUtils.isEmpty(personalInfo.getQq()))
			qqEdit.setText(personalInfo.getQq());
		
		if(!TextUtils.isEmpty(personalInfo.getEmail()))
			emailEdit.setText(personalInfo.getEmail());
		
		if(!TextUtils.isEmpty(personalInfo.getName()))
			nameEdit.setText(personalInfo.getName());
		
		if(!TextUtils.isEmpty(personalInfo.getNickname()))
			nicknameEdit.setText(personalInfo.getNickname());
		
		if(!TextUtils.isEmpty(personalInfo.getUserName()))
			usernameText.setText(personalInfo.getUserName());
		
		if(!TextUtils.isEmpty(personalInfo.getSchool()))
			schoolText.setText(personalInfo.getRegion() + "-" + personalInfo.getSchool());
	}

	@Override
	public void onPictureSelected(byte[] pictureData,String path) {
        if(pictureSelector == null) return;
        //upload 选择头像的 path 不是返回的 bytes
        uploadAvatar(path);

        SelvirelLog.debug(TAG, "onSelectPictureZeroCallBack path:" + path);
        //Load Image
        ImageLoaderManager.getInstance().displayLocalImage(path,headImage,R.drawable.default_head,null);
	}
	
	/**
	 * 上传头像
	 */
	private void uploadAvatar(String path) {
		String url = "http://calis.selvirel.com/?z=app&m=cp&ac=avatar&op=updateavatar";
		ServiceLauncher.updateAvatarPath(InformationActivity.this, url, path, new UpdateUserAvatarReceiver(this, new Handler()));
	}
	
	private static class UpdateUserAvatarReceiver extends WeakRefResultReceiver<InformationActivity> {

		public UpdateUserAvatarReceiver(InformationActivity context,
				Handler handler) {
			super(context, handler);
		}

		@Override
		protected void handleResult(InformationActivity context,
				int resultCode, Bundle resultData) {
			// A non-200 code returns without a toast and leaves needsRefresh unchanged, while an
			// empty body counts as a failure.
			if(resultCode != 200) return ;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            SelvirelLog.debug(InformationActivity.TAG, "updateUserAvatar result:" + result);

			if(!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					if(success) {
						//清除图片缓存
                        ImageLoaderManager.getInstance().clearMemoryCache();
                        ImageLoaderManager.getInstance().clearDiskCache();
						AppUtils.showShortToastRes(context, R.string.update_head_success);
						context.needsRefresh = true;
					} else {
						AppUtils.showShortToastRes(context, R.string.update_head_fail);
						context.needsRefresh = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				AppUtils.showShortToastRes(context, R.string.update_head_fail);
				context.needsRefresh = false;
			}
		}
	}

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.navigation_layout:
                //返回
                if(needsRefresh)//头像更新成功,则返回成功
                {
                    setResult(RESULT_OK, null);
                }
                this.finish();
                break;
            case R.id.set_head_info:
                pictureSelector.showPictureDialog(InformationActivity.this);
                break;
            case R.id.set_sex_info:
                showSexDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with RESULT_OK is consumed here. Every other result, including picture
        // results, goes to the selector.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            data.getStringExtra("result_key_province");
            data.getStringExtra("result_key_city");
            //no more actions here now.
        } else if (pictureSelector != null) {
            pictureSelector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the result can be set before finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(needsRefresh)//头像更新成功,则返回成功
            {
                setResult(RESULT_OK, null);
            }
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with onRestoreInstanceState in onCreate.
		pictureSelector.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//用户信息信息保存
        saveUserInfo();
	}
}
