/*
 * Wraps an array of strings so it can be written to and rebuilt from a Parcel.
 */
package com.telbelio.file;

import android.os.Parcel;
import android.os.Parcelable;

public class Type implements Parcelable {
    private final String types[];

    public Type(String[] types) {
        this.types = types;
    }

    public String[] getTypes() {
        return types;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(this.types);
    }

    /**
     * Rebuilds the array written by writeToParcel; both must handle the same fields in the same
     * order, and CREATOR calls this constructor.
     */
    protected Type(Parcel in) {
        this.types = in.createStringArray();
    }

    public static final Creator<Type> CREATOR = new Creator<Type>() {
        @Override
        public Type createFromParcel(Parcel source) {
            return new Type(source);
        }

        @Override
        public Type[] newArray(int size) {
            return new Type[size];
        }
    };
}
