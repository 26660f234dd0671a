/*
 * A Parcelable with no state: writeToParcel writes nothing, and describeContents reports no file
 * descriptors.
 */
package com.selvirel.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class YHExciseResultModel implements Parcelable{

	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
