/*
 * Lets a fragment report a result code and ask its host for values.
 */
package com.selvirel.view;

public interface OnFragmentToActivityListener {

	void onResultCode(int resultCode);

	String getResultValue(int position);

}
