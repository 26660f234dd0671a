/*
 * Fetches and displays the score ranking for one lesson. onCreate sets up the title bar and the
 * list view, then calls ServiceLauncher.getScoreRank with a fixed rank URL and the "LESSONID"
 * intent extra, handing it a LessonRankReceiver. On a 200 result, the receiver parses the response
 * string into a Quiz with XmlParseUtil.parseRank and passes it to showRankList. showRankList wraps
 * the quiz's question list in a RankListAdapter, which builds each row from one question entry.
 */
package com.selvirel.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.Quiz;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.image.ImageLoaderManager;
import com.selvirel.view.widget.CircleImageView;

import java.util.List;

public class LessonRankInfoActivity extends BaseActivity {

	private ListView rankListView;

	/**
	 * Static, so it keeps no implicit reference to the activity; the activity comes in as a
	 * parameter of handleResult.
	 */
	private static class LessonRankReceiver extends WeakRefResultReceiver<LessonRankInfoActivity> {
		public LessonRankReceiver(LessonRankInfoActivity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		protected void handleResult(LessonRankInfoActivity activity, int resultCode, Bundle data) {
			// A code other than 200 or a null bundle leaves the list empty, and so does a null
			// parse result, with nothing shown to the user.
			if (resultCode == 200 && data != null) {
				String result = data.getString("com.selvirel.activity.RESPONSE_RESULT");
				Quiz quiz = XmlParseUtil.parseRank(activity, result);
				if (quiz == null) {
					return;
				}
				activity.showRankList(activity.rankListView, quiz);
			}
		}
	};

	public void showRankList(ListView rankListView, Quiz quiz) {

		// A new adapter is built on every call, so a later result replaces the whole list rather
		// than adding to it.
		rankListView.setAdapter(new RankListAdapter(this, quiz.getQuestions()));

	}

	/**
	 * One row per ranked student: rank, avatar, name, school and class, score.
	 */
	private class RankListAdapter extends BaseAdapter {
		private Context context;
		private List<Quiz.Question> items;

		public RankListAdapter(Context context, List<Quiz.Question> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; getView reads the list by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// convertView is ignored, so every call inflates a fresh row; this also means a
			// background set on one row never carries over to another.
			View view = LayoutInflater.from(context).inflate(R.layout.item_lesson_ranklist, null);
			TextView ranking = view.findViewById(R.id.item_lesson_ranklist_ranking);
			CircleImageView header = view.findViewById(R.id.item_lesson_ranklist_headeriv);
			TextView account = view.findViewById(R.id.item_lesson_ranklist_account);
			TextView schoolclass = view.findViewById(R.id.item_lesson_ranklist_school);
			TextView score = view.findViewById(R.id.item_lesson_ranklist_score);

			ranking.setText(items.get(position).getRank());
			String url = items.get(position).getAvatar();
			// My row shows the head path stored in preferences instead of its own URL,
			// and gets the play_color background.
			if (items.get(position).isMine()) {
				ImageLoaderManager.getInstance().displayImage(
						AppUtils.getPrefString(context, "selvirel_user_head_path"), header,
						R.drawable.default_head, null);
				view.setBackgroundResource(R.color.play_color);
			} else {
				// A row that is not mine and has a null avatar starts no image load, so its header
				// shows only what the layout gives it.
				if (url != null) {
					// relative paths are resolved against the server root
					if (!url.contains("http://")) {
						url = "http://da.lessonhost.example/" + url;
					}
					ImageLoaderManager.getInstance().displayImage(url, header,
							R.drawable.default_head, null);
				}
			}
			account.setText(items.get(position).getName());
			schoolclass.setText(items.get(position).getSchool());
			score.setText(items.get(position).getScore());
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lesson_rank_info);
		ImageView top_left = this.findViewById(R.id.other_title_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.other_title_center)).setText("分数PK榜");

		// Must be assigned before the request starts, because handleResult reads
		// activity.rankListView.
		rankListView = findViewById(R.id.activity_lesson_rank_info_listview);

		String URL_GETRANK = "http://da.lessonhost.example/mbservice.php?ac=study&op=getrank&f=mobile";
		String lessonId = getIntent().getStringExtra("LESSONID");
		// The Handler is created in onCreate on this thread's looper and passed with the receiver,
		// which reaches the activity in handleResult.
		ServiceLauncher.getScoreRank(this, URL_GETRANK, lessonId, new LessonRankReceiver(this,
				new Handler()));

	}

}
