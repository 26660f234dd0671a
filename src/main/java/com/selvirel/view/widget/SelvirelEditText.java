/*
 * EditText that adds only an inflation constructor and a finalize that just delegates to the
 * superclass.
 */
package com.selvirel.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelvirelEditText extends EditText {

	public SelvirelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
