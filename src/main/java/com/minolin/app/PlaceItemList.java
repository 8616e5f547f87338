/*
 * Wraps a list of Place.PolygonPoint as a Parcelable so it can travel in a Parcel; writeToParcel
 * and the Parcel constructor use the same typed-list layout.
 */
package com.minolin.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaceItemList implements Parcelable {
	ArrayList<Place.PolygonPoint> items = new ArrayList<Place.PolygonPoint>();

    public int describeContents() {
        return 0;
    }
    PlaceItemList(ArrayList<Place.PolygonPoint> p)
    {
    	// The clone is shallow, so the points themselves are shared with the caller's list.
    	items = (ArrayList<Place.PolygonPoint>) p.clone();
    }
	PlaceItemList(Parcel in) {
		// Fills the field's initial empty list.
		in.readTypedList(items, Place.PolygonPoint.CREATOR); 
    }

    public static final Parcelable.Creator<PlaceItemList> CREATOR
            = new Parcelable.Creator<PlaceItemList>() {
        public PlaceItemList createFromParcel(Parcel in) {
            return new PlaceItemList(in);
        }

        public PlaceItemList[] newArray(int size) {
            return new PlaceItemList[size];
        }
    };
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(items);
	}
}
