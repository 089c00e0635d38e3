/*
 * Recreates PicMetaData from a Parcel through its package-private constructor and makes typed
 * arrays, serving as PicMetaData.CREATOR.
 */
package com.lanralor.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

class PicMetaDataCreator implements Parcelable.Creator {
	public PicMetaData readPicMetaData(Parcel in) {
		return new PicMetaData(in);
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readPicMetaData(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newPicMetaDataArray(size);
	}

	public PicMetaData[] newPicMetaDataArray(int size) {
		return new PicMetaData[size];
	}

}
