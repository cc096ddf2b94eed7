/*
 * Holds an immutable point, its latitude, longitude and accuracy, and hands distance and bearing
 * work to LocationDistanceDirection with itself as the start point. It flattens into a Parcel as
 * two doubles and an int, and CREATOR rebuilds it by reading them back in the same order.
 */
package com.vt77.questbattle.Util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the earth in degrees with its accuracy in whole meters: a location fix or a card's
 * point. Parcelable, so it travels as the "location" extra of LocationService's broadcast.
 */
public class Position implements Parcelable {

    private final double latitude;
    private final double longitude;
    private final int accuracy;

    public Position(double lat, double lon, int accuracy) {
        this.latitude = lat;
        this.longitude = lon;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public double distanceInMeters(Position to) {
        return LocationDistanceDirection.distanceInMeters(this, to);
    }

    /**
     * Bearing from this point to the other, in degrees clockwise from north.
     */
    public double direction(Position to) {
        return LocationDistanceDirection.direction(this, to);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel. Both coordinates are
        // doubles, so swapping two writes would silently swap latitude and longitude.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(accuracy);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble becomes the latitude
            // and the second the longitude, matching writeToParcel.
            return new Position(in.readDouble(), in.readDouble(), in.readInt());
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
