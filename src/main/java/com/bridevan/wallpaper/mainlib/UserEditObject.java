package com.bridevan.wallpaper.mainlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @brief Parcelable object to exchange properties from the editing activity with the object to be changed / updated.
 */
public class UserEditObject implements Parcelable {


    /**
     * texture (not stored in the parcel)
     */
    public Texture texture = null;

    /**
     * image or null
     */
    public Bitmap bitmapThumb = null;

    /**
     * 0.0f = object top is at top border of the screen
     * 1.0f = object bottom is at bottom border of the screen
     */
    public float yFraction = 1.0f;

    /**
     * modification: enable scaling
     */
    public boolean doScale = false;

    /**
     * a single image (e.g. lamp)
     */
    public boolean singleDrawObject = true;

    /**
      * the color to be filled into image
     */
    public int flickerColor = Color.WHITE;

    /**
     * horizontal rotation for fly-in motion
     */
    public float degreeLeft = 0.0f;

    /**
     * additional horizontal rotation for cyclic  motion
     */
    public float degreeAdd = 0.0f;


    /**
     * deep factor {0.0f ... 1.0f]
     */
    public float degreeDeep = 1.0f;

    /**
     * ms, one change per cycle
     */
    public int cycleTime = 1000;

    /**
     * color change
     */
    public int colorFrom = Color.WHITE;
    public int colorTo = Color.WHITE;

    /**
     * motion to transparent
     */
    public float transparentFractionX = 0.0f;
    public float transparentFractionY = 0.0f;


    /**
     * constructor
     */
    public UserEditObject() {
    }


    /**
     * needed for parcelable
     * (serialization)
     */
    public UserEditObject(Parcel in) {

        // no texture object (not needed)
        texture = null;

        // restore bitmap if needed
        bitmapThumb = (in.readInt() == 1) ? Bitmap.CREATOR.createFromParcel(in) : null;

        // The fields must be read in exactly the order and types written in writeToParcel.
        // Reordering either side shifts every later value.
        yFraction = in.readFloat();
        // Booleans travel as ints, where 1 means true and anything else means false.
        doScale = (in.readInt() == 1);

        singleDrawObject = (in.readInt() == 1);
        flickerColor = in.readInt();

        degreeLeft = in.readFloat();
        degreeAdd = in.readFloat();
        degreeDeep = in.readFloat();
        cycleTime = in.readInt();
        colorFrom = in.readInt();
        colorTo = in.readInt();
        transparentFractionX = in.readFloat();
        transparentFractionY = in.readFloat();
    }


    public int describeContents() {
        return 0;
    }


    /**
     * save all elements for restoring (without texture object)
     *
     * Bitmap is parcelable
     */
    public void writeToParcel(Parcel dest, int flags) {

        try {
            // The flag is 1 only for a present, unrecycled bitmap, and the bitmap bytes follow
            // only then. The constructor reads the bitmap only when it sees 1.
            dest.writeInt((bitmapThumb != null && bitmapThumb.isRecycled() == false) ? 1 : 0);
            if (bitmapThumb != null && bitmapThumb.isRecycled() == false) {
                bitmapThumb.writeToParcel(dest, 0);
            }

            dest.writeFloat(yFraction);
            dest.writeInt(doScale ? 1 : 0);

            dest.writeInt(singleDrawObject ? 1 : 0);
            dest.writeInt(flickerColor);

            dest.writeFloat(degreeLeft);
            dest.writeFloat(degreeAdd);
            dest.writeFloat(degreeDeep);
            dest.writeInt(cycleTime);
            dest.writeInt(colorFrom);
            dest.writeInt(colorTo);
            dest.writeFloat(transparentFractionX);
            dest.writeFloat(transparentFractionY);

        } catch (Exception e) {
            // just drop everything
            dest.setDataSize(0);
            // On any failure, the whole parcel is truncated to empty, including data written
            // before this object.
            dest.setDataPosition(0);
        }

    }

    /**
     * The Android runtime finds this field by name to rebuild the object. The texture field is
     * never parceled, so it is always null after unparceling.
     */
    public static final Creator<UserEditObject> CREATOR = new Creator<UserEditObject>() {
        public UserEditObject createFromParcel(Parcel in) {
            return new UserEditObject(in);
        }

        public UserEditObject[] newArray(int size) {
            return new UserEditObject[size];
        }
    };
}
