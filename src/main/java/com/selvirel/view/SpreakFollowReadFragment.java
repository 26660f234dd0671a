/*
 * Shows a list of sentences for follow-reading practice, where each row offers the source audio,
 * the user's recorded audio and its scores. Content comes from a cached XML file when its MD5
 * matches the intent's digest; otherwise it is requested from a service, and the reply is bound
 * through a static result receiver. The host activity drives the fragment through listener
 * callbacks: onStateChanged moves the current row, onTabChanged marks the playing row, and
 * getStringValue writes raw scoring text into the current row. Clicks on row sub-views go through
 * the adapter's shared click listener into onItemClick, which dispatches on the clicked view's id.
 * The fragment and adapter share currentPosition, playingPosition and recordingPosition to decide
 * row highlighting, and canRecord blocks a second recording playback until the first completes.
 */
package com.selvirel.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.activity.SpreakActivity;
import com.selvirel.adapter.BaseListAdapter;
import com.selvirel.entity.Content;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.SelvirelPlayer;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.view.dialog.DialogBuilder;
import com.selvirel.view.widget.SpreakPlayLengthView;
import com.selvirel.view.widget.zlist.SllideLayout;
import com.selvirel.view.widget.zlist.view.ZListView;

import java.util.ArrayList;
import java.util.List;

public class SpreakFollowReadFragment extends ContentFragment implements OnActivityToFragmentListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "SpreakFollowReadFragment";

	/**
	 * Row the activity or a click last made current; score results from getStringValue are written
	 * into this row.
	 */
	private int currentPosition = 0;
	/**
	 * Row whose source audio is shown as playing; -1 means none.
	 */
	private int playingPosition = -1;
	/**
	 * Row whose recording is shown as playing; set back to -1 when playback completes.
	 */
	private int recordingPosition = -1;
	private ZListView listView = null;
	private FollowReadAdapter adapter;
	/**
	 * Cleared while global loading is on; onItemClick ignores every click while it is false.
	 */
	private boolean itemClickable = true;
	private SelvirelPlayer audioPlayer;
	/**
	 * Cleared when a recording starts playing and set again on completion or refresh, so two
	 * recording playbacks cannot be started at once.
	 */
	private boolean canRecord = true;
	
	@Override
	public void onTitleChanged(String title)
	{
		
	}

	
	// 异常情况提示 ,播放时未插入耳机 
	private void showHeadsetTip() {
		
		// The AudioManager check is tried first; the sticky HEADSET_PLUG broadcast is a second
		// source for the same state.
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		if( audioManager.isWiredHeadsetOn()) {
			return;
		}
		// 监听广播
		IntentFilter iFilter=new IntentFilter("android.intent.action.HEADSET_PLUG");
		// Registering a null receiver returns the last sticky HEADSET_PLUG intent without
		// subscribing, so the current plug state is read once.
		Intent stickyIntent=getActivity().registerReceiver(null, iFilter);
		if(stickyIntent!=null)
		{
			boolean state=stickyIntent.getIntExtra("state", 0)==1;
			if(state)
			{ 
				return;
			}
		}
		// Reached only when neither source reports a plugged headset.
		new DialogBuilder().showConfirmDialog(getActivity(), getString(R.string.tip_headset), getString(R.string.content_headset), getString(R.string.ok), null);
	}
	
	
	/** 加载从 activity 中传来的data */
	private void loadIntentData() {
		
		final Intent intent = getActivity().getIntent();
	 	if (intent == null) {
	 		return;
	 	}
	 	String lesUrl = intent.getStringExtra("spreak_les_url");	
	 	String isbUrl = intent.getStringExtra("spreak_isb_url");
	 	String xatUrl = intent.getStringExtra("spreak_xat_url");
	 	String xatUrlMd5 = intent.getStringExtra("spreak_xat_url_md5");
	 	
	 	SelvirelLog.debug(TAG, "lesUrl:" + lesUrl + " ,isbUrl:" + isbUrl + " ,xatUrl:" + xatUrl);
	 				
		String fullFilePath = buildLocalPath(xatUrl);
		// The cached file is parsed only when its MD5 equals the digest passed in the intent;
		// otherwise the page is fetched and bound later from the receiver callback.
		if (FileUtils.isFileMd5Match(fullFilePath, xatUrlMd5)) {
			bindContents(ContentParser.parseContentXml(getActivity(), fullFilePath));
		} 
		else {	// 通过网络获取新内容
			requestPageData(xatUrl);
		}
	}
	

	/**
	 * Numeric tokens are kept as they are, a prefixed "+0." token keeps the first two digits after
	 * the prefix, a prefixed "+1." token becomes 100, and other tokens are dropped. Example: "85",
	 * "WB=+0.723", "YD=+1.0" yields "85 72 100".
	 */
	private String buildScoreString(String[] score) {
		StringBuffer sb= new StringBuffer();
		for (String item : score) {
			if(item.trim().length() > 0){
				// Accepts an optional sign with digits and an optional fraction, or a bare
				// fraction.
				if (!item.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {					
					if (item.contains("WB=+0.")) {
						String v = item.replace("WB=+0.", "");
						sb.append(v.substring(0, 2) + " ");	
					} else if (item.contains("WB=+1.")) {
						sb.append("100 ");	
					} else if (item.contains("FY=+0.")) {
						String v = item.replace("FY=+0.", "");
						sb.append(v.substring(0, 2) + " ");
					} else if (item.contains("FY=+1.")) {
						sb.append("100 ");	
					} else if (item.contains("JZ=+0.")) {
						String v = item.replace("JZ=+0.", "");
						sb.append(v.substring(0, 2) + " ");	
					} else if (item.contains("JZ=+1.")) {
						sb.append("100 ");	
					} else if (item.contains("ZY=+0.")) {
						String v = item.replace("ZY=+0.", "");
						sb.append(v.substring(0, 2) + " ");	
					} else if (item.contains("ZY=+1.")) {
						sb.append("100 ");	
					} else if (item.contains("YD=+0.")) {
						String v = item.replace("YD=+0.", "");
						sb.append(v.substring(0, 2));
					} else if (item.contains("YD=+1.")) {
						sb.append("100");	
					}
				}else {
					sb.append(item + " ");
				}
			}			
	      }
		return sb.toString().trim();
	}
	
	
	/** 应用评分 */
	private void applyScoreResult(Content content, String rawScore, int time) {
		
		// The duration is stored even when the score is rejected below.
		content.setDurationMs(time);
		
		final String newScore;
		String word,score[];
		final Pair<String, String> bestScore = pickBestScore(rawScore);			
		newScore = bestScore.second;

		SelvirelLog.debug(TAG, "parseScore newScore:" + newScore);
		
		score = newScore.split(" ");
		
		// With fewer than five fields the row keeps its old score fields, so only the duration
		// changes.
		if(score.length < 5){
			return;
		}
		word=bestScore.first;
		if(!TextUtils.isEmpty(word)){
			// getView paints this word red inside the title.
			content.setImage(word);		// image filed: match text
		}
		
		// Fields 1 to 3 feed the content, pronunciation and rhythm labels; field 0 goes to both
		// audio and picture, where a non-empty audio enables the record button and the score text,
		// and picture is shown as the total score.
		content.setNote(score[1]);
		content.setComment(score[2]);
		content.setPinyin(score[3]);
		content.setAudio(score[0]);
		content.setPicture(score[0]);			
	}
		
	/** 解析评分 */
	private Pair<String, String> pickBestScore( String score ) {
		
		// The first line is the overall score line that gets formatted; each later line is scanned
		// for its WB value.
		final String[] scored = score.split("\n");	
		int num=0;	// num 相同的数量
		String[] scoreBuf = scored[0].split(" "); 
		Pair<String,Integer> bestScore = null;
		Pair<String,Integer> current;
		
		// Keeps the lowest WB value; an equal value keeps the earlier line and counts a tie.
		// Example: values 80, 60, 60 give best 60 with num 1; with four lines, length-2 is 2, so
		// that word is returned.
		for (int i = 1; i < scored.length; i++) {
			
			current = findWbScore(scored[i].split(" "));
			if( bestScore == null || current.second.intValue() < bestScore.second.intValue() ) {
				bestScore = current;
			}
			else
			if( current.second.intValue() == bestScore.second.intValue() ) {
				num++;
			}
		}
		// num reaches length-2 only when every sub-line after the first ties with the first
		// sub-line, so no single word stands out and no word is highlighted. With exactly one
		// sub-line, num is 0 and the condition also holds; with none, there is no word to pick.
		if(bestScore == null || num==scored.length-2){
			return Pair.create(null,buildScoreString(scoreBuf));
		}
		return Pair.create(bestScore.first,buildScoreString(scoreBuf));
	}
	
	
	/** 只处理WB参数 */
	private Pair<String,Integer> findWbScore(String[] subScore) {
		
		// The word returned is the last non-WB token before the WB token. If there is no WB token,
		// the value stays 0 and the word is the last non-empty token. Example: "hello WB=+0.45"
		// gives ("hello", 45).
		String word =null;	
		int wbValue =0;
		
		for (String item : subScore) {
			if( TextUtils.isEmpty(item) ) {
				continue;
			}				
			if( item.contains("WB=+0.") ) {
				String v = item.replace("WB=+0.", "");
				v = v.substring(0, 2);
				wbValue = Integer.parseInt( v );
				break;
			} 
			else if( item.contains("WB=+1.") ){
				wbValue = 100;
				break;
			} else {
				word = item;
			}
		}
		return Pair.create(word, wbValue);
	}

	/** 播放录音 */
	private void playRecording( String filePath ) {
		// A new player is made on each call; its completion clears the recording row, redraws the
		// list and allows recording again.
		audioPlayer = new SelvirelPlayer(null);
		audioPlayer.playFile(filePath);
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				SelvirelLog.debug(TAG, "xyz onCompletion");
				recordingPosition = -1;
				adapter.notifyDataSetChanged();
				
				canRecord = true;
			}
		});	
	}
	
	/** 跟读模块是否可录音 */
	public boolean isRecordEnabled() {
		// getView calls this for every row, so record buttons stay hidden until the activity
		// reports following finished.
		return ((SpreakActivity)getActivity()).isFollowFinished();
	}
	
	/**
	 * Request spreak page data.
	 *
	 */
	private void requestPageData(final String xatUrl) {
		String url = "http://files.example/" + xatUrl;
		// The Handler is tied to the looper of the thread that calls this method.
		ServiceLauncher.getSpeakPageData(getActivity(), url, new SpreakPageDataReceiver(this, new Handler()));		
	}
	
	/**
	 * Static, so it holds no implicit reference to the fragment; the fragment is passed to the
	 * super constructor and handed back to handleResult.
	 */
	private static class SpreakPageDataReceiver extends WeakRefResultReceiver<SpreakFollowReadFragment> {

		public SpreakPageDataReceiver(SpreakFollowReadFragment fragment,Handler handler) {
			super(fragment,handler);
		}

		@Override
		protected void handleResult(SpreakFollowReadFragment fragment, int resultCode, Bundle resultData) {

			// Any other result code is ignored, and the list keeps what it showed before.
			if (resultCode == 200) {
				String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
				SelvirelLog.debug(TAG, "requst xat onReceiveResult result:" + result);
				fragment.bindContents(ContentParser.parseContentXml(fragment.getActivity(), result));
			}
		}
	}
	
	/**
	 * Bind page data.
	 *
	 */
	public void bindContents(List<Content> items) {
		
		// Data bound before onCreateView has built the adapter is dropped.
		if (adapter == null) {
			return;
		}
		List<Content> stripped = new ArrayList<Content>();
		for (Content c : items) {
			String content = c.getTitle();
			// Removes everything up to and including the first "]:", as long as it does not start
			// the title. Example: "[A]:Hello" has index 2, so the title becomes "Hello".
			int i = content.indexOf("]:");
			if( i>0 ) {
				c.setTitle(content.substring(i+2));
			}
			stripped.add(c);
		}
		adapter.setItems(stripped);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setLoading( boolean globalLoading ) {
		itemClickable = !globalLoading;		
	}
	@Override
	public void onRefresh() {

		currentPosition = 0;
		playingPosition = -1;
		recordingPosition = -1;
		
		canRecord = true;
		
	}
		
	@Override
	public void onTabChanged(int position) {
		
		// getView shows the playing state only when this row is also currentPosition.
		playingPosition = position;
		recordingPosition = -1;
	}
	

	@Override
	public void onBackPressed() {

		// Also called from onCreateView, so the headset tip can appear when the page opens.
		showHeadsetTip();
	}
	
	/**
	 * Class list adapter.
	 *
	 */
	class FollowReadAdapter extends BaseListAdapter {
	
		/**
		 * Kept to reach the list's item click listener and its header count.
		 */
		private final ListView listView ;
		private View.OnClickListener itemClickListener;
		private int displayMode = 1;
		private int selectedPosition = 0; 

		public FollowReadAdapter(Context context, ListView listView) {
			super(context);
			this.listView = listView;
			// Each clickable sub-view stores its list position in a tag keyed by its own id. The
			// click is forwarded with that sub-view, so onItemClick can tell the buttons apart by
			// id.
			itemClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag(v.getId());
					if (FollowReadAdapter.this.listView.getOnItemClickListener() != null ) {
						
						FollowReadAdapter.this.listView.getOnItemClickListener().onItemClick(FollowReadAdapter.this.listView, v, position, getItemId(position));
					}
				}
			};
		}

		
		/**
		 * The selected flag decides in getView whether the up or the down view of the row is
		 * shown.
		 */
		private void setItemExpanded(boolean expand,int position){
			items.get(position).setSelected(expand);
			notifyDataSetChanged();
		}
		
		/**
		 * getView reads mode 1 as the title with highlight, 2 as the text, and 3 as no text.
		 */
		private void setDisplayMode(int mode) {
			this.displayMode = mode;
		}		
		
		/**
		 * Parses the view's whole text, so it must be an integer or empty. At 85 or above it
		 * counts as good, at 59 or below as low, and otherwise as normal; "72" stays normal.
		 */
		private void colorScore(TextView view){
			final String score = view.getText().toString();
			if (TextUtils.isEmpty(score)) {
				return;
			}
			final int n = Integer.parseInt( score );
			int color = R.color.score_normal;
			if( n >= 85) {
				//good
				color = R.color.score_good;
			}
			else 
			if ( n <= 59) {
				//low
				color = R.color.score_low;
			}				
			view.setTextColor( getResources().getColor(color) );
		}
		
		
		/**
		 * Parses the given string rather than the view text, because the score view shows a
		 * formatted string.
		 */
		private void colorScoreText(TextView view, String score){
			if (TextUtils.isEmpty(score)) {
				return;
			}
			final int n = Integer.parseInt( score );
			int color = R.color.score_normal;
			if( n >= 85) {
				//good
				color = R.color.score_good;
			}
			else 
			if ( n <= 59) {
				//low
				color = R.color.score_low;
			}				
			view.setTextColor( getResources().getColor(color) );
		}
		
		@Override
		public void setSelectedPosition(int position) {				
			// Stored locally because getView compares rows against it for the background color.
			selectedPosition = position;
			super.setSelectedPosition(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			super.getView(position, convertView, parent);
			final Content item = items.get(position);
			
			// Recycled views are reused; every widget is set again below so no state from an
			// earlier row remains.
			if( convertView == null ) {
				convertView = LayoutInflater.from(context)
					.inflate(R.layout.spreak_follow_fragment_item, null);
			}
			
			ImageView teacherView = convertView.findViewById(R.id.spreak_teacher_view);			
			int teachDrawable = Content.getFlag(item.getTranslation()) ? R.drawable.teach_male: R.drawable.teach_female;
			teacherView.setImageResource(teachDrawable);
			SllideLayout itemView = convertView.findViewById(R.id.swipe_item);
			// Tags hold header count plus position, the form the list passes to onItemClick, which
			// subtracts one.
			itemView.setTag(itemView.getId(), listView.getHeaderViewsCount() + position);
			itemView.setOnClickListener(itemClickListener);
			
			if (selectedPosition == position) {
				convertView.setBackgroundColor(Color.rgb(221, 237, 203));
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
						
			View itemUpView=convertView.findViewById(R.id.item_up_view);
	        View itemDownView=convertView.findViewById(R.id.item_down_view);
			if(item.isSelected()){
				itemUpView.setVisibility(View.VISIBLE);
				itemDownView.setVisibility(View.GONE);
			}else{
				itemUpView.setVisibility(View.GONE);
				itemDownView.setVisibility(View.VISIBLE);
			}
			
			TextView noteText = convertView.findViewById(R.id.item_course_text);
			if (displayMode == 1) {
				
				// Only the first occurrence of the matched word is colored.
				if(!TextUtils.isEmpty(item.getImage())&&item.getTitle().contains(item.getImage())){
					SpannableString noteSpan = new SpannableString(item.getTitle());
					
					if(item.getTitle().contains(item.getImage())){
	    				int start = item.getTitle().indexOf(item.getImage());
	    				int textLen = item.getImage().length();
	    				int end = start+textLen;
	    				ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.red));
	    				noteSpan.setSpan(span, start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	    			
					}
					noteText.setText(noteSpan);

				}
				else{
					noteText.setText(item.getTitle());
				}
			} else if (displayMode == 2) {
				noteText.setText(item.getText());
			} else if (displayMode == 3) {
				noteText.setText(null);
			}

			SpreakPlayLengthView sourceAudio = convertView.findViewById(R.id.item_course_source_audio);		
			sourceAudio.setVisibility(View.VISIBLE);
			sourceAudio.setPlayLength(item.getSpanSeconds());
			sourceAudio.setTag(sourceAudio.getId(), listView.getHeaderViewsCount() + position);
			sourceAudio.setOnClickListener(itemClickListener);
			// The source button shows playing only when the row is both current and playing.
			if (currentPosition == position && playingPosition == position) {
				noteText.setTextColor(Color.rgb(141, 149, 82));
				sourceAudio.setViewState(SpreakPlayLengthView.ViewStates.LEFT_PLAY);
			} else {
				noteText.setTextColor(getResources().getColor(R.color.black));
				sourceAudio.setViewState(SpreakPlayLengthView.ViewStates.LEFT);
			}
					
			SpreakPlayLengthView recordAudio = convertView.findViewById(R.id.item_course_record_audio);
			// INVISIBLE keeps the button's layout space while hiding it when there is no score or
			// recording is not yet allowed.
			if (TextUtils.isEmpty(item.getAudio()) || !isRecordEnabled() ) {
				
				recordAudio.setVisibility(View.INVISIBLE);
				recordAudio.setViewState(SpreakPlayLengthView.ViewStates.RIGHT);
			} else {
			
				recordAudio.setVisibility(View.VISIBLE);
				recordAudio.setPlayLength(item.getDurationSeconds());
				if (currentPosition == position && recordingPosition == position) {
					noteText.setTextColor(Color.rgb(141, 149, 82));
					recordAudio.setViewState(SpreakPlayLengthView.ViewStates.RIGHT_PLAY);
				} else {
					// Leaves the text color alone on the playing row so the playing color set
					// above is kept.
					if (playingPosition != position)
						noteText.setTextColor(getResources().getColor(R.color.black));
					recordAudio.setViewState(SpreakPlayLengthView.ViewStates.RIGHT);
				}
			}
			recordAudio.setTag(recordAudio.getId(), listView.getHeaderViewsCount() + position);
			recordAudio.setOnClickListener(itemClickListener);
			
			TextView score = convertView.findViewById(R.id.item_course_score);		
			
			score.setTag(score.getId(), listView.getHeaderViewsCount() + position);
			score.setOnClickListener(itemClickListener);
			// Without a score the label is empty and sliding is turned off.
			if(TextUtils.isEmpty(item.getAudio())){
				score.setText(item.getAudio());
				itemView.setSlide(false);
			}			
			else{
				itemView.setSlide(true);

				score.setText( String.format(getString(R.string.get_score_text),item.getAudio()));		
				colorScoreText(score,item.getAudio());
			}
				
			//get total_score_view
			RelativeLayout totalScoreView=convertView.findViewById(R.id.total_score_view);
			totalScoreView.setTag(totalScoreView.getId(), position+listView.getHeaderViewsCount());
			totalScoreView.setOnClickListener(itemClickListener);
			
			//get score
			TextView totalScore=convertView.findViewById(R.id.total_score);
			TextView contentScore=convertView.findViewById(R.id.content_score);
			TextView pronunciationScore=convertView.findViewById(R.id.pronunciation_score);
			TextView rhythmScore=convertView.findViewById(R.id.rhythm_score);
			TextView toneScore=convertView.findViewById(R.id.tone_score);
			TextView volumeScore=convertView.findViewById(R.id.volume_score);
			
			// colorScore skips empty labels, so unscored rows keep their current color.
			totalScore.setText(item.getPicture());
			colorScore(totalScore);
			
			contentScore.setText(item.getNote());
			colorScore(contentScore);
			
			pronunciationScore.setText(item.getComment());
			colorScore(pronunciationScore);
			
			rhythmScore.setText(item.getPinyin());
			colorScore(rhythmScore);
			
			toneScore.setText(item.getExtra());
			colorScore(toneScore);
			
			volumeScore.setText(item.getHint());
			colorScore(volumeScore);
			
			return convertView;
		}
	}
	

	@Override
	public String getStringValue(String rawData,int time) {
		
		// Applies the score to the current row and returns its first score field, or the previous
		// value if the score was rejected.
		Content item=(Content) adapter.getItem(currentPosition);	
		applyScoreResult(item, rawData,time);				
		adapter.notifyDataSetChanged();				
		return item.getAudio();		
	}

	@Override
	public void onItemSelected(int mode) {

		adapter.setDisplayMode(mode);
		adapter.notifyDataSetChanged();		
	}

	@Override
	public void onStateChanged(int position) {
		
		currentPosition = position;
		adapter.setSelectedPosition(position);
			
		// For rows past the second, the list scrolls so the row above the current one is at the
		// top.
		if( currentPosition > 1 ) {
			listView.requestFocusFromTouch();
			listView.setSelection(currentPosition-1);
		}
		adapter.notifyDataSetChanged();					
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		itemClickable = true;
		rootView = inflater.inflate(R.layout.spreak_read_fragment, null);
		listView = rootView.findViewById(R.id.spreak_read_lv);
		adapter = new FollowReadAdapter(getActivity(), listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		((SpreakActivity)getActivity()).setFollowListener(this);
		// Runs after the adapter exists, so a cached file binds at once instead of being dropped.
		loadIntentData(); 
        
        // 提示异常,未戴耳机
        onBackPressed();
		return rootView;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Subtracts one to turn the list position back into the adapter index.
		int item = position - 1;
		if( !itemClickable ) {
			SelvirelLog.debug(TAG, "onItemClick center view clickable false");
			return;
		}
		
		currentPosition = item;
		// Set before dispatch so getResultValue(currentPosition) below reads the clicked row.
		adapter.setSelectedPosition(item);

		switch (view.getId()) {
			
			case R.id.total_score_view:
	    		SelvirelLog.debug(TAG, "onItemClick total_score_view");
	    		adapter.setItemExpanded(true,item);
	    		break;
			// left speak audio
			case R.id.item_course_source_audio:
				SelvirelLog.debug(TAG, "onItemClick item_course_source_audio");
				// The source-audio click is passed to the listener with the row index; its
				// playback is not handled here.
				listener.onResultCode(item);
				break;
			case R.id.item_course_record_audio:
				SelvirelLog.debug(TAG, "onItemClick item_course_record_audio");
				String recordingPath = listener.getResultValue(currentPosition);
				// Refused while an earlier recording is still playing or when there is no file
				// path.
				if (!canRecord || TextUtils.isEmpty(recordingPath)) {
					SelvirelLog.error(TAG, "item play not finish or record file path is null");
					break;
				}
					
				canRecord = false;
				recordingPosition = item;
				// Clears the playing row so that only the record button shows as playing.
				playingPosition = -1;
				playRecording(recordingPath);															
				break;
				
			case R.id.item_course_score:
				SelvirelLog.debug(TAG, "onItemClick item_course_score");
				adapter.setItemExpanded(false,item);
				break;
				
			default: 
				break;
		}
	}


	@Override
	public int getCurrentPosition() {
		return currentPosition;
	}


	@Override
	public List<Content> getContents() {
		// Returns the adapter's list, which holds the titles as bindContents stripped them.
		return adapter.getItems();
	}

}
