/*
 * Draws a row of bars whose heights ripple along a sine wave as a playing indicator. A background
 * thread recomputes the heights and, after each frame delay while playing, posts to refreshHandler
 * so the main thread redraws. onLayout refills the bars with random heights and spreads them
 * across the padded width, and onDraw paints them upward from the bottom baseline. stopAnimation
 * drops the thread, so the next start makes a new one.
 */
package com.selvirel.util.itools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.selvirel.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoisePlayingIcon extends View {
	private Paint paint;
	private Thread animThread;
	private boolean playing = false;
	private float baseline;
	private List<Bar> bars;
	private float barX,barGap;
	
	private Handler refreshHandler = new Handler()
	{	
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			invalidate();
		};
	};
	
	public class Bar {
		private float h;//height
		public Bar(float h){
			this.h = h;
		}
		public float getHeight() {
			return h;
		}
		public void setHeight(float h) {
			this.h = h;
		}
	}

	public class AnimationRunnable implements Runnable {
		@Override
		public void run() {
			float count = 0;
			while(count < Integer.MAX_VALUE){
				try {
					synchronized (bars) {// onLayout refills the bars on the main thread
						for(int i=0;i<bars.size();i++){
							// Bar i gets |sin(i + count)| of the space between top padding and
							// baseline; e.g. at count 0 bar 0 is flat and bar 1 is about 0.84
							// high. count grows by 0.1 per drawn frame.
							float curR = (float)Math.abs(Math.sin(i+count));
							bars.get(i).setHeight(curR * (baseline - getPaddingTop()));
						}
					}
					Thread.sleep(frameDelay);
					// the phase only advances while playing
					if(!playing) continue;
					refreshHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					// stopAnimation or the view's detach ends the thread
					return;
				}
				count += 0.1;
			}			
		}
	}
	
	/***
	 * -----------------------------------------------------
	 *  自定义属性
	 *-----------------------------------------------------
	 */
	private int barColor = Color.GRAY,barCount,frameDelay;
	private float barWidth;
	
	public VoisePlayingIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attribute indices: 0 colour (default red), 1 bar count (default 10), 2 frame delay in ms
		// (default 40), 3 bar width in dp (default 5).
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleableVoisePlayingIcon);
		barColor= a.getColor(0, Color.RED);
		barCount = a.getInt(1, 10);
		barWidth = DensityUtils.dpToPx(getContext(), a.getFloat(3, 5f));
		frameDelay = a.getInt(2, 40);
		initPaint();
	}


	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(barColor);
		bars = new ArrayList<VoisePlayingIcon.Bar>();
	}

	public void startAnimation() {
		if (!playing) {
			if (animThread == null) {
				animThread = new Thread(new AnimationRunnable());
				animThread.start();
			}
			playing = true;
		}
	}

	public void stopAnimation() {
		playing = false;
		if (animThread != null) {
			animThread.interrupt();
			animThread = null;
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		barX = 0 + getPaddingLeft();
		for(int i=0;i<bars.size();i++){
			canvas.drawRect(barX, baseline - bars.get(i).getHeight(),barX +  barWidth,baseline, paint);
			barX += barWidth+barGap;
		}
	}
	


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		baseline =  getHeight() - getPaddingBottom();	
		Random rand = new Random();
		synchronized (bars) {
			if(bars!=null) bars.clear();
			for(int i=0;i<barCount;i++){
				// Each bar starts at a random 1 to 10 tenths of the padded height.
				bars.add(new Bar((float) ((rand.nextInt(10) + 1) * 0.1 * (getHeight() - getPaddingBottom() - getPaddingTop()))));
			}
		}
		// The gap shares out the padded width left after all bars, so the last bar ends at the
		// right padding; e.g. width 100, no padding and 10 bars of 5 px give 50/9 ≈ 5.56 px.
		barGap = ( ((float)getWidth() - (float)getPaddingLeft()-(float)getPaddingRight()) - barWidth*barCount) / (barCount -1);
	}
	
	
}
