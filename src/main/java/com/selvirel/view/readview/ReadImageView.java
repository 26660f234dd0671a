/*
 * Image item of a read list: an ImageView whose data string is loaded as the picture by
 * ReadViewManager.render, which finds it through the IMAGE type code and casts it back to
 * ReadImageView.
 */
package com.selvirel.view.readview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ReadImageView extends ImageView implements ReadView {

	//ImageView的url
	private String data;
	
	
	public ReadImageView(Context context) {
		super(context);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	public void setImageView(String data){
		setData(data);
	}

	@Override
	public int getType() {
		return ReadView.IMAGE;
	}

}
