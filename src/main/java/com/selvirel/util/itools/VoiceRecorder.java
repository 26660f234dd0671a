/*
 * Records the microphone as AMR into a 3GP file, polls loudness every 200 ms for the level
 * animation, and stops after duration ms. start arms the timed stop on timerHandler. stop, called
 * by that timer or early by the caller, releases the recorder, cancels the timer and on success
 * sends message 1000 to the stored handler.
 */
package com.selvirel.util.itools;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selvirel.adapter.YHLessonInfoAdapter1;

import java.io.IOException;

public class VoiceRecorder{
	
	
	private MediaRecorder recorder ;
	private int refAmplitude = 1;
	public YHLessonInfoAdapter1.ItemHolder levelListener;
	
	public int duration;
	
	private int pollIntervalMs = 200;
	
	public Handler resultHandler = null;
	
	private final Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	if (msg.what == 10) {
        		Log.d("YHMediaRecorder", "延迟");
        		stop(true);
			}
            
        };
    };
	private Runnable pollRunnable = new Runnable() {
		public void run() {
			pollVolume();
		}
	};
	private void pollVolume() {
		if (recorder != null) {
			// Max amplitude over refAmplitude 1 becomes decibels minus 30, and ratios up to 1 give
			// 0; e.g. 1000 gives 60 − 30 = 30. Polling ends once stop nulls recorder.
			double ratio = (double) recorder.getMaxAmplitude() / refAmplitude;
			double db = 0; // 分贝
			if (ratio > 1)
				db = 20 * Math.log10(ratio) - 30;
			Log.d("YHMediaRecorder", "分贝值：" + db);
			
			if(levelListener != null){
				levelListener.recordAnim.setVolume((int) db);
			}
			timerHandler.postDelayed(pollRunnable, pollIntervalMs);
		}
	}

	/**
	 * 开始录制
	 */
	public void start(String mRecAudioPath,Handler handler) {
		// Only the first handler passed is kept; later ones are ignored.
		if(resultHandler == null){
			resultHandler = handler;
		}
		
		if(recorder == null){
			recorder = new MediaRecorder();
		}
		
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置输出格式
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			recorder.setAudioSamplingRate(2);
			    // 声音声道
			    recorder.setAudioChannels(1);
			    // 录音文件保存路径
			    recorder.setOutputFile(mRecAudioPath);
			  recorder.setMaxDuration(60000*10);
		    recorder.prepare();
		    // 开始录制
		     recorder.start();
		     // duration must be set before start; its default 0 makes the stop due at once.
		     timerHandler.sendEmptyMessageDelayed(10, duration);
		     pollVolume();
			     
			} catch (IllegalStateException e) {
			     
			    Log.i("YHMediaRecorder", "call startAmr(File mRecAudioFile) failed!"
			      + e.getMessage());
			    // Releasing and nulling on failure lets the next start build a new recorder; no
			    // timed stop has been scheduled.
			    recorder.release();
			    recorder = null;
			} catch (IOException e) {
			     
			    Log.i("YHMediaRecorder", "call startAmr(File mRecAudioFile) failed!"
			       + e.getMessage());
			    recorder.release();
			    recorder = null;
			}
	}
	
	public void stop(boolean isSuccessful){
		
		Log.d("YHMediaRecorder", "录音时长:"+duration+"ms");
		// 启动失败时没有录音机，不再停止
		if(recorder != null){
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		// 提前停止时取消定时的停止
		timerHandler.removeMessages(10);
		if(isSuccessful){
			 Message replyMsg = new Message();
	    	replyMsg.what = 1000;
	    	resultHandler.sendMessage(replyMsg);
		}
	}
	
}
