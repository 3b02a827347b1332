/*
 * Holds a position in degrees with an optional address and accuracy, plus a flag telling whether a
 * real location has been set. It converts itself to a map GeoPoint and is Parcelable, with the
 * Parcel constructor reading fields in the order writeToParcel writes them.
 */
package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

public class Coordinates implements Parcelable {
    private double latitude;
    private double longtitude;
    private String address;
    /**
     * NoteDAO has no column for accuracy, so it is kept only in memory and in parcels.
     */
    private float accuracy;
    /**
     * True once a real location has been set; a fresh object holds no location yet.
     */
    private boolean changed;

    public Coordinates() {
    }

    private Coordinates(Parcel source) {
        latitude = source.readDouble();
        longtitude = source.readDouble();
        address = source.readString();
        accuracy = source.readFloat();
        // The flag travels as 1 or 0, since writeToParcel writes it as an int.
        changed = source.readInt() != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Map points hold microdegrees.
     */
    public GeoPoint toGeoPoint() {
        // Example: latitude 50.5 becomes 50500000. The int cast truncates toward zero, so
        // fractions of a microdegree are dropped.
        return new GeoPoint((int) (latitude * 1E6), (int) (longtitude * 1E6));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longtitude);
        dest.writeString(address);
        dest.writeFloat(accuracy);
        dest.writeInt(changed ? 1 : 0);
    }

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {

        public Coordinates createFromParcel(Parcel p) {
            return new Coordinates(p);
        }

        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };
}
