/*
 * Shows the lessons of one course in a list and keeps each lesson locked until the lesson before
 * it has been opened, using lesson rows stored in a content provider. The lesson list comes from a
 * cached XML file named after the course, or from a network request that fills the list later.
 * Tapping an unlocked lesson either shows its rank or loads the lesson's detail XML (cached or
 * fetched) and starts SpreakActivity for a result; that result opens the next lesson, stores the
 * score and uploads it. A download button walks a queue of every lesson one at a time, and
 * downloadHandler moves the progress dialog and the queue forward as each lesson's files are found
 * present. Network replies arrive in WeakRefResultReceiver subclasses that call back into the
 * activity, and a ContentObserver refreshes the adapter whenever lesson rows change.
 */
package com.selvirel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.LessonAdapter;
import com.selvirel.db.DbColumns;
import com.selvirel.entity.Credentials;
import com.selvirel.entity.Quiz;
import com.selvirel.entity.RankEntry;
import com.selvirel.entity.UserProfile;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ActivityStack;
import com.selvirel.util.AppUtils;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SessionStore;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.XmlUtils;
import com.selvirel.view.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LessonListActivity extends BaseActivity {
	private static final String TAG = "LessonListActivity";
	private String courseId;
	private String courseTitle = "";
	/**
	 * Static, so it outlives a single instance; onDestroy puts it back to 0. onActivityResult
	 * reads it both to find the lesson just played and to find the next lesson to open.
	 */
	private static int lastClickedPosition = 0;
	/**
	 * Stays null until the cached XML or the network reply has been parsed, which is why several
	 * methods check it first.
	 */
	private List<RankEntry> lessonList = null;
	private LessonAdapter lessonAdapter = null;
	/**
	 * Highest position that may be opened: the number of open lessons minus one, so 3 open rows
	 * give 2 and positions 0 to 2 can be tapped. It stays 0 while no lesson is open, so position 0
	 * can always be tapped.
	 */
	private int unlockedMaxIndex = 0;
	/**
	 * Lessons still waiting in a bulk download; one is polled per step, so lessons are fetched one
	 * after another, not all at once.
	 */
	private LinkedList<RankEntry> downloadQueue;
	/**
	 * Filled as a side effect of loadLessonIdsByType with open lessons that have no score above
	 * zero; fetchAllScores asks the server for each of them.
	 */
	private List<String> unscoredLessonIds = null;
	private ProgressDialog progressDialog;
	/**
	 * Message code meaning one lesson of the bulk download has all its files.
	 */
	private static final int DOWNLOAD_OK_ONE_CLASS = 2;
	private RankEntry selectedLesson;
	/**
	 * Guards the click listener against re-entry; each return path inside the listener sets it
	 * back to false.
	 */
	private boolean clickBusy = false;
	/**
	 * Lessons finished in the current bulk download; downloadAllLessons resets it before starting.
	 */
	private int downloadedCount = 0;
	private LessonDbObserver lessonObserver;
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_OK_ONE_CLASS:
				// Without a dialog the message is dropped and the bulk download does not go on.
				if(progressDialog == null) {
					break;
				}
				downloadedCount++;
				int totalNumber = lessonList.size();
				// With 4 lessons, counts 1 to 3 set the progress to 25, 50 and 75 and start the
				// next lesson; count 4 shows the completion toast and closes the dialog instead.
				if(downloadedCount >= totalNumber) {
					AppUtils.showShortToast(LessonListActivity.this, "下载完成");
					progressDialog.cancel();
					break;
				}
				
				// Multiplying before dividing keeps the integer percentage; for 1 of 3 lessons it
				// gives 100/3 = 33.
				int progress = downloadedCount*100/totalNumber;
				progressDialog.setProgress(progress);
				downloadNextLesson();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reloads the open lessons and scores whenever rows under LESSON_URI change, for example after
	 * saveLessonRecord or saveLessonScore. A lesson opened on return from SpreakActivity therefore
	 * appears unlocked without rebuilding the screen.
	 */
	class LessonDbObserver extends ContentObserver {
		public LessonDbObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			List<String> dbLessonIds = loadLessonIdsByType(0);
			// When no lesson is open, unlockedMaxIndex keeps its previous value.
			if(dbLessonIds.size() > 0) {
				unlockedMaxIndex = dbLessonIds.size()-1;
			}
			lessonAdapter.setUnlockedIds(dbLessonIds);
			lessonAdapter.setScores(loadLessonScores());
		}
	}

	/**
	 * Reply to the detail request for one lesson during a bulk download; it passes the saved XML
	 * path and that lesson to parseAndDownloadFiles so its media files get checked.
	 */
	private static class DownloadOneReceiver extends
			WeakRefResultReceiver<LessonListActivity> {
		private final RankEntry lessonItem;

		public DownloadOneReceiver(LessonListActivity reference, Handler handler, RankEntry lesson) {
			super(reference, handler);
			this.lessonItem =lesson;
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			// Only result code 200 counts as success in these receivers.
			if (resultCode != 200) {
				return;
			}
			String url = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			reference.parseAndDownloadFiles(url, this.lessonItem);
			
		}
	}
	
	/**
	 * Holds the tapped position so the parsed rank is shown on that row.
	 */
	private static class ScoreRankReceiver extends WeakRefResultReceiver<LessonListActivity> {
		private final int rankPosition;

		public ScoreRankReceiver(LessonListActivity reference, Handler handler, int pos) {
			super(reference, handler);
			this.rankPosition =pos;
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			// Dismissed before the result check, so the loading dialog also closes when the
			// request fails.
			reference.dismissLoadingDialog();
			if (resultCode != 200) {
				return;
			}
			String xml = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

			Quiz rank = XmlParseUtil.parseRank(reference, xml);
			if (rank == null) {
				return;
			}
			reference.lessonAdapter.selectItem(rank, this.rankPosition);
		}
	}
	
	/**
	 * One instance is made per media file request. After a reply, it checks the local paths of all
	 * three files of the lesson and signals the handler only when none is missing.
	 */
	private static class DownloadFileReceiver extends WeakRefResultReceiver<LessonListActivity> {
		private final UserProfile spreakItem;

		public DownloadFileReceiver(LessonListActivity reference, Handler handler, UserProfile item) {
			super(reference, handler);
			this.spreakItem = item;
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			if (resultCode != 200) {
				return;
			}

			String lesUrl = spreakItem.getLesUrl();
			String isbUrl = spreakItem.getIsbUrl();
			String xatUrl = spreakItem.getXatUrl();
			String xatlocalUrl = reference.localPathForUrl(xatUrl);
			String isblocalUrl = reference.localPathForUrl(isbUrl);
			String leslocalUrl = reference.localPathForUrl(lesUrl);
			boolean isNeedDownXat = !FileUtils.isFileExists(xatlocalUrl);
			boolean isNeedDownIsb = !FileUtils.isFileExists(isblocalUrl);
			boolean isNeedDownLes = !FileUtils.isFileExists(leslocalUrl);
			
			if(!isNeedDownXat && !isNeedDownIsb && !isNeedDownLes) {
				reference.downloadHandler.sendEmptyMessage(DOWNLOAD_OK_ONE_CLASS);
			}
		}
	}
	
	/**
	 * Reply to the detail request made by tapping a lesson with no cached XML; it opens the lesson
	 * from the saved path.
	 */
	private static class RequestSingleClassReceiver extends
			WeakRefResultReceiver<LessonListActivity> {
		public RequestSingleClassReceiver(LessonListActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			if (resultCode != 200) {
				return;
			}
			String url = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			reference.openSpreakLesson(url);
		}
	}
	/**
	 * The upload reply is only logged; nothing on screen changes.
	 */
	private static class UploadSpreakPracticeSecoreReceiver extends
			WeakRefResultReceiver<LessonListActivity> {
		public UploadSpreakPracticeSecoreReceiver(LessonListActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			if (resultCode != 200) {
				return;
			}

			String xml = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			String result = XmlUtils.extractCdata(xml);
			SelvirelLog.debug(TAG, "uploadReadSecore cData:" + result);
		}
	}

	/**
	 * Stores each score from the server whose lesson id matches an entry of lessonList; null
	 * entries and ids with no match are skipped. Each save changes provider rows, which lets
	 * LessonDbObserver refresh the shown scores.
	 */
	private static class RequestLessonScoreReceiver extends
			WeakRefResultReceiver<LessonListActivity> {
		public RequestLessonScoreReceiver(LessonListActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(LessonListActivity reference,int resultCode, Bundle resultData) {
			if (resultCode != 200) {
				return;
			}
			
			String url = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			List<Credentials> lessonScoreList = XmlParseUtil.parseSpeakLessonItems(
					reference, url);
			if(lessonScoreList == null || lessonScoreList.isEmpty()) {
				return;
			}

			Iterator<Credentials> it = lessonScoreList.iterator();
			Credentials temp = null;
			while(it.hasNext()) {
				temp = it.next();
				if(temp == null) {
					continue;
				}
				
				// The inner break stops at the first lesson with the same id.
				for(RankEntry item : reference.lessonList) {
					if(TextUtils.equals(item.getId(), temp.getLessonId())) {
						reference.saveLessonScore(item, temp.getScore());
						break;
					}
				}
			}
		}
	}

	
	/**
	 * Replaces lessonList with the parsed list and gives it to the adapter.
	 */
	private static class RequestLessonListReceiver extends
		WeakRefResultReceiver<LessonListActivity> {
		public RequestLessonListReceiver(LessonListActivity reference, Handler handler) {
			super(reference, handler);
		}

		@Override
		protected void handleResult(LessonListActivity reference, int resultCode, Bundle resultData) {
			reference.dismissLoadingDialog();
			if (resultCode != 200) {
				return;
			}

			String url = resultData
					.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			// Assigned before the check, so a failed parse leaves lessonList null or empty.
			reference.lessonList = XmlParseUtil.parseLessonList(reference, url);
			if(reference.lessonList == null || reference.lessonList.isEmpty()) {
				SelvirelLog.debug(TAG, "get SpreakCourseItemData list is null");
				return;
			}

			reference.lessonAdapter.setLessons(reference.lessonList);
		}
	}
	
	/**
	 * Marks a lesson open under the current course title. It queries for the lesson id first and
	 * updates the row when one is found, otherwise it inserts one.
	 */
	private void saveLessonRecord(RankEntry lessonItem) {
		if(lessonItem==null) {
			return;
		}
		ContentResolver resolver = getContentResolver();
		Cursor lessonCursor = null;
	  
		try {
			ContentValues values = new ContentValues(5);
			values.put("belong_to_pkg_title", courseTitle);
			values.put("lesson_title", lessonItem.getName());
			values.put("lesson_is_open", "1");
			values.put("lesson_file_id", lessonItem.getId());
			values.put("lesson_type", Boolean.FALSE);
			
			Uri queryUri = DbColumns.LESSON_URI;
			String where = "lesson_file_id";
			String[] selectionArgs=new String[] {lessonItem.getId()};
			lessonCursor = resolver.query(queryUri, null, where, selectionArgs, "_id desc");
			// With no cursor nothing is written.
			if(lessonCursor == null) {
				return ;
			}
		   if(lessonCursor.moveToNext()) {
			   resolver.update(queryUri, values, where, selectionArgs);
		   } else {
			   Uri insertStatus = resolver.insert(queryUri, values);
			   SelvirelLog.debug(TAG, "insert result="+insertStatus);
		   }
		 
		}finally {
			// The finally block closes the cursor on every path, including the early return.
			if(lessonCursor != null) {
				lessonCursor.close();
			}
		}
	}
	
	/**
	 * Follows the same query-then-update-or-insert steps as saveLessonRecord but writes only the
	 * lesson id and its score. An empty score returns before anything is written.
	 */
	private void saveLessonScore(RankEntry item, String score) {
		if(item == null || TextUtils.isEmpty(score)) {
			return;
		}

		Cursor lessonCursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues(2);
			values.put("lesson_file_id", item.getId());
			if(!TextUtils.isEmpty(score)) {
				values.put("lesson_score", score);
			}

			Uri queryUri = DbColumns.LESSON_URI;
			String where = "lesson_file_id";
			String[] selectionArgs = new String[] {item.getId()};
			lessonCursor = resolver.query(queryUri, null, where, selectionArgs, "_id desc");
			if(lessonCursor == null) {
				return ;
			}
			if(lessonCursor.moveToNext()) {
				resolver.update(queryUri, values, where, selectionArgs);
			} else {
				Uri insertStatus = resolver.insert(queryUri, values);
				SelvirelLog.debug(TAG, "insert result="+insertStatus);
			}
		}finally {
			if(lessonCursor != null) {
				lessonCursor.close();
			}
		}
	}
	
	/**
	 * Request code 3 comes from openSpreakActivity. Returning from lesson N always marks lesson
	 * N+1 as open, whatever the result code, and that unlocks it in the list. After the last
	 * lesson there is no next one to open, but its score is still saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SelvirelLog.debug(TAG, "onActivityResult resultCode:"+resultCode);
		// For a tap at position 2 in a list of 4, index is 3 and that lesson is opened. For a tap
		// at position 3, index 4 is past 3, so nothing is opened.
		int index = lastClickedPosition+1;
		if (3 != requestCode) {
			return;
		}
		if (index <= lessonList.size()-1) {
			saveLessonRecord(lessonList.get(index));
		}
		if(resultCode == Activity.RESULT_OK) {
			AppUtils.showShortToastRes(this, R.string.tip_upload_score_loading);
			
			// follow_score holds space-separated fields. The first is stored locally as the lesson
			// score, and the first five are sent with the upload.
			String scoreData = data.getExtras().getString("follow_score");
			String[] scoreDataArr = scoreData.split(" ");
			if(scoreDataArr == null || scoreDataArr.length < 1) {
				return;
		    }
			// lastClickedPosition picks the lesson just played, not the one just opened.
			RankEntry lessonItem = lessonList.get(lastClickedPosition);
			saveLessonScore(lessonItem, scoreDataArr[0]);
			ServiceLauncher.uploadSpeakPracticeScore(this,
					"http://da.lessons.example/mbservice.php?ac=study&op=setscore&f=mobile",
					lessonItem.getId(),
					scoreDataArr[0],
					scoreDataArr[1],
					"",
					scoreDataArr[2],
					scoreDataArr[3],
					scoreDataArr[4],
					"0",
					"0",
					lessonItem.getId(), 
					new UploadSpreakPracticeSecoreReceiver(this, new Handler()));		
		}
	    
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static position so the next instance starts from 0.
		lastClickedPosition = 0;
		// Removes the observer registered in onCreate.
		getContentResolver().unregisterContentObserver(lessonObserver);
	}

	/**
	 * courseTitle is also the key under which open lessons are stored, so it must be set before
	 * loadLessonIdsByType runs below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		Intent intent = getIntent();
		String title = intent.getStringExtra("COURSE_NAME");
		courseId = intent.getStringExtra("COURSE_ID");
		courseTitle =title;
		
		TextView titleTV = findViewById(R.id.other_title_center); 
	    titleTV.setText(courseTitle);
	    ListView listview = findViewById(R.id.my_read_course_lv);
		lessonAdapter = new LessonAdapter(this, listview);

		String pkgDir = FileUtils.getPkgDir();
		String path = pkgDir + "/" + courseId + ".xml";
		// When the cached course XML exists the list is parsed at once; otherwise it is requested
		// and RequestLessonListReceiver fills it later.
		if(FileUtils.isFileExists(path)){
			lessonList = XmlParseUtil.parseLessonList(this, path);
			lessonAdapter.setLessons(lessonList);
		} else {
			requestLessonList(courseId);
		}

		// Besides the open ids, this call fills unscoredLessonIds, which fetchAllScores uses at
		// the end of onCreate.
		List<String> openLessonIds = loadLessonIdsByType(0);
		if(openLessonIds.size() > 0) {
			unlockedMaxIndex = openLessonIds.size()-1;
		}
		lessonAdapter.setUnlockedIds(openLessonIds);
		lessonAdapter.setScores(loadLessonScores());
		listview.setItemsCanFocus(true);
		listview.setAdapter(lessonAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,long rowId) {
				
				if(clickBusy) {
					SelvirelLog.warn(TAG, "click repeatedly");
					return;
				}
				clickBusy = true;
				if(position >unlockedMaxIndex) {
					AppUtils.showToastRes(LessonListActivity.this, R.string.please_unlock_up_lesson, false);
				    
				} else {
					// Positions 0 to 3 open without an account; from position 4 on, the user must
					// be logged in and bound to an institution.
					if(position > 3) {
						if (TextUtils.isEmpty(SessionStore.getInstance().getUserName())) {
							showLoginDialog();
							clickBusy = false;
							return;
						}
						if(!AppUtils.isInstitutionBound(getApplicationContext(), SessionStore.getInstance().getUserName())){
							showBindInstitutionDialog();
							clickBusy = false;
							return;
						}
					}
					// Kept in a field for openSpreakLesson, which saves its record and then clears
					// it.
					selectedLesson = (RankEntry) lessonAdapter.getItem(position);
					TextView scoreTV=itemView.findViewById(R.id.lession_item_score);
					// A tap on the row head while the score label is visible asks for the rank
					// instead of opening the lesson.
					if((itemView.getId() == R.id.show_normal_item_head) && (scoreTV.getVisibility() == View.VISIBLE)) {
						requestRank(selectedLesson.getId(), position);

					} else {
						String fileName = FileUtils.getPkgDir();
						fileName += "/"+selectedLesson.getId()+".xml";
						if(FileUtils.isFileExists(fileName)){
							openSpreakLesson(fileName);
						} else {
						    AppUtils.showShortToastRes(LessonListActivity.this, R.string.tip_loading);
							requestSingleLesson(selectedLesson);
						}
						// Set as soon as the open or the request starts, so onActivityResult can
						// find the lesson even when its detail arrives later.
						lastClickedPosition = position;
					}
				}
				clickBusy =false;
			}
		});

		findViewById(R.id.other_title_left_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView downloadView = findViewById(R.id.other_title_right);
		downloadView.setVisibility(View.VISIBLE); 
		downloadView.setImageResource(R.drawable.lesson_list_download);
		downloadView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadAllLessons();
			}
		});
		// A Handler created here makes onChange run on the main thread, where the adapter can be
		// touched.
		lessonObserver = new LessonDbObserver(new Handler());
		getContentResolver().registerContentObserver(DbColumns.LESSON_URI, true, lessonObserver);
		initProgressDialog();
		// fetchAllScores returns at once if lessonList is still waiting for the network, so scores
		// are only fetched here when the cached course XML existed.
		fetchAllScores();
	}

	/**
	 * Confirming starts LoginActivity and finishes every activity held in ActivityStack;
	 * cancelling does nothing.
	 */
	private void showLoginDialog() {
		DialogBuilder dialog = new DialogBuilder();
		dialog.showConfirmDialog(LessonListActivity.this, getString(R.string.dialog_tip),
				getString(R.string.please_login), getString(R.string.login_selvirel),
				getString(R.string.cancel));
		dialog.setListener(new DialogBuilder.DialogCtrListener() {
			@Override
			public void onItemSelected(int position) {
			}

			@Override
			public void onConfirm() {
				LoginActivity.start(LessonListActivity.this);
				ActivityStack.getInstance().finishAll();
			}

			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Confirming opens InstitutionInfoActivity and leaves this screen open.
	 */
	private void showBindInstitutionDialog(){
		DialogBuilder dialog = new DialogBuilder();
		dialog.showConfirmDialog(LessonListActivity.this, getString(R.string.dialog_tip),
				getString(R.string.bind_instiution), getString(R.string.login_selvirel),
				getString(R.string.cancel));
		dialog.setListener(new DialogBuilder.DialogCtrListener() {
			@Override
			public void onItemSelected(int position) {
			}

			@Override
			public void onConfirm() {
				InstitutionInfoActivity.start(LessonListActivity.this);
			}

			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Passes the three media URLs with their md5 values; request code 3 is the one
	 * onActivityResult reacts to.
	 */
	private void openSpreakActivity(UserProfile spreakItem) {
		Intent intent = new Intent(this, SpreakActivity.class);
		intent.putExtra("COURSE_NAME", spreakItem.getTitle());
		
		intent.putExtra("spreak_les_url", spreakItem.getLesUrl());
		intent.putExtra("spreak_les_url_md5", spreakItem.getLesMd5());
		intent.putExtra("spreak_isb_url", spreakItem.getIsbUrl());
		intent.putExtra("spreak_isb_url_md5", spreakItem.getIsbMd5());
		intent.putExtra("spreak_xat_url", spreakItem.getXatUrl());
		intent.putExtra("spreak_xat_url_md5", spreakItem.getXatMd5());
		
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Requires a loaded list, a login and an institution binding. It then queues every lesson and
	 * starts the first, and downloadHandler drives each later step.
	 */
	private void downloadAllLessons() {
		if (lessonList == null || lessonList.isEmpty()) {
			return;
		}
		if (TextUtils.isEmpty(SessionStore.getInstance().getUserName())) {
			showLoginDialog();
			return;
		}
		
		if(!AppUtils.isInstitutionBound(getApplicationContext(), SessionStore.getInstance().getUserName())){
			showBindInstitutionDialog();
			return;
		}
		progressDialog.show();
		downloadedCount = 0;
		downloadQueue = new LinkedList<RankEntry>();
		downloadQueue.addAll(lessonList);
		
		downloadNextLesson();
	}
	
	/**
	 * Uses the cached detail XML when present, which skips the detail request; otherwise
	 * DownloadOneReceiver resumes with parseAndDownloadFiles when the detail arrives.
	 */
	private void downloadNextLesson() {
		if(downloadQueue == null || downloadQueue.isEmpty()) {
			return;
		}
		RankEntry item = downloadQueue.poll();

		String fileName = FileUtils.getPkgDir();
		fileName = fileName + "/" + item.getId() + ".xml";
		if(FileUtils.isFileExists(fileName)) {
			parseAndDownloadFiles(fileName, item);
		} else {
			downloadLesson(item);
		}
	}
	
	/**
	 * Keeps the text after the last slash and puts it under the single-lesson directory, so a URL
	 * ending in "/media/a1.isb" maps to the file a1.isb there. A URL without a slash is kept
	 * whole, because lastIndexOf gives -1 and substring starts at 0.
	 */
	private String localPathForUrl(String url) {
		String localfileName = url.substring(url.lastIndexOf("/")+1);
		String tempPath = FileUtils.getSingleDir();
		tempPath = tempPath + "/" + localfileName;
		return tempPath;
	}

	/**
	 * The range 0 to 100 matches the percentage computed in downloadHandler.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.download_all_cource);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	};
	
	/**
	 * Reads a lesson detail XML, joins the server base to each of the three relative media paths,
	 * and requests each file whose local copy fails its md5 check. When all three already match,
	 * the lesson counts as done.
	 */
	private void parseAndDownloadFiles(String path, RankEntry lessonItem) {
		UserProfile parseFile = XmlParseUtil.parseLessonUpload(this, path);
		if(parseFile == null) {
			SelvirelLog.debug(TAG, "parseFile is null");
			return;
		} 
		String lesUrl = parseFile.getLesUrl();
		String isbUrl = parseFile.getIsbUrl();
		String xatUrl = parseFile.getXatUrl();
		lesUrl = "http://da.lessons.example/" + lesUrl;
		isbUrl = "http://da.lessons.example/" + isbUrl;
		xatUrl = "http://da.lessons.example/" + xatUrl;
		String xatlocalUrl = localPathForUrl(xatUrl);
		String isblocalUrl = localPathForUrl(isbUrl);
		String leslocalUrl = localPathForUrl(lesUrl);
		boolean isNeedDownXat = !FileUtils.isFileMd5Match(xatlocalUrl, parseFile.getXatMd5());
		boolean isNeedDownIsb = !FileUtils.isFileMd5Match(isblocalUrl, parseFile.getIsbMd5());
		boolean isNeedDownLes = !FileUtils.isFileMd5Match(leslocalUrl, parseFile.getLesMd5());

		if(isNeedDownXat) {
			downloadFile(xatUrl, parseFile);
		}
		
		if(isNeedDownIsb) {
			downloadFile(isbUrl, parseFile);
		}
		
		if(isNeedDownLes) {
			downloadFile(lesUrl, parseFile);
		}
		
		if(!isNeedDownXat && !isNeedDownIsb && !isNeedDownLes) {
			// Posting the message, rather than calling the handler code here, makes the next step
			// start from the message loop instead of nesting deeper through downloadNextLesson.
			downloadHandler.sendEmptyMessageDelayed(DOWNLOAD_OK_ONE_CLASS, 100);
		}
	} 
	
	/**
	 * Marks the tapped lesson open before starting SpreakActivity. If parsing fails it returns
	 * early and selectedLesson stays set.
	 */
	private void openSpreakLesson(String url){
		UserProfile spreakItem = XmlParseUtil.parseLessonUpload(this, url);
		if(spreakItem == null) {
			SelvirelLog.debug(TAG, "get spreakLessonItem is null");
			return;
		} 

		saveLessonRecord(selectedLesson);
		openSpreakActivity(spreakItem);
		selectedLesson = null;
	}
	
	/**
	 * Returns ids of the current course's open lessons of the given type in ascending _id order,
	 * so the count minus one is the unlock index. It also rebuilds unscoredLessonIds on every
	 * call.
	 */
	private List<String> loadLessonIdsByType(int type) {
		ContentResolver resolver = getContentResolver();
		unscoredLessonIds = new ArrayList<String>();
		List<String> lessonIds = new ArrayList<String>();
		
		Cursor lessonCursor = null;
		try {
			Uri queryUri = DbColumns.LESSON_URI;
			String where = "belong_to_pkg_title=? and lesson_is_open";
			String[] selectionArgs = new String[] {courseTitle, "1"};
			lessonCursor = resolver.query(queryUri, null, where, selectionArgs, "_id asc");
			if(lessonCursor == null) {
				return lessonIds;
			}
		 
		   while(lessonCursor.moveToNext()) {
			   String lessonId = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_id"));
			   String lessonType = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_type"));
			   String lessonScore = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_score"));
			   // Rows of another type are skipped before being counted or marked unscored.
			   if(Integer.parseInt(lessonType) != type) {
				   continue;
			   }

			   lessonIds.add(lessonId);
			   
			   if(TextUtils.isEmpty(lessonScore)) {
				   unscoredLessonIds.add(lessonId);
			   } else {
				   // A stored score of "0" or below counts as unscored; "85" would not.
				   if(Integer.parseInt(lessonScore) <= 0) {
					   unscoredLessonIds.add(lessonId);
				   }
			   }
		   }
		}finally {
			if(lessonCursor != null) {
				lessonCursor.close();
			}
		}
		return lessonIds;
	}
	
	/**
	 * Builds a map from lesson id to stored score, leaving out rows whose score is empty.
	 */
	private Map<String, String> loadLessonScores() {
		ContentResolver resolver = getContentResolver();
		Map<String, String> scoreMap = new HashMap<String, String>();
		
		Cursor lessonCursor = null;
		try {
			Uri queryUri = DbColumns.LESSON_URI;
			String where = "lesson_type";
			String[] selectionArgs = new String[] {String.valueOf(0)};
			lessonCursor = resolver.query(queryUri, null, where, selectionArgs, "_id desc");
			if(lessonCursor == null) {
				return scoreMap;
			}
		 
		   while(lessonCursor.moveToNext()) {
			   String lessonId = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_id"));
			   String score = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_score"));
			   
			   if(TextUtils.isEmpty(score)) {
				   continue;
			   }
			   scoreMap.put(lessonId, score);
		   }
		}finally {
			if(lessonCursor != null) {
				lessonCursor.close();
			}
		}
		return scoreMap;
	}
	
	/**
	 * Sends one request per unscored lesson; each reply is handled by RequestLessonScoreReceiver.
	 */
	private void fetchAllScores() {
		if(lessonList == null || lessonList.isEmpty()) {
			return;
		}
		
		if(unscoredLessonIds  == null || unscoredLessonIds.isEmpty()) {
			return;
		}
		
		for(int i=0; i < unscoredLessonIds.size(); i++) {
	    	   requestLessonScore(unscoredLessonIds.get(i));
	    }
	}
	
	/**
	 * Sends the same request as requestSingleLesson, but its receiver goes on with the bulk
	 * download instead of opening the lesson.
	 */
	private void downloadLesson(RankEntry lessonItem) {
		ServiceLauncher.getSpeakCourseItem(this, 
				"http://da.lessons.example/mbservice.php?ac=lesson&op=msg&f=mobile", 
				lessonItem.getId(),
				new DownloadOneReceiver(this, new Handler(), lessonItem));
	}
	
	/**
	 * The loading dialog shown here is dismissed by RequestLessonListReceiver, whether or not the
	 * request succeeds.
	 */
	private void requestLessonList(String courseId) {
		showLoadingDialog();
		ServiceLauncher.getSpeakCourseItem(this, 
				"http://da.lessons.example/mbservice.php?ac=course&op=lessons&f=mobile", 
				courseId,
				new RequestLessonListReceiver(this, new Handler()));
	}
	
	private void requestLessonScore(String courseLessonId) {
		ServiceLauncher.getSpeakPracticeScore(this,
				"http://da.lessons.example/mbservice.php?ac=study&op=getscore&f=mobile",
				courseLessonId, 
				new RequestLessonScoreReceiver(this, new Handler()));
	}
	
	/**
	 * Does nothing when no user is logged in. If a rank is already shown, the tap only clears it,
	 * so a second tap hides the rank.
	 */
	private void requestRank(String courseLessonQuizId,int pos) {
		if (TextUtils.isEmpty(SessionStore.getInstance().getUserName())) {
			SelvirelLog.debug(TAG,
					"not login do not requestRank");
			return;
		}
		if(lessonAdapter.hasSelection()) {
			lessonAdapter.clearSelection();
			return;
		}
		AppUtils.showShortToastRes(LessonListActivity.this, R.string.tip_loading);
		SelvirelLog.debug(TAG, "requestRank");
		showLoadingDialog();
		ServiceLauncher.getScoreRank(this,
				"http://da.lessons.example/mbservice.php?ac=study&op=getrank&f=mobile",
				courseLessonQuizId, 
				new ScoreRankReceiver(this, new Handler(), pos));
	}
	
	private void requestSingleLesson(RankEntry lessonItem) {
		ServiceLauncher.getSpeakCourseItem(this,
				"http://da.lessons.example/mbservice.php?ac=lesson&op=msg&f=mobile",
				lessonItem.getId(), 
				new RequestSingleClassReceiver(this, new Handler()));
	}
	
	/**
	 * Each file request carries the whole lesson profile, so its receiver can check all three
	 * local files.
	 */
	private void downloadFile(String url,
			UserProfile item) {
		ServiceLauncher.getSpeakPageData(this, url, 
				new DownloadFileReceiver(this, new Handler(), item));
	}
}
