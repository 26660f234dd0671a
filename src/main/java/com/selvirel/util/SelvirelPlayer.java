/*
 * Extends MediaPlayer to play a whole file, or only the span from startPos to endPos milliseconds
 * of a file or URL. The segment methods start playback synchronously and then arm a Timer for
 * endPos minus startPos milliseconds. When it fires, the player stops and a message with what 2
 * goes to the handler given to the constructor. The timer is static, so all instances share it,
 * and each segment call cancels whatever segment timer is still pending.
 */
package com.selvirel.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SelvirelPlayer extends MediaPlayer {
	private Handler handler = null;
	private static Timer timer = null;

	public boolean playbackActive = true;

	public void playFile(String filePath) {
		SelvirelLog.debug("SelvirelPlayer", "play filePath:" + filePath);
		try {
			// reset puts the player back in the idle state, which setDataSource needs, whatever
			// state earlier playback left it in.
			this.reset();
			this.setDataSource(filePath);
			this.prepare();
			this.start();
		} catch (Exception e) {
			SelvirelLog.error("SelvirelPlayer", "play err = " + e);
		}
	}

	public void playUrl(String filePath, int startPos, int endPos) {
		SelvirelLog.debug("SelvirelPlayer", "play playUrl:" + filePath);
		try {
			this.reset();
			this.setDataSource(filePath);
			this.prepare();
			this.seekTo(startPos);
			this.start();
			if (timer != null) {
				timer.cancel();
			}
			playbackActive = true;
			timer = new Timer();
			// Example: startPos 5000 and endPos 12000 give a 7000 ms delay, counted from after
			// prepare and seek.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's thread; playbackActive set to false before expiry
					// suppresses both the stop and the message.
					if (playbackActive) {
						stopPlayer();
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}
			}, endPos - startPos);
		} catch (Exception e) {
			SelvirelLog.error("SelvirelPlayer", "play err = " + e);
		}
	}

	public void playAndOffsetNext(String filePath, int startPos, int endPos,final int index) {
		SelvirelLog.debug("SelvirelPlayer", "playAndOffsetNext filePath:" + filePath);
		try {
			this.reset();
			this.setDataSource(filePath);
			this.prepare();
			this.seekTo(startPos);
			this.start();
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					stopPlayer();
					Message msg = new Message();
					msg.what = 2;
					// arg1 carries the index after the one just played.
					msg.arg1 = index + 1;
					handler.sendMessage(msg);
					SelvirelLog.debug("SelvirelPlayer", "playAndSendMsg method stopPlayer and sendMsg");
				}
			}, endPos - startPos);
		} catch (Exception e) {
			SelvirelLog.error("SelvirelPlayer", "play err = " + e);
		}
	}

	public void stopPlayer() {
		this.stop();
		SelvirelLog.debug("SelvirelPlayer", "stopPlayer");
	}

	public SelvirelPlayer() {
	}

	public SelvirelPlayer(Handler handler) {
		this.handler = handler;
	}
}
