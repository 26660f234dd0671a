/*
 * Runs a read-along drill over a lesson's parsed content items: for each item it plays the
 * teacher's audio slice, records the learner for a time derived from that slice, scores the
 * recording and moves on. Control passes through mainHandler, which is given to both the player
 * and the recorder: message 2 ends teacher playback and starts recording, and message 1000 stops
 * recording and schedules scoring on delayHandler. currentIndex, currentHolder and paused are
 * shared by these steps, and each step returns early while paused. After the last item the
 * averaged score is uploaded, and a successful reply shows the score panel, from which the learner
 * restarts or returns the contents to the caller.
 */
package com.selvirel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.adapter.YHLessonInfoAdapter1.ItemHolder;
import com.selvirel.adapter.YHLessonInfoAdapter1.OnLessonInfoAdapterListener;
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
import com.selvirel.util.itools.ScoreParser;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.widget.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "说说看"跟练模式
 */
public class LessonReadExciseActivity1 extends BaseActivity implements OnClickListener{
	
	/**
	 * Parsed items, also handed to the adapter as its items; scoring writes each item's results
	 * back into its Content, which showResult and returnResult later read.
	 */
	private List<Content> contents;
	private ListView listView;
	private YHLessonInfoAdapter1 adapter=null;
	/**
	 * One audio source for the whole lesson; each item plays only its start-to-end slice of it.
	 */
	private String spreakUrl = null;
	private String lessonId = null;

	private SelvirelPlayer player = null;
	private ExtAudioRecorder recorder = null;
	/**
	 * Path of the latest recording; evaluateContent reads it, so it must still name the file just
	 * recorded when scoring runs.
	 */
	private String recordPath = null;
	// 进行中的条目
	private int currentIndex=0;
	// 是否暂停
	private boolean paused;
	/**
	 * Passed to ScoreParser at scoring time; nothing in this class assigns them, so they must be
	 * set before the first evaluation.
	 */
	public static byte[] audioBuffer;
	public static SelvirelKernel kernel;
	/**
	 * Averaged score kept from showResult so showResultView can display it once the upload reply
	 * arrives.
	 */
	private float totalScore=0;
	private View resultView;
	
	/**
	 * Runs on the main thread; both target methods ignore their message while paused.
	 */
	private Handler mainHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				SelvirelLog.debug("LessonReadExciseActivity1", "stop record");
				onRecordStop();
				break;
			case 2:
				onTeacherPlayDone();
				break;
			}
		}
	};
	
	/**
	 * Non-null only from when onRecordStop schedules scoring until that scoring runs; pauseReading
	 * uses this to tell that scoring is pending.
	 */
	private Handler delayHandler=null;
	/**
	 * Holder of the row at currentIndex, refreshed by showCurrentItem and used by every later step
	 * for that item.
	 */
	private YHLessonInfoAdapter1.ItemHolder currentHolder;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 13 is only logged; no result data is read.
		if(requestCode == 13){
			SelvirelLog.debug("LessonReadExciseActivity1", "result activity!");
		}
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_read_excise);
		
		initViews();
	}
	
	private void initViews() {
		ImageView top_left=this.findViewById(R.id.top_left);
		TextView top_center = this.findViewById(R.id.top_center);
		top_center.setVisibility(View.VISIBLE);
		top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_center.setText("跟读模式");

		// The selected state records pause: unselected means running, so the first tap pauses and
		// relabels the button "继续".
		final TextView top_right = this.findViewById(R.id.top_right);
		top_right.setVisibility(View.VISIBLE);
		top_right.setText("暂停");
		top_right.setTextColor(getResources().getColor(R.color.white));
		top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (v.isSelected()) {
					top_right.setText("暂停");
					resumeReading();
					v.setSelected(false);
				} else {
					top_right.setText("继续");
					pauseReading();
					v.setSelected(true);
				}

			}
		});
		
		// Given mainHandler, whose message 2 leads to onTeacherPlayDone.
		player = new SelvirelPlayer(mainHandler);

		lessonId = getIntent().getStringExtra("LESSONID");
		// 说说看音频文件路径
		spreakUrl = getIntent().getStringExtra("spreak_isb_url");
		
		resultView=findViewById(R.id.activity_lesson_read_excise_resultview);
		// 加载内容项
		String spreakXatUrl = getIntent().getStringExtra("spreak_xat_url");
		loadContents(spreakXatUrl);
	}
	
	/**
	 * Restarts from whatever currentIndex holds, which onRecordFinished set to 0 after the last
	 * item; paused is not cleared here, so a paused drill stays idle.
	 */
	private void continueReading(){
		listView.setEnabled(true);
		//隐藏评分界面
		resultView.setVisibility(View.GONE);
		adapter.resetSelection();
		//显示当前pos
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showCurrentItem();
				
			}
		}, 200);
		
	}
	
	/**
	 * Replays the current item from its teacher audio, since pauseReading has stopped whichever
	 * step was active.
	 */
	private void resumeReading(){
		paused=false;
		showCurrentItem();
	}
	
	/**
	 * The listener is attached only after the 2 s prompt, so no playback or recording callback
	 * reaches this class before the drill starts.
	 */
	private void loadContents(String xmlPath) {
		contents = ContentParser.parseContentXml(this, xmlPath);

		listView=this.findViewById(R.id.activity_lesson_read_excise_centerview);
		adapter = new YHLessonInfoAdapter1(this, listView);
		adapter.items = contents;
		adapter.autoAdvance = true;
		
		listView.setAdapter(adapter);
		
		//增加延时功能
		final AlertDialog dialog=new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("即将进入跟读练习,请做好准备!");
		dialog.show();
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				if(adapter==null)return;
				adapter.setListener(new OnLessonInfoAdapterListener() {
					
					@Override
					public void onRecordStart(int position, final ItemHolder itemHolder) {
						if(contents==null || contents.isEmpty())return;
						
						SelvirelLog.debug("LessonReadExciseActivity1", "start record");
						// One file per position, e.g. position 3 writes record_wavs-3.wav; an
						// earlier take of the same item is replaced.
						recordPath=FileUtils.getRecorderDir() + "/record_wavs-" + position + ".wav";
						
						try {
							File file=new File(recordPath);
							//删掉以前录制的文件
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
							Content content=contents.get(position);
							//录音时长
							int duration=parseTimeToMillis(content.getEndTime())-parseTimeToMillis(content.getStartTime());
							// releaseRecorder nulls the recorder after each take, so a new
							// instance is normally fetched for every item.
							if(recorder==null){
								recorder = ExtAudioRecorder.getInstance(false);
							}
							recorder.setOutputFile(recordPath);
							recorder.itemHolder=itemHolder;
							recorder.handler=mainHandler;
							//超时设置
							recorder.maxDurationMs=(int) (1000+duration*1.5);

							recorder.prepare();
							recorder.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onRecordFinished(int position) {
						// position is taken as the next index to run; reaching contents.size()
						// ends the round.
						currentIndex = position;

						if (currentIndex < contents.size()) {
							showCurrentItem();
						} else {
							// 读完置为0
							currentIndex = 0;
							showResult();
						}
					}
					
					@Override
					public void onPlayTeacher(int position, ItemHolder itemHolder) {
						if (contents == null || contents.isEmpty())
							return;

						Content content = contents.get(position);
						String start = content.getStartTime();
						String end = content.getEndTime();
						// Plays only this item's slice, with both times converted from "m:ss.s" to
						// milliseconds.
						player.playUrl(spreakUrl, parseTimeToMillis(start),
								parseTimeToMillis(end));

						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								SelvirelLog.debug("LessonReadExciseActivity1", "mSelvirelPlayer onCompletion");
							}
						});

					}
					
					@Override
					public void onItemSelected(int position) {
						// Selecting a row by hand pauses the drill at whatever step it is in.
						pauseReading();
					}
					
					@Override
					public void onPlayStudent(int position, ItemHolder itemHolder) {

					}
				});
				
				//开始播放顶部条目
				showCurrentItem();
				
			}
		}, 2000);
		
	}

	
	/**
	 * Hands the contents, with their per-item scores, back to the caller as RESULT_OK and closes.
	 */
	private void returnResult() {
		Intent intent=new Intent();
		intent.putExtra("lessondata", (Serializable)contents);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	
	/**
	 * getItemView may return a detached view when the row is off screen, in which case the
	 * holder's updates are not visible.
	 */
	private void showCurrentItem() {
		if(paused)return;
		View targetView=getItemView(currentIndex,listView);
		currentHolder=(ItemHolder) targetView.getTag();
		adapter.playTeacher(currentHolder);
	}
	
	/**
	 * Only items with all three score strings present and a positive duration are summed; the
	 * total is averaged and uploaded, and the panel appears only after the reply.
	 */
	private void showResult() {
		float total = 0;
		float pronScore = 0;
		float rhythmScore = 0;
		float actualTime = 0;  
		for(int i = 0; i< contents.size();i++){
			Content content =  contents.get(i);
			//某一条结果不存在,默认每一条一定会有一个评分结果
			if(TextUtils.isEmpty(content.getAudio())
					||TextUtils.isEmpty(content.getComment())
					||TextUtils.isEmpty(content.getPinyin())
					|| content.getDurationSeconds()<=0){
				SelvirelLog.debug("LessonReadExciseActivity1", "total pron rhythm scope any one is null or duration <= 0");
				continue;
			}
			
			try {
				total += Integer.parseInt(content.getAudio());
				pronScore +=Integer.parseInt(content.getComment());
				rhythmScore += Integer.parseInt(content.getPinyin());
			} catch (NumberFormatException e) {
				SelvirelLog.debug("LessonReadExciseActivity1", "NumberFormatException exception:"+e);
				continue;
			}
			actualTime +=content.getDurationSeconds();
		}

		// The divisor counts every item, including skipped ones, so a skipped item scores as zero.
		// Scores 80 and 90 with one skipped give 170 / 3 = 56.67. An empty list gives 0/0, which
		// is NaN. Pronunciation and rhythm stay as sums.
		total = total/contents.size();
		
		// The panel shows the averaged total score only.
		totalScore=total;
		
		SelvirelLog.debug("LessonReadExciseActivity1","upscore: total:"+total+"fyscore:"+pronScore+"jzscore:"+rhythmScore+"spendtime:"+actualTime);
		String scoreUrl="http://score.example/playserver.php?do=submitscore&z=app";
		ServiceLauncher.uploadSpeakPracticeScore(this, scoreUrl, lessonId, String.valueOf(total), String.valueOf(pronScore), "99", String.valueOf(rhythmScore), "99", String.valueOf(actualTime), "0", "0", lessonId , new UploadSpreakPracticeSecoreReceiver(this, new Handler()));
		
	}
	
	
	//评分结果接收
	private static class UploadSpreakPracticeSecoreReceiver extends WeakRefResultReceiver<LessonReadExciseActivity1>{

		public UploadSpreakPracticeSecoreReceiver(LessonReadExciseActivity1 activity, Handler handler) {
			super(activity, handler);
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void handleResult(LessonReadExciseActivity1 activity, int resultCode, Bundle resultData) {
			// A status other than 200, a missing response or malformed JSON leaves the panel
			// hidden, so the learner stays on the finished list.
			if(resultCode!=200)return;
			String result=resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			if(result==null)return;
			
			Log.d("LessonReadExciseActivity1", "result:"+result);
			try {
				JSONObject obj=new JSONObject(result);
				if(obj.getBoolean("success")){
					activity.showResultView();
				}else{
					// On a failed submit the server's faildesc text is shown instead of the panel.
					AppUtils.showShortToast(activity, obj.getString("faildesc"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
	
	private void showResultView(){
		CircleImageView imgView_user_icon=findViewById(R.id.imgView_user_icon);
		TextView tv_scoreValue=findViewById(R.id.tv_scoreValue);
		Button btnContinue=findViewById(R.id.btn_continue);
		Button btnLookScore=findViewById(R.id.btn_look_score);
		YHItools yhItools = new YHItools(); 
		yhItools.loadAvatar(LessonReadExciseActivity1.this, imgView_user_icon);
		tv_scoreValue.setText(String.valueOf(formatScore(totalScore)));
		
		//显示评分面板
		resultView.setVisibility(View.VISIBLE);
		// Disabling the list blocks row taps while the panel is up; continueReading enables it
		// again.
		listView.setEnabled(false);
		
		//注册事件
		btnContinue.setOnClickListener(this);
		btnLookScore.setOnClickListener(this);
		
	}
	
	float formatScore(Float score){
		// Keeps at most two decimals, e.g. 56.666 becomes "56.67" and then 56.67f. The point is
		// always '.', whatever the device locale, so parseFloat can read it back.
		String str=new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(score);
		return Float.parseFloat(str);
	}
	
	/**
	 * Checks playback, then recording, then pending scoring, and stops only the first one found
	 * active; each branch resets that row so resuming restarts the item from teacher playback.
	 */
	private void pauseReading(){
		paused=true;
		//1.正在播放老师语音,停播，更新view
		if(player.isPlaying()){
			player.stopPlayer();
			adapter.stopTeacherPlayback(currentHolder);
		}
		//2.正在录音,停掉录音，更新itemview
		else if(recorder!=null){
			recorder.messageHandler.removeMessages(10);
			//清除完成最大录音时长的消息之后，需要手动停止
			releaseRecorder();
			adapter.resetRecordView(currentHolder);
		}
		//3.正在评分，取消runnable，更新
		else if(delayHandler!=null){
			delayHandler.removeCallbacksAndMessages(null);
			// Reports score 0 with no image for the row whose scoring was cancelled.
			adapter.onScoreResult(currentHolder, 0, null);
		}
	}
	

	/**
	 * A visible row is found by offset from the first visible position, e.g. first visible 4 and
	 * position 6 gives child 2; otherwise the adapter builds a new view without a parent.
	 */
	private View getItemView(int position,ListView listView){
		int start=listView.getFirstVisiblePosition();
		int end=start+listView.getChildCount()-1;
		if(position>=start&&position<=end){
			return listView.getChildAt(position-start);
		}
		return listView.getAdapter().getView(position,null,listView);
		
	}
	
	/**
	 * Does nothing when no recorder is held; afterwards the next onRecordStart obtains a new one.
	 */
	private void releaseRecorder(){
		if(recorder!=null){
			recorder.stop();
			recorder.release();
			recorder=null;
		}
	}
	
	/**
	 * Scoring is posted 10 ms later instead of run inline, so pauseReading can still cancel it
	 * through delayHandler.
	 */
	private void onRecordStop(){
		if(paused)return;
		//停止录音
		releaseRecorder();
		adapter.resetRecordView(currentHolder);
		adapter.startScoreAnimation(currentHolder);
		//显示评分情况
		delayHandler=new Handler();
		delayHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				Content content=contents.get(currentIndex);
				//评分
				evaluateContent(content);
				delayHandler=null;
			}
		}, 10);
		
	}
	
	/**
	 * Moves the current row from teacher playback to recording.
	 */
	private void onTeacherPlayDone(){
		if(paused)return;
		adapter.stopTeacherPlayback(currentHolder);
		adapter.startRecording(currentHolder);
	}
	
	// "分:秒" 转为毫秒
	private int parseTimeToMillis(String time){
		String[] t=time.split(":");
		return Integer.parseInt(t[0])*60*1000+(int) (Double.parseDouble(t[1])*1000);
	}
	
	/**
	 * An empty score or one containing "error:" reports 0 for the row. Otherwise parseScore stores
	 * the item's scores into its Content, and the audio field, read as an integer, is shown with
	 * the item's image. The recording's length comes from MediaPlayer and is 0 if the file cannot
	 * be opened.
	 */
	private void evaluateContent(Content content){
		final ScoreParser scoreParser=new ScoreParser(content,contents,audioBuffer, LessonReadExciseActivity1.this, kernel, recordPath);
		final String score=scoreParser.getScore();
		MediaPlayer recording = MediaPlayer.create(this, Uri.parse(recordPath));
		final int durationMs = recording != null ? recording.getDuration() : 0;
		if(TextUtils.isEmpty(score)){
			adapter.onScoreResult(currentHolder, 0, null);
			return;
		}
		if(score.contains("error:")){
			adapter.onScoreResult(currentHolder, 0, null);
			return;
		}
		
		// This already runs on the main thread, because delayHandler was created there, so the
		// block runs immediately.
		runOnUiThread(new Runnable() {
	
			@Override
			public void run() {
				if(TextUtils.isEmpty(score)){
					return;
				}
				Content content=contents.get(currentIndex);
				scoreParser.parseScore(content, score,durationMs);
				String audioScore=content.getAudio();
				SelvirelLog.debug("Kernel:", "totle score = " + audioScore);
				// Integer.valueOf throws if parseScore left a non-numeric audio score.
				adapter.onScoreResult(currentHolder, Integer.valueOf(audioScore), content.getImage());
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback, recording or pending scoring, and leaves paused set so later stop or
		// tick messages are ignored. The 2 s start prompt's runnable is dropped with them.
		pauseReading();
		mainHandler.removeCallbacksAndMessages(null);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Only the two panel buttons registered in showResultView reach this handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.btn_continue:
			// 跳转继续按钮
			continueReading();
			break;
		case R.id.btn_look_score:
			// 查看成绩按钮,返回
			returnResult();
			break;
		default:
			break;
		}
    }
}
