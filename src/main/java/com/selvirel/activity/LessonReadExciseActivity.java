/*
 * Runs a read-along exercise over the segments of a lesson. initViews reads the audio URL and the
 * segment XML URL from the intent, and loadContents parses the segments with ContentParser into a
 * locked YHLessonInfoAdapter. A prompt is shown, and after 2000 ms the adapter gets its listener
 * and playback mode starts. Teacher play plays one segment's time range of the audio, and record
 * start records a wav file whose length is derived from that segment. The shared handler is passed
 * to both the player and the recorder, and its messages move the rows between playback, recording
 * and grading flags. An upload receiver opens the result screen on success or shows the server's
 * failure text.
 */
package com.selvirel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.adapter.YHLessonInfoAdapter;
import com.selvirel.entity.Content;
import com.selvirel.util.AppUtils;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SelvirelPlayer;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.itools.VoiceRecorder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonReadExciseActivity extends BaseActivity implements View.OnClickListener{

	private YHLessonInfoAdapter adapter;

	/**
	 * Stays null until loadContents runs, which is why both listener callbacks check it for null
	 * or empty before indexing.
	 */
	private List<Content> contents = null;
	private String spreakUrl = null;

	/**
	 * Created in initViews with the shared handler, so messages it posts reach handleMessage.
	 */
	private SelvirelPlayer player = null;
	private VoiceRecorder recorder = null;
	/**
	 * Overwritten on each record start, so it always holds the path of the latest recording.
	 */
	private String recordPath = null;

	/**
	 * What 1000 ends recording and what 2, the end of the teacher segment, switches the rows to
	 * recording state. Other codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000://结束录音
				SelvirelLog.debug("LessonReadExciseActivity", "stop record");
				exitRecordMode();				
				break;
				
			case 2:
				enterRecordMode();
				break;

			}
		}
	};

	private static class UploadSpreakPracticeSecoreReceiver extends WeakRefResultReceiver<LessonReadExciseActivity>{

		protected UploadSpreakPracticeSecoreReceiver() {
			super(null, null);
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void handleResult(LessonReadExciseActivity activity, int resultCode, Bundle resultData) {
			// A non-200 code or a missing result string is ignored; a body without "success"
			// throws JSONException, which is caught and only printed.
			if (resultCode != 200) {
				return;
			}
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			if (result == null) {
				return;
			}
			Log.d("LessonReadExciseActivity", "result:"+result);
			try {
				JSONObject obj = new JSONObject(result);
				boolean success = obj.getBoolean("success");
				if (success) {
					Intent intent = new Intent(activity, YHExciseResultActivity.class);
					// onActivityResult only calls super, so the result returned under request code
					// 13 is not acted on here.
					activity.startActivityForResult(intent, 13);
				}else {
					AppUtils.showShortToast(activity, obj.getString("faildesc"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void initViews() {
		ImageView top_left = this.findViewById(R.id.other_title_left);
		TextView title = this.findViewById(R.id.other_title_center);
		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("跟读模式");
		player = new SelvirelPlayer(handler);
		getIntent().getStringExtra("LESSONID");
		spreakUrl = getIntent().getStringExtra("spreak_isb_url");
		String xatUrl = getIntent().getStringExtra("spreak_xat_url");
		loadContents(xatUrl);
	}
	
	/**
	 * Parses a "mm:ss.fff" time into milliseconds.
	 */
	private int parseTimeMillis(String data){
		// For example "01:02.5" splits into "01" and "02.5", giving 60000 + 2500 = 62500 ms; input
		// without a colon or with non-numeric parts throws at runtime.
		String[] split = data.split(":");
		int minute = Integer.parseInt(split[0]) * 60 * 1000;
		int second = (int)(Double.parseDouble(split[1]) * 1000);
		return minute + second;
	}

	private void loadContents(final String xatUrl){
		contents = ContentParser.parseContentXml(this, xatUrl);
		ListView listView = findViewById(R.id.activity_lesson_read_excise_centerview);
		adapter = new YHLessonInfoAdapter(this, listView);
		// The adapter shares this list reference, so a position from the adapter indexes the same
		// segment in contents.
		adapter.contents = contents;
		adapter.locked = true;
		listView.setAdapter(adapter);
		//显示提示
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("即将进入跟读练习,请做好准备!");
		dialog.show();

		// The adapter gets its listener and playback mode starts only after the prompt has shown for
		// 2000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				// This guard matters if the delayed task runs after adapter has been cleared.
				if (adapter == null) {
					return;
				}
				adapter.setListener(new YHLessonInfoAdapter.OnLessonInfoAdapterListener() {
					@Override
					public void onRecordStart(int position) {
						if (contents == null || contents.isEmpty()) {
							return;
						}
						SelvirelLog.debug("LessonReadExciseActivity", "start record");
						//路径
						recordPath = FileUtils.getLessonDir() + "/record_wavs" + "-" + position + ".wav";
						try {
							File file = new File(recordPath);
							if (file.exists()) {
								file.delete();
							}
							// If creating the file throws IOException, the recorder is never
							// started and the rows stay in their current mode.
							file.createNewFile();
							//录音时常
							Content content = contents.get(position);
						    int end = parseTimeMillis(content.getEndTime());
						    int start = parseTimeMillis(content.getStartTime());
						    int duration = end - start;
							recorder = new VoiceRecorder();
							// Recording runs 1.5 times the segment length plus 500 ms, for example
							// 00:01.0 to 00:03.0 gives 2000 ms and then 3500 ms.
							duration = (int) (duration * 1.5 + 500);
							recorder.duration = duration;
							recorder.start(recordPath, handler);
						} catch (IOException e) {
							e.printStackTrace();						
						}
					}

					@Override
					public void onTeacherPlay(int position) {
						if (contents == null || contents.isEmpty()) {
							return;
						}
						Content content = contents.get(position);
						String startTime = content.getStartTime();
						String endTime = content.getEndTime();
						
						// Plays only the span from this segment's start to its end within the
						// single lesson audio URL.
						player.playUrl(spreakUrl, parseTimeMillis(startTime), parseTimeMillis(endTime));
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								SelvirelLog.debug("LessonReadExciseActivity", "mSelvirelPlayer onCompletion");
							}
						});
					}

					@Override
					public void onStudentPlay(int position) {

					}

					@Override
					public void onItemSelected(int position) {

					}

				});
				// Runs after setListener, so row callbacks are already wired before the rows show
				// playback state.
				enterPlaybackMode();
			}
		}, 2000);
	}

	/**
	 * Each mode change sets adapter flags, then redraws the rows. exitRecordMode clears
	 * isRecording and sets isGrading. enterRecordMode clears isPlaying and sets isRecording.
	 */
	private void enterPlaybackMode(){
		// Only isPlaying is touched here, so flags left over from earlier modes stay as they were.
		adapter.isPlaying = true;
		adapter.notifyDataSetChanged();
	}
	
	private void exitRecordMode(){
		adapter.isRecording = false;
		// enterRecordMode never clears isGrading, so after the first recording a later record mode
		// has both isRecording and isGrading set.
		adapter.isGrading = true;
		adapter.notifyDataSetChanged();
	}
	
	private void enterRecordMode(){
		adapter.isPlaying = false;
		adapter.isRecording = true;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_read_excise);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 提示框的2秒延时任务不再在已关闭的界面上执行
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {

	}
}
