/*
 * Wraps a list of Place so it can pass through a Parcel. Only items is written, as a typed list,
 * and it is read back in the same order through Place.CREATOR into a new list.
 */
package com.minolin.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaceList implements Parcelable {
	ArrayList<Place> items;
	/**
	 * This constant is never written to the parcel, so reading does not check it.
	 */
	final int version = 4;

	public PlaceList() {
		items = new ArrayList<Place>();
	}

	PlaceList(Parcel in) {
		items = new ArrayList<Place>();
		in.readTypedList(items, Place.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<PlaceList> CREATOR
			= new Parcelable.Creator<PlaceList>() {
		public PlaceList createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		// Both helpers are only called by the Creator methods above them, which the platform
		// calls.
		public PlaceList readFromParcel(Parcel in) {
			return new PlaceList(in);
		}

		public PlaceList[] newArray(int size) {
			return newArrayOf(size);
		}

		public PlaceList[] newArrayOf(int size) {
			return new PlaceList[size];
		}
	};
}
