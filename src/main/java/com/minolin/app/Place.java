/*
 * Carries one place (id, area, title, bounding edges, url and a list of polygon points) between
 * Android components as a Parcel. Place and its nested PolygonPoint each write their fields in a
 * fixed order and read them back in that same order through their private Parcel constructors and
 * CREATOR objects. The points list is written as a typed list and rebuilt through
 * PolygonPoint.CREATOR.
 */
package com.minolin.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Place implements Parcelable {
    /**
     * Holds two coordinate pairs. It is both Parcelable and Serializable, so it can be passed by
     * either mechanism.
     */
    static class PolygonPoint implements Parcelable, Serializable {
        double x1 = 0;
        double y1 = 0;
        double x2 = 0;
        double y2 = 0;

        PolygonPoint() {
        }

        /**
         * Reads in the same order writeToParcel writes: x1, y1, x2, y2.
         * Both methods must change together.
         */
        private PolygonPoint(Parcel in) {
            x1 = in.readDouble();
            y1 = in.readDouble();
            x2 = in.readDouble();
            y2 = in.readDouble();
        }

        /**
         * Factory that the framework and readTypedList use to rebuild points from a Parcel.
         */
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
            // 0 means no file descriptors are carried in the Parcel.
            return 0;
        }

        @Override
        public String toString() {
            // Only x1 and y1 are printed. x2 and y2 are left out.
            return String.valueOf(x1) + ", " + String.valueOf(y1);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeDouble(x1);
            parcel.writeDouble(y1);
            parcel.writeDouble(x2);
            parcel.writeDouble(y2);
        }
    }

    long id;
    double area;
    String title;
    double north, east, south, west;
    String url;

    /**
     * Initialized here so that readTypedList in the Parcel constructor has a list to fill.
     */
    ArrayList<PolygonPoint> points = new ArrayList<>();

    Place() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private Place(Parcel in) {
        id = in.readLong();
        area = in.readDouble();
        title = in.readString();
        north = in.readDouble();
        east = in.readDouble();
        south = in.readDouble();
        west = in.readDouble();
        url = in.readString();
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

    /**
     * Write order must match the private Parcel constructor. A null title or url is carried
     * through, since writeString and readString accept null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeDouble(area);
        parcel.writeString(title);
        parcel.writeDouble(north);
        parcel.writeDouble(east);
        parcel.writeDouble(south);
        parcel.writeDouble(west);
        parcel.writeString(url);
        parcel.writeTypedList(points);
    }
}
