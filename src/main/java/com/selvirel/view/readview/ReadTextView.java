/*
 * Text item of a read list: a full-width TextView that keeps its display string in data and five
 * more string fields that are only set and read through their accessors. It reports TEXT, so
 * ReadViewManager.render casts it to TextView, sets data as its text and adds it to the container.
 */
package com.selvirel.view.readview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * @Title: ReadTextView.java
 * @Package com.selvirel.view.readview
 */
public class ReadTextView extends TextView implements ReadView {
	
 	private String data;
	
	private String en;
	private String cn;
	private String startTime;
	private String endTime;
	private String teachId;

	public ReadTextView(Context context) {
		super(context);
		// These plain ViewGroup params are swapped for LinearLayout params when render adds the
		// view, which is why render reads and casts them only after addView.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public String getCn() {
		return cn;
	}
	@Override
	public String getData() {
		return data;
	}
	public String getEn() {
		return en;
	}
	public String getEndTime() {
		return endTime;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public String getTeachId() {
		return teachId;
	}
	/**
	 * @see com.selvirel.view.readview.ReadView#getType()
	 */
	@Override
	public int getType() {
		return ReadView.TEXT;
	}
	/**
	 * @param cn the cn to set
	 */
	public void setCn(String cn) {
		this.cn = cn;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}
	/**
	 * @param en the en to set
	 */
	public void setEn(String en) {
		this.en = en;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setTeachId(String teachId) {
		this.teachId = teachId;
	}
	/**
	 * Only stores data; nothing appears on screen until render calls setText with it.
	 */
	public void setTextView(String data){
		setData(data);
	}
}
