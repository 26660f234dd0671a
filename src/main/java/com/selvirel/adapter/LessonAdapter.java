/*
 * Shows a list of RankEntry lessons; each row has a name and either a score or a lock icon, and at
 * most one selected row opens a detail panel filled from a Quiz through the nested
 * ScoreRankAdapter. Scores and unlocked ids are looked up by lesson id, and setters given an empty
 * collection keep the data they already had. Clicks on a row's head and name text go to the
 * ListView's own item click listener, with the position shifted by the header view count.
 * selectItem and clearSelection change which row is expanded and then redraw the list.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.Quiz;
import com.selvirel.entity.Quiz.Question;
import com.selvirel.entity.RankEntry;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课程列表中的适配器
 *
 */
public class LessonAdapter extends BaseAdapter {

	private List<RankEntry> lessons = new ArrayList<>();
	/**
	 * Ids of lessons drawn with the unlock icon when they have no positive score.
	 */
	private List<String> unlockedIds = new ArrayList<>();
	/**
	 * Maps a lesson id to a score string, which getView parses as an integer; only a value above
	 * zero is shown as a score.
	 */
	private Map<String, String> scores = new HashMap<>();
	private Context context = null;
	private ListView listView = null;
	private OnClickListener itemClickListener = null;
	/**
	 * Holds at most one entry, because selectItem clears the map before putting. It is keyed by
	 * raw adapter position, without the header offset.
	 */
	private final HashMap<Integer, Quiz> selectedItems = new HashMap<>(1);

	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public LessonAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		selectedItems.clear();

		itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the position that getView stored under the view's own id, which already
				// includes the header count. For example, with one header view, adapter position 2
				// is stored and forwarded as 3.
				int position = (Integer) view.getTag(view.getId());
				if (listView.getOnItemClickListener() != null)
					listView.getOnItemClickListener().onItemClick(listView, view, position, getItemId(position));
			}
		};
	}

	/**
	 * Replaces any earlier selection with this row and redraws the list; a null quiz or a negative
	 * position is ignored.
	 */
	public void selectItem(Quiz quiz, int position) {
		if (quiz != null && position >= 0) {
			selectedItems.clear();
			selectedItems.put(position, quiz);
			notifyDataSetChanged();
		}
	}

	public boolean hasSelection() {
		return selectedItems != null && !selectedItems.isEmpty();
	}

	/**
	 * Redraws only when a selection existed, so clearing an empty selection does not refresh the
	 * list.
	 */
	public void clearSelection() {
		if (selectedItems != null && !selectedItems.isEmpty()) {
			selectedItems.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * 设置数据
	 * 
	 * @param lessons
	 */
	public void setLessons(List<RankEntry> lessons) {
		// An empty list keeps the current lessons. Because size is read first, a null list throws
		// a NullPointerException.
		if (lessons.size() > 0) {
			this.lessons = lessons;
			notifyDataSetChanged();
		}
	}

	public void setUnlockedIds(List<String> unlockedIds) {
		if (unlockedIds.size() > 0) {
			this.unlockedIds = unlockedIds;
			notifyDataSetChanged();
		}
	}

	public void setScores(Map<String, String> scores) {
		if (scores.size() > 0) {
			this.scores = scores;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return lessons.size();
	}

	@Override
	public Object getItem(int position) {
		return lessons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LessonHolder holder = null;
		if (view == null) {
			holder = new LessonHolder();
			view = LayoutInflater.from(context).inflate(R.layout.lesson_item, null);
			// 普通显示的
			@SuppressWarnings("unused")
			LinearLayout normalItemLayout = view.findViewById(R.id.show_normal_item);
			holder.headRow = view.findViewById(R.id.show_normal_item_head);
			holder.lessonImage = view.findViewById(R.id.lession_item_image);
			holder.scoreText = view.findViewById(R.id.lession_item_score);
			holder.contentText = view.findViewById(R.id.lession_item_content);
			// 详情
			holder.detailLayout = view.findViewById(R.id.show_open_detail_item);
			holder.rankText = view.findViewById(R.id.item_detail_score_rank);
			holder.maxScoreText = view.findViewById(R.id.item_detail_score_max);
			holder.studyCountText = view.findViewById(R.id.item_detail_study_number);
			holder.detailList = view.findViewById(R.id.item_lession_detail_listview);
			view.setTag(holder);
		} else {
			holder = (LessonHolder) view.getTag();
		}

		// Tags and listeners are set again on every bind because a recycled row can show a new
		// position. The header offset makes the forwarded position match the ListView's own
		// numbering.
		holder.headRow.setTag(holder.headRow.getId(), listView.getHeaderViewsCount() + position);
		holder.headRow.setOnClickListener(itemClickListener);
		holder.contentText.setTag(holder.contentText.getId(), listView.getHeaderViewsCount() + position);
		holder.contentText.setOnClickListener(itemClickListener);

		if (lessons != null && lessons.size() > 0) {
			RankEntry lesson = lessons.get(position);
			holder.contentText.setText(lesson.getName());
			String score = scores.get(lesson.getId());
			// A score is shown only when it is non-empty and parses above zero. For example, "85"
			// shows 85 and hides the lock image, while "0" falls through to the lock or unlock
			// icon.
			if (!TextUtils.isEmpty(score) && Integer.parseInt(score) > 0) {
				holder.scoreText.setVisibility(View.VISIBLE);
				holder.scoreText.setText(score);
				holder.lessonImage.setVisibility(View.INVISIBLE);
			} else {
				holder.scoreText.setVisibility(View.INVISIBLE);
				holder.headRow.setBackgroundDrawable(null);
				// 初试,显示完成,锁定
				if (unlockedIds != null) {
					holder.lessonImage.setVisibility(View.VISIBLE);
					// Position 0 is always shown unlocked, even when its id is absent from
					// unlockedIds.
					if (unlockedIds.contains(lesson.getId()) || position == 0)
						holder.lessonImage.setImageResource(R.drawable.unlock);
					else
						holder.lessonImage.setImageResource(R.drawable.lock);
				}
			}

			// 初始时不显示
			if (selectedItems.size() > 0) {
				// Only the row whose position matches the selected key opens its detail. Every
				// other path hides the detail layout, because a recycled row may still have it
				// visible from an earlier bind.
				Quiz detail = selectedItems.get(position);
				if (detail != null) {
					holder.lessonImage.setVisibility(View.GONE);
					holder.detailLayout.setVisibility(View.VISIBLE);
					holder.rankText.setText("我的排名:" + detail.getMyMaxRank());
					holder.maxScoreText.setText("全网最高成绩:" + detail.getTopScore());
					holder.studyCountText.setText("学习人次:" + detail.getStudents());
					ScoreRankAdapter adapter = new ScoreRankAdapter(context, detail.getQuestions());
					ViewGroup.LayoutParams layoutParams = holder.detailList.getLayoutParams();
					// Sets the nested list's height to the question count times one row height.
					// For example, 5 questions with a 60px row give 300px, so every ranking row
					// shows without inner scrolling.
					layoutParams.height = detail.getQuestions().size() * context.getResources().getDimensionPixelSize(R.dimen.lession_list_item_height); // 按照所得到数据的大小，设置高度
					holder.detailList.setLayoutParams(layoutParams);
					holder.detailList.setAdapter(adapter);
				} else {
					holder.detailLayout.setVisibility(View.GONE);
				}
			} else {
				holder.detailLayout.setVisibility(View.GONE);
			}
		}

		return view;
	}

	class LessonHolder {
		RelativeLayout headRow;
		ImageView lessonImage;
		TextView scoreText;
		TextView contentText;

		// 详情
		LinearLayout detailLayout;
		TextView rankText; // 我的排名
		TextView maxScoreText; // 最佳成绩
		TextView studyCountText; // 学习人次
		ListView detailList;
	}

	/**
	 * Shows the ranking rows of the selected lesson: avatar, school, score and user name.
	 */
	class ScoreRankAdapter extends BaseAdapter {
		private List<Question> items = new ArrayList<>();
		private final Context context;

		ScoreRankAdapter(Context context, List<Question> items) {
			this.context = context;
			// Keeps the Quiz's own question list, not a copy.
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.lesson_socre_item, null);
			}
			TextView txtScoreID = view.findViewById(R.id.socre_id);
			TextView txtUserName = view.findViewById(R.id.name_tv);
			TextView txtSchoolName = view.findViewById(R.id.school_tv);
			TextView txtRank = view.findViewById(R.id.rank_tv);
			ImageView headView = view.findViewById(R.id.head_iv);
			// 设置数据
			Question row = items.get(position);
			if (!TextUtils.isEmpty(row.getAvatar()))
				ImageLoaderManager.getInstance().displayImage("http://avatars.example/" + row.getAvatar(), headView, R.drawable.default_head, null);
			txtSchoolName.setText(row.getSchool());
			txtRank.setText(row.getScore());
			txtUserName.setText(row.getName());
			// My row is highlighted. Its label is the rank, or the 1-based position when the rank
			// is empty.
			if (row.isMine()) {
				txtScoreID.setText(TextUtils.isEmpty(row.getRank()) ? String.valueOf(position + 1) : row.getRank());
				txtUserName.setTextColor(context.getResources().getColor(R.color.score_good));
				txtRank.setTextColor(context.getResources().getColor(R.color.score_good));
				view.setBackgroundColor(context.getResources().getColor(R.color.list_course_item_sub_bg));
			} else {
				// Other rows are numbered by position, so position 0 shows 1. Colors and
				// background are set again here because a recycled view may come from a
				// highlighted row.
				txtScoreID.setText(String.valueOf(position + 1));
				txtUserName.setTextColor(context.getResources().getColor(R.color.selvirel_rank_item_color));
				txtRank.setTextColor(context.getResources().getColor(R.color.selvirel_rank_item_color));
				view.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
			return view;
		}
	}

}
