package com.telbelio.file;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One MediaStore file row: the Tool type code, its name, its path below the volume root, the
 * modified date and the size in bytes. Parcelable so the selection can travel back in an Intent.
 */
public class File implements Parcelable {
    private final int type;
    private final String name;
    private final String fullName;
    private final String date;
    private final long size;

    public File(int type, String name, String fullName, String date, long size) {
        this.type = type;
        this.name = name;
        this.fullName = fullName;
        this.date = date;
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads the fields back in this order.
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.fullName);
        dest.writeString(this.date);
        dest.writeLong(this.size);
    }

    protected File(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public static final Creator<File> CREATOR = new Creator<File>() {
        @Override
        public File createFromParcel(Parcel source) {
            return new File(source);
        }

        @Override
        public File[] newArray(int size) {
            return new File[size];
        }
    };
}
