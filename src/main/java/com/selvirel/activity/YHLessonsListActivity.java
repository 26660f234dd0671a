/*
 * Loads the lessons of one course and shows them as cards in a ViewPager with a shadow page
 * transformer. onCreate starts the request, and RequestLessonListReceiver parses the response and
 * builds both pager adapters and their transformers. onClick swaps the pager between the lesson
 * cards and the score pages. onCheckedChanged turns scaling on or off for both transformers. Both
 * depend on the receiver having succeeded first, because until then those fields are null.
 */
package com.selvirel.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvirel.R;
import com.selvirel.adapter.CourseFragmentPagerAdapter;
import com.selvirel.adapter.LessonCardPagerAdapter;
import com.selvirel.carousel.ShadowTransformer;
import com.selvirel.entity.Lesson;
import com.selvirel.entity.RankEntry;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;

import java.util.List;

public class YHLessonsListActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ViewPager viewPager;
	private LessonCardPagerAdapter allLessonsAdapter;
	private CourseFragmentPagerAdapter scoreAdapter;
	private ShadowTransformer allLessonsTransformer;
	private ShadowTransformer scoreTransformer;
	private List<RankEntry> lessons = null;
	private boolean scoreMode = false;
	
	/**
	 * Converts dp to pixels with the display density. For example, 2 dp at density 3.0 gives 6.0
	 * px.
	 */
	public static float dpToPx(int dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yhlessons_list);
		String courseId = getIntent().getStringExtra("COURSEID");
		
		setupTitleBar(getIntent().getStringExtra("COURSENAME"));
		
		viewPager = findViewById(R.id.activity_yhlessons_list_viewpager);
		
		loadLessons(courseId);
	}
	
	private void loadLessons(String courseId) {
		String RequestIp = "http://data.service.example/mbservice.php?ac=course&op=lessons&f=mobile";
		showLoadingDialog();
		ServiceLauncher.getOralLessonsInfo(this, RequestIp, courseId, new RequestLessonListReceiver(this, new Handler()));
	}
	
	private static class RequestLessonListReceiver extends WeakRefResultReceiver<YHLessonsListActivity> {

		public RequestLessonListReceiver(YHLessonsListActivity activity,
				Handler handler) {
			super(activity, handler);
		}

		@Override
		protected void handleResult(YHLessonsListActivity activity,
				int resultCode, Bundle resultData) {
			// The loading dialog shown in loadLessons is closed before the result code is checked,
			// so it also goes away on failure.
			activity.dismissLoadingDialog();
			if(resultCode != 200) {
				return;
			}
			
			String path = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			activity.lessons = XmlParseUtil.parseLessonList(activity, path);
			
			// On a null or empty list nothing is bound, leaving the adapters and transformers
			// null.
			if(activity.lessons == null || activity.lessons.isEmpty()) {
				SelvirelLog.debug("YHLessonsListActivity", "get SpreakCourseItemData list is null");
				return;
			}
			
			// bind the data to UI
			activity.allLessonsAdapter = new LessonCardPagerAdapter(activity);
			for(int i = 0; i < activity.lessons.size(); ++i) {
				// Each RankEntry is copied into a Lesson from its name, score and id.
				activity.allLessonsAdapter.addLesson(new Lesson(activity.lessons.get(i).getName(), activity.lessons.get(i).getScore(), activity.lessons.get(i).getId()));
			}
			// The score pages come from fragments and get a 2 dp value converted to pixels. They
			// are built independently of the parsed lessons.
			activity.scoreAdapter = new CourseFragmentPagerAdapter(activity.getSupportFragmentManager(), dpToPx(2, activity));
			
			
			// Each transformer is tied to the same pager but to its own adapter, so it must be
			// installed together with the adapter it matches.
			activity.allLessonsTransformer = new ShadowTransformer(activity.viewPager, activity.allLessonsAdapter);
			activity.scoreTransformer = new ShadowTransformer(activity.viewPager, activity.scoreAdapter);
			
			activity.viewPager.setAdapter(activity.allLessonsAdapter);
			// false keeps the normal child drawing order.
			activity.viewPager.setPageTransformer(false, activity.allLessonsTransformer);
			
			// Keeps up to three pages on each side of the current one alive, so neighbouring cards
			// stay laid out while swiping.
			activity.viewPager.setOffscreenPageLimit(3);
		}
	}
	
	private void setupTitleBar(String title) {
		ImageView titleLeft = findViewById(R.id.other_title_left);
		TextView titleCenter = findViewById(R.id.other_title_center);
		final ImageView titleRight = findViewById(R.id.other_title_right);
		titleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YHLessonsListActivity.this.finish();
				
			}
		});
		titleCenter.setText(title);
		titleRight.setVisibility(View.VISIBLE);
		
		titleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon only switches to blue, and tapping again does not switch it back.
				titleRight.setImageResource(R.drawable.colloct_right_blue);
				
			}
		});
		
		titleRight.setImageResource(R.drawable.colloct_right_white);

	}

	/**
	 * Toggles between the two adapters. With scoreMode false, the first click shows the score
	 * pages and sets it true, and the next click returns to the lesson cards.
	 */
	@Override
	public void onClick(View v) {
		if (scoreMode) {
			viewPager.setAdapter(allLessonsAdapter);
			viewPager.setPageTransformer(false, allLessonsTransformer);
		} else {
			viewPager.setAdapter(scoreAdapter);
			viewPager.setPageTransformer(false, scoreTransformer);
		}
		scoreMode = !scoreMode;
	}


	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Applied to both transformers, so scaling stays the same whichever adapter is shown
		// later.
		allLessonsTransformer.setScalingEnabled(checked);
		scoreTransformer.setScalingEnabled(checked);
	}
}
