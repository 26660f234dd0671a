/*
 * Records microphone audio as 16 kHz, 16-bit mono PCM into a WAV file. prepare opens the mic and
 * empties the file behind a header with zero sizes, and start spawns a thread that appends each
 * read and tracks the peak sample. stop joins that thread before it rewrites the header with the
 * final byte count. A timeout message on the main looper can end the recording early, and peak
 * levels reach itemHolder's recordAnim on the main thread as decibel values. Calls must go
 * prepare, start, stop, then release; start before prepare does nothing.
 */
package com.selvirel.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvirel.adapter.YHLessonInfoAdapter1;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * WAV 录音器：用 AudioRecord 录 16 kHz、16 位、单声道 PCM，写成带 44 字节标准头的 WAV 文件
 * （评分内核跳过前 44 字节，MediaPlayer 从头里读时长）。
 * 用法：getInstance(false) → setOutputFile → prepare → start → stop → release。
 * maxDurationMs 大于 0 时，到时由 messageHandler 的消息 10 停止录音，并向 handler 发 what=1000。
 * 录音中约每 200 ms 把分贝值交给 itemHolder 的 recordAnim。
 */
public class ExtAudioRecorder {
	private static final String TAG = "ExtAudioRecorder";
	private static final int SAMPLE_RATE = 16000;
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;
	private static final int POLL_INTERVAL_MS = 200;

	public YHLessonInfoAdapter1.ItemHolder itemHolder;
	public Handler handler;
	/**
	 * Recording limit in milliseconds; 0 or less means no limit.
	 */
	public int maxDurationMs;

	private AudioRecord audioRecord;
	private RandomAccessFile outFile;
	private String outputPath;
	private Thread recordThread;
	/**
	 * Volatile because the main thread clears it to end the read loop running on the recording
	 * thread.
	 */
	private volatile boolean recording = false;
	/**
	 * Bytes of PCM written after the header. The recording thread writes it, and stop reads it
	 * only after join, so the header gets the final value.
	 */
	private int dataSize = 0;

	/**
	 * Bound to the main looper, so the timeout stop and the volume updates run on the UI thread.
	 */
	public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10) {
				SelvirelLog.debug(TAG, "max duration reached");
				stop();
				if (handler != null) {
					handler.sendEmptyMessage(1000);
				}
			}
		}
	};

	/**
	 * @param compressed 只支持 false（未压缩 PCM）
	 */
	public static ExtAudioRecorder getInstance(Boolean compressed) {
		return new ExtAudioRecorder();
	}

	public void setOutputFile(String path) {
		this.outputPath = path;
	}

	/**
	 * 打开麦克风和输出文件，先写入占位的 WAV 头。
	 */
	public void prepare() throws IOException {
		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// 16000 samples × 2 bytes × 200 / 1000 = 6400 bytes, which is 200 ms of audio, so one read
		// fills about one volume poll interval.
		int bufferSize = Math.max(minSize, SAMPLE_RATE * 2 * POLL_INTERVAL_MS / 1000);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			throw new IOException("AudioRecord init failed");
		}
		outFile = new RandomAccessFile(outputPath, "rw");
		// Truncates any earlier recording at this path before the new header is written.
		outFile.setLength(0);
		dataSize = 0;
		writeHeader();
	}

	public void start() {
		if (audioRecord == null || outFile == null) {
			return;
		}
		audioRecord.startRecording();
		recording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		});
		recordThread.start();
		if (maxDurationMs > 0) {
			// stop removes message 10, so stopping before the limit cancels this timeout.
			messageHandler.sendEmptyMessageDelayed(10, maxDurationMs);
		}
	}

	private void readLoop() {
		// Same 6400 bytes as the record buffer, so each blocking read returns about 200 ms of
		// audio.
		byte[] buffer = new byte[SAMPLE_RATE * 2 * POLL_INTERVAL_MS / 1000];
		long lastPoll = System.currentTimeMillis();
		int maxAmplitude = 0;
		while (recording) {
			int read = audioRecord.read(buffer, 0, buffer.length);
			if (read < 0) {
				SelvirelLog.error(TAG, "read err = " + read);
				break;
			}
			try {
				outFile.write(buffer, 0, read);
				dataSize += read;
			} catch (IOException e) {
				SelvirelLog.error(TAG, "write err = " + e);
				break;
			}
			for (int i = 0; i + 1 < read; i += 2) {
				// Rebuilds a little-endian sample from an unsigned low byte and a signed high
				// byte. For example, bytes 0x00, 0x80 give -32768, and its absolute value 32768
				// fits because abs runs on the int.
				int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
				maxAmplitude = Math.max(maxAmplitude, sample);
			}
			long now = System.currentTimeMillis();
			if (now - lastPoll >= POLL_INTERVAL_MS) {
				postVolume(maxAmplitude);
				maxAmplitude = 0;
				lastPoll = now;
			}
		}
	}

	private void postVolume(int maxAmplitude) {
		// A peak of 1000 gives 20·3 − 30 = 30, and a peak of 32767 gives about 60, the top of the
		// range WaveLineView accepts; a peak of 0 or 1 gives 0.
		final int db = maxAmplitude > 1 ? (int) (20 * Math.log10(maxAmplitude) - 30) : 0;
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				if (itemHolder != null && itemHolder.recordAnim != null) {
					itemHolder.recordAnim.setVolume(db);
				}
			}
		});
	}

	/**
	 * 停止录音并写好 WAV 头；可重复调用。
	 */
	public void stop() {
		// Cleared even when not recording, so a pending timeout cannot fire after a manual stop.
		messageHandler.removeMessages(10);
		if (!recording) {
			return;
		}
		recording = false;
		try {
			// Waits for the last write to finish before the header is rewritten; on the main
			// thread this blocks until the current read returns.
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		try {
			writeHeader();
			outFile.close();
		} catch (IOException e) {
			SelvirelLog.error(TAG, "close err = " + e);
		}
		// Nulled so that release does not close the file a second time.
		outFile = null;
		SelvirelLog.debug(TAG, "recorded bytes:" + dataSize);
	}

	public void release() {
		stop();
		// Closes a file left open when prepare ran but start never did.
		if (outFile != null) {
			try {
				outFile.close();
			} catch (IOException e) {
				SelvirelLog.error(TAG, "close err = " + e);
			}
			outFile = null;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void writeHeader() throws IOException {
		// 16000 × 1 × 16 / 8 = 32000 bytes per second.
		int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		outFile.seek(0);
		outFile.writeBytes("RIFF");
		// RandomAccessFile writes big-endian, so each number is byte-reversed into WAV's
		// little-endian order. The RIFF size is 36 + dataSize, for example 32036 after one second.
		outFile.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
		outFile.writeBytes("WAVE");
		outFile.writeBytes("fmt ");
		outFile.writeInt(Integer.reverseBytes(16));
		outFile.writeShort(Short.reverseBytes((short) 1));
		outFile.writeShort(Short.reverseBytes((short) CHANNELS));
		outFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		outFile.writeInt(Integer.reverseBytes(byteRate));
		outFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
		outFile.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
		outFile.writeBytes("data");
		outFile.writeInt(Integer.reverseBytes(dataSize));
		// Leaves the pointer at the end of the data, so further writes append instead of
		// overwriting audio.
		outFile.seek(HEADER_SIZE + dataSize);
	}
}
