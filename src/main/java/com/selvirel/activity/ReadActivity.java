/*
 * Shows a reading lesson and plays its audio one segment at a time. The READ_URL extra names an
 * XML file; the XML and the matching audio are each read from the single directory if present, or
 * else downloaded. The page renders only when both the parsed data and the wav path exist, so
 * whichever arrives last calls setupReadViews. The play button plays the current Content segment;
 * the player reports to playHandler, which moves to the index in arg1 and highlights that
 * segment's text in green until the segments run out. The stopped flag, set on pause and by onStop
 * and onDestroy, makes the handler ignore these reports.
 */
package com.selvirel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.Content;
import com.selvirel.entity.ReadState;
import com.selvirel.util.AppUtils;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SelvirelPlayer;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.view.readview.ReadView;
import com.selvirel.view.readview.ReadViewManager;

import java.util.LinkedList;

/**
 * 精读易耗等待的请求链
 * 
 * 1. 请求精读正文对应的xml 
 * 2. 解析精读正文xml,显示在空布局上
 * 3. 请求对应的wav，存至sdcard某路径
 * 4. 添加对应的span-text
 *
 */
public class ReadActivity extends BaseActivity implements OnClickListener{
	/**
	 * Parsed lesson data; null until the XML is parsed, and rendering waits for it.
	 */
	private ReadState readData;
	private LinkedList<ReadView> readViews;
	private LinkedList<Content> contents;
	private String readUrl;
	private String readTitle;
	/**
	 * Path of the local wav; null until a stored copy is found or a downloaded isb file is
	 * converted.
	 */
	private String wavFilePath;
	private SelvirelPlayer audioPlayer;
	private TextView playText;
	private RelativeLayout bottomCenterLayout;
	private ImageView playIcon;
	
	/**
	 * Index into contents of the segment being played; showPlayFinished resets it to 0.
	 */
	private int currentIndex = 0;
	/**
	 * While true, stop messages from the player do not advance playback.
	 */
	private boolean stopped = false;
	/**
	 * Segment played before the current one, used to clear its highlight when the next segment is
	 * in a different view.
	 */
	private Content previousContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read);
		
		readUrl = this.getIntent().getStringExtra("READ_URL");
		this.getIntent().getStringExtra("READ_ID");
		readTitle = this.getIntent().getStringExtra("READ_TITLE");
		this.getIntent().getStringExtra("READ_IMAGE_URL");

		findViewById(R.id.top_left_layout).setOnClickListener(this);
		findViewById(R.id.top_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.top_center)).setText(readTitle);
		AppUtils.showShortToastRes(this, R.string.tip_loading);
		
		audioPlayer = new SelvirelPlayer(playHandler);
		findViewById(R.id.bottom_left_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottom_rigth_view).setVisibility(View.INVISIBLE);
		bottomCenterLayout = findViewById(R.id.bottom_center_view);
		playIcon = findViewById(R.id.bottom_center_icon);
		playIcon.setImageResource(R.drawable.play);
		playText = findViewById(R.id.bottom_center_text);
		playText.setText(R.string.play);
		bottomCenterLayout.setOnClickListener(this);
		
		//解析之前先检测本地是否存在该xml文件否则进行网络请求并解析
		String xmlName = readUrl.substring(readUrl.lastIndexOf("/")+1);
		String xmlSaveFilePath = FileUtils.getSingleDir()+"/"+xmlName;
		if (FileUtils.isFileExists(xmlSaveFilePath)){
			readData = XmlParseUtil.parseReadXML(this, xmlSaveFilePath);
		}else {
			showBlockingDialog();
			requestXmlCourse(readUrl);
		}

		//wav文件存在则不进行下载,不存在则下载
		String relIsbUrl = readUrl.replace(".xml", ".isb");
		String relWavUrl = readUrl.replace(".xml", ".wav");//转换为wav

		String wavName = relWavUrl.substring(relWavUrl.lastIndexOf("/")+1);
		String wavSaveFilePath = FileUtils.getSingleDir()+"/"+wavName;
		if (FileUtils.isFileExists(wavSaveFilePath)){
			wavFilePath = wavSaveFilePath;
		}else {
			showBlockingDialog();
			requestWavCourse(relIsbUrl);
		}

		// When both files are already stored, the page renders at once; otherwise the play button
		// stays disabled until the receivers complete the pair.
		if(wavFilePath!=null &&readData!=null){
			//render read view when xml and audio both been downloaded
			setupReadViews();
			bottomCenterLayout.setClickable(true);
		}else{
			bottomCenterLayout.setClickable(false);
		}
	}
	
	private void requestXmlCourse(String relUrl) {
		ServiceLauncher.readSingleCourse(this, "http://data.readapp.example/"+relUrl, new ReadSingleXmlCourseReceiver(this, new Handler()));
	}


	private void requestWavCourse(String relIsbUrl) {
		ServiceLauncher.readSingleCourse(this, "http://data.readapp.example/"+relIsbUrl, new ReadSingleCourseWavReceiver(this, new Handler()));
	}
	
	private static class ReadSingleCourseWavReceiver extends WeakRefResultReceiver<ReadActivity>{

		public ReadSingleCourseWavReceiver(
				ReadActivity readActivity,
				Handler handler) {
			super(readActivity, handler);
		}

		@Override
		protected void handleResult(
				ReadActivity readActivity, int resultCode,
				Bundle resultData) {
			// Any code other than 200 returns without setting the wav path.
			if (resultCode != 200) {
				return;
			}
			String savePath = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			// The saved isb file is converted, and the returned path becomes the wav path.
			readActivity.wavFilePath = ContentParser.convertIsbToWav(savePath);
			SelvirelLog.debug("ReadActivity", "requestSingleWav mSdcardWavFilePath:" + readActivity.wavFilePath);
			if(readActivity.readData!=null){
				//render read view when xml and audio both been downloaded
				readActivity.setupReadViews();
				readActivity.bottomCenterLayout.setClickable(true);
			}else{
				readActivity.bottomCenterLayout.setClickable(false);
			}
		}
	}
	
	private static class ReadSingleXmlCourseReceiver extends WeakRefResultReceiver<ReadActivity>{

		public ReadSingleXmlCourseReceiver(
				ReadActivity readActivity,
				Handler handler) {
			super(readActivity, handler);
		}

		@Override
		protected void handleResult(
				ReadActivity readActivity, int resultCode,
				Bundle resultData) {
			if (resultCode != 200) {
				return;
			}
			
			String savePath = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
			// A file that cannot be parsed closes the screen.
			readActivity.readData = XmlParseUtil.parseReadXML(readActivity, savePath);
			if (readActivity.readData == null) {
				readActivity.finish();
				return ;
			}
			readActivity.readViews = readActivity.readData.getViews();
			readActivity.contents = readActivity.readData.getContents();
			
			// Renders only if the audio already finished; otherwise the wav receiver renders when
			// it completes.
			if(readActivity.wavFilePath != null){
				//render read view when xml and audio both been downloaded
				readActivity.setupReadViews();
				readActivity.bottomCenterLayout.setClickable(true);
			}else{
				readActivity.bottomCenterLayout.setClickable(false);
			}
		}
	}
	
	/**
	 * Requires readData to be non-null: it takes the views and segments from it, renders the views
	 * into read_main_layout, then closes the blocking dialog.
	 */
	private void setupReadViews(){
		readViews = readData.getViews();
		contents = readData.getContents();
		LinearLayout topView = findViewById(R.id.read_main_layout);
		ReadViewManager manager = new ReadViewManager(this, topView);
		manager.render(readViews);
		dismissBlockingDialog();
	}
	
	
	/**
	 * Passed to the player in onCreate, which sends it the stop reports handled here.
	 */
	private Handler playHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 2: playback of the current segment stopped
			if (msg.what == 2) {
				
				SelvirelLog.debug("ReadActivity", "Handler STOP_MSG msg.arg1=" + msg.arg1 + " ,data.size="+contents.size());
				if (!stopped) {
					// arg1 is the next index to play. With 5 segments, arg1 = 3 plays segment 3,
					// while arg1 = 5 ends playback and clears the highlight.
					if (contents.size() > msg.arg1) {
						currentIndex = msg.arg1;
						playCurrent();
					} else {
						showPlayFinished();
					}
				}
			}
		}
		
	};

	/**
	 * Converts the segment's start and end times to milliseconds and passes currentIndex to the
	 * player along with the wav path.
	 */
	private void playCurrent() {
		final Content currentItem = contents.get(currentIndex);
		String start = currentItem.getStartTime();
		String end = currentItem.getEndTime();
		audioPlayer.playAndOffsetNext(wavFilePath, parseTime(start),
				parseTime(end), currentIndex);
		updateSpanText(currentItem);
	}
	
	private void updateSpanText(final Content item){
		//currentIndex++时previous item 在list中依然会被包含,所以这里要进行一次减1
		if(currentIndex>0)
			previousContent = contents.get(currentIndex-1);
		String childTitle = item.getTitle();
		// Looks up the rendered TextView whose text contains this segment's title; if there is
		// none, nothing is highlighted.
		final TextView parentTextView = readData.findViewContaining(childTitle);
		if(parentTextView==null)
			return;
		String parentTextContent = parentTextView.getText().toString();
		SelvirelLog.debug("ReadActivity", "updateSpanText curtotalContent:"+parentTextContent);
		if (TextUtils.isEmpty(parentTextContent) || TextUtils.isEmpty(childTitle)) {
			SelvirelLog
					.debug("ReadActivity",
							"updateSpanText readContent or item.getEn() is null");
			return;
		}
		// The span is built from the view's plain text, so any earlier highlight in the same view
		// is dropped, and only the first occurrence of the title turns green.
		SpannableString span = new SpannableString(parentTextContent);
		if (parentTextContent.contains(childTitle)) {
			int start = parentTextContent.indexOf(childTitle);
			int end = start + childTitle.length();
			int color = getResources().getColor(R.color.green);
			span.setSpan(new ForegroundColorSpan(color), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//只更新currentItem所在的parentView文字内容
		parentTextView.setText(span);
		if(previousContent!=null){
			final TextView previousTextView = readData.findViewContaining(previousContent.getTitle());
			// The previous view is reset to plain text only when it differs from the current one,
			// since a shared view was already rewritten above.
			if(!previousTextView.equals(parentTextView)){
				previousTextView.setText(previousTextView.getText().toString());
			}
		}
	}
	
	/**
	 * Requires non-empty contents: it resets playback to the first segment, strips the highlight
	 * from the view holding the last segment, and restores the play icon and label.
	 */
	private void showPlayFinished() {
		currentIndex = 0;

		Content last = contents.get(contents.size() - 1);
		final TextView parentTextView = readData.findViewContaining(last.getTitle());
		String readContent = parentTextView.getText().toString();
		parentTextView.setText(readContent);

		playIcon.setImageResource(R.drawable.play);
		playText.setText(R.string.play);
	}
	
	/**
	 * Expects "minutes:seconds" with fractional seconds; "1:02.5" gives 60000 + 2500 = 62500 ms. A
	 * string without a colon throws ArrayIndexOutOfBoundsException.
	 */
	private int parseTime(String timeStr) {
		String[] times = timeStr.split(":");
		int minutes = Integer.parseInt(times[0]);
		double seconds = Double.parseDouble(times[1]);
		return minutes * 60 * 1000 + (int) (seconds * 1000);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_left_layout:
			ReadActivity.this.finish();
			break;
		case R.id.bottom_center_view:
			if(contents!=null&&contents.size()>0){
				if (audioPlayer.isPlaying()) {
					audioPlayer.stopPlayer();
					playIcon.setImageResource(R.drawable.play);
					playText.setText(R.string.play);
				}else{
					playCurrent();
					playIcon.setImageResource(R.drawable.pause);
					playText.setText(R.string.pause);
				}
				// Computed after the toggle, so after a pause stopped is true and later stop
				// reports are ignored; after play it is false.
				stopped = !audioPlayer.isPlaying();
			}else{
				// With no segments loaded, the click closes the screen instead of playing.
				SelvirelLog.error("ReadActivity", "download err do not play");
				ReadActivity.this.finish();
			}
			break;
		default:
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.stop();
		}
		stopped = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.stop();
		}
		// Clears the highlight and resets the index, so playback restarts from the first segment
		// when the screen is shown again.
		if (contents != null && !contents.isEmpty()) showPlayFinished();
		stopped = true;
	}

	
	
}
