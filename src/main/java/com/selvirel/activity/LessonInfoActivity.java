/*
 * Shows one oral-practice lesson as a list of sentences, plays each sentence's model audio,
 * records the learner and scores the take. onCreate loads the acoustic model and asks for the
 * lesson description by id. handleSingleClassData then gets three resources, each from the local
 * cache when its MD5 matches or else by download through a result receiver: the model audio, the
 * language model and the sentence list. A blocking dialog stays up until all three are ready. A
 * finished recording is scored on a background HandlerThread and the result is shown on the main
 * thread.
 */
package com.selvirel.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selvirel.R;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.entity.Content;
import com.selvirel.entity.UserProfile;
import com.selvirel.kernel.SelvirelKernel;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.ContentParser;
import com.selvirel.util.ExtAudioRecorder;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SelvirelPlayer;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.itools.ScoreParser;
import com.selvirel.view.dialog.DialogBuilder;
import com.selvirel.view.lessons.YHLessonListsViewFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 口语课例详情界面：播放示范音频、录音并评分。
 */
public class LessonInfoActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "LessonInfoActivity";
	
	/**
	 * Path of the sentence-list file, either from the local cache or from SpreakPageDataReceiver;
	 * initLessonList parses it and onClick passes it to the practice activity.
	 */
	private String xatUrl;
	/**
	 * Model-audio path after ContentParser.convertIsbToWav; teacherPlayer plays slices of it and
	 * the kernel decodes all of it into teacherData.
	 */
	private String isbUrl;
	/**
	 * Language-model path; a non-null value is one of the three conditions dismissWhenReady waits
	 * for.
	 */
	private String lmPath;
	
	/**
	 * Created in onCreate, where the acoustic model is loaded; the language model is added by
	 * loadLmResult. The score thread and the practice activity also use it, and onDestroy frees
	 * it.
	 */
	private  SelvirelKernel kernel = null;
	/**
	 * Volatile because the loader thread writes it while the main thread and the score thread read
	 * it; null means not decoded yet, and loadTeacherData does nothing once it is set.
	 */
	private volatile byte[] teacherData = null;
	List<Content> contents = null;
	/**
	 * Set when a recording starts and read by finishRecording and the score callback, so the score
	 * goes to the sentence that was recorded last.
	 */
	private int currentIndex = 0;
	
	// UI views
	private ImageView captionsIcon;
	private LinearLayout centerWindowLayout;
	private LinearLayout switchCaptionsLayout;

	private YHLessonListsViewFragment lessonListFragment;
	
	/**
	 * One player for every sentence; each play passes the whole audio path plus start and end
	 * bounds.
	 */
	private SelvirelPlayer teacherPlayer = null;
	/**
	 * Null when idle: it is created on the first recording and set back to null by stopRecorder,
	 * so the next take gets a fresh instance.
	 */
	private ExtAudioRecorder recorder = null;
	private SelvirelPlayer studentPlayer = null;
	/**
	 * Shared by recording, playback and scoring, so playing back another sentence also changes the
	 * file a pending score reads.
	 */
	private String recordPath = null;

	private YHLessonInfoAdapter1 lessonAdapter;
	private YHLessonInfoAdapter1.ItemHolder selectedItem;
	// 评分线程：引擎打分不占用主线程
	private HandlerThread scoreThread = null;
	/**
	 * Bound to scoreThread's looper, so work posted here runs off the main thread in the order it
	 * was posted.
	 */
	private Handler scoreHandler = null;
	
	/**
	 * Main-thread handler: 2 stops the model-audio state on the selected item, 13 always closes
	 * the dialog, 14 closes it only when everything is ready, and 1000 ends the current recording.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "play handle msg:"+msg.what);
			switch (msg.what) {
			case 2:
				lessonAdapter.stopTeacherPlayback(selectedItem);
				break;
				case 13:
					dismissBlockingDialog();
					break;
				case 14:
					dismissWhenReady();
					break;
			case 1000:
				SelvirelLog.debug(TAG, "stop record");
				finishRecording();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * On code 200 it passes on the saved path of the lesson description; any other code is
	 * ignored, and since the dialog has not been shown yet nothing is left open.
	 */
	private static class RequestSingleClassReceiver extends WeakRefResultReceiver<LessonInfoActivity>{

		public RequestSingleClassReceiver(LessonInfoActivity outerContext, Handler handler) {
			super(outerContext, handler);
		}

		@Override
		protected void handleResult(LessonInfoActivity activity,
				int resultCode, Bundle resultData) {
			switch (resultCode) {
			case 200:
				String path = resultData
				.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
				activity.handleSingleClassData(path);
				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * On success it stores the sentence-list path and builds the list; any failure closes the
	 * dialog so the screen is not left blocked.
	 */
	private static class SpreakPageDataReceiver extends WeakRefResultReceiver<LessonInfoActivity>{

		public SpreakPageDataReceiver(LessonInfoActivity outerContext,
				Handler handler) {
			super(outerContext, handler);
		}

		@Override
		protected void handleResult(LessonInfoActivity activity,
				int resultCode, Bundle resultData) {
			switch (resultCode) {
			
			case 200:
				String xatUrl = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				SelvirelLog.debug(TAG, "requst xat onReceiveResult result:"+xatUrl);
				activity.xatUrl = xatUrl;
				activity.initLessonList();
				activity.dismissWhenReady();
				break;

			default:
				activity.dismissBlockingDialog();
				break;
			}
		}

	}
	
	private static class SpreakPageIsbDataReceiver extends WeakRefResultReceiver<LessonInfoActivity>{

		public SpreakPageIsbDataReceiver(LessonInfoActivity outerContext,
				Handler handler) {
			super(outerContext, handler);
		}

		@Override
		protected void handleResult(LessonInfoActivity activity,
				int resultCode, Bundle resultData) {
			switch (resultCode) {
			
			case 200:
				String isbUrl = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				SelvirelLog.debug(TAG, "requst isb onReceiveResult result:"+isbUrl);
				// The downloaded path is converted the same way as a cached one before decoding
				// starts.
				activity.isbUrl = ContentParser.convertIsbToWav(isbUrl);
				activity.loadTeacherData();
				activity.dismissWhenReady();
				break;

			default:
				activity.dismissBlockingDialog();
				break;
			}
		}

	}
	
	private static class SpreakPageLesDataReceiver extends WeakRefResultReceiver<LessonInfoActivity>{

		public SpreakPageLesDataReceiver(LessonInfoActivity outerContext,
				Handler handler) {
			super(outerContext, handler);
		}

		@Override
		protected void handleResult(LessonInfoActivity activity,
				int resultCode, Bundle resultData) {
			switch (resultCode) {
			
			case 200:
				String lesPath = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				SelvirelLog.debug(TAG, "requst les onReceiveResult result:"+lesPath);
				// loadLmResult loads the language model on the main thread before the readiness
				// check runs.
				activity.lmPath = lesPath;
				activity.loadLmResult();
				activity.dismissWhenReady();
				break;

			default:
				activity.dismissBlockingDialog();
				break;
			}
		}

	}
	
	/**
	 * Parses the sentences, sets the title from Content.getCurrentTag and adds the list fragment;
	 * commitAllowingStateLoss lets this run even when a download ends after the activity state was
	 * saved.
	 */
	private void initLessonList(){
		contents = ContentParser.parseContentXml(LessonInfoActivity.this, xatUrl);
		String titleName = Content.getCurrentTag();
		setupTitleBar(titleName);
		lessonListFragment = new YHLessonListsViewFragment();
		lessonListFragment.contents = contents;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();
		transaction.add(R.id.activity_lesson_info_centerview, lessonListFragment);
		transaction.commitAllowingStateLoss();
		// The fragment creates its adapter only after it is attached, so the listener is set 200
		// ms later; if the adapter is still null then, no listener is ever set.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {   
            	if (lessonListFragment.adapter == null) return;
				lessonListFragment.adapter
						.setListener(new YHLessonInfoAdapter1.OnLessonInfoAdapterListener() {

							@Override
							public void onItemSelected(int position) {
								// The adapter is read again in every callback because this is the
								// only place the activity gets it.
								lessonAdapter = lessonListFragment.adapter;
								if (lessonAdapter == null)
									return;
								stopPlayback();
							}

							@Override
							public void onRecordFinished(int position) {
							}

							@Override
							public void onPlayTeacher(int position,
									YHLessonInfoAdapter1.ItemHolder itemHolder) {
								lessonAdapter = lessonListFragment.adapter;
								selectedItem = itemHolder;
								if (contents == null
										|| contents.isEmpty())
									return;
								if (lessonAdapter == null)
									return;
								// Time strings become a millisecond slice; for example start
								// "0:01.5" and end "0:04.0" play 1500 to 4000 ms.
								Content content = contents.get(position);
								String strStartTime = content.getStartTime();
								String strEndTime = content.getEndTime();
								teacherPlayer.playUrl(isbUrl,
										parseTimeToMillis(strStartTime),
										parseTimeToMillis(strEndTime));
								teacherPlayer
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												SelvirelLog
														.debug(TAG,
																"mSelvirelPlayer onCompletion");
											}
										});
							}

							@Override
							public void onPlayStudent(int position,
									final YHLessonInfoAdapter1.ItemHolder itemHolder) {
								lessonAdapter = lessonListFragment.adapter;
								selectedItem = itemHolder;
								if (lessonAdapter == null)
									return;
								// Uses the same file name scheme as onRecordStart, so it plays the
								// last take for this position.
								recordPath = FileUtils.getRecorderDir()
										+ "/record_wavs-" + position + ".wav";
								studentPlayer = new SelvirelPlayer();
								studentPlayer.playFile(recordPath);
								studentPlayer
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												lessonAdapter
														.stopTeacherPlayback(itemHolder);
											}
										});
							}

							@Override
							public void onRecordStart(int position,
									YHLessonInfoAdapter1.ItemHolder itemHolder) {
								lessonAdapter = lessonListFragment.adapter;
								selectedItem = itemHolder;
								currentIndex = position;
								if (contents == null
										|| contents.isEmpty())
									return;
								if (lessonAdapter == null)
									return;
								recordPath = FileUtils.getRecorderDir() + "/record_wavs-" + position + ".wav";
								try {
									// Deleting and recreating the file makes each take start from
									// an empty file.
									File recordFile = new File(recordPath);
									if (recordFile.exists()) {
										recordFile.delete();
									}
									recordFile.createNewFile();
									Content content = contents.get(position);
									// For example 0:04.0 minus 0:01.5 gives a 2500 ms sentence.
									int duration = parseTimeToMillis(content.getEndTime())
											- parseTimeToMillis(content.getStartTime());
									if (recorder== null) {
										recorder = ExtAudioRecorder.getInstance(Boolean.FALSE);
									}
									recorder.setOutputFile(recordPath);
									recorder.itemHolder = itemHolder;
									// The recorder gets messageHandler, whose case 1000 runs
									// finishRecording, plus the time limit below.
									recorder.handler = messageHandler;
									// 最长录音时间为原句时长的1.5倍再加1秒
									recorder.maxDurationMs = (int) (duration * 1.5 + 1000.0);
									recorder.prepare();
									recorder.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
			}
        }, 200);  //暂停200毫秒
	}
	
	/**
	 * Parses the lesson description; if it is null, nothing is shown or requested. Each resource
	 * is checked against its MD5 in a set order (model audio, language model, sentence list). A
	 * cached copy is used directly and anything else is downloaded, and each branch ends in a
	 * dismissWhenReady check.
	 */
	private void handleSingleClassData(String savePath) {
		UserProfile profile= XmlParseUtil.parseLessonUpload(LessonInfoActivity.this, savePath);
		if (profile == null) {
			SelvirelLog.debug(TAG, "get spreakLessonItem is null");
			return;
		}
		showBlockingDialog();
		String lessonContentLes = profile.getLesUrl();
		String lessonContentLesMd5 = profile.getLesMd5();
		String lessonContentIsb = profile.getIsbUrl();
		String lessonContentIsbMd5 = profile.getIsbMd5();
		String lessonContentXat = profile.getXatUrl();
		String lessonContentXatMd5 = profile.getXatMd5();
		
		// The cache file is the last URL segment placed in FileUtils.getSingleDir().
		final String isbLocalUrl = buildLocalPath(lessonContentIsb);
		if (FileUtils.isFileMd5Match(isbLocalUrl, lessonContentIsbMd5)) {
			isbUrl = ContentParser.convertIsbToWav(isbLocalUrl);
			loadTeacherData();
		}else {
			requestIsbData(lessonContentIsb);
		}
		
		String lesLocalPath = buildLocalPath(lessonContentLes);
		if (FileUtils.isFileMd5Match(lesLocalPath, lessonContentLesMd5)) {
			lmPath = lesLocalPath;
			loadLmResult();
			// The language model is ready here, but the model audio may still be decoding, so the
			// dialog may stay open.
			dismissWhenReady();
		}else {
			requestLesData(lessonContentLes);
		}
		
		final String xatLocalUrl = buildLocalPath(lessonContentXat);
		if (FileUtils.isFileMd5Match(xatLocalUrl, lessonContentXatMd5)) {
			xatUrl = xatLocalUrl;
			initLessonList();
		}else {
			requestXatData(lessonContentXat);
		}
	}
	
	/**
	 * SelvirelFreeAM is called inside the log message, so removing that log line would also stop
	 * the acoustic model from being freed.
	 */
	private void releaseKernel() {
		if (kernel != null) {
			String lmRet = kernel.SelvirelFreeLM();
			SelvirelLog.debug(TAG, "onDestroy freeAm:"+kernel.SelvirelFreeAM()+" ,freeLm:" + lmRet);
			teacherData = null;
		}
		
	}
	
	/**
	 * Takes the list returned by the practice activity; if the fragment has no adapter yet, the
	 * list is dropped.
	 */
	private void setLessonData(List<Content> contents) {
		if (lessonListFragment.adapter == null) return;
		this.contents = contents;
		lessonListFragment.contents = contents;
		lessonListFragment.refresh();
		Log.d(TAG, String.valueOf(contents.get(0).getAudio()));
	}
	
	/**
	 * Each request makes a new receiver with a Handler created here, so results arrive on the main
	 * thread.
	 */
	private void requestIsbData(String isbUrl) {
		SelvirelLog.debug(TAG, "requstIsb isbUrl:"+isbUrl);
		ServiceLauncher.getSpeakPageData(this, "http://content.example/"+isbUrl, new SpreakPageIsbDataReceiver(this, new Handler()));
	}
	
	private void requestLesData(String lesUrl) {
		SelvirelLog.debug(TAG, "requstLes lesUrl:"+lesUrl);
		ServiceLauncher.getSpeakPageData(this, "http://content.example/"+lesUrl, new SpreakPageLesDataReceiver(this, new Handler()));
	}
	
	private void requestXatData(String xatUrl) {
		ServiceLauncher.getSpeakPageData(this, "http://content.example/"+xatUrl, new SpreakPageDataReceiver(this, new Handler()));
	}
	
	/**
	 * The back arrow only finishes the activity; the right icon is looked up but gets no behavior
	 * here.
	 */
	private void setupTitleBar(String lessonName) {
		ImageView backView = findViewById(R.id.other_title_left);
		TextView titleView = findViewById(R.id.other_title_center);
		ImageView rightView = findViewById(R.id.other_title_right);
		backView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		titleView.setText(lessonName);
	}

	/**
	 * Stops, releases and clears the recorder so a new instance is created next time.
	 */
	private void stopRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}
	
	/**
	 * Runs on the main thread from message 1000. The recorder is stopped first so the file is
	 * complete, then the item switches to its scoring animation. Scoring is posted to the score
	 * thread so engine work never blocks the UI.
	 */
	private void finishRecording() {
	    stopRecorder();//释放先前的资源
	    //转换到评分界面
	    lessonAdapter.resetRecordView(selectedItem);
	    lessonAdapter.startScoreAnimation(selectedItem);
	    scoreHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            Content content = contents.get(currentIndex);//处理当前的录音的评分
	            scoreContent(content);
	        }
	    },10);
	}

	
	/**
	 * Registers this activity as click handler for the bottom bar, the caption menu overlay and
	 * its three caption choices.
	 */
	private void initViews() {
		findViewById(R.id.bottom_left_layout).setOnClickListener(this);
		findViewById(R.id.bottom_center_view).setOnClickListener(this);
		findViewById(R.id.window_center_layout).setOnClickListener(this);
		
		FrameLayout frameLayout = findViewById(R.id.activity_lesson_info_centerview);
		
		captionsIcon = findViewById(R.id.bottom_left_view);
		centerWindowLayout = findViewById(R.id.window_center_layout);
		switchCaptionsLayout= findViewById(R.id.switch_captions_view);
		switchCaptionsLayout.findViewById(R.id.show_cn_view).setOnClickListener(this);
		switchCaptionsLayout.findViewById(R.id.show_en_view).setOnClickListener(this);
		switchCaptionsLayout.findViewById(R.id.off_captions_view).setOnClickListener(this);
	}

	/**
	 * Runs on the score thread. ScoreParser scores the take against teacherData with the kernel.
	 * The take's length comes from MediaPlayer.create, or 0 if the file cannot be opened. An empty
	 * result closes the dialog and shows 0, and a result containing "error:" shows 0. Otherwise
	 * parseScore fills the content and the total in getAudio is parsed as an integer.
	 */
	private void scoreContent(Content content) {
		final ScoreParser scoreParser = new ScoreParser(content,contents,teacherData,this,kernel,recordPath);
		final String result = scoreParser.getScore();
	    MediaPlayer recording = MediaPlayer.create(this, Uri.parse(recordPath));
	    final int duration = recording != null ? recording.getDuration() : 0;
		// 打分在评分线程进行，结果回到主线程显示
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    if(TextUtils.isEmpty(result)){
			        messageHandler.sendEmptyMessage(13);
			        lessonAdapter.onScoreResult(selectedItem, 0, null);
			        return;
			    }
			    if (result.contains("error:")) {
					lessonAdapter.onScoreResult(selectedItem, 0, null);
					return;
				}
				Content content_score = contents.get(currentIndex);
				scoreParser.parseScore(content_score, result, duration);
				String totleScore = content_score.getAudio();
				SelvirelLog.debug("Kernel:", "totle score = "+totleScore);
				lessonAdapter.onScoreResult(selectedItem,Integer.valueOf(totleScore), content_score.getImage());
			}
		});
	}

	/**
	 * The model audio is checked first, so at most one player is stopped per call.
	 */
	private void stopPlayback() {
		if (teacherPlayer.isPlaying()) {
			teacherPlayer.stopPlayer();
			teacherPlayer.playbackActive = false;
		} else if (studentPlayer != null && studentPlayer.isPlaying()) {
			studentPlayer.stopPlayer();
			studentPlayer.playbackActive = false;
		}
	}

	/**
	 * Stops a take without calling finishRecording, so an interrupted recording is never scored.
	 */
	private void stopRecordingIfActive() {
		if (recorder != null) {
			stopRecorder();
			messageHandler.removeMessages(10);
		}
	}
	
    /**
     * Returns if AudioManager reports a wired headset. Otherwise registerReceiver with a null
     * receiver returns the last sticky ACTION_HEADSET_PLUG intent, where state 1 means plugged in.
     * If no headset is found, a confirm dialog with only an OK button is shown.
     */
    private void checkHeadset() {
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	if (audioManager.isWiredHeadsetOn()) {
    		return;
    	}else {
    		Intent intent = registerReceiver(null, new IntentFilter(
					Intent.ACTION_HEADSET_PLUG));
    		boolean isPluggedIn = false;
    		if (intent != null) {
    			int headset = intent.getIntExtra("state", 0);
    			switch (headset) {
				case 1:
					isPluggedIn = true;
					break;
				}
    		}
    		if (isPluggedIn) return;
    		DialogBuilder dialogBuilder = new DialogBuilder();
    		dialogBuilder.showConfirmDialog(this, getString(R.string.tip_headset), getString(R.string.content_headset), getString(R.string.ok), null);
		}
    }
    
    /**
     * Asks for RECORD_AUDIO with request code 1 only when it is not already granted.
     */
    private void requestRecordPermission() {
    		if (ContextCompat.checkSelfPermission(this,
	                Manifest.permission.RECORD_AUDIO)
	        != PackageManager.PERMISSION_GRANTED) {
    			ActivityCompat.requestPermissions(this,
    	                new String[]{Manifest.permission.RECORD_AUDIO},1);
    		}
    }
    
	/**
	 * The lesson id comes from the LESSONID intent extra; the reply goes to
	 * RequestSingleClassReceiver.
	 */
	private void requestLessonMessage(String lessonId) {
		ServiceLauncher.getOralLessonInfo(this, "http://service.example/mbservice.php?ac=lesson&op=msg&f=mobile", lessonId,
				new RequestSingleClassReceiver(this, new Handler()));
	}

	/**
	 * For example "x/y/lesson.isb" maps to getSingleDir() + "/lesson.isb"; the last segment must
	 * contain a dot, or the substring call throws.
	 */
	private String buildLocalPath(String url) {
		String subPath = url.substring(url.lastIndexOf("/") + 1);
		String localName = subPath.substring(0, subPath.lastIndexOf("."));
		String localUrlPath = FileUtils.getSingleDir();
		return localUrlPath + "/" + subPath;
	}

	/**
	 * 解析时间参数为毫秒
	 * 
	 * @param strTime
	 *            [0-9+:[0-9+/\.[0-9]+]*
	 * @return time in milliseconds
	 */
	private int parseTimeToMillis(String strTime) {
		// The first field is multiplied by 60 * 1000 and the second by 1000, so "1:02.5" gives
		// 60000 + 2500 = 62500; a string with no colon throws.
		String[] array = strTime.split(":");
		int hours = Integer.parseInt(array[0]);
		double seconds = Double.parseDouble(array[1]);
		return hours * 60 * 1000 + (int) (seconds * 1000);
	}
	
	private void loadTeacherData() {
		if (teacherData != null) return;
		// The dialog opens before decoding, and message 14 sent from the thread closes it once the
		// other resources are also ready.
		showBlockingDialog();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				SelvirelLog.debug(TAG, "loadIsbData start");
				// Checked again on the thread because a second call can start another thread
				// before the first one has set teacherData.
				if (teacherData != null) return;
				teacherData = kernel.SelvirelReadWAV(isbUrl);
				SelvirelLog.debug(TAG, "Kernel:loadIsbData finish mTeacherData:"+teacherData.length);
				messageHandler.sendEmptyMessage(14);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
	
	// 示范音频、语言模型和句子列表都就绪后才关闭加载框
	private void dismissWhenReady() {
		// Called after each resource arrives, so whichever of the three comes last closes the
		// dialog.
		if (teacherData != null && lmPath != null && lessonListFragment != null) {
			dismissBlockingDialog();
		}
	}

	private void loadLmResult() {
		String json = "selvirel";
		// The load result is only logged; a failed load does not stop scoring from being tried.
		SelvirelLog.debug(TAG, "Kernel:loadLmResult:"+kernel.SelvirelLoadLM(lmPath, json));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 12:
			if (resultCode == RESULT_OK) {
				List<Content> contents = (List<Content>) data.getSerializableExtra("lessondata");
				setLessonData(contents);
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_left_layout:
			if (centerWindowLayout.getVisibility() == View.GONE) {
				centerWindowLayout.setVisibility(View.VISIBLE);
			}else {
				centerWindowLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.bottom_center_view:
			Intent intent = new Intent(this,LessonReadExciseActivity1.class);
			LessonReadExciseActivity1.kernel = kernel;
			LessonReadExciseActivity1.audioBuffer = teacherData;
			intent.putExtra("spreak_xat_url", xatUrl);
			intent.putExtra("spreak_isb_url", isbUrl);
			intent.putExtra("LESSONID", getIntent().getStringExtra("LESSONID"));
			startActivityForResult(intent, 12);
			break;
		case R.id.off_captions_view:
			lessonListFragment.captionMode = 0;
			captionsIcon.setImageResource(R.drawable.captions_off);
			AppUtils.showShortToastRes(this, R.string.spreak_off);
			centerWindowLayout.setVisibility(View.GONE);
			lessonListFragment.refresh();
			break;
		case R.id.show_cn_view:
			lessonListFragment.captionMode = 2;
			captionsIcon.setImageResource(R.drawable.captions_cn);
			AppUtils.showShortToastRes(this, R.string.spreak_cn);
			centerWindowLayout.setVisibility(View.GONE);
			lessonListFragment.refresh();
			break;
		case R.id.show_en_view:
			lessonListFragment.captionMode = 1;
			captionsIcon.setImageResource(R.drawable.captions_en);
			AppUtils.showShortToastRes(this, R.string.spreak_en);
			centerWindowLayout.setVisibility(View.GONE);
			lessonListFragment.refresh();
			break;
		case R.id.window_center_layout:
			centerWindowLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_info);
		checkHeadset();
		teacherPlayer = new SelvirelPlayer(messageHandler);
		String amRet = "";
		kernel = new SelvirelKernel();
		scoreThread = new HandlerThread(TAG);
		scoreThread.start();
		scoreHandler = new Handler(scoreThread.getLooper());
		amRet = kernel.SelvirelLoadAM(FileUtils.extractModelFile(this), "selvirel");
		SelvirelLog.debug(TAG, "Kernel:loadAmResult:"+amRet);
		requestLessonMessage(getIntent().getStringExtra("LESSONID"));
		initViews();
		FileUtils.ensureDir(FileUtils.getRecorderDir());
		requestRecordPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 正在进行的评分结束后再释放引擎
		scoreThread.quitSafely();
		try {
			scoreThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		releaseKernel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (lessonAdapter != null) {
			lessonAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops audio and any recording when the screen is no longer visible, so neither keeps
		// running in the background.
		stopPlayback();
		stopRecordingIfActive();
	}
}
