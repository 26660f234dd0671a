/*
 * Draws three phase-shifted sine lines across the view and animates them. While running, a
 * runnable reposts itself every 40 ms, advances the phase and eases the current level toward the
 * level set by setVolume, then invalidates so onDraw redraws. startAnim starts one loop. stopAnim
 * and detaching from the window end it, and stopAnim also resets the height to its resting 0.1.
 */
package com.selvirel.util.itools.WaveRecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音时的声波动画：几条相位错开的正弦线左右流动，振幅随 setVolume 传入的分贝值变化。
 */
public class WaveLineView extends View {
	private static final int FRAME_DELAY = 40;
	private static final int MAX_VOLUME = 60;
	private static final int LINE_COUNT = 3;

	private final Paint paint = new Paint();
	private final Path path = new Path();
	private boolean running = false;
	private float phase = 0;
	// 0..1，当前振幅；targetLevel 为最近一次音量对应的振幅
	private float level = 0.1f;
	private float targetLevel = 0.1f;

	private final Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			phase += 0.3f;
			// level closes 30% of the gap each frame; for example, going from 0.1 toward 1.0 it
			// reaches 0.37 after one frame.
			level += (targetLevel - level) * 0.3f;
			invalidate();
			postDelayed(this, FRAME_DELAY);
		}
	};

	public WaveLineView(Context context) {
		this(context, null);
	}

	public WaveLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.rgb(0x33, 0x99, 0xff));
	}

	public void startAnim() {
		// The guard keeps a second call from starting another repost chain, which would double the
		// speed.
		if (running) {
			return;
		}
		running = true;
		post(frameRunnable);
	}

	public void stopAnim() {
		running = false;
		removeCallbacks(frameRunnable);
		targetLevel = level = 0.1f;
		invalidate();
	}

	/**
	 * @param volume 分贝值，约 0..60，越大波形越高
	 */
	public void setVolume(int volume) {
		int v = Math.max(0, Math.min(MAX_VOLUME, volume));
		// Clamped decibels map linearly onto 0.1..1.0; volume 30 gives 0.55, and negative values
		// give 0.1.
		targetLevel = 0.1f + 0.9f * v / MAX_VOLUME;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops reposting once the view leaves the window.
		running = false;
		removeCallbacks(frameRunnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float centerY = getPaddingTop() + height / 2f;
		for (int line = 0; line < LINE_COUNT; line++) {
			// 后面的线更矮、更淡
			float amplitude = height / 2f * level * (1f - line * 0.3f);
			paint.setAlpha(255 - line * 70);
			path.reset();
			for (int x = 0; x <= width; x += 4) {
				// 两端收拢的包络，使线在边上回到中线
				double envelope = Math.sin(Math.PI * x / width);
				// Two full sine periods span the width, and adding the line index shifts each
				// line's phase by one radian.
				double y = centerY + amplitude * envelope * Math.sin(2 * Math.PI * x / width * 2 + phase + line);
				if (x == 0) {
					path.moveTo(getPaddingLeft() + x, (float) y);
				} else {
					path.lineTo(getPaddingLeft() + x, (float) y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}
}
