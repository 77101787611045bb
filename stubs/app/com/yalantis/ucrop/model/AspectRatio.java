// Stand-in for the uCrop library, which no registry serves: a named crop ratio x:y.
package com.yalantis.ucrop.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AspectRatio implements Parcelable {
    private final String mTitle;
    private final float mX;
    private final float mY;

    public AspectRatio(String title, float x, float y) {
        mTitle = title;
        mX = x;
        mY = y;
    }

    /**
     * uCrop names these getAspectRatioX and getAspectRatioY and adds getAspectRatioTitle, which
     * this stub lacks.
     */
    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeFloat(mX);
        dest.writeFloat(mY);
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            return new AspectRatio(in.readString(), in.readFloat(), in.readFloat());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
