/*
 * Holds one entry of lesson content: title, text, translation and other display strings, start and
 * end times written as minutes:seconds, a duration in milliseconds and a list of words. Besides
 * these per-entry fields, a static flag map and a current tag are shared by every Content in the
 * process. A write through putFlag, clearFlags or setCurrentTag is therefore seen by all callers.
 * getSpanSeconds and getDurationSeconds turn the stored times into whole seconds, reporting 1
 * where the result would be zero.
 */
package com.selvirel.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Content implements Serializable{	
	
	/**
	 * Class-wide map, not per instance: putFlag replaces any earlier value for the same key, and
	 * clearFlags empties it for every caller at once.
	 */
	private static Map<String,Boolean> flags = new HashMap<String, Boolean>();
	
	private static String currentTag;
	
	public static void putFlag(String key,Boolean value){
		flags.put(key, value);
	}
	
	public static void setCurrentTag(String currentTag){
		Content.currentTag = currentTag;
	}
	
	public static void clearFlags(){
		flags.clear();
	}
	
	/**
	 * Builds a new Content that carries only title, text and translation. Every other field keeps
	 * its default, so times are null, selected is true and words is a new empty list.
	 */
	public static Content copyOf(Content content){
		Content copyContent = new Content();
		copyContent.setTitle(content.getTitle());
		copyContent.setText(content.getText());
		copyContent.setTranslation(content.getTranslation());
		return copyContent;
	}
	
	// Parses "minutes:seconds" into milliseconds.
	private int parseTime(String format){
		String[] tokens = format.split(":");
		// Example: "1:02.5" gives 1*60*1000 + (int)(2.5*1000) = 62500. A string without a colon
		// makes tokens[1] throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
		// NumberFormatException.
		return Integer.parseInt(tokens[0])*60*1000 + (int)(Double.parseDouble(tokens[1])*1000);
	}
	
	/**
	 * Unboxes the stored Boolean, so a key never passed to putFlag, or stored as null, throws
	 * NullPointerException. Callers must set the key first.
	 */
	public static boolean getFlag(final String key){
		return flags.get(key);
	}
	
	public static String getCurrentTag(){
		return currentTag;
	}
	
	private String title;
	private String startTime;
	private String endTime;	
	private String text;
	private String author;
	private String translation;
	private String note;
	private int durationMs;
	private String comment;
	private String pinyin;
	private String extra;
	private String hint;
	private String image;
	private String audio = null;
	private String picture = null;
	/**
	 * Defaults to true, so new and copied entries start selected.
	 */
	private boolean selected = true;
	public List<Word> words = new ArrayList<Word>();	
	
	public void setNote(String note) {
		this.note = note;
	}	
 
	public void setPicture(String picture) {
		this.picture = picture;
	}
	
	public void setDurationMs(int durationMs) {
		this.durationMs = durationMs;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public void setAudio(String audio) {
		this.audio = audio;
	}
	
	public void setHint(String hint) {
		this.hint = hint;
	}

	public long getSpanSeconds(){
		// Both startTime and endTime must be set in minutes:seconds form. Integer division
		// truncates: "0:01.2" to "0:03.9" gives (3900 - 1200) / 1000 = 2. A span that truncates to
		// 0 is reported as 1, while a larger negative span is returned unchanged.
		long span = (this.parseTime(endTime) - this.parseTime(this.startTime))/1000;
		return span==0?1:span;
	}

	public String getText() {
		return text;
	}

	public String getNote() {
		return note;
	} 
	
	public String getPicture() {
		return picture;
	}
	
	/**
	 * Truncates milliseconds to whole seconds and reports 1 for anything below one second,
	 * including zero or negative durations: 999 gives 1, 2500 gives 2.
	 */
	public int getDurationSeconds() {
		int sec = durationMs / 1000;
		return sec <= 0 ? 1 : sec;
	}

	public String getTitle() {
		return this.title;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getImage() {
		return image;
	}

	public String getComment() {
		return comment;
	}

	public String getAuthor() {
		return author;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public String getTranslation() {
		return translation;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getAudio() {
		return audio;
	}
	
	public String getHint() {
		return hint;
	}

	public boolean isSelected() {
		return selected;
	}

}
