/*
 * Scores a learner's recording against a reference and maps the kernel's score text onto a
 * Content. getScore cuts the reference segment out of the constructor's audio by the content's
 * times and builds or recognises a reference string. It then recognises the WAV at recordPath and
 * returns the kernel's comparison, or null after a toast. parseScore reads a text whose first line
 * holds overall scores and whose later lines hold one word each.
 */
package com.selvirel.util.itools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.selvirel.entity.Content;
import com.selvirel.kernel.SelvirelKernel;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ScoreParser {
	private Content content;
	private Context context = null;
	private SelvirelKernel kernel = null;
	private byte[] audioData = null;
	private String recordPath = null;
	public ScoreParser(Content content, List<Content> itemList,byte[] audioData, Context context, SelvirelKernel kernel, String recordPath) {
		super();
		this.content = content;

		this.audioData = audioData;
		this.context = context;
		this.kernel = kernel;
		this.recordPath = recordPath;

	}

	/**
	 * E.g. "1:02.5" gives 60000 + 2500 = 62500; input without a colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Float parseTimestamp(String timestamp) {// 将时间"分:秒"转化成毫秒数
		String[] s = timestamp.split(":");
		return Float.parseFloat(s[0]) * 60 * 1000 + Float.parseFloat(s[1])* 1000;
	}

	/**
	 * Plain numbers stay as they are; each WB, FY, JZ, ZY or YD value becomes its first two
	 * decimals as a percentage, e.g. "FY=+0.873" gives "87", and any "+1." value gives "100".
	 * Other tokens are dropped.
	 */
	private String joinScores(String[] score) {
		StringBuffer sb = new StringBuffer();
		for (String s : score) {
			if (s.trim().length() > 0) {
				if (s.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
					sb.append(s + " ");
				} else if (s.contains("WB=+0.")) {
					sb.append(s.replace("WB=+0.", "").substring(0, 2) + " ");
				} else if (s.contains("WB=+1.")) {
					sb.append("100 ");
				} else if (s.contains("FY=+0.")) {
					sb.append(s.replace("FY=+0.", "").substring(0, 2) + " ");
				} else if (s.contains("FY=+1.")) {
					sb.append("100 ");
				} else if (s.contains("JZ=+0.")) {
					sb.append(s.replace("JZ=+0.", "").substring(0, 2) + " ");
				} else if (s.contains("JZ=+1.")) {
					sb.append("100 ");
				} else if (s.contains("ZY=+0.")) {
					sb.append(s.replace("ZY=+0.", "").substring(0, 2) + " ");
				} else if (s.contains("ZY=+1.")) {
					sb.append("100 ");
				} else if (s.contains("YD=+0.")) {
					sb.append(s.replace("YD=+0.", "").substring(0, 2));
				} else if (s.contains("YD=+1.")) {
					sb.append("100");
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * info keeps the first word with the lowest score; repreatedCount counts lines tying the
	 * minimum held at that moment, and reaching lines.length − 2 means every word tied, so no word
	 * is returned. E.g. with 4 lines, scores 70, 70, 70 give null; 80, 60, 60 give the first 60
	 * word.
	 */
	private Pair<String, String> parseScoreLines(String scores) {
		String[] lines = scores.split("\n");
		String[] head = lines[0].split(" ");
		int repreatedCount = 0;
		Pair<String, Integer> info = null;
		Pair<String, Integer> tmpInfo;
		for (int i = 1; i < lines.length; i++) {
			tmpInfo = findWordScore(lines[i].split(" "));
			if (info == null || tmpInfo.second < info.second) {
				info = tmpInfo;
			} else if (tmpInfo.second == info.second)
				repreatedCount += 1;
		}
		if (info == null || repreatedCount == (lines.length - 2))
			return Pair.create(null, joinScores(head));
		else
			return Pair.create(info.first, joinScores(head));
	}

	/**
	 * The word is the last non-empty token before the first WB tag, and the WB value gives its
	 * score as two digits or 100; a line without WB scores 0 and yields its last non-empty token.
	 */
	private Pair<String, Integer> findWordScore(String[] name) {
		int score = 0;
		String n = null;
		for (String s : name) {
			if (!TextUtils.isEmpty(s)) {
				if (s.contains("WB=+0.")) {
					score = Integer.parseInt(s.replace("WB=+0.", "").substring(	0, 2));
					break;
				}
				if (s.contains("WB=+1.")) {
					score = 100;
					break;
				}
				n = s;
			}
		}
		return Pair.create(n, score);
	}

	public Content parseScore(Content c ,String scores,int length) {
		c.setDurationMs(length);
		Pair<String, String> order = parseScoreLines(scores);
		String newScore = order.second;
		SelvirelLog.debug("YHParserScoreUtil","parseScore newScore:"+newScore);
		String[] array = newScore.split(" ");
		// Fewer than six values returns null with the duration already set on c; index 0 feeds
		// both audio and picture, and 1 to 5 go to note, comment, pinyin, extra and hint.
		if (array.length < 6)
			return null;
		if (!TextUtils.isEmpty(order.first))
			c.setImage(order.first);
		c.setNote(array[1]);
		c.setComment(array[2]);
		c.setPinyin(array[3]);
		c.setAudio(array[0]);
		c.setPicture(array[0]);
		c.setExtra(array[4]);
		c.setHint(array[5]);
		return c;
	}
	
	public String getScore() {
		if (audioData == null) {
			AppUtils.showShortToast(context, "原音数据读取为空");
			return null;
		}
		// Each time in ms is scaled by 16, cut to int, then doubled to a byte offset; e.g. 1500 ms
		// gives 24000, then 48000, and the doubling keeps every offset even.
		int start = ((int) (parseTimestamp(content.getStartTime()) * 16))*2;// byte
		int end = ((int) (parseTimestamp(content.getEndTime()) * 16))*2;// byte
		
		SelvirelLog.debug("YHParserScoreUtil","getScore score st:"+start+" ,ed:"+end+" ,total length:"+audioData.length);
		byte[] tmp = Arrays.copyOfRange(audioData, start, end);
		String teacher = null;
		String ps = content.getAuthor();
		SelvirelLog.debug("YHParserScoreUtil","getScore score "+"item.getPs:"+ps);
		try {
			// With word entries the reference string is built from them rather than recognised: a
			// header carrying the segment length in seconds, then one bracketed line per word with
			// meaning, text and pinyin. Any exception leaves the reference empty.
			if (content.words.size() > 0) {
				SelvirelLog.debug("Kernel:", "有w标签");
				SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
				long startL = ((Date) sdf.parseObject(content.getStartTime()))
						.getTime();
				long endL = ((Date) sdf.parseObject(content.getEndTime()))
						.getTime();
				SelvirelLog.info("timestamp", "startL:" + startL + "endL:" + endL);
				double duration = (endL - startL) / 1000.0;
				StringBuffer sb = new StringBuffer();
				teacher = "wav="	+ duration
						+ "s,fe=0.472s/0.184x  f0=0.280s/0.109x,asr=0.986s/0.385,ln=1.0 "
						+ "\n";
				sb.append(teacher);
				for (int j = 0; j < content.words.size(); j++) {
					sb.append(content.words.get(j).meaning + "["
							+ content.words.get(j).text + ","
							+ content.words.get(j).pinyin
							+ ",-0.1,40]  f0<0,0,0,0,0>  Am{0,0,0,0,0}\n");
				}
				teacher = sb.toString();
			} else {
				teacher = kernel.SelvirelRecSpeaker(tmp, ps);
			}
		} catch (Exception e) {
			teacher = "";
			e.printStackTrace();
		}
		SelvirelLog.debug("YHParserScoreUtil","getScore score teacher:"+teacher);

		SelvirelLog.debug("YHParserScoreUtil","getScore mRecordPath:"+recordPath);
		byte[] student = kernel.SelvirelReadWAV(recordPath);
		if(student.length <= 44){
			AppUtils.showShortToast(context, "未录入音频");
			return null;
		}
		// The first 44 bytes, a standard PCM WAV header, are dropped so only sample data is
		// recognised; 44 bytes or fewer means nothing was recorded.
		student = Arrays.copyOfRange(student, 44, student.length);

		String studentResult = kernel.SelvirelRecSpeaker(student, ps);

		SelvirelLog.debug("YHParserScoreUtil","getScore score student:"+studentResult);

		String result = kernel.SelvirelGetDetails(teacher, studentResult);

		SelvirelLog.debug("YHParserScoreUtil","getScore score result:"+result);
		if (TextUtils.isEmpty(result)) {
			AppUtils.showShortToast(context, "打分结果为空");
			return null;
		}
		return result;
	}
	
}
