/*
 * Voice message bubble: a wave icon on one side plus a length label. setViewState switches between
 * four states. LEFT and RIGHT show a static wave on that side and stop animations. LEFT_PLAY and
 * RIGHT_PLAY load a frame animation, start it and schedule a Timer for playLength + 1 seconds.
 * When the timer fires it stops the animations and posts message 1 to a main-looper Handler, which
 * returns the view to the resting state of the side that was playing. setPlayLength has to run
 * before a play state, because the delay is read from playLength at that moment.
 */
package com.selvirel.view.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.util.SelvirelLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 每个对话记录中播放用的界面 <br>
 * layout 为spreak_play_length_view.xml<br>
 * style 为spreak_play_length_view<br>
 */
public class SpreakPlayLengthView extends LinearLayout {
	//声波播放播放左侧的图像
	private ImageView leftWave;
	//声波播放播放右侧的图像
	private ImageView rightWave;
	//播放时间
	private TextView lengthText;
	private LinearLayout playLayout;
	//播放左侧音频的动画
	private AnimationDrawable leftAnimation;
	//播放右侧音频的动画
	private AnimationDrawable rightAnimation;
	/**
	 * The animation started by the last play state, or null at rest; onPlayFinished uses it to
	 * choose which side to restore.
	 */
	private AnimationDrawable currentAnimation;
	//声音、音频文件的长度
	private long playLength = 0;
	//延时
	private Timer timer;
	private Handler handler;
	
	public SpreakPlayLengthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initView runs before handler is assigned; that is fine only because it sets LEFT, which
		// never uses handler.
		initView(context);
		//在创建Handler时传递一个Looper
		handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					onPlayFinished();
				}
			}
		};
	}
	
	private void initView(Context context) {
		// Inflated with no parent and then added, so the layout params on the XML root are not
		// applied.
		View view = LayoutInflater.from(context).inflate(R.layout.spreak_play_length_view, null);
		leftWave = view.findViewById(R.id.spreak_play_left_view);
		rightWave = view.findViewById(R.id.spreak_play_rigth_view);
		lengthText = view.findViewById(R.id.spreak_play_length);
		playLayout = view.findViewById(R.id.play_layout);
		setViewState(ViewStates.LEFT);
		addView(view);
	}
	
	/**
	 * 开始播放动画 <br>
	 * @param animationDrawable 
	 * @param playLength
	 */
	private void playAnimation(AnimationDrawable animationDrawable, long playLength){
		if(animationDrawable == null) {
			return;
		}
		
		// A zero or negative length schedules no timer and only stops the animation if it is
		// running.
		if(playLength <= 0){
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
			}
			return;
		}
		//取消之前的定时器
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		//延时
		long delay = (playLength + 1)* 1000;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread; the view-state change itself is left to the handler.
				stopAnimations();
				handler.sendEmptyMessage(1);
			}
		}, delay);
		// Looping, so the animation keeps cycling until the timer or a resting state stops it.
		animationDrawable.setOneShot(false);
		if(!animationDrawable.isRunning()){
			animationDrawable.start();
		}
	}
	/**
	 * 停止播放动画
	 */
	private void stopAnimations() {
		if(leftAnimation != null && leftAnimation.isRunning()){
			leftAnimation.stop();
		}
		if(rightAnimation != null && rightAnimation.isRunning()){
			rightAnimation.stop();
		}
	}
	//播放完毕
	private void onPlayFinished(){
		if(currentAnimation == null){
			return;
		}
		//判断当前播放的是哪一侧
		if(currentAnimation.equals(rightAnimation)){
			setViewState(ViewStates.RIGHT);
		}else if(currentAnimation.equals(leftAnimation)){
			setViewState(ViewStates.LEFT);
		}
	}
	
	
	public void setViewState(ViewStates state){
		// These are null only if the inflated layout lacks the expected ids; in that case no state
		// is applied.
		if(leftWave == null || rightWave == null || lengthText == null){
			SelvirelLog.error("SpreakPlayLengthView", "load view err do not show every view");
			return;
		}
		if(ViewStates.LEFT == state){
			leftWave.setVisibility(View.VISIBLE);
			leftWave.setBackgroundResource(R.drawable.sound_wave_right);
			rightWave.setVisibility(View.GONE);
			
			stopAnimations();
			currentAnimation = null;
			
			// 设置音频时长的背景
			playLayout.setBackgroundResource(R.drawable.spreak_play_normal);
			// 更改字体的颜色
			lengthText.setTextColor(getResources().getColor(R.color.selvirel_title_bar_bg));
			
		}else if(ViewStates.LEFT_PLAY == state){
			leftWave.setVisibility(View.VISIBLE);
			leftWave.setBackgroundResource(R.anim.sound_wave_right_normal);
			rightWave.setVisibility(View.GONE);
			// The resource set just above must be an animation-list, or this cast throws.
			leftAnimation = (AnimationDrawable) leftWave.getBackground();
			currentAnimation = leftAnimation;
			playAnimation(leftAnimation, playLength);
			// 更改字体的颜色
			lengthText.setTextColor(getResources().getColor(R.color.white));
			// 设置音频时长的背景
			playLayout.setBackgroundResource(R.drawable.spreak_play_press);
			
		}else if(ViewStates.RIGHT == state){
			leftWave.setVisibility(View.GONE);
			rightWave.setVisibility(View.VISIBLE);
			rightWave.setBackgroundResource(R.drawable.sound_wave_left);

			stopAnimations();
			currentAnimation = null;
			
			// 设置音频时长的背景
			playLayout.setBackgroundResource(R.drawable.spreak_play_normal);
			// 更改字体的颜色
			lengthText.setTextColor(getResources().getColor(R.color.selvirel_title_bar_bg));
		
		}else if(ViewStates.RIGHT_PLAY == state){
			leftWave.setVisibility(View.GONE);
			rightWave.setBackgroundResource(R.anim.sound_wave_left_normal);
			rightWave.setVisibility(View.VISIBLE);
			rightAnimation = (AnimationDrawable) rightWave.getBackground();
			currentAnimation = rightAnimation;
			playAnimation(rightAnimation, playLength);
			
			// 更改字体的颜色
			lengthText.setTextColor(getResources().getColor(R.color.white));
			// 设置音频时长的背景
			playLayout.setBackgroundResource(R.drawable.spreak_play_press);
			
		}
	}
	
	/**
	 * Without lengthText the length is not stored either, so later play states keep the old value.
	 */
	public void setPlayLength(long length){
		if(lengthText != null){
			playLength = length;
			lengthText.setText(String.valueOf(length));
		}
	}
	
	/**
	 * LEFT and RIGHT are resting states; each _PLAY variant animates and times the same side.
	 */
	public enum ViewStates{
		LEFT,
		LEFT_PLAY,
		RIGHT,
		RIGHT_PLAY;
	}
	
}
