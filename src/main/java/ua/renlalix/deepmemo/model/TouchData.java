/*
 * Carries one x, y point through Android Parcels, writing and reading x before y.
 */
package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One touch point of a drawing, in view pixels.
 */
public class TouchData implements Parcelable {
    public int x;
    public int y;

    public TouchData() {
    }

    /**
     * Must read in the same order writeToParcel writes, x then y, or the two values come back
     * swapped.
     */
    private TouchData(Parcel source) {
        x = source.readInt();
        y = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild points.
     */
    public static final Parcelable.Creator<TouchData> CREATOR = new Parcelable.Creator<TouchData>() {

        public TouchData createFromParcel(Parcel p) {
            return new TouchData(p);
        }

        public TouchData[] newArray(int size) {
            return new TouchData[size];
        }
    };
}
