/*
 * Carries one scooter's type, sn and name between components as a Parcelable, and is the row shape
 * CarManagerControlDB stores per account.
 */
package com.elrofen.app.bleoverseascontrol.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scooter: its model (type), its Bluetooth address or IMEI (sn) and its name.
 */
public class BlueCarBean implements Parcelable {
    private String type;
    private String sn;
    private String name;

    public BlueCarBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other swaps the values.
     */
    protected BlueCarBean(Parcel in) {
        type = in.readString();
        sn = in.readString();
        name = in.readString();
    }

    /**
     * Required by Parcelable to rebuild the bean from a Parcel; newArray only allocates an array
     * of nulls.
     */
    public static final Creator<BlueCarBean> CREATOR = new Creator<BlueCarBean>() {
        @Override
        public BlueCarBean createFromParcel(Parcel in) {
            return new BlueCarBean(in);
        }

        @Override
        public BlueCarBean[] newArray(int size) {
            return new BlueCarBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(sn);
        dest.writeString(name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
