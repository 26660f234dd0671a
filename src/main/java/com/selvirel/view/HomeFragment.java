/*
 * Builds the home screen: the user's name and avatar, a banner carousel, a flip animation on the
 * daily section, and two horizontal course grids. onCreateView picks the data source. With a
 * network it requests the avatar and the main data, whose receiver parses the reply into the
 * HomeData singleton and calls bindCourseGrids. Offline it parses a saved main-data file, or shows
 * a toast and finishes every activity when there is no file or the launch came from the start
 * page. onActivityResult turns a scanned course link into a LessonListActivity launch.
 */
package com.selvirel.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.LessonListActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.adapter.MainCourseAdapter;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.HomeData;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.third.ThirdPartyAuth;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.view.widget.CircleImageView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends BaseFragment implements OnBannerListener {

	private View rootView;
	private MainActivity activity;
	private CircleImageView avatarView;
	private TextView nameView;
	private GridView spreakGrid;
	private GridView newCourseGrid;
	private MainCourseAdapter spreakAdapter;
	private MainCourseAdapter newCourseAdapter;
	/**
	 * Read from the FORM_START_PAGE intent extra; when true there is no offline fallback.
	 */
	private boolean fromStartPage = false;
	private boolean hasNetwork = true;

	/**
	 * 获取用户头像
	 */
	private void requestAvatar() {
		// Skipped when no user name is stored, so a third-party sign-in alone triggers no avatar
		// request.
		if (TextUtils.isEmpty(SessionStore.getInstance().getUserName())) {
			SelvirelLog.debug("HomeFragment", "not login no request avatar data");
			return;
		}
		ServiceLauncher.getUserAvatarResource(getActivity(), "http://da.selvirel.com/?z=app&m=cp&ac=avatar&op=myavatar",
				new GetAvatarDataReceiver(this, new Handler()));
	}

	private static class GetAvatarDataReceiver extends WeakRefResultReceiver<HomeFragment> {
		public GetAvatarDataReceiver(HomeFragment fragment, Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(HomeFragment fragment, int resultCode, Bundle resultData) {
			if (resultCode == 200) {
				String resultResponse = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				// The reply holds a relative head path: it is prefixed with the host, saved in
				// preferences, then read back from preferences for display, so the shown URL is
				// always the saved one.
				String imageShortUrl = XmlParseUtil.parseHead(fragment.activity, resultResponse);
				if (TextUtils.isEmpty(imageShortUrl))
					return;
				String imageUrl = "http://da.selvirel.com/" + imageShortUrl;
				AppUtils.putPrefString(fragment.activity, "selvirel_user_head_path", imageUrl);
				ImageLoaderManager.getInstance().displayImage(AppUtils.getPrefString(fragment.activity, "selvirel_user_head_path"), fragment.avatarView,
						R.drawable.default_head, null);
				SelvirelLog.debug("HomeFragment", "getAvatarData result:" + resultResponse + " ,imageUrl:" + imageUrl + ", imageSavepath:selvirel_user_head_path");
			}
		}
	}
	
	
	private void requestBanner() {
		 ServiceLauncher.getBannerInfo(activity, "http://da.selvirel.com/ishome/carousel.php?", new GetBannerDataReceiver(this, new Handler()));
	}
	
	private static class GetBannerDataReceiver extends WeakRefResultReceiver<HomeFragment> {
		public GetBannerDataReceiver(HomeFragment fragment, Handler handler) {
			super(fragment, handler);
		}

		@Override
		protected void handleResult(HomeFragment fragment, int resultCode, Bundle resultData) {
			// The reply is only logged; the carousel's images and titles come from string
			// resources in initSubviews.
			if (resultCode == 200) {
				String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				Log.d("HomeFragment", "bannerdata:" + result);
			}
		}
	};

	/**
	 * 初始化首页控件
	 */
	private void initSubviews() {
		SelvirelLog.debug("HomeFragment", "init subviews");
		requestBanner();
		// Images and titles are paired by index, so both arrays must have the same order and
		// length.
		String[] url =getResources().getStringArray(R.array.url);  
        String[] title =getResources().getStringArray(R.array.title);
        List<String> listurl = Arrays.asList(url);
        List<String> listtitle = Arrays.asList(title);
		Banner banner = rootView.findViewById(R.id.banner);  
		   //设置banner样式
		banner.setBannerStyle(4);
		//设置图片集合
		banner.setImages(listurl);
		//设置标题集合（当banner样式有显示title时）
		banner.setBannerTitles(listtitle);
		//设置图片加载器
		banner.setImageLoader(new GlideImageLoader());
		//设置轮播时间
		banner.setDelayTime(2000);
		//设置指示器位置（当banner模式中有指示器时）
		banner.setIndicatorGravity(6);
		//设置图片点击事件
		banner.setOnBannerListener(this);
		//banner设置方法全部调用完毕时最后调用
		banner.start();
		final Button changeButton=rootView.findViewById(R.id.main_every_day_changedaily);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The section view is looked up again on every click.
				LinearLayout everyDayView=rootView.findViewById(R.id.main_every_day_view);
				// rotationX runs 0 to 180 to 360 degrees in 1000 ms and repeats once, so each
				// click turns the section two full turns over 2 seconds and it ends where it
				// started.
				ObjectAnimator animator = ObjectAnimator.ofFloat(everyDayView,"rotationX",0.0F,180.0F,360.0F);
				animator.setDuration(1000);//设置动画时间
				animator.setRepeatCount(1);//设置重复次数
				animator.start();
			}
		});
		ImageView openImg=rootView.findViewById(R.id.read_course_image);
	}
	
	//图片点击
	@Override
	public void OnBannerClick(int position) {
		Log.d("HomeFragment", "点击了banner");
	}
	/**
	 * 自定义的加载器，可以自定义图片加载方式
	 *
	 */
	
	public class GlideImageLoader extends ImageLoader{
			@Override
			public void displayImage(Context context, Object path, ImageView imageView) {
				// The banner passes each entry of its String image list as path, so the cast
				// holds; loadfaile serves as the loading, empty-URI and failure image, and nothing
				// is cached.
				ImageLoaderManager.getInstance().displayImageWithOptions((String) path,R.drawable.loadfaile,R.drawable.loadfaile,R.drawable.loadfaile,false,imageView,null);
				
			}
	 }
	
	
	/**
	 * 获取主页数据
	 */
	private void requestMainData() {
		 // Besides the URL, the service receives the file name from FileUtils.getMainXmlName();
		 // the reply arrives in MainDataReceiver.
		 ServiceLauncher.getMainAllData(activity, "http://da.selvirel.com/mbservice.php?ac=indexpage&do=getalldata", FileUtils.getMainXmlName(),
				 new MainDataReceiver(new Handler()));
	}

	/**
	 * 绑定课程
	 */
	private void bindCourseGrids() {
		// Closing the back-key dialog first means it is dismissed even when the data check below
		// returns early.
		dismissBackKeyDialog();
		final HomeData homeData = HomeData.getInstance();
		if (null == homeData.getDailyChn()) {	// 主数据接口返回数据为空则返回
			return;
		}
		spreakGrid = rootView.findViewById(R.id.spreak_course_gv);
		spreakAdapter = new MainCourseAdapter(activity);
		spreakGrid.setAdapter(spreakAdapter);

		newCourseGrid = rootView.findViewById(R.id.new_course_main_gv);
		newCourseAdapter = new MainCourseAdapter(activity);
		newCourseGrid.setAdapter(newCourseAdapter);
		// Both grids get this same list: the extensive items plus a trailing "more" item whose
		// position field holds a drawable id.
		List<ExtensiveItem> extensiveItems = new ArrayList<ExtensiveItem>();
		extensiveItems.addAll(homeData.getExtensiveItems());
		ExtensiveItem moreItem = new ExtensiveItem();
		moreItem.setPosition(R.drawable.spreak_item_more);
		moreItem.setTitle(getString(R.string.more));
		extensiveItems.add(moreItem);
		final int IMAGE_WIDTH = 108; // 默认课程Item的宽度
		final int ITEM_MARGIN = 4; // 默认Item之间的间隔
		final int itemCount =  extensiveItems.size();

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density; // 屏幕密度
		// Worked example: 5 items at density 2.0 give columns of 108 * 2 = 216 px and a grid width
		// of 5 * (108 + 4) * 2 = 1120 px.
		int imageWidth = (int) (IMAGE_WIDTH * density);
		int imageLength = (int) (itemCount * (IMAGE_WIDTH + ITEM_MARGIN) * density);

		// This one LayoutParams object is shared by both grids.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageLength, LinearLayout.LayoutParams.MATCH_PARENT);
		spreakGrid.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
		spreakGrid.setColumnWidth(imageWidth); // 设置列表项宽
		spreakGrid.setHorizontalSpacing(10);    // 设置列表项水平间距
		spreakGrid.setStretchMode(GridView.NO_STRETCH);
		spreakGrid.setNumColumns(itemCount); // 设置列数量=列表集合数

		newCourseGrid.setLayoutParams(params);
		newCourseGrid.setColumnWidth(imageWidth);
		newCourseGrid.setHorizontalSpacing(10);
		newCourseGrid.setStretchMode(GridView.NO_STRETCH);
		newCourseGrid.setNumColumns(itemCount);

		newCourseAdapter.setCourses(extensiveItems);
		spreakAdapter.setCourses(extensiveItems);
	}

	/**
	 * Not static, so it reads the fragment's activity field and calls bindCourseGrids directly, on
	 * the UI thread through the Handler made in requestMainData.
	 */
	private class MainDataReceiver extends ResultReceiver {

        public MainDataReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 200) {
                String resultResponse = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
                XmlParseUtil.parseAllData(activity, resultResponse); // 解析主页数据
                bindCourseGrids();
            } else {
                // Any other code only closes the back-key dialog, and the grids stay unbound.
                dismissBackKeyDialog();
            }
        }
    }

	/**
	 * 扫描获取课程信息并请求
	 */
	private void openCourseFromScan(String scanResultUrl) {
		// 解析扫码出来的网址
		String[] resultUrlArray = scanResultUrl.split("&selvirel=")[1].split("&coursename=");
		// Relies on the caller having found "&selvirel=" followed by "&coursename=", e.g.
		// "...&selvirel=12&coursename=Math" splits to "12&coursename=Math" and then to id "12" and
		// name "Math".
		final String courseId = resultUrlArray[0];
		final String courseName = resultUrlArray[1];
		Log.d("courseid", courseId);
		Log.d("coursename", courseName);

		Intent intent = new Intent(getActivity(), LessonListActivity.class);
		intent.putExtra("COURSE_ID", courseId);
		intent.putExtra("COURSE_NAME", courseName);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//扫描二维码/条码回传
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			//返回扫描结果
			String scanResult;
			// Request code 0 is the scan; a null extras bundle is ignored without a message.
			Bundle b = data.getExtras();
			if (b != null) {
				scanResult= b.getString("result");

				Log.d("scanResult:", scanResult);
				// indexOf returns -1 when "&coursename=" does not follow the "&selvirel="
				// position, so only links with both markers in that order are opened and anything
				// else gets a toast.
				if (scanResult.contains("&selvirel=") && scanResult.indexOf("&coursename=", scanResult.indexOf("&selvirel=")) > 0){
					openCourseFromScan(scanResult);
				}else{
					Log.d("HomeFragment", "扫描的为无效的地址");
					AppUtils.showShortToast(getActivity(), "请扫描官网地址");
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		activity = (MainActivity)getActivity();

		avatarView = rootView.findViewById(R.id.nav_home_headerIv);
		nameView = rootView.findViewById(R.id.nav_home_nameBel);
		String name;
		// Falls back to the third-party nickname when no user name is stored.
		if (TextUtils.isEmpty(SessionStore.getInstance().getUserName())) {
			name = ThirdPartyAuth.getNickName();
		} else {
			name = SessionStore.getInstance().getUserName();
		}
		nameView.setText(name);

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("HomeFragment", "点击了用户图像");
			}
		});

		// The saved head path is shown first, and if a third-party user id and avatar URL exist,
		// the next call targets the same view with that avatar.
		if (!TextUtils.isEmpty(SessionStore.getInstance().getUserName())
				&& !TextUtils.isEmpty(AppUtils.getPrefString(activity, "selvirel_user_head_path"))) {
			ImageLoaderManager.getInstance().displayImage(AppUtils.getPrefString(getActivity(),"selvirel_user_head_path"), avatarView, R.drawable.default_head, null);
		}
		if (!TextUtils.isEmpty(ThirdPartyAuth.getUserId()) && !TextUtils.isEmpty(ThirdPartyAuth.getAvatarUrl())) {
			ImageLoaderManager.getInstance().displayImageWithOptions(ThirdPartyAuth.getAvatarUrl(),R.drawable.default_head,R.drawable.default_head,R.drawable.default_head,false,avatarView,null);
		}
		AppUtils.showShortToastRes(getActivity(), R.string.tip_loading); //显示加载提示

		// From the start page, no network means quitting; otherwise an offline start falls back to
		// the saved main-data file.
		fromStartPage = activity.getIntent().getBooleanExtra("FORM_START_PAGE", false);
		if (fromStartPage) {
			hasNetwork = AppUtils.isNetworkAvailable(activity);
			if (!hasNetwork) {
				SelvirelLog.debug("HomeFragment", "the client no network");
				AppUtils.showToast(activity, "请联网后使用", false);
				ActivityStack.getInstance().finishAll();
			} else {
				initBackKeyDialog();
				requestAvatar();
				requestMainData();
			}
		} else {
			hasNetwork = AppUtils.isNetworkAvailable(activity);
			if (hasNetwork) {
				initBackKeyDialog();
				requestAvatar();
				requestMainData();
			} else {
				File file = new File(FileUtils.getMainXmlPath());
				if (file.exists()) { // 检查文件存在,解析文件获取UI数据
					// The file path goes to the same parser that handles the network reply.
					XmlParseUtil.parseAllData(activity, FileUtils.getMainXmlPath());
					bindCourseGrids();
				} else {
					AppUtils.showToast(activity, "请联网后使用", false);
					ActivityStack.getInstance().finishAll();
				}
			}
		}

		// Runs on every branch, including after finishAll.
		initSubviews();

        return rootView;
    }

}
