package com.minolin.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Polygon with its points and bounds. Nothing here fills the bounds from the points.
 */
public class Place implements Parcelable {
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

    /**
     * Reads in the order writeToParcel writes.
     */
    private Place(Parcel in) {
        time = in.readLong();
        area = in.readDouble();
        title = in.readString();
        minLatitude = in.readDouble();
        maxLatitude = in.readDouble();
        minLongitude = in.readDouble();
        maxLongitude = in.readDouble();
        description = in.readString();
        in.readTypedList(points, PolygonPoint.CREATOR);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(time);
        parcel.writeDouble(area);
        parcel.writeString(title);
        parcel.writeDouble(minLatitude);
        parcel.writeDouble(maxLatitude);
        parcel.writeDouble(minLongitude);
        parcel.writeDouble(maxLongitude);
        parcel.writeString(description);
        parcel.writeTypedList(points);
    }
}
