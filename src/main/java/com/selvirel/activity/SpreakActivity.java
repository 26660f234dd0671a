/*
 * Runs a spoken-practice screen with three tabs: a listen tab that plays timed segments of a
 * teacher recording, an empty middle tab, and a follow-read tab where the user records sentences
 * and gets them scored. On creation it loads a model file into the kernel, then resolves the
 * teacher audio and the lesson file from intent extras. A local copy is used when its MD5 matches;
 * otherwise the file is downloaded and the result receivers run the same load steps. Timer ticks,
 * delayed release events and scoring outcomes are all sent to one main-thread Handler, which also
 * gets the player built with it. Scoring runs on a worker thread that compares teacher and student
 * audio through the kernel and posts the result back to the UI thread. Fields such as currentTab,
 * singlePractice, contents, currentIndex and the playButton tag are shared by the click, touch,
 * timer and handler paths, so switchTab resets them together.
 */
package com.selvirel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selvirel.R;
import com.selvirel.adapter.TabController;
import com.selvirel.entity.Content;
import com.selvirel.kernel.SelvirelKernel;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.ContentParser;
import com.selvirel.util.ExtAudioRecorder;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SelvirelPlayer;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.view.ContentFragment;
import com.selvirel.view.EmptyListFragment;
import com.selvirel.view.OnActivityToFragmentListener;
import com.selvirel.view.OnFragmentToActivityListener;
import com.selvirel.view.SpreakFollowReadFragment;
import com.selvirel.view.SpreakListenFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 口语页面
 */
public class SpreakActivity extends BaseActivity implements OnFragmentToActivityListener, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "SpreakActivity";
    /**
     * Prefix for download requests; requestIsbData and requestLessonData append the relative URL
     * taken from the intent.
     */
    private static final String SERVER_URL = "http://data.example/";
    /**
     * Passed to each kernel model-load call in this class.
     */
    private static final String KERNEL_APP_KEY = "YOUR_KERNEL_APP_KEY";
    /**
     * Bundle key that both result receivers read the downloaded result from.
     */
    private static final String RESPONSE_RESULT = "com.selvirel.activity.RESPONSE_RESULT";
	/**
	 * Handler code that only dismisses the blocking dialog; scoreRecord sends it on each early
	 * exit.
	 */
	private static final int UI_FINISH_VIEW = 11;
	/**
	 * Selects which half of a follow-read step showFollowItem runs: play the teacher segment or
	 * record the user. showFollowItem has no branch for NONE.
	 */
	private enum FollowStudy {NONE, FOLLOW_PLAY, FOLLOW_RECORD};
    /**
     * Index into fragments: 0 listen, 1 empty, 2 follow-read. Most behaviour branches on it.
     */
    private int currentTab = 0;

	/**
	 * Set by buildLocalPath from the last URL it handled, which is the lesson URL because that
	 * runs second. Recording file names start with it.
	 */
	private String courseFileName;
	private TextView titleText;
	private ImageView bottomLeftImage, bottomRightImage;
	private RelativeLayout bottomCenterLayout;
	private TextView bottomCenterText;
	private ImageView bottomCenterIcon;
	private LinearLayout centerLayout;
	private AnimationDrawable recorderAnimation;
	/**
	 * One timer shared by the single-practice and sequence overlays; each start cancels the
	 * previous one, so only one task ticks at a time.
	 */
	private Timer recordTimer;
	private TextView recordTimerText;
	private RecordTimerTask recordTimerTask;
	private LinearLayout captionSwitchLayout, pressSpeakLayout, followReadLayout;
	/**
	 * Filled in setupTabs; its order fixes the tab indexes used throughout.
	 */
	private LinkedList<Fragment> fragments;
    private SelvirelKernel kernel = null;
    /**
     * Item list of the tab that last refreshed it. Handler indexes and scoring read it, so tab
     * actions refresh it before use.
     */
    private List<Content> contents = null;
    /**
     * Set only through setFollowListener, and null until then, hence the null checks before use.
     */
    private OnActivityToFragmentListener followFragmentListener = null;
    private OnActivityToFragmentListener listenFragmentListener = null;
    private AnimationDrawable followAnimation;
    private ImageView followRecorderView;
    private TextView followIndexText, followScoreText, followContentText, followTimerText;
    private ImageView followBackButton, playButton, followHeadView;
    /**
     * Set in onDestroy; the handler and the score callback check it so they ignore late events.
     */
    private boolean closed = false;
    /**
     * true: press and hold records one sentence. false: sequence mode, where each item is played
     * and then recorded in turn.
     */
    private boolean singlePractice = true;
    /**
     * When false, the handler stops after the current listen segment instead of moving to the next
     * one.
     */
    private boolean listenAutoPlay = true;
    /**
     * Created lazily in startRecording; stopRecording releases it and sets it to null, so each
     * recording after a stop gets a new instance.
     */
    private ExtAudioRecorder recorder = null;
    /**
     * Path of the latest recording; scoreRecord reads it as the student audio.
     */
    private String recordPath = null;
    /**
     * Maps an item position to its recording path and is handed to fragments through
     * getResultValue. A new recording at the same position replaces the entry.
     */
    private final Map<Integer, String> mRecordPaths = new HashMap<>();
    /**
     * Handles the teacher-audio download. On result code 200 it converts the returned value with
     * ContentParser.convertIsbToWav, stores it as teacherWavPath and starts loadTeacherData. Other
     * codes are ignored, so mTeacherData stays null and recording stays blocked.
     */
    private static class SpreakPageIsbDataReceiver extends WeakRefResultReceiver<SpreakActivity> {

        public SpreakPageIsbDataReceiver(SpreakActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(SpreakActivity activity, int resultCode, Bundle resultData) {
            if(200 != resultCode) {
                return;
            }
            String isbResult = resultData.getString(RESPONSE_RESULT);
            SelvirelLog.debug(TAG, "requst isb onReceiveResult result:" + isbResult);
            activity.teacherWavPath = ContentParser.convertIsbToWav(isbResult);
            activity.loadTeacherData();
        }

    }

    /**
     * Handles the lesson download. It dismisses the blocking dialog before checking the code, so a
     * failed download still unblocks the screen; on 200 it loads the lesson into the kernel.
     */
    private static class SpreakPageLesDataReceiver extends WeakRefResultReceiver<SpreakActivity> {

        public SpreakPageLesDataReceiver(SpreakActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(SpreakActivity activity, int resultCode, Bundle resultData) {
            activity.dismissBlockingDialog();
            if(200 != resultCode) {
                return;
            }

            String lesResult = resultData.getString(RESPONSE_RESULT);
            SelvirelLog.debug(TAG, "requst les onReceiveResult result:" + lesResult);

            activity.lessonPath = lesResult;
            SelvirelLog.debug(TAG, "requstLes loadLmResult:" + activity.kernel.SelvirelLoadLM(activity.lessonPath, KERNEL_APP_KEY));
        }
    }


    /**
     * Teacher audio bytes read by the kernel on a background thread. They stay null until loaded,
     * and recording and scoring wait on them.
     */
    private byte[] mTeacherData = null;
    /**
     * Listen tab only: when the last segment ends, playback restarts from item 0.
     */
    private boolean mLoopPlay = false;
    /**
     * Score of the previous sequence item, shown by showFollowItem; code 12 sets it to "0" when an
     * item is skipped after repeated failures.
     */
    private String mLastScore = null;

	private void saveRecordPath(Integer index, String path) {
        mRecordPaths.put(index, path);
    }

    /**
     * 跟读结束||退出||back
     */
    private void resetFollowRead() {
    	// Stopping the recorder and cancelling the shared timer here means the timer path cannot
    	// score a recording that was abandoned. Clearing the retry counts makes the next run start
    	// fresh.
    	centerLayout.setVisibility(View.GONE);
    	stopRecording();
		stopRecordAnimation(followAnimation);
        mPracticeCounts.clear();
        // Cleared so the first item of the next run shows no previous score.
        mLastScore = null;
	}

	/**
	 * Tab 1 has no listener, so callers must handle a null result.
	 */
	private OnActivityToFragmentListener currentListener() {
    	if (currentTab == 0) {
    		return listenFragmentListener;
    	} else if (currentTab == 2) {
    		return followFragmentListener;
    	}
    	return null;
    }

	private Fragment currentFragment() {
		return fragments.get(currentTab);
	}

	private String lessonPath;

    /**
     * 创建文件路径
     */
    private String buildLocalPath(String url) {
        // Example: "a/b/lesson1.les" gives the file name "lesson1.les" and courseFileName
        // "lesson1". A name without a dot makes lastIndexOf return -1, and substring then throws.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        courseFileName = fileName.substring(0, fileName.lastIndexOf("."));
        return FileUtils.getSingleDir() + "/" + fileName;
    }

    /**
     * Parses "m:ss.fff": "1:02.5" gives 60000 + 2500 = 62500. A string without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    private int timeToMillis(String time) {
        String[] split = time.split(":");
        return Integer.parseInt(split[0]) * 60 * 1000 + 
            (int) (Double.parseDouble(split[1]) * 1000);
    }

    /**
     * Same parse kept as a float, which scoreRecord scales into byte offsets.
     */
    private Float timeToFloatMillis(String time) {
        String[] split = time.split(":");
        return (Float.parseFloat(split[0]) * 60 * 1000 +
                (Float.parseFloat(split[1]) * 1000));
    }

	/**
	 * Path of the converted teacher audio, used both for playback and for the kernel read.
	 */
	private String teacherWavPath;
	private SelvirelPlayer audioPlayer;

    private void loadIntentData() {
		// The two files are resolved independently. The dialog shown below is dismissed only by
		// the lesson branch (local load or lesson receiver) or by UI_FINISH_VIEW, so it does not
		// wait for the teacher audio.
		Intent intent = getIntent();
        if (null == intent) {
            SelvirelLog.error(TAG, "get intent null");
            finishWithResult();
            finish();
            return ;
        }

        String lesUrl = intent.getStringExtra("spreak_les_url");
        String lesUrlMd5 = intent.getStringExtra("spreak_les_url_md5");
        String isbUrl = intent.getStringExtra("spreak_isb_url");
        String isbUrlMd5 = intent.getStringExtra("spreak_isb_url_md5");
        SelvirelLog.debug(TAG, "lesUrl:" + lesUrl + " ,isbUrl:" + isbUrl);

        showBlockingDialog();
        /*
         * ISB文件
         */
        String isbPath = buildLocalPath(isbUrl);
        // When isFileMd5Match accepts the local copy it is converted at once; otherwise the file
        // is requested and the receiver continues the load.
        if (FileUtils.isFileMd5Match(isbPath, isbUrlMd5)) {

        	teacherWavPath = ContentParser.convertIsbToWav(isbPath);
			loadTeacherData();
        } else {
        	requestIsbData(isbUrl);
        }

        /*
         * LES文件
         */
        String lesPath = buildLocalPath(lesUrl);
        // buildLocalPath just above has set courseFileName from the lesson URL, and that value
        // stays for naming recordings.
        if (FileUtils.isFileMd5Match(lesPath, lesUrlMd5)) {
        	
        	lessonPath = lesPath;
            SelvirelLog.debug(TAG, "local loadLmResult:" + kernel.SelvirelLoadLM(lesPath, KERNEL_APP_KEY));

            dismissBlockingDialog();
        } else {
			requestLessonData(lesUrl);
        }
	}

	private void setupTabs() {
		// Fragment order fixes the indexes used everywhere: 0 listen, 1 empty placeholder, 2
		// follow-read.
		fragments = new LinkedList<Fragment>();

		ContentFragment listenPage = new SpreakListenFragment();
		listenPage.setListener(this);

		fragments.add(listenPage);
		fragments.add(new EmptyListFragment());

		ContentFragment followPage = new SpreakFollowReadFragment();
		followPage.setListener(this);

		fragments.add(followPage);

		LinearLayout tabTitles = findViewById(R.id.tab_titles);
		TabController controller = new TabController(this, fragments, R.id.tab_content, tabTitles);

		// Selecting a tab resets state through switchTab; selecting follow-read then also calls
		// the follow fragment's onBackPressed.
		controller.setOnTabSelectedListener(new TabController.OnTabSelectedListener() {

			@Override
			public void onTabSelected(int position) {
				switchTab(position);
				if (2 == position) {
					if (null != followFragmentListener) {
						followFragmentListener.onBackPressed();
					}
				}
			}
		});

		// Applies the default state for the starting tab, 0.
		switchTab(currentTab);
	}

	private void loadTeacherData() {
		// Skipped once the data is loaded.
		if (null != mTeacherData) {
			return;
		}

		Thread load = new Thread(new Runnable() {

			@Override
			public void run() {
				SelvirelLog.debug(TAG, "loadIsbData start");
				// Checked again inside the thread in case a load finished after this thread was
				// created.
				if (mTeacherData != null) {
					return ;
				}
				// Read off the main thread. Until this is set, long press and sequence start only
				// show a waiting toast, and scoring exits early.
				mTeacherData = kernel.SelvirelReadWAV(teacherWavPath);
				SelvirelLog.debug(TAG, "loadIsbData finish mTeacherData:" + mTeacherData.length);
			}
		});

		load.setPriority(Thread.MAX_PRIORITY);
		load.start();
	}

	private void onBottomCenterClick() {
		// On the listen tab this toggles playback of the selected item. On follow-read it clears
		// retry counts, sets the play tag to true and tries to start sequence practice. Tab 1 does
		// nothing.
		if (currentTab == 0) {
	        SpreakListenFragment listenFragment = listenFragment();
	        contents = listenFragment.getContents();
	        if (audioPlayer.isPlaying()) {
	            audioPlayer.stop();
                // Stopping by hand also turns off auto-advance, so the handler does not move on to
                // the next segment.
                listenAutoPlay = false;
	            setListenHighlight(-1);
	        } else {
	            int selectedIndex = listenFragment.getCurrentPosition();
	            // No item is selected yet, so nothing plays.
	            if (selectedIndex < 0) {
	                return;
	            }
	            playListenItem(selectedIndex);
                listenAutoPlay = true;
	        }
	        // Shows the play icon when nothing is playing and the pause icon while playing.
	        updatePlayButton(!audioPlayer.isPlaying());
		} else if (currentTab == 2) {
			SpreakFollowReadFragment readFragment = followFragment();
			contents = readFragment.getContents();
            mPracticeCounts.clear();
			// The handler checks for a true play tag before it moves between play and record.
			// startFollowPlay returns at once in single-practice mode.
			playButton.setTag(true);
			startFollowPlay();
		}
	}

    /**
     * 切换:循环播放/顺序播放; 跟读页显示字幕切换
     */
    private void toggleLoop() {
        // On listen this flips mLoopPlay; the icon is chosen from the old value, so going from
        // false shows order_paly and the flag becomes true.
        if (currentTab == 0) {
            if (mLoopPlay) {
                bottomLeftImage.setImageResource(R.drawable.single_cycle);
            } else {
                bottomLeftImage.setImageResource(R.drawable.order_paly);
            }
            mLoopPlay = !mLoopPlay;
        } else {
            // On other tabs the bottom-left button opens the overlay with the caption chooser;
            // onClick takes the next click as the choice.
            centerLayout.setVisibility(View.VISIBLE);
            toggleBottomLayout(true);
        }
	}

	/**
     * 切换:顺序跟读/单句练习
     */
	private void toggleSinglePractice() {
		if (currentTab == 0) {
			return;
		}

		followFragmentListener.onRefresh();

		// Flips the mode and shows a toast naming the new one.
		if (singlePractice) {

            setSinglePractice(false);
            Toast.makeText(this, R.string.spreak_switch_sequence_practice, Toast.LENGTH_SHORT).show();

			return;
        }
		
        setSinglePractice(true);
        Toast.makeText(this, R.string.spreak_switch_sing_practice, Toast.LENGTH_SHORT).show();
	}

	private void playFollowSegment(int itemIndex) {
		// Plays one item's span of the teacher audio. Unlike playListenItem, it leaves the listen
		// fragment's state and title alone. itemIndex must be inside contents, or get throws.
		if (null == contents || contents.isEmpty()) {
			return;
		}

		Content item = contents.get(itemIndex);
		String start = item.getStartTime();
		String end = item.getEndTime();
		int millisEnd = timeToMillis(end);
		int millisOffset = timeToMillis(start);
		audioPlayer.playAndOffsetNext(teacherWavPath, millisOffset, millisEnd, itemIndex);
	}

	private void playListenItem(int itemIndex) {
		if (null == contents || contents.isEmpty()) {
            return;
        }

		Content item = contents.get(itemIndex);
        String start = item.getStartTime();
        String end = item.getEndTime();

        // The listen fragment's state, highlight and title are updated before playback so the list
        // follows the segment.
        listenFragmentListener.onStateChanged(itemIndex);
        listenFragmentListener.onTabChanged(itemIndex);
        listenFragmentListener.onTitleChanged(item.getTitle());
        
        int millisEnd = timeToMillis(end);
        int millisOffset = timeToMillis(start);
        audioPlayer.playAndOffsetNext(teacherWavPath, millisOffset, millisEnd, itemIndex);
	}

	private void playItemOnce(int itemIndex) {
        // Called from onResultCode, which turns auto-advance off first. It plays one segment
        // through playUrl and registers a completion listener that only clears the highlight.
        if (null == contents || contents.isEmpty()) {
            return;
        }
        Content item = contents.get(itemIndex);
        String start = item.getStartTime();
        String end = item.getEndTime();

        setListenHighlight(itemIndex);
        
        audioPlayer.playUrl(teacherWavPath, timeToMillis(start), timeToMillis(end));

        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                SelvirelLog.debug(TAG, "mSegmentPlayer onCompletion");
                setListenHighlight(-1);
            }
        });
    }

	private void finishWithResult() {

		// Only sequence mode on the follow tab reports scores; single mode or another tab gives
		// RESULT_CANCELED. Empty contents or a zero sum return without calling setResult, leaving
		// any result set earlier.
		SpreakFollowReadFragment followFragment = followFragment();
		if (null == followFragment || singlePractice) {
			setResult(RESULT_CANCELED);

			return;
		}

		List<Content> contentsTemp = followFragment.getContents();

		if (null == contentsTemp || contentsTemp.isEmpty()) {

			return;
		}

		int totalScore = 0;
		int pronScore = 0;
		int rhythmScore = 0;
		int contentScore = 0;
		String picture, comment, pinyin, note;
		int duration;
		int durationSeconds = 0;
		// Reads the four scores from picture, comment, pinyin and note, and skips an item when any
		// of them is empty or its duration is not positive.
		for (int i = 0; i < contentsTemp.size(); i++) {
			Content content = contentsTemp.get(i);
			picture = content.getPicture();
			comment = content.getComment();
			pinyin = content.getPinyin();
			note = content.getNote();
			duration = content.getDurationSeconds();
			if (TextUtils.isEmpty(picture)
					|| TextUtils.isEmpty(comment)
					|| TextUtils.isEmpty(pinyin)
					|| TextUtils.isEmpty(note)
					|| duration <= 0) {
				SelvirelLog.debug(TAG, "total pron rhythm scope any one is null or duration <= 0");
				continue;
			}

			// Sums are updated one field at a time, so a non-numeric field drops only the fields
			// after it; those already added stay.
			try {
				totalScore += Integer.parseInt(picture);
				pronScore += Integer.parseInt(comment);
				rhythmScore += Integer.parseInt(pinyin);
				contentScore += Integer.parseInt(note);
				durationSeconds += duration;
			} catch (NumberFormatException e) {
				SelvirelLog.debug(TAG, "NumberFormatException exception:" + e);
			}
		}

		// Any sum of zero cancels the whole result.
		if ((totalScore == 0) || (pronScore == 0) || (rhythmScore == 0) || (contentScore == 0)) {

			return;
		}

		// Averages divide by the full item count, skipped items included. Totals of 80 and 60 over
		// three items give 140 / 3 = 46 by integer division.
		int num = contentsTemp.size();
		totalScore /= num;
		pronScore /= num;
		rhythmScore /= num;
		contentScore /= num;

		durationSeconds /= num;

		// Five space-separated integers: total, pron, rhythm, content, seconds.
		String commitData = totalScore + " "
				+ pronScore + " "
				+ rhythmScore + " "
				+ contentScore + " "
				+ durationSeconds;

		SelvirelLog.debug(TAG, "reBackFollowScore commit data:" + commitData);
		
		Intent intent = new Intent();
		intent.putExtra("follow_score", commitData);
		setResult(RESULT_OK, intent);
	}

	private void requestIsbData(String isbUrl) {
		SelvirelLog.debug(TAG, "requstIsb isbUrl:" + isbUrl);

		// The receiver gets a Handler created on the calling thread for its callbacks.
		ServiceLauncher.getSpeakPageData(this, SERVER_URL + isbUrl, new SpreakPageIsbDataReceiver(this, new Handler()));
	}

	private void requestLessonData(String lesUrl) {
		SelvirelLog.debug(TAG, "requstLes lesUrl:" + lesUrl);

		ServiceLauncher.getSpeakPageData(this, SERVER_URL + lesUrl, new SpreakPageLesDataReceiver(this, new Handler()));
	}

    private void resetPlayState() {
        listenAutoPlay = true;
        mLoopPlay = false;
    }

    private void scoreCurrent() {
        // Requires the follow tab to be current, because followFragment returns null on other
        // tabs. Scoring runs on a new thread because scoreRecord reads files and calls the kernel.
        SpreakFollowReadFragment readFragment = followFragment();
        int selectedIndex = readFragment.getCurrentPosition();
        if (selectedIndex < 0) {
            return;
        }
        // Indexes contents, which the follow paths have filled with the follow fragment's list by
        // this point.
        final Content item = contents.get(selectedIndex);
        AppUtils.showShortToastRes(this, R.string.tip_score_loading);
        new Thread(new Runnable() {

            @Override
            public void run() {
                scoreRecord(item);
            }
        }).start();
    }

    /**
     * Sequence position. Scoring, retries and handler code 2 move it forward, and
     * setSinglePractice resets it to 0. It can pass the last index, which showFollowItem treats as
     * the end of the run.
     */
    private int currentIndex = 0;
    
	/**
	 * Scheduled every second by recordTimer. It runs on the timer thread, so it only builds
	 * message 100, carrying the view's tag as elapsed seconds and the item index, and leaves view
	 * changes to uiHandler.
	 */
	private class RecordTimerTask extends TimerTask {
        private final TextView timerText;
        private final int itemIndex;
		public RecordTimerTask(TextView view, int index) {
			super();
            timerText = view;
            itemIndex = index;
        }

		@Override
        public void run() {
			Message msg = new Message();
            msg.what = 100;
            msg.obj = timerText.getTag();
            msg.arg1 = itemIndex;
			SelvirelLog.debug(TAG, "UI obj:" + msg.obj);
            uiHandler.sendMessage(msg);
        }
	}
	
    private void showFollowItem(FollowStudy study, int itemIndex) {
		// An index past the end marks the run finished and closes the overlay; isFollowFinished
		// then reports it.
		if (itemIndex > contents.size() - 1) {
        	finished = true;
            resetFollowRead();

            return;
        }
		
		Content item = contents.get(itemIndex);

		followFragmentListener.onStateChanged(itemIndex);

		if (TextUtils.isEmpty(mLastScore)) {
            followScoreText.setVisibility(View.INVISIBLE);
        } else {
        	followScoreText.setVisibility(View.VISIBLE);
        	followScoreText.setText(getString(R.string.pre_item_score, mLastScore));
        }
		// Shows a 1-based position: itemIndex 2 of five items shows "3/5".
		followIndexText.setText((itemIndex + 1) + "/" + contents.size());
		followContentText.setText(item.getTitle());
		int imgResid = Content.getFlag(item.getTranslation()) ? R.drawable.teach_male : R.drawable.teach_female;
		followHeadView.setImageResource(imgResid);

		// Play phase: starts the teacher segment and shows its span with tag 1, but starts no
		// timer. The switch to recording happens in the handler on code 2.
		if (study == FollowStudy.FOLLOW_PLAY) {
			followContentText.setTextColor(Color.WHITE);
			followRecorderView.setBackgroundResource(R.anim.follow_play_icon);
			followAnimation = (AnimationDrawable) followRecorderView.getBackground();
			startAnimation(followAnimation);
			followTimerText.setText(String.valueOf(item.getSpanSeconds()) + " ''");
			followTimerText.setTag(1L);
			playFollowSegment(itemIndex);
		} else if (study == FollowStudy.FOLLOW_RECORD) {
			followContentText.setTextColor(getResources().getColor(R.color.selvirel_text_blue_color));
			followRecorderView.setBackgroundResource(R.anim.record_icon);
			followAnimation = (AnimationDrawable) followRecorderView.getBackground();
			startAnimation(followAnimation);
			// The file name is courseFileName-itemIndex.wav, so recording an item again overwrites
			// its file.
			recordPath = FileUtils.getRecorderDir() + "/" + courseFileName + "-" + itemIndex + ".wav";
			SelvirelLog.debug(TAG, "setFollowStudyData mRecordPath:" + recordPath);
			startRecording(recordPath);
			// Keyed by the fragment's selected position, not by itemIndex.
			saveRecordPath(followFragment().getCurrentPosition(), recordPath);

			// The tag holds elapsed seconds; code 100 compares it with twice the item's span to
			// end the recording.
			followTimerText.setText("1''");
			followTimerText.setTag(1L);
			recordTimerTask = new RecordTimerTask(followTimerText, itemIndex);
			// Cancels any earlier timer so only this task ticks.
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			recordTimer = new Timer();
			recordTimer.schedule(recordTimerTask, 0, 1000);

		}
	}

	/**
	 * Set once sequence mode runs past the last item; nothing in this class sets it back to false.
	 */
	private boolean finished;
	public boolean isFollowFinished() {
		// True on the follow tab in single mode, or after a sequence run has reached its end.
		return (currentTab == 2) && (singlePractice || finished);
	}

	/**
	 * @param showRecord : true 显示录音窗口; false 隐藏录音窗口并停止动画
	 */
	private void showRecordView(boolean showRecord) {
		// Opening needs the follow fragment to be current. Any other case, including showRecord
		// false, hides the overlay and stops both animations and the shared timer.
		if (showRecord && currentFragment() instanceof SpreakFollowReadFragment) {
			centerLayout.setVisibility(View.VISIBLE);
			toggleBottomLayout(false);
			// Falls back to the follow fragment's items when contents has not been filled yet.
			if (null == contents || contents.size() == 0) {
				contents = followFragment().getContents();
			}
			
			bindRecordView(centerLayout);
		} else {
			stopRecordAnimation(recorderAnimation);
			stopRecordAnimation(followAnimation);
			centerLayout.setVisibility(View.GONE);
		}

		SelvirelLog.debug(TAG, "showRecordView showRecord:" + showRecord);
	}

	private void bindRecordView(View centerLayout) {
		// Fills the single-practice overlay for the selected item and starts the elapsed-seconds
		// timer from 1. selectedIndex must be at least 0, because contents.get throws on -1.
		SpreakFollowReadFragment readFragment = followFragment();
		int selectedIndex = readFragment.getCurrentPosition();
		TextView curTitle = centerLayout.findViewById(R.id.read_index_text);
		curTitle.setText((selectedIndex + 1) + "/" + contents.size());
		Content item = contents.get(selectedIndex);
        TextView curContent = centerLayout.findViewById(R.id.record_content_view);
        curContent.setText(item.getTitle());
		ImageView ivHead = centerLayout.findViewById(R.id.content_head_view);
		ivHead.setImageResource(Content.getFlag(item.getTranslation()) ? R.drawable.teach_male : R.drawable.teach_female);
		ImageView recorderIcon = centerLayout.findViewById(R.id.recorder_view);
		// Uses the AnimationDrawable already set as the view's background; follow mode sets its
		// background first.
		recorderAnimation = (AnimationDrawable) recorderIcon.getBackground();
		startAnimation(recorderAnimation);
		recordTimerText.setText("1''");
		recordTimerText.setTag(1L);
		recordTimerTask = new RecordTimerTask(recordTimerText, selectedIndex);
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		recordTimer = new Timer();
		recordTimer.schedule(recordTimerTask, 0, 1000);
	}

	private void startAnimation(AnimationDrawable animationDrawable) {
		// Forces looping and leaves a running animation untouched instead of restarting it.
		if (null == animationDrawable) {
			return;
		}
		animationDrawable.setOneShot(false);
		if (animationDrawable.isRunning()) {
			return;
		}
		animationDrawable.start();
	}

	private void startFollowPlay() {
		// Runs only in sequence mode and only with teacher audio loaded, and always opens on item
		// 0.
		if (singlePractice) {
			return;
		}

		if (null == mTeacherData) {
			SelvirelLog.warn(TAG, "onTouch mTeacherData is null tip customer");
			AppUtils.showShortToastRes(this, R.string.load_score_waiting);

			return;
		}
		showRecordView(true);
		showFollowItem(FollowStudy.FOLLOW_PLAY, 0);
	}

	private void startRecording(String path) {
		// Recreates the target file empty before recording. Any failure, from file creation to
		// recorder start, is only logged, which leaves nothing to score.
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			// One recorder instance is reused until stopRecording releases it.
			if (null == recorder) {
				recorder = ExtAudioRecorder.getInstance(false);
			}
	        recorder.setOutputFile(path);
	        recorder.prepare();
	        recorder.start();

		} catch (Exception e) {
			SelvirelLog.error(TAG, "startRecoder exception:" + e);
		}
	}

	private void stopAnimation(AnimationDrawable animationDrawable) {
		// Null drawables and animations that are not running are ignored.
		if (null == animationDrawable) {
			return;
		}

		if (!animationDrawable.isRunning()) {
			return;
		}

		animationDrawable.stop();
	}

	private void stopRecordAnimation(AnimationDrawable drawable) {
		// Also cancels the shared timer, whichever overlay started it, so stopping one animation
		// also stops the other overlay's ticking.
		stopAnimation(drawable);
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
	}

	private void stopRecording() {
		// Does nothing when no recorder exists. The instance is dropped so startRecording creates
		// a new one.
		if (recorder != null) {
            recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	private void setSinglePractice(boolean singlePractice) {

		// Ignored outside the follow tab. Because switchTab sets currentTab first, switching to
		// tab 0 leaves singlePractice as it was.
		if (currentTab != 2) {
			return;
		}
		
		// Both modes restart the sequence position at 0.
		currentIndex = 0;

		if (singlePractice) {
			bottomRightImage.setImageResource(R.drawable.set_single_practice);
			bottomCenterText.setText(R.string.press_down_audio);
		} else {
			bottomRightImage.setImageResource(R.drawable.set_sequence_practice);
			bottomCenterText.setText(R.string.press_down_start);
		}

		this.singlePractice = singlePractice;
	}

	/**
	 * 停止播放, 重置底部按钮显示情况
	 */
	private void resetControls() {
        // Stops playback and clears the highlight, then sets the bottom bar for the tab: play
        // button and loop icon on listen, and record icon, caption icon and mode button on the
        // other tabs.
        audioPlayer.stop();
        setListenHighlight(-1);
		if (currentTab == 0) {
			updatePlayButton(true);
			bottomLeftImage.setVisibility(View.VISIBLE);
			bottomLeftImage.setImageResource(R.drawable.single_cycle);
			bottomRightImage.setVisibility(View.INVISIBLE);
		} else {
			bottomCenterIcon.setImageResource(R.drawable.record);
			bottomCenterText.setText(R.string.press_down_audio);
			bottomLeftImage.setImageResource(R.drawable.captions_en);
			bottomLeftImage.setVisibility(View.VISIBLE);
			bottomRightImage.setVisibility(View.VISIBLE);
		}
	}

    /**
     * @param isPlay : true show play
     * @param isPlay : false show pause
     */
	private void updatePlayButton(boolean isPlay) {
		if (isPlay) {
			bottomCenterIcon.setImageResource(R.drawable.play);
			bottomCenterText.setText(R.string.spreak_start);
		} else {
			bottomCenterIcon.setImageResource(R.drawable.pause);
			bottomCenterText.setText(R.string.spreak_continue);
		}
	}

	private void setListenHighlight(int itemIndex) {
		// Goes through currentListener, so on follow-read it reaches the follow fragment and on
		// tab 1 it does nothing. Callers pass -1 when playback stops.
		if (null == currentListener()) {
			return;
		}
		currentListener().onTabChanged(itemIndex);
	}

	private void switchTab(int position) {
		// currentTab is set first because resetControls and setSinglePractice branch on it.
		currentTab = position;
        resetControls();
        // Entering any tab resets the mode to single practice when the new tab is follow-read.
        setSinglePractice(true);
        // Hides the overlay and stops a follow-read recording and its timer.
        resetFollowRead();

		// Clears any loading state a caption click left on either fragment.
		if (null != followFragmentListener) {
			followFragmentListener.setLoading(false);
		}
		if (null != listenFragmentListener) {
			listenFragmentListener.setLoading(false);
		}

		resetPlayState();
	}

	private void toggleBottomLayout(boolean isCaptions) {
        // The overlay holds three panels: true shows the caption chooser, and false shows the
        // panel for the current mode.
        if (isCaptions) {
            captionSwitchLayout.setVisibility(View.VISIBLE);
            pressSpeakLayout.setVisibility(View.GONE);
            followReadLayout.setVisibility(View.GONE);

            return;
        }

		captionSwitchLayout.setVisibility(View.GONE);
		if (singlePractice) {
			pressSpeakLayout.setVisibility(View.VISIBLE);
			followReadLayout.setVisibility(View.GONE);
		} else {
			pressSpeakLayout.setVisibility(View.GONE);
			followReadLayout.setVisibility(View.VISIBLE);
		}
	}

    /**
     * 当前的listenfragment
     */
	private SpreakListenFragment listenFragment() {
		// Returns null unless the listen tab is current.
		return currentFragment() instanceof SpreakListenFragment ? (SpreakListenFragment)currentFragment() : null;
	}

	/**
     * 当前的followfragment
     */
    private SpreakFollowReadFragment followFragment() {
		// Returns null unless the follow-read tab is current.
		return currentFragment() instanceof SpreakFollowReadFragment ? (SpreakFollowReadFragment)currentFragment() : null;
	}

	public void setListenListener(OnActivityToFragmentListener listener) {
		listenFragmentListener = listener;
	}

	public void setFollowListener(OnActivityToFragmentListener listener) {
		followFragmentListener = listener;
	}

	@Override
	public void onResultCode(int code) {
        // Called by a fragment; the code argument is not used. It toggles one-shot playback of the
        // current fragment's selected item.
        ContentFragment listenFragment = (ContentFragment)currentFragment();
        contents = listenFragment.getContents();
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
            setListenHighlight(-1);
        } else {
            // Auto-advance is turned off before the one-shot play, so the handler stops after it.
            listenAutoPlay = false;
            int selectedIndex = listenFragment.getCurrentPosition();
            playItemOnce(selectedIndex);
        }
	}

	@Override
	public String getResultValue(int index) {
		// Lets a fragment fetch the recording path for a position; HashMap.get gives null when the
		// position has none.
		return getRecordPath(index);
	}

	private String getRecordPath(Integer index) {
        return mRecordPaths.get(index);
    }

    /**
     * 估分
     *
     * @param item : current index .data set
     */
    private void scoreRecord(Content item) {
        // Runs on a worker thread. Each early return sends UI_FINISH_VIEW so the handler dismisses
        // the dialog; success posts the score work to the UI thread.
        SelvirelLog.debug(TAG, "getScore score start ps:" + item.getAuthor() + " ,mTeacherData:" + mTeacherData);

        if (null == mTeacherData) {
            uiHandler.sendEmptyMessage(UI_FINISH_VIEW);

            return;
        }

        // Converts time to a byte offset: a start of "0:01.5" is 1500 ms, times 16 gives 24000,
        // doubled to 48000. Arrays.copyOfRange pads with zeros when endOffset passes the end and
        // throws when beginOffset does.
        int beginOffset = (int)(timeToFloatMillis(item.getStartTime()) * 16);
        int endOffset = (int)(timeToFloatMillis(item.getEndTime()) * 16);
        beginOffset *= 2;
        endOffset *=2;
        SelvirelLog.debug(TAG, "getScore score st:" + beginOffset + " ,ed:" + endOffset
                + " ,total length:" + mTeacherData.length);

        /*
         * teacher
         */
        byte[] teacherData = Arrays.copyOfRange(mTeacherData, beginOffset, endOffset);
        String teachingMaterial;
        String ps = item.getAuthor();
        SelvirelLog.debug(TAG, "getScore score item.getPs:" + ps);
        try {
        	// Items with word entries build the teacher reference text from each word's fields
        	// instead of analysing teacher audio, so teacherData goes unused on that branch. Any
        	// exception here leaves the reference empty.
        	if (item.words.size() > 0) {
        		SelvirelLog.error("score--clickItem", "有w标签");
        		// Parses start and end as minutes:seconds.millis; span is their difference in
        		// seconds, so "00:01.500" to "00:03.000" gives 1.5.
        		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
        		long startL = sdf.parse(item.getStartTime()).getTime();
        		long endL = sdf.parse(item.getEndTime()).getTime();
        		SelvirelLog.info("timestamp", "startL:" + startL+"endL:"+endL);
        		double span =((double)(endL - startL))/1000;
        		StringBuilder material = new StringBuilder();
        		// The header line embeds span; the rest of the header is a fixed string.
        		String header ="wav="+span +"s,fe=0.472s/0.184x  f0=0.280s/0.109x,asr=0.986s/0.385,ln=1.0 \n";
        		material.append(header);
        		String end = ",-0.1,40]  f0<0,0,0,0,0>  Am{0,0,0,0,0}\n";
        		// Each word adds one line: meaning, then "[", text, ",", pinyin and the fixed
        		// suffix.
        		for (int i = 0; i < item.words.size(); i++) {
					material.append(item.words.get(i).meaning);
        			material.append("[");
        			material.append(item.words.get(i).text);
        			material.append(",");
        			material.append(item.words.get(i).pinyin);
        			material.append(end);
				}
        		teachingMaterial = material.toString();
			}else {
				teachingMaterial = kernel.SelvirelRecSpeaker(teacherData, ps);
			}
		} catch (Exception e) {
			e.printStackTrace();
			teachingMaterial = "";
		}
        SelvirelLog.debug(TAG, "getScore score teacher:" + teachingMaterial);

        /*
         * student.
         */
        SelvirelLog.debug(TAG, "getScore mRecordPath:" + recordPath);
        byte[] studentData;
		// The kernel reads the recording and the first 44 bytes, the standard WAV header size, are
		// cut off; a file of 44 bytes or fewer has no audio after the header.
		byte[] wavByteArrayWithHeader = kernel.SelvirelReadWAV(recordPath);
		if (wavByteArrayWithHeader.length <= 44) 
		{
			uiHandler.sendEmptyMessage(UI_FINISH_VIEW);

			return;
		}
		studentData = Arrays.copyOfRange(wavByteArrayWithHeader, 44, wavByteArrayWithHeader.length);
       
        // Student audio is analysed with the same ps value as the teacher audio.
        String studentEvaluation = kernel.SelvirelRecSpeaker(studentData, ps);
        SelvirelLog.debug(TAG, "getScore score student:" + studentEvaluation);

        // A MediaPlayer is created only to read the recording's duration in milliseconds and is
        // released at once.
        MediaPlayer recording = MediaPlayer.create(this, Uri.parse(recordPath));
        if (null == recording) {
            uiHandler.sendEmptyMessage(UI_FINISH_VIEW);
            SelvirelLog.debug(TAG, "create media player fail mRecordPath" + recordPath);

            return;
        }

        final int duration = recording.getDuration();
        recording.release();
        // Compares the teacher reference with the student analysis; empty output or output
        // containing "error:" stops here.
        final String details = kernel.SelvirelGetDetails(teachingMaterial, studentEvaluation);
		SelvirelLog.debug(TAG, "getScore score result:" + details);
		
        if (TextUtils.isEmpty(details)) {
            uiHandler.sendEmptyMessage(UI_FINISH_VIEW);
            return;
        }
        
        // The dialog is dismissed first; then code 12 shows a toast and, in sequence mode, retries
        // the item.
        if (details.contains("error:")) {
        	uiHandler.sendEmptyMessage(UI_FINISH_VIEW);
        	
        	String errorText = getString(R.string.get_score_error);
            Message wrongScoreResult = new Message();
            wrongScoreResult.obj = errorText;
            wrongScoreResult.what = 12;
            uiHandler.sendMessage(wrongScoreResult);

        	return;
        }

        // Fragment and view state is changed only on the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(details) || closed) {
                	return;
                }
                // The follow fragment turns the details and the duration into the score string.
                String score = followFragmentListener.getStringValue(details, duration);
                
				// In sequence mode the score becomes the previous-item text and the next sentence
				// starts, unless the run was left meanwhile; while paused it starts on resume.
				if (!singlePractice && centerLayout.getVisibility() == View.VISIBLE) {
					currentIndex++;
					mLastScore = score;
					if (playButton.getTag().equals(true)) {
						showFollowItem(FollowStudy.FOLLOW_PLAY, currentIndex);
					}
                }
            }
        });
    }
    
    /**
     * Retry count for the current sequence item only. Code 12 clears it when the index changes, so
     * it holds at most one entry.
     */
    private Map<Integer, Integer> mPracticeCounts = new HashMap<Integer, Integer>();

    /**
     * Created on the main thread with the no-arg constructor, so it runs on that thread's Looper.
     * Codes: 2 (not sent by this class; the player is built with this handler), 11 finish, 10
     * release-to-score, 100 timer tick, 12 scoring error.
     */
    private Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Ignores all messages after onDestroy.
            if (closed) {
                SelvirelLog.warn(TAG, "this page has close");

                return;
            }

            switch (msg.what) {
            case 2:
			    // Listen tab: an arg1 at or past the end stops playback, or restarts from item 0
			    // when looping. Otherwise arg1 plays, unless auto-advance is off.
			    if (currentFragment() instanceof SpreakListenFragment) {
                    int itemIndex = msg.arg1;
                    if (itemIndex >= contents.size()) {
                        updatePlayButton(true);
						if (mLoopPlay) {
                            updatePlayButton(false);
                            playListenItem(0);
                        }

						return;
					}
					if (!listenAutoPlay) {
                        listenFragmentListener.onTabChanged(-1);
                        
                        return ;
                    }
                    playListenItem(itemIndex);
                } else if (centerLayout.getVisibility() == View.VISIBLE
                		&& playButton.getTag().equals(true)) 
                {
                    // Follow overlay while playing: single mode only clears the highlight;
                    // sequence mode records the item just played, arg1 - 1.
                    if (singlePractice) {
                    	followFragmentListener.onTabChanged(-1);
                    } else {
                    	stopAnimation(followAnimation);
                    	currentIndex = msg.arg1 - 1;
                    	showFollowItem(FollowStudy.FOLLOW_RECORD, currentIndex);
                    }
                }
                break;

            case UI_FINISH_VIEW: {
            	dismissBlockingDialog();
            }
				break;

                /** class RecordTimerTask */
        	case 100: {
        		// Ticks are dropped while the overlay is hidden or sequence mode is paused.
        		if (centerLayout.getVisibility() != View.VISIBLE
                        || !playButton.getTag().equals(true)) {
					return;
			    }
                if (singlePractice) {
                	if (null == recordTimerText || recordTimerText.getVisibility() != View.VISIBLE) {
						return;
                	}

                    // Single mode counts up with no limit from the tag read on the timer thread:
                    // tag 3 shows 4''.
                    long tag = (Long) msg.obj;
                    long timeSeconds = tag + 1;
                	recordTimerText.setText(timeSeconds + "''");
                	recordTimerText.setTag(timeSeconds);

                } else {
                	if (null == followTimerText || followTimerText.getVisibility() != View.VISIBLE) {
						return;
                	}
                	
                	// Sequence mode stops at twice the span, with a floor of 2 s. A 3 s span stops
                	// on the tick that reads a tag above 6; spans under 2 s use 4.
                	Content item = contents.get(msg.arg1);
                    long spanBackup = item.getSpanSeconds();
                    if (spanBackup < 2) {
						spanBackup = 2;
					}
					long tag = (Long) followTimerText.getTag();
					if (tag > (spanBackup * 2)) {

						stopRecordAnimation(followAnimation);
                        stopRecording();
						scoreCurrent();
					} else {
						long timeSeconds = (Long) msg.obj + 1;
                        followTimerText.setText(timeSeconds + "''");
                        followTimerText.setTag(timeSeconds);
					}
                }
			}
				break;
        	/** end class RecordTimerTask */
        	
			case 10: {
				// Sent 800 ms after the finger lifts in single mode; stops the recorder and scores
				// the item.
				stopRecording();
				scoreCurrent();
			}
				break;
                
            case 12: {
            	// Errors that arrive after the overlay closed, or while paused, are dropped
            	// without a toast.
            	if (centerLayout.getVisibility() != View.VISIBLE
                        || !playButton.getTag().equals(true)) {                	
					return ;
				}
            	String err = (String) msg.obj;
            	Toast.makeText(SpreakActivity.this, err, Toast.LENGTH_SHORT).show();
            	
            	if (singlePractice) {
					return;
				}
            	
				// Trace: the first failure stores 1 and raises it to 2, and later failures raise
				// it to 3 and then 4, replaying the item each time. The fourth failure finds 4 and
				// moves on with a previous score of "0".
				if (mPracticeCounts.isEmpty()) {
                    mPracticeCounts.put(currentIndex, 1);
                }
                
                if (!mPracticeCounts.keySet().contains(currentIndex)) {
                    mPracticeCounts.clear();
                    mPracticeCounts.put(currentIndex, 1);
                }
                int count = mPracticeCounts.get(currentIndex);
                if (count >= 4) {
                    mLastScore = "0";
                    currentIndex++;
					showFollowItem(FollowStudy.FOLLOW_PLAY, currentIndex);
				} else {
                    mPracticeCounts.put(currentIndex, count + 1);
                    showFollowItem(FollowStudy.FOLLOW_PLAY, currentIndex);
                }
            }
				break;
        	
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// For request code 1, the result code is forwarded to the follow fragment as a selection.
    	if (1 == requestCode) {
    		if (null != followFragmentListener) {
    			followFragmentListener.onItemSelected(resultCode);
    		}
    	}
    }

    @Override
    public void onClick(View v) {
    	// While the overlay shows in single practice, or shows the caption chooser, any click is
    	// taken as a caption choice and closes the overlay, so other buttons do nothing until then.
    	// Codes: 1 English, 2 Chinese, 3 off.
    	if (centerLayout.getVisibility() == View.VISIBLE
    			&& (singlePractice || captionSwitchLayout.getVisibility() == View.VISIBLE)) {
    		OnActivityToFragmentListener curListener = currentListener();
    		if (null == curListener) {
				return;
			}
    		// Loading stays on when the click is not one of the three caption ids.
    		curListener.setLoading(true);
    		switch (v.getId()) {
			case R.id.show_cn_view:
				curListener.onItemSelected(2);
				curListener.setLoading(false);
	            bottomLeftImage.setImageResource(R.drawable.captions_cn);
	            AppUtils.showShortToastRes(this, R.string.spreak_cn);
				break;

			case R.id.show_en_view:
				curListener.onItemSelected(1);
				curListener.setLoading(false);
	            bottomLeftImage.setImageResource(R.drawable.captions_en);
	            AppUtils.showShortToastRes(this, R.string.spreak_en);
				break;

			case R.id.off_captions_view:
				curListener.onItemSelected(3);
				curListener.setLoading(false);
	            bottomLeftImage.setImageResource(R.drawable.captions_off);
                AppUtils.showShortToastRes(this, R.string.spreak_off);
				break;

			default:
				break;
			}
            centerLayout.setVisibility(View.GONE);

            return;
    	}
        switch (v.getId()) {
        case R.id.play_iv:
        	// Pause and resume work only in sequence mode with the overlay open. Pausing stops the
        	// recording and the timer; resuming replays the current item from its play phase.
        	if (centerLayout.getVisibility() == View.VISIBLE
        			&& !singlePractice) 
        	{
        		boolean isPlay = (Boolean) playButton.getTag();
        		if (isPlay) {

        			playButton.setImageResource(R.drawable.pause_video_white);
        			stopRecording();
        			stopRecordAnimation(followAnimation);
				} else {
					playButton.setImageResource(R.drawable.play_source_press);
					showFollowItem(FollowStudy.FOLLOW_PLAY, currentIndex);
				}

        		// The tag is the play state that other paths test with equals(true).
        		playButton.setTag(!isPlay);
			}
        	break;
        case R.id.other_title_left_layout:
        	// The result is set before finish so the caller receives it.
        	finishWithResult();
        	finish();
        	break;
        case R.id.bottom_left_layout:
        	toggleLoop();
        	break;
        case R.id.bottom_center_view:
            onBottomCenterClick();
            break;
        case R.id.bottom_rigth_view:
        	toggleSinglePractice();
        	break;
        case R.id.follow_back_read:
        	resetFollowRead();
        	break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spreak);

        // The player is given uiHandler.
        audioPlayer = new SelvirelPlayer(uiHandler);

        kernel = new SelvirelKernel();
        // Loads the model file extracted by FileUtils before the intent data loads the lesson.
        SelvirelLog.debug(TAG, "local loadAmResult:" + kernel.SelvirelLoadAM(FileUtils.extractModelFile(this), KERNEL_APP_KEY));

        titleText = findViewById(R.id.other_title_center);
        titleText.setText(getIntent().getStringExtra("COURSE_NAME"));

        titleText.setTextColor(Color.WHITE);
        LinearLayout titleBar = findViewById(R.id.title_view);
        titleBar.setBackgroundResource(R.color.selvirel_title_bar_bg);
        bottomLeftImage = findViewById(R.id.bottom_left_view);
        bottomRightImage = findViewById(R.id.bottom_rigth_view);
        bottomCenterLayout =  findViewById(R.id.bottom_center_view);
        bottomCenterText = findViewById(R.id.bottom_center_text);
        bottomCenterIcon = findViewById(R.id.bottom_center_icon);
        centerLayout = findViewById(R.id.window_center_layout);
        recordTimerText = findViewById(R.id.recoder_timer);
        captionSwitchLayout = findViewById(R.id.switch_captions_view);
        pressSpeakLayout = findViewById(R.id.press_spreak_layout);
        followReadLayout = findViewById(R.id.follow_read_study_layout);

        followIndexText = followReadLayout.findViewById(R.id.follow_read_index_text);
        followScoreText = followReadLayout.findViewById(R.id.follow_read_center_text);
        followContentText = followReadLayout.findViewById(R.id.follow_record_content_view);
        followTimerText = followReadLayout.findViewById(R.id.follow_recoder_timer);
        followHeadView = followReadLayout.findViewById(R.id.follow_content_head_view);
        followBackButton = followReadLayout.findViewById(R.id.follow_back_read);
        followBackButton.setOnClickListener(this);
        playButton = followReadLayout.findViewById(R.id.play_iv);
        // The play tag starts as true (playing); handler paths require it.
        playButton.setTag(true);
        playButton.setOnClickListener(this);
        followRecorderView = followReadLayout.findViewById(R.id.follow_recorder_view);

        captionSwitchLayout.findViewById(R.id.show_cn_view).setOnClickListener(this);
        captionSwitchLayout.findViewById(R.id.show_en_view).setOnClickListener(this);
        captionSwitchLayout.findViewById(R.id.off_captions_view).setOnClickListener(this);
        // setupTabs calls switchTab, which touches the bottom and overlay views, so they are
        // looked up first.
        setupTabs();

        findViewById(R.id.other_title_left_layout).setOnClickListener(this);
        findViewById(R.id.bottom_left_layout).setOnClickListener(this);
        bottomRightImage.setOnClickListener(this);
        bottomCenterLayout.setOnClickListener(this);
        bottomCenterLayout.setOnTouchListener(this);
        // A long press starts a single-practice recording named by the selected position.
        // Returning false leaves the long press unconsumed, so the click handler still runs on
        // release.
        bottomCenterLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                SpreakFollowReadFragment readFragment = followFragment();
                if (null == readFragment) {
                    return false;
                }

                if (!singlePractice) {
                	return false;
                }

                if (mTeacherData == null) {
                    SelvirelLog.warn(TAG, "onTouch mTeacherData is null tip customer");
                    AppUtils.showShortToastRes(SpreakActivity.this, R.string.load_score_waiting);

                    return false;
                }

                showRecordView(true);
                bottomCenterText.setText(R.string.press_up_stop);
                recordPath = FileUtils.getRecorderDir() + "/" + courseFileName + "-" + followFragment().getCurrentPosition() + ".wav";
                SelvirelLog.debug(TAG, "onTouch mRecordPath:" + recordPath);
                startRecording(recordPath);
                saveRecordPath(followFragment().getCurrentPosition(), recordPath);

                return false;
            }
        });

        // Intent data is loaded after the tabs exist.
        loadIntentData();
        FileUtils.ensureDir(FileUtils.getRecorderDir());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set first so messages and score callbacks still in flight are ignored.
        closed = true;
        if (null != audioPlayer) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stopPlayer();
            }
        }
        stopRecording();
        mRecordPaths.clear();
        
        if (null != kernel) {
            // Frees both kernel models and drops the teacher bytes.
            String freeLmResult = kernel.SelvirelFreeLM();
            SelvirelLog.debug(TAG, "onDestroy freeAm:" + kernel.SelvirelFreeAM() + " ,freeLm:" + freeLmResult);
            mTeacherData = null;
        }

        stopRecordAnimation(recorderAnimation);
        stopRecordAnimation(followAnimation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* 重写返回按钮，停止音频播放 */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (audioPlayer != null) {
                audioPlayer.stop();
            }

            // Back with the overlay open only closes it. Otherwise the result is set and default
            // handling goes on.
            if (centerLayout.getVisibility() == View.VISIBLE) {
                resetFollowRead();

                return true;
            }

            finishWithResult();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Acts only in single practice on the follow tab. It always returns false, so the
        // long-click and click listeners still run.
        SpreakFollowReadFragment readFragment = followFragment();
        if (null == readFragment) {
            return false;
        }

        if (!singlePractice) {
        	return false;
        }

        int action = motionEvent.getAction();

        SelvirelLog.debug(TAG, "onTouch action:" + action);
        switch (action) {
        case MotionEvent.ACTION_UP:
            if (centerLayout.getVisibility() != View.VISIBLE) {

                break;
            }

            // No recording was started without teacher data, so there is nothing to score.
            if (mTeacherData == null) {
                break;
            }

            // Hides the overlay at once, then scores 800 ms later through code 10.
            showRecordView(false);
            bottomCenterText.setText(R.string.press_down_audio);
            
            uiHandler.sendEmptyMessageDelayed(10, 800);

            break;

        default:
            break;
        }
        return false;
    }
	
}
