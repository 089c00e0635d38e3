/*
 * Rebuilds UploadVO objects from a Parcel by handing it to UploadVO's Parcel constructor, and
 * allocates UploadVO arrays; the two Parcelable.Creator overrides just delegate to the named
 * helpers.
 */
package com.lanralor.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

class UploadVOCreator implements Parcelable.Creator<UploadVO> {
	
	public UploadVO readUploadVO(Parcel in) {
		return new UploadVO(in);
	}

	public UploadVO[] newUploadVOArray(int size) {
		return new UploadVO[size];
	}

	@Override
	public UploadVO createFromParcel(Parcel parcel) {
		return readUploadVO(parcel);
	}

	@Override
	public UploadVO[] newArray(int size) {
		return newUploadVOArray(size);
	}
}
