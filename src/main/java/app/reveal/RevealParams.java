/*
 * Holds a reveal's centre and size and makes them Parcelable. writeToParcel and the Parcel
 * constructor both use the order centerX, centerY, width, height. Changing one without the other
 * would swap values, for example width with height.
 */
package app.reveal;

import android.os.Parcel;
import android.os.Parcelable;

public class RevealParams implements Parcelable {
    /**
     * CREATOR rebuilds instances through the Parcel constructor and sizes arrays for the
     * framework.
     */
    public static final Parcelable.Creator<RevealParams> CREATOR = new Parcelable.Creator() {

        @Override // android.os.Parcelable.Creator
        public Object createFromParcel(Parcel parcel) {
            return new RevealParams(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public Object[] newArray(int i) {
            return new RevealParams[i];
        }
    };
    public final int centerX;
    public final int centerY;
    public final int width;
    public final int height;

    public RevealParams(int centerX, int centerY, int width, int height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(centerX);
        parcel.writeInt(centerY);
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    /**
     * The reads must follow the same order as writeToParcel.
     */
    public RevealParams(Parcel parcel) {
        this.centerX = parcel.readInt();
        this.centerY = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
    }
}
