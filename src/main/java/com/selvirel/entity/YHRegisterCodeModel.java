/*
 * A Parcelable with no state that can be rebuilt from a Parcel through CREATOR. writeToParcel
 * writes nothing and the Parcel constructor reads nothing, so every round trip yields an empty
 * object.
 */
package com.selvirel.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class YHRegisterCodeModel implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	protected YHRegisterCodeModel(Parcel in) {
	}

	public static final Creator<YHRegisterCodeModel> CREATOR = new Creator<YHRegisterCodeModel>() {
		@Override
		public YHRegisterCodeModel createFromParcel(Parcel source) {
			return new YHRegisterCodeModel(source);
		}

		@Override
		public YHRegisterCodeModel[] newArray(int size) {
			// Returns an array of the requested size whose slots are all null.
			return new YHRegisterCodeModel[size];
		}
	};

}
