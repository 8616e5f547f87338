package com.minolin.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Polygon with its points and bounds. Nothing here fills the bounds from the points.
 */
public class Place {
    static class PolygonPoint implements Parcelable, Serializable {
        double latitude = 0;
        double longitude = 0;
        double altitude = 0;
        double heading = 0;

        PolygonPoint() {
        }

        /**
         * Reads in the same order writeToParcel writes: latitude, longitude, altitude, heading.
         * Both methods must change together.
         */
        private PolygonPoint(Parcel in) {
            latitude = in.readDouble();
            longitude = in.readDouble();
            altitude = in.readDouble();
            heading = in.readDouble();
        }

        public static final Creator<PolygonPoint> CREATOR = new Creator() {
            @Override
            public PolygonPoint createFromParcel(Parcel in) {
                return new PolygonPoint(in);
            }

            @Override
            public PolygonPoint[] newArray(int size) {
                return new PolygonPoint[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Only latitude and longitude are printed. Altitude and heading are left out.
            return String.valueOf(latitude) + ", " + String.valueOf(longitude);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeDouble(latitude);
            parcel.writeDouble(longitude);
            parcel.writeDouble(altitude);
            parcel.writeDouble(heading);
        }
    }

    long time;
    double area;
    String title;
    double minLatitude, maxLatitude, minLongitude, maxLongitude;
    String description;

    ArrayList<PolygonPoint> points = new ArrayList<>();

    Place() {
    }
}
