/*
 * Builds the "我的" profile screen and routes its menu taps. When the view is created, the user
 * counts as logged in if either the session store or the third-party auth holds a non-empty user
 * name; in that case the name and avatar are filled in. The menu icons are tinted and each row is
 * wired to onClick. Taps open other activities with request codes 2 and 3, pick a new avatar,
 * clear the course cache or start a logout. Service results come back through the two nested
 * receivers on a Handler. onActivityResult reacts to codes 2 and 3 and hands every result to the
 * picture helper, which calls onPictureSelected to upload the chosen image.
 */
package com.selvirel.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.selvirel.R;
import com.selvirel.activity.AboutActivity;
import com.selvirel.activity.InformationActivity;
import com.selvirel.activity.InstitutionInfoActivity;
import com.selvirel.activity.LoginActivity;
import com.selvirel.activity.YHStudyCenterActivity;
import com.selvirel.select.picture.SelectPictureHelper;
import com.selvirel.select.picture.listener.ISelectPictureListener;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.BitmapUtils;
import com.selvirel.util.CacheUtils;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.dialog.LoadingDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener, ISelectPictureListener {

	/**
	 * Used as the log tag here and by the static nested receivers.
	 */
	private static final String TAG = "MyFragment";

	/**
	 * 构造 Fragment 中 Fragment 的构造函数不需要我们写 系统会自动调用一个空的构造函数
	 */
	public MeFragment() {
	}


	private View rootView;

	/**
	 * Static, so every instance shares it; it is reset on each onCreateView and gates most menu
	 * actions in onClick.
	 */
	private static boolean isUserLogin;

	/**
	 * Assigned only in initUserInfo, which runs only when a user name is found at view creation.
	 */
	private ImageView headerImage;

	/**
	 * Set by UpdateUserAvatarReceiver: true after a successful upload, false on a failed or empty
	 * response. It is passed to InformationActivity when the personal-center row is tapped.
	 */
	private boolean updateUserState = false;

	/**
	 * 图片选择工具类
	 */
	private SelectPictureHelper mSelectPictureHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_me, container, false);
		TextView navTitle = rootView.findViewById(R.id.nav_title_comm_text);
		navTitle.setText("我的");

		String accountName = SessionStore.getInstance().getUserName();

		String thirdUserName = ThirdPartyAuth.getUserName();

		// Either name is enough: an empty account name with a non-empty third-party name still
		// counts as logged in.
		if (TextUtils.isEmpty(accountName) && TextUtils.isEmpty(thirdUserName)) {
			isUserLogin = false;
		} else {
			isUserLogin = true;
			// Must run after rootView is inflated, since it looks up views inside it.
			initUserInfo();
		}

		changeMenusIconColor();

		initViews();
		return rootView;
	}

	private void initViews() {

		TextView tvLogout = rootView.findViewById(R.id.fragment_me_logout_bel);
		// The same row logs out when logged in and shows the login prompt otherwise.
		tvLogout.setText(isUserLogin ? "注销" : "登录");

		RelativeLayout info = rootView.findViewById(R.id.fragment_me_info);
		info.setOnClickListener(this);

		RelativeLayout collect = rootView.findViewById(R.id.fragment_me_collect);
		collect.setOnClickListener(this);

		RelativeLayout personcenter = rootView.findViewById(R.id.fragment_me_personcenter);
		personcenter.setOnClickListener(this);

		RelativeLayout setup = rootView.findViewById(R.id.fragment_me_setup);
		setup.setOnClickListener(this);

		RelativeLayout help = rootView.findViewById(R.id.fragment_me_help);
		help.setOnClickListener(this);

		RelativeLayout waster = rootView.findViewById(R.id.fragment_me_waster);
		waster.setOnClickListener(this);

		RelativeLayout logout = rootView.findViewById(R.id.fragment_me_logout);
		logout.setOnClickListener(this);

		ImageView setup_red = rootView.findViewById(R.id.fragment_me_setup_red_icon);

		// The red dot shows while the "USERBindState" flag is false and is hidden once it is true.
		setup_red.setVisibility(YHItools.getSharedBoolean(getActivity(), "USERBindState") ?
				View.INVISIBLE : View.VISIBLE);

		TextView fragment_me_waster_value = rootView.findViewById(R.id.fragment_me_waster_value);

		File dir = new File(FileUtils.getCourseDir() + "");

		// Any failure while measuring the folder is only printed, and the label keeps its layout
		// text.
		try {
			fragment_me_waster_value.setText(CacheUtils.formatSize(CacheUtils.getFolderSize(dir)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All six menu icons get the same green tint.
	 */
	private void changeMenusIconColor() {

		ImageView personcenter = rootView
				.findViewById(R.id.fragment_me_personcenter_icon);
		ImageView collect = rootView.findViewById(R.id.fragment_me_collect_icon);
		ImageView setup = rootView.findViewById(R.id.fragment_me_setup_icon);
		ImageView help = rootView.findViewById(R.id.fragment_me_help_icon);
		ImageView waster = rootView.findViewById(R.id.fragment_me_waster_icon);
		ImageView logout = rootView.findViewById(R.id.fragment_me_logout_icon);

		tintDrawable(personcenter.getDrawable(), Color.parseColor("#8DC252"));
		tintDrawable(collect.getDrawable(), Color.parseColor("#8DC252"));
		tintDrawable(setup.getDrawable(), Color.parseColor("#8DC252"));
		tintDrawable(help.getDrawable(), Color.parseColor("#8DC252"));
		tintDrawable(waster.getDrawable(), Color.parseColor("#8DC252"));
		tintDrawable(logout.getDrawable(), Color.parseColor("#8DC252"));
	}

	private void initUserInfo() {

		headerImage = rootView.findViewById(R.id.fragment_me_headerIv);

		TextView accountname = rootView.findViewById(R.id.fragment_me_accountname);
		String userName = SessionStore.getInstance().getUserName();

		accountname.setText(userName);
		initHeaderImage();
	}

	/**
	 * DrawableCompat.wrap returns a drawable that accepts tinting on older API levels, and setTint
	 * applies the colour to that wrapper.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(wrappedDrawable, color);
		return wrappedDrawable;
	}

	@Override
	public void onClick(View v) {
		// Every branch except cache clearing and default needs a logged-in user; otherwise it
		// shows the please-login toast.
		switch (v.getId()) {
			case R.id.fragment_me_info:
				if (isUserLogin) {
					// A new helper is made on each tap and kept so onActivityResult can forward
					// results to it and onPictureSelected can check it exists.
					mSelectPictureHelper = new SelectPictureHelper(getActivity(), this);
					mSelectPictureHelper.showPictureDialog(getActivity());
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			case R.id.fragment_me_collect:
				if (isUserLogin) {
					Intent intent = new Intent(getActivity(), YHStudyCenterActivity.class);
					startActivity(intent);
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			case R.id.fragment_me_personcenter:
				if (isUserLogin) {
					// Request code 3 is matched in onActivityResult to redisplay the avatar.
					InformationActivity.startForResult(getActivity(), 3, updateUserState);
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			case R.id.fragment_me_setup:
				if (isUserLogin) {
					Intent intent = new Intent(getActivity(), InstitutionInfoActivity.class);
					// Started from the fragment, so the code 2 result comes back to this
					// fragment's onActivityResult.
					startActivityForResult(intent, 2);
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			case R.id.fragment_me_help:
				if (isUserLogin) {
					Intent intent = new Intent(getActivity(), AboutActivity.class);
					startActivity(intent);
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			case R.id.fragment_me_waster:
				// The folder is deleted on the calling thread before the delayed task runs. One
				// second later the task dismisses the dialog and sets the label to "0.0MB" instead
				// of measuring the folder again.
				final Dialog dialog = LoadingDialog.showLoadingDialog(getActivity(), "清除中...");
				final File dir = new File(FileUtils.getCourseDir() + "");
				CacheUtils.deleteFolder(dir);

				// A no-argument Handler posts to the looper of the thread that creates it, here
				// the UI thread that runs onClick.
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						TextView fragment_me_waster_value = rootView.findViewById(R.id.fragment_me_waster_value);
						fragment_me_waster_value.setText("0.0MB");
					}
				};
				handler.postDelayed(runnable, 1000);

				break;
			case R.id.fragment_me_logout:
				// The logout request starts before the local session and third-party data are
				// cleared; SendLogoutReceiver later moves to the login screen.
				if (isUserLogin) {
					logout();
					SessionStore.getInstance().clearInfo();
					ThirdPartyAuth.clearUserInfo();
				} else {
					AppUtils.showShortToastRes(getActivity(), R.string.please_before_login);
				}
				break;
			default:
				break;
		}
	}

	private void logout() {
		// The dialog shown here is dismissed first thing in SendLogoutReceiver.handleResult,
		// whatever the result.
		initBackKeyDialog();

		ServiceLauncher.startLogout(getActivity(),
				"http://app.example/?z=app&m=cp&ac=logout", new SendLogoutReceiver(this, new Handler()));
	}

	/**
	 * 图片上传
	 *
	 * @param path
	 */
	private void uploadAvatar(String path) {
		// The path comes from onPictureSelected; UpdateUserAvatarReceiver records the outcome in
		// updateUserState.
		ServiceLauncher.updateAvatarPath(getActivity(),
				"http://app.example/?z=app&m=cp&ac=avatar&op=updateavatar",
				path,
				new UpdateUserAvatarReceiver(this, new Handler()));
	}

	/**
	 * 去初始化头像
	 */
	private void initHeaderImage() {

		YHItools itools = new YHItools();
		// Loads the avatar into headerImage, which initUserInfo assigns just before calling this.
		itools.loadAvatar(getActivity(), headerImage);
	}

	/**
	 * 图片选择工具类会所有操作结果返回给使用者
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 3 is the personal-center screen; on OK the avatar is shown again from the path
		// saved in preferences, with default_head as fallback.
		if (requestCode == 3 && resultCode == getActivity().RESULT_OK) {
			ImageLoaderManager.getInstance().displayImage(AppUtils.getPrefString(getActivity(), "selvirel_user_head_path"),headerImage,R.drawable.default_head,null);
		}
		// Every result is forwarded, whatever its request code, so the helper can react to its own
		// requests and call onPictureSelected.
		if (mSelectPictureHelper != null) {
			mSelectPictureHelper.onActivityResult(requestCode, resultCode, data);
		}
		// Code 2 is the institution-info screen. On OK, both red dots are worked out again from
		// the bind flag, the tab-bar dot taken from the host activity's layout.
		if (requestCode == 2 && resultCode == getActivity().RESULT_OK) {

			ImageView tabbarRedIcon = getActivity().findViewById(R.id.tabbar_menu_me_red_icon);
			ImageView setupRedIcon = rootView.findViewById(R.id.fragment_me_setup_red_icon);

			setupRedIcon.setVisibility(YHItools.getSharedBoolean(getActivity(), "USERBindState") ?
					View.INVISIBLE : View.VISIBLE);

			tabbarRedIcon.setVisibility(!YHItools.getSharedBoolean(getActivity(), "USERBindState") ?
					View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPictureSelected(byte[] data, String path) {
		// Ignores callbacks unless a helper was created from the info row.
		if (mSelectPictureHelper == null) {
			return;
		}

		// The upload starts first, then a local preview is decoded from the same path and shown at
		// once.
		uploadAvatar(path);
		Drawable d = BitmapUtils.toDrawable(
				BitmapUtils.decodeSampledBitmap(path, 0));
		headerImage.setImageDrawable(d);
		SelvirelLog.debug(TAG, "onSelectPictureZeroCallBack path:" + path);
	}

	/**
	 * 注销操作
	 */
	private static class SendLogoutReceiver extends WeakRefResultReceiver<MeFragment> {

		/**
		 * Static, so the receiver holds no implicit reference to the fragment; the fragment and
		 * the Handler that delivers results go to the base class.
		 */
		public SendLogoutReceiver(MeFragment fragment,
				Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(MeFragment fragment, int resultCode, Bundle resultData) {
			fragment.dismissBackKeyDialog();
			if (resultData != null) {
				// Only code 200 with a bundle is parsed. On "success" it opens login and finishes
				// the stacked activities; otherwise "faildesc" is shown as a toast. JSON errors
				// are only printed.
				if (resultCode == 200) {
					String response = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

					SelvirelLog.debug(TAG, "exit result:" + response);
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(response);
						if (jobj.getBoolean("success")) {
							LoginActivity.start(fragment.getActivity());
							ActivityStack.getInstance().finishAll();
						} else {
							String errMsg = jobj.getString("faildesc");
							AppUtils.showShortToast(fragment.getActivity(),errMsg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Handles the avatar upload reply and records the outcome in the fragment's updateUserState.
	 */
	private static class UpdateUserAvatarReceiver extends WeakRefResultReceiver<MeFragment> {

		public UpdateUserAvatarReceiver(MeFragment fragment,
				Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(MeFragment fragment, int resultCode, Bundle resultData) {
			// Non-200 codes return quietly, leaving updateUserState unchanged.
			if (resultCode != 200) {
				return;
			}

			String response = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			SelvirelLog.debug(TAG, "updateUserAvatar result:" + response);

			// An empty response counts as a failed upload.
			if (TextUtils.isEmpty(response)) {
				AppUtils.showShortToastRes(fragment.getActivity(),R.string.update_head_fail);
				fragment.updateUserState = false;
				return;
			}

			JSONObject jobj = null;
			try {
				jobj = new JSONObject(response);
				if (jobj.getBoolean("success")) {
					// On success both image caches are cleared, so images are loaded again rather
					// than taken from cache.
					ImageLoaderManager.getInstance().clearMemoryCache();
					ImageLoaderManager.getInstance().clearDiskCache();
					AppUtils.showShortToastRes(fragment.getActivity(), R.string.update_head_success);
					fragment.updateUserState = true;
				} else {
					AppUtils.showShortToastRes(fragment.getActivity(), R.string.update_head_fail);
					fragment.updateUserState = false;
				}
			} catch (JSONException e) {
				// A parse error only prints, leaving updateUserState as it was.
				e.printStackTrace();
			}
		}
	}


}
