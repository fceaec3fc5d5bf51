/*
 * Plain download record with public fields, which can be passed between Android components as a
 * Parcelable.
 */
package com.elrofen.downloadlib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download: where from, where to, its size and how many bytes of it are already on disk.
 */
public class FileInfo implements Parcelable {
    public String url;
    public long size;
    public String localPath;
    public long finished;

    public FileInfo() {
    }

    /**
     * Reads in exactly the order that writeToParcel writes: url, size, localPath, finished. Adding
     * a field means changing both methods.
     */
    protected FileInfo(Parcel in) {
        url = in.readString();
        size = in.readLong();
        localPath = in.readString();
        finished = in.readLong();
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /** 0..1000 (DeviceUpdateActivity divides by 10 to show one decimal); 0 while the size is unknown. */
    public int getPercent() {
        if (size <= 0) {
            return 0;
        }
        // For example, finished 2,500,000 of size 10,000,000 gives 250, and any finished value
        // past size is capped at 1000. The product is computed as a long before the cast.
        return (int) Math.min(1000, finished * 1000 / size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeString(localPath);
        dest.writeLong(finished);
    }
}
